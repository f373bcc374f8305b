/*
 * Shows the latest sleep mat state for a baby and keeps it current from broadcasts. Each render
 * hides three panels (toggle, status, no-data) and shows one, chosen from
 * AppApplication.lastState; the status panel holds an animated or static image plus either a
 * breath rate or a status text. In the Access package a shared static Handler asks the cloud for
 * status every 30 seconds. In the osts200 package a local HTML page is loaded into a WebView, and
 * touching it opens RealtimeSensingActivity. The three receivers are registered in onResume and
 * unregistered in onPause, so both methods must keep the same conditions.
 */
package com.solnolix.osts200Access.status;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.SleepmatFragment;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.sleepmat.matDataObject.MatStatus;

public class StatusFragment extends SleepmatFragment {

    private static final String TAG = "StatusFragment";
    AppApplication app = AppApplication.getInstance();

    private static final String url = "file:///android_asset/breathscope.html" ;
    /**
     * One Handler shared by every instance through a static field. It runs both the cloud poll and
     * the delayed WebView load, so clearing it in onCreate cancels both for any earlier instance.
     */
    public static Handler handler = new Handler();

    CloudUtil cloud;

    LinearLayout layoutStatus;
    LinearLayout layoutToggle;
    LinearLayout layoutAccessNoData;
    LinearLayout layoutBpm;
    LinearLayout layoutTextStatus;
    TextView textStatus;
    TextView textViewBpm;
    TextView labelBpm;
    /**
     * Static so that a newly created view can show the last breath rate before the next broadcast
     * arrives. It is 0 until the first status carries a rate other than -1.
     */
    static int bpm;
    
    TextView textCheckBabyStatus;
    ImageButton btnStatusDetail;

    WebView webView;
    View rootView;
    AnimationDrawable animationBabyStatus;
    ImageView imageViewBabyStatus;

    TextView textViewHeaderTitle;

    TextView textTemperature;
    TextView textStatusAndDuration;

    LinearLayout headerTitleBackground;

    /**
     * Requests the status, then posts itself again, giving a loop with a fixed period. onPause
     * does not stop it; only the removeCallbacksAndMessages call in onCreate cancels it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            cloud.getStatusBytes(app.getAccessAccount(), app.getAccessPassword(), app.getMainAccountId());  // request Status from cloud

            if(handler==null)handler = new Handler();
            // 30 * 1000 = 30000 ms between cloud requests, timed from the end of each run.
            handler.postDelayed(runnable, 30 * 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initSleepmatFragment(getActivity());
        cloud = CloudUtil.getInstance(getActivity());

        // The poll loop starts only in the Access package, replacing the loop of an earlier
        // instance. The 1 ms delay runs the first request on the next handler turn rather than
        // inside onCreate.
        if(getActivity() != null && getActivity().getPackageName().equals("com.solnolix.osts200Access")) {
            if(handler==null)handler = new Handler();
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(runnable, 1);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // init stores this view in rootView, which is what gets returned below.
        View view = inflater.inflate(R.layout.fragment_status, container, false);

        init(view);
        showLastBabyStatus();

        return rootView;
    }

    /**
     * Hides all three panels and clears the header text, then shows at most one. For example,
     * "sleep" shows the status panel with the animated sleep image and the stored bpm; "awake"
     * shows the awake animation with a text label. "default" outside the Access package leaves
     * every panel hidden.
     */
    private void showLastBabyStatus() {
        layoutToggle.setVisibility(View.INVISIBLE);
        layoutStatus.setVisibility(View.INVISIBLE);
        layoutAccessNoData.setVisibility(View.INVISIBLE);
        textStatusAndDuration.setText(null);

        // lastState must be non-null, since equals is called on it directly.
        if (AppApplication.lastState.equals("default")) {

            if(getActivity() != null && getActivity().getPackageName().equals("com.solnolix.osts200Access") ) {
                textStatusAndDuration.setText(getResources().getString(R.string.cloud_msg_no_data_available));
                textTemperature.setText("");
                layoutAccessNoData.setVisibility(View.VISIBLE);
            }
        } else {

            // Only this test ignores case, so "Toggle" matches here while "Sleep" would not match
            // the exact "sleep" test below.
            if (AppApplication.lastState.equalsIgnoreCase("toggle")) {
                layoutToggle.setVisibility(View.VISIBLE);

            } else {
                layoutStatus.setVisibility(View.VISIBLE);
                getImageOfBabyStatusWithDanger(AppApplication.lastState);

                if (AppApplication.lastState.equals("sleep")) {
                    layoutTextStatus.setVisibility(View.INVISIBLE);
                    layoutBpm.setVisibility(View.VISIBLE);

                    // Shows the static value from the last status broadcast, not a fresh reading.
                    textViewBpm.setText(String.valueOf(bpm));
                } else {
                    layoutBpm.setVisibility(View.INVISIBLE);
                    layoutTextStatus.setVisibility(View.VISIBLE);
                    textStatus.setText(Util.getStrBabyStatus(AppApplication.lastState));
                }
            }
        }
    }

    /**
     * Binds every view, applies fonts and sets default visibilities. showLastBabyStatus overrides
     * those visibilities right after this returns.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    private void init(View view) {

        rootView = view;

        textViewHeaderTitle = (TextView) view.findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(getActivity(), textViewHeaderTitle, getResources().getString(R.string.status));

        textStatusAndDuration = (TextView) view.findViewById(R.id.text_status_and_duration);

        textTemperature = (TextView)view.findViewById(R.id.text_temperature);

        Log.e("REF", "init");
        Util.showHeaderBabyInfo(getActivity(), view, AppApplication.db, AppApplication.sleepMat, textStatusAndDuration, textTemperature);

        Button buttonMenu = (Button) view.findViewById(R.id.button_menu);
        Util.setMenuButton(getActivity(), buttonMenu);

        Button btnInfo = (Button) view.findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                MainActivity.showInfoStatus();
            }
        });

        imageViewBabyStatus = (ImageView) view.findViewById(R.id.imageView_baby_status);
        // The layout must give this image an animation-list background, or the cast throws
        // ClassCastException.
        animationBabyStatus = (AnimationDrawable) imageViewBabyStatus.getBackground();

        textStatus = (TextView) view.findViewById(R.id.text_status);
        FontUtil.setFont(getActivity(), textStatus, FontUtil.FontType.REGULAR, 25.0f);

        layoutStatus = (LinearLayout) view.findViewById(R.id.layout_status);
        layoutStatus.setVisibility(View.VISIBLE);

        layoutTextStatus = (LinearLayout) view.findViewById(R.id.layout_text_status);
        layoutTextStatus.setVisibility(View.VISIBLE);

        layoutToggle = (LinearLayout) view.findViewById(R.id.layout_toggle);
        layoutToggle.setVisibility(View.INVISIBLE);

        layoutAccessNoData = (LinearLayout) view.findViewById(R.id.layout_access_no_data);
        layoutAccessNoData.setVisibility(View.INVISIBLE);

        TextView textViewNoData = (TextView) view.findViewById(R.id.text_no_data);
        FontUtil.setFont(getActivity(), textViewNoData, FontUtil.FontType.REGULAR, 30.0f);

        layoutBpm = (LinearLayout) view.findViewById(R.id.layout_bpm);
        layoutBpm.setVisibility(View.INVISIBLE);

        labelBpm = (TextView) view.findViewById(R.id.label_bpm);
        FontUtil.setFont(getActivity(), labelBpm, FontUtil.FontType.REGULAR, 21.0f);

        textViewBpm = (TextView) view.findViewById(R.id.textView_bpm);
        FontUtil.setFont(getActivity(), textViewBpm, FontUtil.FontType.REGULAR, 56.0f);

        // Fills in the remembered rate even while its panel is hidden, so it is correct once the
        // panel is shown.
        textViewBpm.setText(String.valueOf(bpm));

        textCheckBabyStatus = (TextView) view.findViewById(R.id.text_check_baby_status);
        FontUtil.setFont(getActivity(), textCheckBabyStatus, FontUtil.FontType.REGULAR, 30.0f);

        btnStatusDetail = (ImageButton) view.findViewById(R.id.btnStatusDetail);

        webView = (WebView) view.findViewById(R.id.webPage);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Kept hidden until the delayed page load below makes it visible.
        btnStatusDetail.setVisibility(View.GONE);

        // Case-insensitive match on the non-Access package only. In the Access package the web
        // view gets no page or touch handler.
        if(getActivity() != null && getActivity().getPackageName().equalsIgnoreCase("com.solnolix.osts200") ) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Intent intent = new Intent(getActivity(), RealtimeSensingActivity.class);
                        startActivity(intent);
                    }
                    // Returning true consumes every touch event, so the page cannot scroll or
                    // receive taps. Only the lift of a finger starts the activity.
                    return true;
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());


            // Loads the page 200 ms after init. The null check skips the load if stopRunning has
            // already cleared webView within that delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl(url);
                        btnStatusDetail.setVisibility(View.VISIBLE);
                    }
                }
            }, 200);

            btnStatusDetail.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Intent intent = new Intent(getActivity(), RealtimeSensingActivity.class);
                        startActivity(intent);
                    }
                    return true;
                }
            });
        }

        headerTitleBackground = (LinearLayout)view.findViewById(R.id.header_title_background);

    }

    /**
     * Calls the page's stopRunning script function, then drops the reference so that later loads
     * and calls skip it. webView is only assigned in init, so after a pause the page stays stopped
     * until the view is created again.
     */
    public void stopRunning() {
        // Stop the page's script and release the web view
        if (webView != null)
        {
            webView.loadUrl("javascript:stopRunning()");

            webView = null;
            btnStatusDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Stops any running animation, then shows the image for the given state. Alarm states get a
     * static image with the background cleared. Sleep, away, awake and load states get an animated
     * background that is started here. Unknown states leave the image as it is.
     */
    public void getImageOfBabyStatusWithDanger(String status) {
        // A null status throws NullPointerException in a string switch.
        switch (status) {
            case "apneaAlarmCleared":
            case "apnea":

                if (animationBabyStatus != null) {
                    animationBabyStatus.stop();
                }
                imageViewBabyStatus.setBackgroundResource(0);
                imageViewBabyStatus.setImageResource(R.drawable.image_status_danger);

                break;

            // No break here, so these two states fall through and show the sleep animation.
            case "rapidbreath":
            case "slowbreath":

                //nothing yet
            case "sleep":

                if (animationBabyStatus != null) {
                    animationBabyStatus.stop();
                }
                imageViewBabyStatus.setImageResource(0);
                imageViewBabyStatus.setBackgroundResource(R.drawable.sleep);
                // setBackgroundResource replaces the drawable, so it is read back and started. The
                // old reference would point at the stopped animation.
                animationBabyStatus = (AnimationDrawable) imageViewBabyStatus.getBackground();
                animationBabyStatus.start();
                break;

            case "nobaby":
            case "absence":

                if (animationBabyStatus != null) {
                    animationBabyStatus.stop();
                }
                imageViewBabyStatus.setImageResource(0);
                imageViewBabyStatus.setBackgroundResource(R.drawable.away);
                animationBabyStatus = (AnimationDrawable) imageViewBabyStatus.getBackground();
                animationBabyStatus.start();
                break;

            case "awake":
            case "moving":

                if (animationBabyStatus != null) {
                    animationBabyStatus.stop();
                }
                imageViewBabyStatus.setImageResource(0);
                imageViewBabyStatus.setBackgroundResource(R.drawable.awake);
                animationBabyStatus = (AnimationDrawable) imageViewBabyStatus.getBackground();
                animationBabyStatus.start();
                break;

            case "init":

                if (animationBabyStatus != null) {
                    animationBabyStatus.stop();
                }
                imageViewBabyStatus.setImageResource(0);
                imageViewBabyStatus.setBackgroundResource(R.drawable.load);
                animationBabyStatus = (AnimationDrawable) imageViewBabyStatus.getBackground();
                animationBabyStatus.start();
                break;

            case "weightExceedAlarm":
            case "matErrorAlarm":
            case "sensorBrokenAlarm":

                if (animationBabyStatus != null) {
                    animationBabyStatus.stop();
                }
                // The field keeps pointing at the stopped animation; stopping it again in a later
                // call does nothing harmful.
                imageViewBabyStatus.setBackgroundResource(0);
                imageViewBabyStatus.setImageResource(R.drawable.warning);
                break;

            // Any other state, including "toggle" or "default", keeps the current image.
            default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateTheme();

        // Same package test as in onPause, so registration and unregistration stay paired.
        if(getActivity().getPackageName().equals("com.solnolix.osts200Access")) {
            registerAppReceiver(headerReceiver,
                    new IntentFilter("UPDATE_HEADER"));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("matDisconnected");
        filter.addAction("onBabyStatusReceived");
        filter.addAction("onTemperatureReceived");
        registerAppReceiver(statusReceiver, filter);

        registerAppReceiver(headerConnectReceiver,
                new IntentFilter("UPDATE_HEADER_CONNECT"));
        // Refreshes the connection label at once instead of waiting for the next
        // UPDATE_HEADER_CONNECT broadcast.
        Util.headerInternetConnectionLabelUpdate();

        // Runs after the receivers are set up. In the Access package, a stored disconnect
        // overrides the panel chosen by showLastBabyStatus with the no-data message.
        if(getActivity() != null
                && getActivity().getPackageName().equals("com.solnolix.osts200Access")
                && AppApplication.disconnected) {

            Log.e("StatusFragment", "matDisconnected - show no data avail!");
            layoutStatus.setVisibility(View.INVISIBLE);
            layoutToggle.setVisibility(View.INVISIBLE);
            textStatusAndDuration.setText(getResources().getString(R.string.cloud_msg_no_data_available));
            textTemperature.setText("");
            layoutAccessNoData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the page script before the receivers go, so no update reaches a view that is being
        // paused.
        stopRunning();

        if(getActivity().getPackageName().equals("com.solnolix.osts200Access")) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so this condition must match the one in onResume.
            getActivity().unregisterReceiver(headerReceiver);
        }

        getActivity().unregisterReceiver(headerConnectReceiver);
        getActivity().unregisterReceiver(statusReceiver);
    }

    /**
     * Re-renders the header's baby info and status/temperature texts from the database whenever an
     * UPDATE_HEADER broadcast arrives; it is registered only in the Access package.
     */
    BroadcastReceiver headerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            Log.e("REF", "onReceive headerReceiver");
            Util.showHeaderBabyInfo(getActivity(), rootView, AppApplication.db, AppApplication.sleepMat, textStatusAndDuration, textTemperature);

        }
    };

    BroadcastReceiver headerConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            Util.headerInternetConnectionLabel(rootView);
        }
    };

    /**
     * Three separate action tests. Each intent carries one action, so at most one branch runs per
     * broadcast.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("matDisconnected")) {

                if(getActivity() != null && getActivity().getPackageName().equals("com.solnolix.osts200Access")) {
                    Log.e("StatusFragment", "matDisconnected - show no data avail!");
                    layoutStatus.setVisibility(View.INVISIBLE);
                    layoutToggle.setVisibility(View.INVISIBLE);
                    textStatusAndDuration.setText(getResources().getString(R.string.cloud_msg_no_data_available));
                    textTemperature.setText("");
                    layoutAccessNoData.setVisibility(View.VISIBLE);
                }
            }

            if (intent.getAction().equals("onBabyStatusReceived")) {
                layoutToggle.setVisibility(View.INVISIBLE);
                layoutStatus.setVisibility(View.INVISIBLE);
                layoutAccessNoData.setVisibility(View.INVISIBLE);
                textStatusAndDuration.setText(null);
                // Read before the branches but dereferenced only in the status branch, so a
                // missing "babystatus" extra fails only there.
                MatStatus mStatus = intent.getParcelableExtra("babystatus");

                // The panel is chosen from AppApplication.lastState, not from the parcel, so it
                // reflects whatever value is stored when the broadcast arrives; the parcel
                // supplies only the breath rate.
                if (AppApplication.lastState.equals("default")) {

                    if(getActivity() != null && getActivity().getPackageName().equals("com.solnolix.osts200Access") ) {
                        textStatusAndDuration.setText(getResources().getString(R.string.cloud_msg_no_data_available));
                        textTemperature.setText("");
                        layoutAccessNoData.setVisibility(View.VISIBLE);
                    } else {
                        textStatusAndDuration.setText(null);
                    }

                } else if (AppApplication.lastState.equalsIgnoreCase("toggle")) {
                    layoutToggle.setVisibility(View.VISIBLE);

                } else {

                    layoutStatus.setVisibility(View.VISIBLE);

                    getImageOfBabyStatusWithDanger(AppApplication.lastState);

                    // -1 means no rate, so the status text is shown. Any other value, including 0,
                    // is shown and kept in the static bpm; for example, babyBreathRate 32 displays
                    // "32" and stays for the next view.
                    if( mStatus.babyBreathRate==-1 ) {
                        layoutBpm.setVisibility(View.INVISIBLE);
                        layoutTextStatus.setVisibility(View.VISIBLE);
                        textStatus.setText(Util.getStrBabyStatus(AppApplication.lastState));
                    } else {
                        layoutTextStatus.setVisibility(View.INVISIBLE);
                        layoutBpm.setVisibility(View.VISIBLE);
                        bpm = mStatus.babyBreathRate;
                        textViewBpm.setText(String.valueOf(bpm));
                    }

                }

                // Outside the Access package the header text ends up empty whatever the cloud
                // connection state, since both branches set "".
                if(getActivity() != null && !getActivity().getPackageName().equals("com.solnolix.osts200Access")) {

                    if (!AppApplication.cloudConnection) {
                        textStatusAndDuration.setText("");
                    } else {
                        textStatusAndDuration.setText("");
                    }
                }
            }

            if (intent.getAction().equals("onTemperatureReceived")) {
                // A missing extra yields Util.INACTIVE_VALUE, which the exact comparison below
                // treats as "no reading" and skips.
                float temperature = intent.getFloatExtra("temperature", Util.INACTIVE_VALUE);

                if (temperature != Util.INACTIVE_VALUE) {
                    int temperatureFormat = AppApplication.db.getTemperatureFormat();
                    // Also stored in the shared Util.roomTemperature, so other code reading it
                    // sees the latest value.
                    Util.roomTemperature = temperature;
                    textTemperature.setText(Util.getRoomTemperature(temperature, temperatureFormat));
                }
            }
        }
    };

    private void updateTheme()
    {
        Util.updateThemeHeaderTitle(getActivity(), headerTitleBackground);
    }

    /**
     * On API 33 (TIRAMISU) and above, receivers are registered as not exported, so broadcasts from
     * other apps do not reach them. Older versions use the plain call, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }
}
