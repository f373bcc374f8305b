/*
 * Settings screen for the daytime window, the temperature unit and the mat speaker volume.
 * onCreate reads the stored values from AppApplication and marks the matching checkboxes. Each
 * choice is saved to the local DB; temperature and volume are also sent to the mat when it is
 * connected, and daytime and volume are uploaded to the cloud. A custom daytime is edited in three
 * panels (summary, start time, end time) that share the draft fields tempDaytimeStart and
 * tempDaytimeEnd, which are only saved when OK is pressed on the summary panel. A receiver,
 * registered while the activity is resumed, logs the statusCode of "UPLOAD_MAIN_SETTING"
 * broadcasts.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

public class GeneralActivity extends Activity {

	public final static String TAG = "GeneralActivity";

	/**
	 * Times are minutes since midnight, as the pickers split them with /60 and %60 (360 is 06:00,
	 * 1080 is 18:00); dayTimeHours is 1 for the recommended window and 2 for a custom one.
	 */
	int dayTimeHours, dayTimeStart, dayTimeEnd;
	/**
	 * customDaytime* hold the saved custom range and tempDaytime* the draft being edited;
	 * temperatureFormat 0 means Fahrenheit and any other value Celsius; volumeLevel runs 0 to 2.
	 */
	int customDaytimeStart, customDaytimeEnd, tempDaytimeStart, tempDaytimeEnd, temperatureFormat, volumeLevel;
	Button btnInfo, btnCustomDaytime, btnRecommendedDaytime;
	Button btnCelsius, btnFahrenheit, btnEditCustomDaytime, btnOkCustomDaytime;
	Button btnNextStartTime, btnCancelStartTime, btnDoneStartTime, btnNextEndTime, btnBackEndTime, btnDoneEndTime;
	LinearLayout layoutInfoGeneral, layoutErrorMessage;
	LinearLayout layoutStartTime, layoutEndTime, layoutCustomDaytime;
	TextView textCustomDaytime, textRecommendedDaytime;
	TextView textEndTime, textStartTime, textViewStartTime, textViewEndTime;
	TimePicker timePickerStartTime, timePickerEndTime;
	/**
	 * Last picker values as "HH:mm", written only for display in the picker panels.
	 */
	String strStartTime = "", strEndTime = "";
	/**
	 * Passed to every cloud upload; onCreate declares its own local app and leaves this field
	 * alone.
	 */
	AppApplication app = AppApplication.getInstance();
	CloudUtil cloud;
	GestureDetector gestureDetector;

	Button btnVolumeLow, btnVolumeMedium, btnVolumeHigh;
	/**
	 * Fixed-alpha animations kept with fillAfter so the volume buttons stay drawn as enabled or
	 * dimmed.
	 */
	AlphaAnimation alphaUp, alphaDown;
	RelativeLayout pageBackground;
	LinearLayout titleBackground;

	/**
	 * Opens the summary panel of the custom daytime editor. It copies the saved range into the
	 * drafts first, so an edit that is later cancelled leaves the saved range unchanged.
	 * textStartTime and textEndTime are looked up here, and btnNextEndTimeClickListener writes to
	 * them later, so this step must run before the end-time step.
	 */
	OnClickListener btnCustomDaytimeClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			TextView textView;
			
			tempDaytimeStart = customDaytimeStart;
			tempDaytimeEnd = customDaytimeEnd;
			
			layoutEndTime.setVisibility(View.GONE);
			layoutStartTime.setVisibility(View.GONE);
			layoutCustomDaytime.setVisibility(View.VISIBLE);
			
			textView = (TextView) findViewById(R.id.text_custom_daytime_2);
			FontUtil.setFont(GeneralActivity.this, textView, FontUtil.FontType.BOLD, 26, "#000000");
			textView = (TextView) findViewById(R.id.text_start);
			FontUtil.setFont(GeneralActivity.this, textView, FontUtil.FontType.REGULAR, 21, "#000000");
			textView = (TextView) findViewById(R.id.text_end);
			FontUtil.setFont(GeneralActivity.this, textView, FontUtil.FontType.REGULAR, 21, "#000000");
			
			textStartTime = (TextView) findViewById(R.id.text_start_time);
			FontUtil.setFont(GeneralActivity.this, textStartTime, FontUtil.FontType.REGULAR, 20, "#000000");
			textStartTime.setText(Util.getFormattedTime(tempDaytimeStart));
			
			textEndTime = (TextView) findViewById(R.id.text_end_time);
			FontUtil.setFont(GeneralActivity.this, textEndTime, FontUtil.FontType.REGULAR, 20, "#000000");
			textEndTime.setText(Util.getFormattedTime(tempDaytimeEnd));
			
			btnEditCustomDaytime = (Button) findViewById(R.id.btn_edit);
			FontUtil.setFont(GeneralActivity.this, btnEditCustomDaytime, FontUtil.FontType.REGULAR, 20);
			btnEditCustomDaytime.setOnClickListener(btnEditClickListener);
			
			btnOkCustomDaytime = (Button) findViewById(R.id.btn_ok);
			FontUtil.setFont(GeneralActivity.this, btnOkCustomDaytime, FontUtil.FontType.REGULAR, 20);
			btnOkCustomDaytime.setOnClickListener(btnOkCustomDaytimeClickListener);
			
		}
	};
	
	/**
	 * Saves the drafts and picks the mode from them. Only the exact range 360–1080 counts as
	 * recommended; for example 480–1200 gives dayTimeHours 2 and checks the custom box. The DB and
	 * the cloud receive the same three values.
	 */
	OnClickListener btnOkCustomDaytimeClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			customDaytimeStart = tempDaytimeStart;
			customDaytimeEnd = tempDaytimeEnd;
			
			layoutCustomDaytime.setVisibility(View.GONE);
			
			layoutStartTime.setVisibility(View.GONE);
			layoutEndTime.setVisibility(View.GONE);
			
			// Checks exact equality only, so 360–1079 is still saved as a custom window.
			if (customDaytimeStart ==  360 && customDaytimeEnd == 1080) {
				dayTimeHours = 1;
				Util.setCheckboxStatus(btnRecommendedDaytime, 1);
				Util.setCheckboxStatus(btnCustomDaytime, 0);
			} else {
				dayTimeHours = 2;
				Util.setCheckboxStatus(btnRecommendedDaytime, 0);
				Util.setCheckboxStatus(btnCustomDaytime, 1);
			}
		
			AppApplication.db.setDayTimeHours(dayTimeHours);
			AppApplication.db.setDayTimeStart(customDaytimeStart);
			AppApplication.db.setDayTimeEnd(customDaytimeEnd);
			
			textCustomDaytime.setText(getResources().getString(R.string.custom_daytime) + "\n" + Util.getTimeRange(customDaytimeStart, customDaytimeEnd));
			// The recommended label always shows the fixed 06:00–18:00 range, whatever custom
			// range was saved.
			textRecommendedDaytime.setText(getResources().getString(R.string.recommended_daytime) + "\n" + Util.getTimeRange(360, 1080));
			
			// upload data to cloud
			String[] keys = new String[] {"dayTimeStart", "dayTimeEnd", "dayTimeHours"};
			int[] values = new int[] {customDaytimeStart, customDaytimeEnd, dayTimeHours};
			cloud.uploadMainSettingToCloud(app, keys, values);
		}
	};	
	
	/**
	 * Shows the start-time panel and seeds its picker from the draft, not from the saved value.
	 * The end panel's Back button also leads here, so a start time chosen earlier in the same edit
	 * is kept.
	 */
	OnClickListener btnEditClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			TextView textView;
			
			layoutCustomDaytime.setVisibility(View.GONE);
			layoutEndTime.setVisibility(View.GONE);
			layoutStartTime.setVisibility(View.VISIBLE);
			
			textView = (TextView) findViewById(R.id.text_custom_daytime_3);
			FontUtil.setFont(GeneralActivity.this, textView, FontUtil.FontType.BOLD, 26, "#000000");
			textView = (TextView) findViewById(R.id.text_set_start_time);
			FontUtil.setFont(GeneralActivity.this, textView, FontUtil.FontType.REGULAR, 21, "#000000");
			
			textViewStartTime = (TextView) findViewById(R.id.textView_start_time);
			FontUtil.setFont(GeneralActivity.this, textViewStartTime, FontUtil.FontType.BOLD, 21, "#000000");
			textViewStartTime.setText(Util.getFormattedTime(tempDaytimeStart));
			
			btnCancelStartTime = (Button) findViewById(R.id.btn_cancel_start_time);
			FontUtil.setFont(GeneralActivity.this, btnCancelStartTime, FontUtil.FontType.REGULAR, 20);
			btnCancelStartTime.setOnClickListener(btnCancelStartTimeClickListener);
			
			btnNextStartTime = (Button) findViewById(R.id.btn_ok_start_time);
			FontUtil.setFont(GeneralActivity.this, btnNextStartTime, FontUtil.FontType.REGULAR, 20);
			btnNextStartTime.setOnClickListener(btnNextStartTimeClickListener);
			
			btnDoneStartTime = (Button) findViewById(R.id.btn_done_start_time);
			// Done and Next share one listener, so both move on to the end-time step.
			btnDoneStartTime.setOnClickListener(btnNextStartTimeClickListener);
			
			timePickerStartTime = (TimePicker) findViewById(R.id.timePicker_start_time);
			// A draft of 390 seeds the picker at hour 6 and minute 30.
			timePickerStartTime.setCurrentHour(tempDaytimeStart / 60);
			timePickerStartTime.setCurrentMinute(tempDaytimeStart % 60);
			timePickerStartTime.setOnTimeChangedListener(timePickerStartTimeChangedListener);
		}
	};
	
	/**
	 * Shows the end-time panel and seeds its picker from the draft end. Back returns to the start
	 * step through btnEditClickListener, and the drafts are not reset.
	 */
	OnClickListener btnNextStartTimeClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			TextView textView;
			
			layoutCustomDaytime.setVisibility(View.GONE);
			layoutStartTime.setVisibility(View.GONE);
			layoutEndTime.setVisibility(View.VISIBLE);
			
			textView = (TextView) findViewById(R.id.text_custom_daytime_4);
			FontUtil.setFont(GeneralActivity.this, textView, FontUtil.FontType.BOLD, 26, "#000000");
			textView = (TextView) findViewById(R.id.text_set_end_time);
			FontUtil.setFont(GeneralActivity.this, textView, FontUtil.FontType.REGULAR, 21, "#000000");
			
			textViewEndTime = (TextView) findViewById(R.id.textView_end_time);
			FontUtil.setFont(GeneralActivity.this, textViewEndTime, FontUtil.FontType.BOLD, 21, "#000000");
			textViewEndTime.setText(Util.getFormattedTime(tempDaytimeEnd));
			
			btnBackEndTime = (Button) findViewById(R.id.btn_back_end_time);
			FontUtil.setFont(GeneralActivity.this, btnBackEndTime, FontUtil.FontType.REGULAR, 20);
			// Re-runs the start step, which seeds its picker again from the current draft start.
			btnBackEndTime.setOnClickListener(btnEditClickListener);
			
			btnNextEndTime = (Button) findViewById(R.id.btn_next_end_time);
			FontUtil.setFont(GeneralActivity.this, btnNextEndTime, FontUtil.FontType.REGULAR, 20);
			btnNextEndTime.setOnClickListener(btnNextEndTimeClickListener);
			
			btnDoneEndTime = (Button) findViewById(R.id.btn_done_end_time);
			btnDoneEndTime.setOnClickListener(btnNextEndTimeClickListener);
			
			timePickerEndTime = (TimePicker) findViewById(R.id.timePicker_end_time);
			// A draft of 1110 seeds hour 18 and minute 30.
			timePickerEndTime.setCurrentHour(tempDaytimeEnd / 60);
			timePickerEndTime.setCurrentMinute(tempDaytimeEnd % 60);
			timePickerEndTime.setOnTimeChangedListener(timePickerEndTimeChangedListener);
		}
	};

	/**
	 * Hides every editor panel and leaves both the saved range and the drafts untouched. The next
	 * click on the custom button overwrites the drafts from the saved values.
	 */
	OnClickListener btnCancelStartTimeClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			layoutCustomDaytime.setVisibility(View.GONE);
			layoutEndTime.setVisibility(View.GONE);
			layoutStartTime.setVisibility(View.GONE);
		}
	};
	
	TimePicker.OnTimeChangedListener timePickerStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {

		public void onTimeChanged(TimePicker view, int hour, int minute) {
			
			// Hour 7 and minute 45 give 465 and the label "07:45"; only the draft changes until OK
			// is pressed.
			tempDaytimeStart = hour * 60 + minute;
			strStartTime = String.format("%1$02d", hour) + ":" + String.format("%1$02d", minute);
			textViewStartTime.setText(strStartTime);
		}
	};
	
	TimePicker.OnTimeChangedListener timePickerEndTimeChangedListener = new TimePicker.OnTimeChangedListener() {

		public void onTimeChanged(TimePicker view, int hour, int minute) {
			
			// Keeps the draft end in the same minutes-since-midnight scale, so the next check can
			// compare it with the start directly.
			tempDaytimeEnd = hour * 60 + minute;
			strEndTime = String.format("%1$02d", hour) + ":" + String.format("%1$02d", minute);
			textViewEndTime.setText(strEndTime);
		}
	};
	
	/**
	 * Checks that the end comes strictly after the start on the same day. An equal time is
	 * rejected, and so is a window across midnight such as 22:00–06:00 (360 ≤ 1320). On success it
	 * returns to the summary panel and shows the drafts, which are still unsaved until OK.
	 */
	OnClickListener btnNextEndTimeClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			if (tempDaytimeEnd <= tempDaytimeStart) {
				// The end panel is hidden while the popup is shown; the popup's OK button makes it
				// visible again.
				layoutEndTime.setVisibility(View.INVISIBLE);
				// A new popup layout is built on each failure and stored in the field, because the
				// popup's OK handler hides whatever layoutErrorMessage holds.
				layoutErrorMessage = initializeErrorLayout(GeneralActivity.this, getResources().getString(R.string.msg_start_time_before_end_time));
				layoutErrorMessage.setVisibility(View.VISIBLE);              
            } else {
				layoutStartTime.setVisibility(View.GONE);
				layoutEndTime.setVisibility(View.GONE);
				layoutCustomDaytime.setVisibility(View.VISIBLE);
				
				textStartTime.setText(Util.getFormattedTime(tempDaytimeStart));
				textEndTime.setText(Util.getFormattedTime(tempDaytimeEnd));
			}
		}
	};
	
	/**
	 * Switches to the fixed 360–1080 window, saves it and uploads it. customDaytimeStart and
	 * customDaytimeEnd are not touched, so the custom label keeps the last custom range.
	 */
	OnClickListener btnRecommendedDaytimeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dayTimeHours = 1;
			dayTimeStart = 360;
			dayTimeEnd = 1080;
			
			Util.setCheckboxStatus(btnCustomDaytime, 0);
			Util.setCheckboxStatus(btnRecommendedDaytime, 1);
			
			// save daytime data to local DB
			AppApplication.db.setDayTimeHours(dayTimeHours);
			AppApplication.db.setDayTimeStart(dayTimeStart);
			AppApplication.db.setDayTimeEnd(dayTimeEnd);
			
			// update labels and upload data to cloud
			textCustomDaytime.setText(getResources().getString(R.string.custom_daytime) + "\n" + Util.getTimeRange(customDaytimeStart, customDaytimeEnd));
			textRecommendedDaytime.setText(getResources().getString(R.string.recommended_daytime) + "\n" + Util.getTimeRange(dayTimeStart, dayTimeEnd));
			String[] keys = new String[] {"dayTimeStart", "dayTimeEnd", "dayTimeHours"};
			int[] values = new int[] {dayTimeStart, dayTimeEnd, dayTimeHours};
			cloud.uploadMainSettingToCloud(app, keys, values);
		}
	};
	
	/**
	 * Stores format 1 locally and sends it to the mat only while it is connected; when
	 * disconnected only the DB changes. Nothing is uploaded to the cloud for the temperature unit.
	 */
	OnClickListener btnCelsiusClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.setCheckboxStatus(btnFahrenheit, 0);
			Util.setCheckboxStatus(btnCelsius, 1);
			
			// save setting to local DB
			AppApplication.db.setTemperatureFormat(1, GeneralActivity.this);
			
			// send setting to the mat
			if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
				AppApplication.sleepMat.requestSetCelsius(true);
			}
		}
    };
	
	/**
	 * Stores format 0, the value that onCreate reads back as Fahrenheit.
	 */
	OnClickListener btnFahrenheitClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.setCheckboxStatus(btnCelsius, 0);
			Util.setCheckboxStatus(btnFahrenheit, 1);
			
			// save setting to local DB
			AppApplication.db.setTemperatureFormat(0, GeneralActivity.this);
			
			// send setting to the mat
			if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
				AppApplication.sleepMat.requestSetCelsius(false);			
			}
		}
    };
	
	/**
	 * Each volume listener clears the other two boxes, stores its level (0 low, 1 medium, 2 high),
	 * sends it to a connected mat, and uploads it as "matVolume" whether or not the mat is
	 * connected.
	 */
	OnClickListener btnVolumeLowClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.setCheckboxStatus(btnVolumeHigh, 0);
			Util.setCheckboxStatus(btnVolumeMedium, 0);
			Util.setCheckboxStatus(btnVolumeLow, 1);
			AppApplication.db.setVolumeLevel(0);
			
			// send setting to the mat
			if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
				AppApplication.sleepMat.requestSetSpeakerVolume(0);			
			}
			
			// upload setting to cloud
			String[] keys = new String[] {"matVolume"};
			int[] values = new int[] {0};
			cloud.uploadMainSettingToCloud(app, keys, values);
		}
    };
    
    OnClickListener btnVolumeMediumClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.setCheckboxStatus(btnVolumeLow, 0);
			Util.setCheckboxStatus(btnVolumeHigh, 0);
			Util.setCheckboxStatus(btnVolumeMedium, 1);
			AppApplication.db.setVolumeLevel(1);
			
			// send setting to the mat
			if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
				AppApplication.sleepMat.requestSetSpeakerVolume(1);			
			}
			
			// upload setting to cloud
			String[] keys = new String[] {"matVolume"};
			int[] values = new int[] {1};
			cloud.uploadMainSettingToCloud(app, keys, values);
		}
    };
    
    OnClickListener btnVolumeHighClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.setCheckboxStatus(btnVolumeLow, 0);
			Util.setCheckboxStatus(btnVolumeMedium, 0);
			Util.setCheckboxStatus(btnVolumeHigh, 1);
			AppApplication.db.setVolumeLevel(2);
			
			// send setting to the mat
			if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
				AppApplication.sleepMat.requestSetSpeakerVolume(2);			
			}
			
			// upload setting to cloud
			String[] keys = new String[] {"matVolume"};
			int[] values = new int[] {2};
			cloud.uploadMainSettingToCloud(app, keys, values);
		}
    };
    
	/**
	 * Binds the views and listeners, hides the three editor panels and loads the stored settings
	 * into the checkboxes. cloud is fetched last; the listeners that use it can only fire after
	 * onCreate returns.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        Util.makeWindowAlwaysActive(getWindow());
        
        TextView textView = (TextView)findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(this, textView, getResources().getString(R.string.general_s));
        
        Button btnBack = (Button)findViewById(R.id.btn_back);
        Util.setBackButton(this, btnBack);

        // setup info box
        initInfo();
        btnInfo = (Button) findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				showInfo();
			}
        });
		
        textView = (TextView)findViewById(R.id.text_daytime_hours);
        FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 21);
        textCustomDaytime = (TextView)findViewById(R.id.text_custom_daytime);
        FontUtil.setFont(this, textCustomDaytime, FontUtil.FontType.REGULAR, 20);
        textRecommendedDaytime = (TextView)findViewById(R.id.text_recommeded_daytime);
        FontUtil.setFont(this, textRecommendedDaytime, FontUtil.FontType.REGULAR, 20);
        
		textView = (TextView)findViewById(R.id.text_temperature);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 21);
		textView = (TextView)findViewById(R.id.text_celsius);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 20);
		textView = (TextView)findViewById(R.id.text_fahreinheit);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 20);
        
		textView = (TextView)findViewById(R.id.text_mat_volume);
        FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 21);
		TextView textLow = (TextView)findViewById(R.id.text_low);
        FontUtil.setFont(this, textLow, FontUtil.FontType.REGULAR, 20);
        TextView textMedium = (TextView)findViewById(R.id.text_medium);
        FontUtil.setFont(this, textMedium, FontUtil.FontType.REGULAR, 20);
        TextView textHigh = (TextView)findViewById(R.id.text_high);
        FontUtil.setFont(this, textHigh, FontUtil.FontType.REGULAR, 20);
		
        btnCustomDaytime = (Button)findViewById(R.id.btn_custom_daytime);
        btnCustomDaytime.setOnClickListener(btnCustomDaytimeClickListener);
        btnRecommendedDaytime = (Button)findViewById(R.id.btn_recommended_daytime);
        btnRecommendedDaytime.setOnClickListener(btnRecommendedDaytimeClickListener);
        btnCelsius = (Button)findViewById(R.id.btn_celsius);
        btnCelsius.setOnClickListener(btnCelsiusClickListener);
        btnFahrenheit = (Button)findViewById(R.id.btn_fahrenheit);
        btnFahrenheit.setOnClickListener(btnFahrenheitClickListener);
        
        btnVolumeLow = (Button)findViewById(R.id.btn_volume_low);
        btnVolumeLow.setOnClickListener(btnVolumeLowClickListener);
        btnVolumeMedium = (Button)findViewById(R.id.btn_volume_medium);
        btnVolumeMedium.setOnClickListener(btnVolumeMediumClickListener);
        btnVolumeHigh = (Button)findViewById(R.id.btn_volume_high);
        btnVolumeHigh.setOnClickListener(btnVolumeHighClickListener);
        
        layoutCustomDaytime = (LinearLayout) findViewById(R.id.layout_custom_daytime);
        layoutStartTime = (LinearLayout) findViewById(R.id.layout_start_time);
        layoutEndTime = (LinearLayout) findViewById(R.id.layout_end_time);
        
        // All editor panels start hidden; only the custom daytime button opens them.
        layoutCustomDaytime.setVisibility(View.GONE);
        layoutStartTime.setVisibility(View.GONE);
        layoutEndTime.setVisibility(View.GONE);
        
        // get setting's value from instance of AppApplication
        AppApplication app = AppApplication.getInstance();
        
        dayTimeHours = app.getDayTimeHours();
        dayTimeStart= app.getDayTimeStart();
        dayTimeEnd = app.getDayTimeEnd();
        // The custom fields start from the stored range even in recommended mode, so the first
        // custom edit begins from the window currently in use.
        customDaytimeStart = dayTimeStart;
        customDaytimeEnd = dayTimeEnd;
        // In recommended mode both labels show the stored range; in any other mode the recommended
        // label shows the fixed 360–1080 range.
        if (dayTimeHours == 1) {
        	Util.setCheckboxStatus(btnRecommendedDaytime, 1);
        	textRecommendedDaytime.setText(getResources().getString(R.string.recommended_daytime) + "\n" + Util.getTimeRange(dayTimeStart, dayTimeEnd));
        	textCustomDaytime.setText(getResources().getString(R.string.custom_daytime) + "\n" + Util.getTimeRange(dayTimeStart, dayTimeEnd));
        } else {
        	Util.setCheckboxStatus(btnCustomDaytime, 1);
        	textCustomDaytime.setText(getResources().getString(R.string.custom_daytime) + "\n" + Util.getTimeRange(customDaytimeStart, customDaytimeEnd));
        	textRecommendedDaytime.setText(getResources().getString(R.string.recommended_daytime) + "\n" + Util.getTimeRange(360, 1080));
        }
        
        temperatureFormat = app.getTemperatureFormat();
        // Only 0 selects Fahrenheit; any other stored value selects Celsius.
        if (temperatureFormat == 0) {
        	Util.setCheckboxStatus(btnFahrenheit, 1);
        } else {
        	Util.setCheckboxStatus(btnCelsius, 1);
        }
        
		volumeLevel = app.getVolumeLevel();
		// Any value other than 0 or 1 marks High.
		if (volumeLevel == 0) {
			Util.setCheckboxStatus(btnVolumeLow, 1);
		} else if (volumeLevel == 1) {
		    Util.setCheckboxStatus(btnVolumeMedium, 1);
		} else {
			Util.setCheckboxStatus(btnVolumeHigh, 1);
		}
	    
		alphaUp = new AlphaAnimation(2.0f, 2.0f);
		alphaUp.setFillAfter(true);
		alphaDown = new AlphaAnimation(0.45f, 0.45f);
		alphaDown.setFillAfter(true);
		// The volume controls are enabled or dimmed once, from the connection state at creation;
		// the shown code does not update them later if the connection changes.
		if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
	    	btnVolumeLow.setEnabled(true);
			btnVolumeMedium.setEnabled(true);
			btnVolumeHigh.setEnabled(true);
			btnVolumeLow.startAnimation(alphaUp);
			btnVolumeMedium.startAnimation(alphaUp);
			btnVolumeHigh.startAnimation(alphaUp);
			textLow.setTextColor(Color.WHITE);
			textMedium.setTextColor(Color.WHITE);
			textHigh.setTextColor(Color.WHITE);
	    } else {
			btnVolumeLow.setEnabled(false);
			btnVolumeMedium.setEnabled(false);
			btnVolumeHigh.setEnabled(false);
			btnVolumeLow.startAnimation(alphaDown);
			btnVolumeMedium.startAnimation(alphaDown);
			btnVolumeHigh.startAnimation(alphaDown);
			// Dimmed white label colour for the disabled volume options.
			textLow.setTextColor(Color.parseColor("#55FFFFFF"));
			textMedium.setTextColor(Color.parseColor("#55FFFFFF"));
			textHigh.setTextColor(Color.parseColor("#55FFFFFF"));
	    }
		
		// views used by updateTheme
		pageBackground = (RelativeLayout)findViewById(R.id.page_background);
		titleBackground = (LinearLayout)findViewById(R.id.title_background);
		
		// initiate cloud class
		cloud = CloudUtil.getInstance(this);		
    }
	
	/**
	 * Builds an alert popup that starts INVISIBLE; the caller shows it. Its OK handler restores
	 * the end-time panel and hides layoutErrorMessage rather than the local layout, so the caller
	 * must store the returned layout in that field, as btnNextEndTimeClickListener does.
	 */
	public LinearLayout initializeErrorLayout(final Activity activity, String message) {
		LinearLayout layout = Util.createPopupAlertLayout(activity);
		layout.setVisibility(View.INVISIBLE);

		// set text for the popup alert
		TextView textView = Util.createPopupAlertText(activity);
		textView.setText(message);

		// create OK button for the popup alert
		Button btnOk = Util.createPopupAlertButton(activity);
		btnOk.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				layoutEndTime.setVisibility(View.VISIBLE);
				layoutErrorMessage.setVisibility(View.INVISIBLE);
			}
		});

		return layout;
	}
    
	/**
	 * Applies the current theme to the page, the header and the three popup panel pairs; it runs
	 * from onResume, so the theme is applied again each time the screen is resumed.
	 */
	private void updateTheme() {
		Util.updateThemePage(this, pageBackground);
		Util.updateThemeHeaderDetails(this, titleBackground);
		Util.updateThemePopup((LinearLayout)findViewById(R.id.layout_round_corner), (LinearLayout)findViewById(R.id.layout_rectangle_corner));
		Util.updateThemePopup((LinearLayout)findViewById(R.id.layout_round_corner_2), (LinearLayout)findViewById(R.id.layout_rectangle_corner_2));
		Util.updateThemePopup((LinearLayout)findViewById(R.id.layout_round_corner_3), (LinearLayout)findViewById(R.id.layout_rectangle_corner_3));
	}
	
	@Override
    protected void onResume() {
		
		super.onResume();
		
		updateTheme();
		
		// Registration is paired with the unregister in onPause; unregistering a receiver that is
		// not registered throws IllegalArgumentException, so the two calls must stay balanced.
		registerReceiver(mainReceiver, new IntentFilter("UPLOAD_MAIN_SETTING"));
	    
	}
	
	@Override
	protected void onPause() {
	 
	    super.onPause();
	    
	    unregisterReceiver(mainReceiver);
	}
	
	// setup info window
    private void initInfo() {
    	// The info panel starts hidden and its labels get their fonts once here; showInfo only
    	// changes its visibility.
    	layoutInfoGeneral = (LinearLayout)findViewById(R.id.layout_info_general);
    	layoutInfoGeneral.setVisibility(View.INVISIBLE);
    	TextView textView = (TextView)layoutInfoGeneral.findViewById(R.id.label_1);
    	FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 18);
    	textView = (TextView)layoutInfoGeneral.findViewById(R.id.label_1b);
    	FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 15);
    	textView = (TextView)layoutInfoGeneral.findViewById(R.id.text_custom_daytime);
    	FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 20);
    	textView = (TextView)layoutInfoGeneral.findViewById(R.id.text_daytime_hours);
    	FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 21);
    	
        ImageButton btnFinish = (ImageButton) layoutInfoGeneral.findViewById(R.id.btn_info_finish);
        // hide the info window when the button gets clicked
        btnFinish.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                layoutInfoGeneral.setVisibility(View.INVISIBLE);
            }
        });
        
        // gestureDetector is created only here, so showInfo depends on initInfo having run first,
        // which onCreate ensures.
        gestureDetector = new GestureDetector(this, new GestureListener(layoutInfoGeneral));
    }
	
	/**
	 * Shows the info panel and sends its touches to gestureDetector; the touch listener is
	 * attached again on every call.
	 */
	private void showInfo() {
        layoutInfoGeneral.setVisibility(View.VISIBLE);
        
        layoutInfoGeneral.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return gestureDetector.onTouchEvent(event);
			}
        });
    }
 
	/**
	 * Reads statusCode, which defaults to -1 when the extra is missing. 0 counts as success and
	 * does nothing; -1 and any other value are logged as failures. Every path returns without
	 * changing the UI.
	 */
	BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	 
        	int result = intent.getIntExtra("statusCode", -1);
        	Log.e(TAG, "onReceive - result : " + result);
    		if (result != 0) {
    			if (result == -1) {
    				Log.e(TAG, "FAILED -1");
    			} else {
    				Log.e(TAG, "FAILED exception");
    			}
    			
    			return;
    		}
    		
    		return;
    		
        }
    };
	
	// disable back button
	@Override
	public void onBackPressed() {
	}
}
