/*
 * Hosts RealtimeActivityFragment and adds a header, a back button and a four-page info overlay.
 * onCreate wires the buttons, builds the overlay in initInfo and puts the fragment in its
 * container; onResume reapplies the theme to the page and header. The info button calls showInfo,
 * which shows all four pages, sets up the horizontal scroller's indicator and sends touches on the
 * overlay through a gesture detector. Every call to finish also starts MainActivity, and the
 * system back key is ignored, so the Back button is the way out.
 */
package com.solnolix.osts200Access.status;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.customUI.CustomHorizontalScroll;

public class RealtimeSensingActivity extends FragmentActivity {

	public final static String TAG = "RealtimeSensingActivity";

	LinearLayout pageBackground;
	LinearLayout headerTitleBackground;

	LinearLayout layoutInfoRealtimeSensing;
	LinearLayout layoutInfo1, layoutInfo2, layoutInfo3, layoutInfo4;
	/**
	 * Created in initInfo with a GestureListener given the overlay; the overlay's touch listener,
	 * set in showInfo, passes events to it.
	 */
	GestureDetector gestureDetector;

	CustomHorizontalScroll _scrollView;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_realtime_sensing );

		Util.makeWindowAlwaysActive( getWindow() );

		pageBackground = (LinearLayout)findViewById( R.id.page_background );
		headerTitleBackground = (LinearLayout)findViewById( R.id.title_background );

		Util.setHeaderTextStyle( this, (TextView)findViewById( R.id.textView_header_title ), getResources().getString( R.string.realtime_sensing ) );

		// Must run before the info button can be pressed, since showInfo uses the views and the
		// detector set up here.
		initInfo();

		( (Button)findViewById( R.id.btn_info ) ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				showInfo();
			}
		} );
		( (Button)findViewById( R.id.btn_back ) ).setOnClickListener( btnBackClickListener );

		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction fTransaction = fManager.beginTransaction();
		// replace puts a new fragment in the container each time onCreate runs, including when the
		// activity is recreated.
		fTransaction.replace( R.id.fragment_realtime, new RealtimeActivityFragment() );
		fTransaction.commit();
    }

	@Override
	protected void onResume( ) {
		super.onResume();
		// Runs on every resume, not only on creation, so the page and header follow the current
		// theme each time the screen comes back.
		updateTheme();
	}

	private void updateTheme( ) {
		Util.updateThemePage( this, pageBackground );
		Util.updateThemeHeaderDetails( this, headerTitleBackground );
	}
	
	@Override
	public void finish( ) {
		super.finish();
		// Each finish, including the one from the Back button, starts MainActivity after this
		// activity is finished.
		startActivity( new Intent( RealtimeSensingActivity.this, MainActivity.class ) );
    }

	View.OnClickListener btnBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick( View view ) {
			finish();
		}
	};

	private void initInfo( ) {

		layoutInfoRealtimeSensing = (LinearLayout)findViewById( R.id.layout_info_realtime_sensing );
		// The overlay starts hidden; showInfo makes it visible.
		layoutInfoRealtimeSensing.setVisibility( View.INVISIBLE );

        layoutInfo1 = (LinearLayout)layoutInfoRealtimeSensing.findViewById( R.id.layout_info_1 );
        layoutInfo2 = (LinearLayout)layoutInfoRealtimeSensing.findViewById( R.id.layout_info_2 );
        layoutInfo3 = (LinearLayout)layoutInfoRealtimeSensing.findViewById( R.id.layout_info_3 );
        layoutInfo4 = (LinearLayout)layoutInfoRealtimeSensing.findViewById( R.id.layout_info_4 );

        FontUtil.setFont( RealtimeSensingActivity.this, (TextView)layoutInfoRealtimeSensing.findViewById( R.id.label_1 ), FontUtil.FontType.REGULAR, 18.0f );
        FontUtil.setFont( RealtimeSensingActivity.this, (TextView)layoutInfoRealtimeSensing.findViewById( R.id.label_2 ), FontUtil.FontType.REGULAR, 18.0f );
        FontUtil.setFont( RealtimeSensingActivity.this, (TextView)layoutInfoRealtimeSensing.findViewById( R.id.label_3 ), FontUtil.FontType.REGULAR, 18.0f );
        FontUtil.setFont( RealtimeSensingActivity.this, (TextView)layoutInfoRealtimeSensing.findViewById( R.id.label_4 ), FontUtil.FontType.REGULAR, 18.0f );
        FontUtil.setFont( RealtimeSensingActivity.this, (TextView)layoutInfoRealtimeSensing.findViewById( R.id.textView_bpm ), FontUtil.FontType.REGULAR, 38.0f );
        FontUtil.setFont( RealtimeSensingActivity.this, (TextView)layoutInfoRealtimeSensing.findViewById( R.id.label_bpm ), FontUtil.FontType.REGULAR, 22.0f );
        FontUtil.setFont( RealtimeSensingActivity.this, (TextView)layoutInfoRealtimeSensing.findViewById( R.id.label_1b ), FontUtil.FontType.REGULAR, 15.0f );

		( (ImageButton)layoutInfoRealtimeSensing.findViewById( R.id.btn_info_next_1 ) ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Each next button leaves only the following page visible; for example, next on
				// page 1 shows page 2 and hides pages 1, 3 and 4.
				layoutInfo1.setVisibility( View.INVISIBLE );
				layoutInfo2.setVisibility( View.VISIBLE );
				layoutInfo3.setVisibility( View.INVISIBLE );
				layoutInfo4.setVisibility( View.INVISIBLE );
			}
		} );
		( (ImageButton)layoutInfoRealtimeSensing.findViewById( R.id.btn_info_next_2 ) ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				layoutInfo1.setVisibility( View.INVISIBLE );
				layoutInfo2.setVisibility( View.INVISIBLE );
				layoutInfo3.setVisibility( View.VISIBLE );
				layoutInfo4.setVisibility( View.INVISIBLE );
			}
		} );
		( (ImageButton)layoutInfoRealtimeSensing.findViewById( R.id.btn_info_next_3 ) ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				layoutInfo1.setVisibility( View.INVISIBLE );
				layoutInfo2.setVisibility( View.INVISIBLE );
				layoutInfo3.setVisibility( View.INVISIBLE );
				layoutInfo4.setVisibility( View.VISIBLE );
			}
		} );
		( (ImageButton)layoutInfoRealtimeSensing.findViewById( R.id.btn_info_finish ) ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Hides the whole overlay; showInfo resets the page visibilities the next time it
				// runs.
				layoutInfoRealtimeSensing.setVisibility( View.INVISIBLE );
			}
		} );

        gestureDetector = new GestureDetector( this, new GestureListener( layoutInfoRealtimeSensing ) );
	}

	private void showInfo( ) {

		// All four pages become visible together, undoing the single-page state left by the next
		// buttons.
		layoutInfo1.setVisibility( View.VISIBLE );
		layoutInfo2.setVisibility( View.VISIBLE );
		layoutInfo3.setVisibility( View.VISIBLE );
		layoutInfo4.setVisibility( View.VISIBLE );

		layoutInfoRealtimeSensing.setVisibility( View.VISIBLE );

        // The scroller is looked up again on each call, and its indicator is rebuilt every time
        // the overlay opens.
        _scrollView = (CustomHorizontalScroll) layoutInfoRealtimeSensing.findViewById( R.id.horizontal_scroll_info );
        _scrollView.setParent( layoutInfoRealtimeSensing );
        _scrollView.generateIndicator();

		layoutInfoRealtimeSensing.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View view, MotionEvent event ) {
				// Touches on the overlay go to gestureDetector, and its return value decides
				// whether the event is consumed.
				return gestureDetector.onTouchEvent( event );
			}
		} );
	}

	@Override
	public void onBackPressed( ) {
		// The back key does nothing here; the screen is left through the Back button and finish.
		return;
	}
}
