/*
 * Shows live breathing data from the mat: a WebView page plots breathscope samples while the
 * status views show the baby's state and breath rate. onResume asks the mat to stream breathscope
 * data, requests it again every 2000 ms, starts a 100 ms timer and registers a receiver for
 * breathscope and baby-status broadcasts. onPause stops each of these. The receiver queues
 * non-zero samples in cache, up to 50, and each timer tick passes one to the page's addBsData
 * function, repeating the last sample when the queue is empty. Baby-status broadcasts choose which
 * layout is shown from AppApplication.lastState.
 */
package com.solnolix.osts200Access.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.SleepmatFragment;
import com.solnolix.osts200Access.Util;
import com.solnolix.sleepmat.matDataObject.MatStatus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RealtimeActivityFragment extends SleepmatFragment {

    public final static String TAG = "RealtimeFragment";

    /**
     * Local asset page loaded into the WebView; the timer passes samples to it by calling
     * addBsData.
     */
    private static final String url = "file:///android_asset/livebreathscope.html";

    WebView webView;
    ImageView imageViewBabyStatus;

    LinearLayout layoutBpm;
    LinearLayout layoutStatus;
    LinearLayout layoutTextStatus;
    LinearLayout layoutToggle;

    TextView textViewBpm;
    TextView textStatus;
    TextView textCheckBabyStatus;

    Timer timer;
    Handler handler = new Handler();

    /**
     * Last sample sent to the page; -1 means none yet, so the timer sends nothing until the first
     * sample arrives.
     */
    int lastValue = -1;
    /**
     * Queue of samples, oldest first: the receiver appends and the timer takes from the front. The
     * timer passes its work to handler, so the queue is read on handler's thread, not on the Timer
     * thread.
     */
    ArrayList<Integer> cache = new ArrayList<>();

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate( R.layout.fragment_realtime_sensing, container, false );

        webView = (WebView) view.findViewById( R.id.webPage );
        WebSettings settings = webView.getSettings();
        // JavaScript must be enabled for the javascript: URLs that pass samples to the page.
        settings.setJavaScriptEnabled(true);
        webView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent) {
                // Move events are consumed, so the page cannot be dragged or scrolled; other touch
                // events still reach the WebView.
                return (motionEvent.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        webView.setBackgroundColor( 0x00000000 );
        webView.setWebChromeClient( new WebChromeClient() );
        // The page is loaded 200 ms after the view is built, not right away.
        handler.postDelayed( new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        }, 200);

        imageViewBabyStatus = (ImageView)view.findViewById( R.id.imageView_baby_status );

        textViewBpm = (TextView)view.findViewById( R.id.textView_bpm );
        FontUtil.setFont( getActivity(), textViewBpm, FontUtil.FontType.REGULAR, 38.0f );

        TextView labelBpm = (TextView)view.findViewById( R.id.label_bpm );
        FontUtil.setFont( getActivity(), labelBpm, FontUtil.FontType.REGULAR, 22.0f );

        layoutBpm = (LinearLayout)view.findViewById( R.id.layout_bpm );
        layoutBpm.setVisibility( View.GONE );

        layoutStatus = (LinearLayout)view.findViewById( R.id.layout_status );
        layoutStatus.setVisibility( View.GONE );

        layoutTextStatus = (LinearLayout)view.findViewById( R.id.layout_text_status );
        layoutTextStatus.setVisibility( View.VISIBLE );

        layoutToggle = (LinearLayout)view.findViewById( R.id.layout_toggle );
        layoutToggle.setVisibility( View.GONE );

        textStatus = (TextView)view.findViewById( R.id.text_status );
        FontUtil.setFont( getActivity(), textStatus, FontUtil.FontType.REGULAR, 25.0f );

        textCheckBabyStatus = (TextView)view.findViewById( R.id.text_check_baby_status );
        FontUtil.setFont( getActivity(), textCheckBabyStatus, FontUtil.FontType.REGULAR, 25.0f );

        return view;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        initSleepmatFragment( getActivity() );
    }

    @Override
    public void onResume( ) {
        super.onResume( );

        // Shows the last known status image at once instead of waiting for the next broadcast.
        if( AppApplication.lastStatus != null ) imageViewBabyStatus.setImageResource( getImageOfBabyStatus( AppApplication.lastStatus ) );

        // Reset so that a sample left from an earlier visit is not repeated before new data
        // arrives.
        lastValue = -1;
        AppApplication.sleepMat.requestBreathscope( true );
        this.callAsynchronousTask();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "onBreathScopeReceived" );
        intentFilter.addAction( "onBabyStatusReceived" );
        getActivity().registerReceiver( bsReceiver, intentFilter );

        // The first repeat comes 2000 ms after the request made above.
        handler.postDelayed( breathscopeRunnable, REPEAT_BS );
    }

    @Override
    public void onPause( ) {
        super.onPause();

        AppApplication.sleepMat.requestBreathscope( false );
        // callAsynchronousTask creates a new Timer on each resume; this cancels that timer.
        timer.cancel();
        handler.removeCallbacks( breathscopeRunnable );

        getActivity().unregisterReceiver( bsReceiver );
    }

    /**
     * Every 100 ms, posts one step to handler: send the oldest cached sample, or resend lastValue
     * if the cache is empty. At 10 samples a second, a full cache of 50 empties in 5 seconds if no
     * new samples arrive. Any exception in that step is caught and ignored.
     */
    public void callAsynchronousTask( ) {
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if( cache.size() > 0 ) {
                                lastValue = cache.get( 0 );
                                cache.remove( 0 );
                                webView.loadUrl( "javascript:addBsData(" + lastValue + ")" );
                            } else {
                                if( lastValue != -1 ) {
                                    webView.loadUrl( "javascript:addBsData(" + lastValue + ")" );
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        timer = new Timer();
        // First run right away, then every 100 ms.
        timer.schedule( doAsynchronousTask, 0, 100 );
    }

    private static final int REPEAT_BS = 2000;
    /**
     * Sends the streaming request again every 2000 ms, with each run scheduling the next, until
     * onPause removes it.
     */
    Runnable breathscopeRunnable = new Runnable() {
        public void run() {
            Log.e( "BSTimer", "request BS" );
            AppApplication.sleepMat.requestBreathscope( true );
            handler.postDelayed( breathscopeRunnable, REPEAT_BS );
        }
    };

    BroadcastReceiver bsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {

            if( intent.getAction().equals( "onBabyStatusReceived" ) ) {
                MatStatus s = intent.getParcelableExtra( "babystatus" );

                // Both layouts are hidden first, so only the one chosen by lastState becomes
                // visible.
                layoutToggle.setVisibility( View.INVISIBLE );
                layoutStatus.setVisibility( View.INVISIBLE );

                // "default" must match exactly, but "toggle" matches in any case; every other
                // state shows the status layout.
                if( AppApplication.lastState.equals( "default" ) ) {
                    // default state shows neither layout
                } else if( AppApplication.lastState.equalsIgnoreCase( "toggle" ) )  {
                    layoutToggle.setVisibility( View.VISIBLE );
                } else {
                    layoutStatus.setVisibility( View.VISIBLE );
                    imageViewBabyStatus.setImageResource( getImageOfBabyStatus( s ) );

                    // A breath rate of -1 means there is no rate to show, so a text status built
                    // from lastState replaces the bpm figure.
                    if( s.babyBreathRate == -1 ) {
                        layoutBpm.setVisibility( View.GONE );
                        layoutTextStatus.setVisibility( View.VISIBLE );
                        textStatus.setText( Util.getStrBabyStatus( AppApplication.lastState ) );
                    } else {
                        layoutTextStatus.setVisibility( View.GONE );
                        layoutBpm.setVisibility( View.VISIBLE );
                        // The rate is also stored in StatusFragment's static bpm field, which that
                        // class shares.
                        StatusFragment.bpm = s.babyBreathRate;
                        textViewBpm.setText( String.valueOf( StatusFragment.bpm ) );
                    }
                }
            }

            if( intent.getAction().equals( "onBreathScopeReceived" ) ) {
                int bs = intent.getIntExtra( "breathscope", 0 );

                // The queue is capped at 50, and samples that arrive while it is full are dropped.
                // Zero values are never queued, and 0 is also the default when the extra is
                // missing.
                if( cache.size() < 50 ) {
                    if( bs != 0 ) cache.add( new Integer( bs ) );
                }
            }
        }
    };

    /**
     * Checks the flags in a fixed order and returns the first match. For example, a status that is
     * both sleeping and in apnea shows the asleep image. matInit comes before every other flag,
     * and when no flag is set the asleep image is the fallback.
     */
    public static int getImageOfBabyStatus( MatStatus s ) {

        if( s.matInit )	return R.drawable.load00;

        if( s.babySleeping ) return R.drawable.image_status_asleep;

        if( s.babyMoving || s.babyWakeUp ) return R.drawable.image_status_awake;

        if( s.babyAbsence || s.noBaby ) return R.drawable.image_status_away;

        if( s.babyApnea || s.babyApneaAlarmCleared ) return R.drawable.image_status_danger;

        if( s.matError )	return R.drawable.warning;

        return R.drawable.image_status_asleep;
    }
}
