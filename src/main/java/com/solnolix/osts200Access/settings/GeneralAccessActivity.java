/*
 * Settings screen for the temperature unit, the daytime range and the mat speaker volume, kept in
 * AppApplication's stored settings. onCreate reads the stored values and marks the matching
 * buttons. It also disables and fades the daytime and volume buttons, so only the two temperature
 * buttons stay active. A temperature click writes the new unit to the database, sends it to the
 * sleep mat if one is connected, and uploads it to the cloud. accessReceiver is registered in
 * onResume and removed in onPause; it shows an error banner when an UPLOAD_ACCESS_SETTING
 * broadcast carries a non-zero statusCode.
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
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

/**************************************************************************************
 * GeneralAccessActivity
 *      temperature format (Celsius, Fahrenheit)
 *      mat volume (Low, Medium, High)
 *
 */
public class GeneralAccessActivity extends Activity {
    public static final String TAG = "GeneralActivity";
    CloudUtil cloud;
    GestureDetector gestureDetector;
    AlphaAnimation alphaUp, alphaDown;
    RelativeLayout pageBackground;
    LinearLayout layoutError, titleBackground;
    TextView textCustomDaytime, textRecommendedDaytime;
    Button btnCelsius, btnFahrenheit, btnCustomDaytime, btnRecommendedDaytime;
    Button btnVolumeLow, btnVolumeMedium, btnVolumeHigh;
    /**
     * Codes used across the class: temperatureFormat is 1 for Celsius and 0 for Fahrenheit,
     * volumeLevel is 0, 1 or 2 for low, medium or high, and dayTimeHours equal to 1 selects the
     * recommended range.
     */
    int temperatureFormat, dayTimeHours, dayTimeStart, dayTimeEnd, volumeLevel;
    /**
     * Copies of the stored start and end, used only to build the custom daytime label.
     */
    int customDaytimeStart, customDaytimeEnd;
    /**
     * Set when the activity object is built; onCreate uses its own local of the same name instead.
     */
    AppApplication app = AppApplication.getInstance();

    /**
     * Clears Fahrenheit before marking Celsius so at most one unit shows as checked, then stores
     * code 1, the mat value and the cloud value in turn.
     */
    View.OnClickListener btnCelsiusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.setCheckboxStatus(btnFahrenheit, 0);
            Util.setCheckboxStatus(btnCelsius, 1);
            AppApplication.db.setTemperatureFormat(1, GeneralAccessActivity.this);

            // With no mat, or a mat that is not CONNECTED, the stored unit still changes but
            // nothing is sent to the mat.
            if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                AppApplication.sleepMat.requestSetCelsius(true);
            }

            // upload temperature unit to cloud
            String[] itemName = { "temperatureUnit" };
            int[] itemValue = { 1 };
            // cloud is assigned in onCreate, which always runs before any click can reach this
            // listener.
            cloud.uploadAccessSettingToCloud(app, itemName, itemValue);
        }
    };

    /**
     * Mirror of the Celsius listener with code 0 everywhere: database, mat flag false and cloud
     * value 0.
     */
    View.OnClickListener btnFahrenheitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.setCheckboxStatus(btnCelsius, 0);
            Util.setCheckboxStatus(btnFahrenheit, 1);
            AppApplication.db.setTemperatureFormat(0, GeneralAccessActivity.this);

            if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                AppApplication.sleepMat.requestSetCelsius(false);
            }

            // upload temperature unit to cloud
            String[] itemName = { "temperatureUnit" };
            int[] itemValue = { 0 };
            cloud.uploadAccessSettingToCloud(app, itemName, itemValue);
        }
    };

    /**
     * Unchecks the other two levels, then stores level 0 and sends it to a connected mat. Android
     * delivers no clicks to a disabled button, and onCreate disables this one.
     */
    View.OnClickListener btnVolumeLowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.setCheckboxStatus(btnVolumeHigh, 0);
            Util.setCheckboxStatus(btnVolumeMedium, 0);
            Util.setCheckboxStatus(btnVolumeLow, 1);

            AppApplication.db.setVolumeLevel(0);

            if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                AppApplication.sleepMat.requestSetSpeakerVolume(0);
            }
        }
    };

    /**
     * Same sequence as the low listener, with level 1.
     */
    View.OnClickListener btnVolumeMediumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.setCheckboxStatus(btnVolumeLow, 0);
            Util.setCheckboxStatus(btnVolumeHigh, 0);
            Util.setCheckboxStatus(btnVolumeMedium, 1);

            AppApplication.db.setVolumeLevel(1);

            if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                AppApplication.sleepMat.requestSetSpeakerVolume(1);
            }
        }
    };

    /**
     * Same sequence as the low listener, with level 2.
     */
    View.OnClickListener btnVolumeHighClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.setCheckboxStatus(btnVolumeLow, 0);
            Util.setCheckboxStatus(btnVolumeMedium, 0);
            Util.setCheckboxStatus(btnVolumeHigh, 1);

            AppApplication.db.setVolumeLevel(2);

            if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                AppApplication.sleepMat.requestSetSpeakerVolume(2);
            }
        }
    };

    /**
     * Reads statusCode with a default of -1, so a broadcast without that extra is treated as a
     * network error. A value of 0 does nothing. -1 and every other value show the same
     * network_error alert.
     */
    BroadcastReceiver accessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int result = intent.getIntExtra("statusCode", -1);
            // Logs at error level on every broadcast, including successes.
            Log.e(TAG, "onReceive - result : " + result);

            switch (result) {
                case 0: // success
                    break;
                case -1: // network error
                    Log.e(TAG, "FAILED -1");
                    // The Util call returns the alert view, which is made visible here. Nothing in
                    // this class hides it again.
                    Util.initializeAlertLayoutForWizardSetup(GeneralAccessActivity.this, getResources().getString(R.string.network_error)).setVisibility(View.VISIBLE);

                    break;
                default: // failed
                    Log.e(TAG, "FAILED exception");
                    Util.initializeAlertLayoutForWizardSetup(GeneralAccessActivity.this, getResources().getString(R.string.network_error)).setVisibility(View.VISIBLE);

                    break;
            }
        }
    };

    /**
     * The views must be looked up before the checkbox states are applied and the buttons disabled,
     * because those steps use the fields filled in here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_access);
        Util.makeWindowAlwaysActive(getWindow());

        Util.setHeaderTextStyle(this, (TextView) findViewById(R.id.textView_header_title), getResources().getString(R.string.general_s));
        Util.setBackButton(this, (Button) findViewById(R.id.btn_back));

        Button btnInfo = (Button) findViewById(R.id.btn_info);
        btnInfo.setVisibility(View.INVISIBLE);

        FontUtil.setFont(this, (TextView) findViewById(R.id.text_temperature), FontUtil.FontType.REGULAR, 21);
        FontUtil.setFont(this, (TextView) findViewById(R.id.text_celsius), FontUtil.FontType.REGULAR, 20);
        FontUtil.setFont(this, (TextView) findViewById(R.id.text_fahreinheit), FontUtil.FontType.REGULAR, 20);

        FontUtil.setFont(this, (TextView) findViewById(R.id.label_sts200_settings), FontUtil.FontType.REGULAR, 23);

        FontUtil.setFont(this, (TextView) findViewById(R.id.text_daytime_hours), FontUtil.FontType.REGULAR, 21);
        textCustomDaytime = (TextView) findViewById(R.id.text_custom_daytime);
        FontUtil.setFont(this, textCustomDaytime, FontUtil.FontType.REGULAR, 20);
        textRecommendedDaytime = (TextView) findViewById(R.id.text_recommeded_daytime);
        FontUtil.setFont(this, textRecommendedDaytime, FontUtil.FontType.REGULAR, 20);

        FontUtil.setFont(this, (TextView) findViewById(R.id.text_mat_volume), FontUtil.FontType.REGULAR, 21);
        TextView textVolumeLow = (TextView) findViewById(R.id.text_low);
        FontUtil.setFont(this, textVolumeLow, FontUtil.FontType.REGULAR, 20);
        TextView textVolumeMedium = (TextView) findViewById(R.id.text_medium);
        FontUtil.setFont(this, textVolumeMedium, FontUtil.FontType.REGULAR, 20);
        TextView textVolumeHigh = (TextView) findViewById(R.id.text_high);
        FontUtil.setFont(this, textVolumeHigh, FontUtil.FontType.REGULAR, 20);

        btnCustomDaytime = (Button) findViewById(R.id.btn_custom_daytime);
        btnRecommendedDaytime = (Button) findViewById(R.id.btn_recommended_daytime);

        btnCelsius = (Button) findViewById(R.id.btn_celsius);
        btnCelsius.setOnClickListener(btnCelsiusClickListener);
        btnFahrenheit = (Button) findViewById(R.id.btn_fahrenheit);
        btnFahrenheit.setOnClickListener(btnFahrenheitClickListener);

        btnVolumeLow = (Button) findViewById(R.id.btn_volume_low);
        btnVolumeLow.setOnClickListener(btnVolumeLowClickListener);
        btnVolumeMedium = (Button) findViewById(R.id.btn_volume_medium);
        btnVolumeMedium.setOnClickListener(btnVolumeMediumClickListener);
        btnVolumeHigh = (Button) findViewById(R.id.btn_volume_high);
        btnVolumeHigh.setOnClickListener(btnVolumeHighClickListener);

        layoutError = (LinearLayout) findViewById(R.id.layout_error_message);
        // The error layout starts hidden; only an upload failure brings up an alert.
        layoutError.setVisibility(View.INVISIBLE);

        AppApplication app = AppApplication.getInstance();
        dayTimeHours = app.getDayTimeHours();
        dayTimeStart = app.getDayTimeStart();
        dayTimeEnd = app.getDayTimeEnd();
        customDaytimeStart = dayTimeStart;
        customDaytimeEnd = dayTimeEnd;

        // In the recommended case both labels show the stored range. In the custom case only the
        // custom label uses the stored range, and the recommended label shows the fixed 360 to
        // 1080 range.
        if (dayTimeHours == 1) {
            Util.setCheckboxStatus(btnRecommendedDaytime, 1);

            String recommendedDaytime = getResources().getString(R.string.recommended_daytime) + "\n"
                    + Util.getTimeRange(dayTimeStart, dayTimeEnd);
            textRecommendedDaytime.setText(recommendedDaytime);

            String customDaytime = getResources().getString(R.string.custom_daytime) + "\n"
                    + Util.getTimeRange(dayTimeStart, dayTimeEnd);
            textCustomDaytime.setText(customDaytime);
        }
        else {
            Util.setCheckboxStatus(btnCustomDaytime, 1);

            String customDaytime = getResources().getString(R.string.custom_daytime) + "\n"
                    + Util.getTimeRange(customDaytimeStart, customDaytimeEnd);
            textCustomDaytime.setText(customDaytime);

            // recommended range in minutes of the day (06:00 - 18:00)
            String recommendedDaytime = getResources().getString(R.string.recommended_daytime) + "\n"
                    + Util.getTimeRange(360, 1080);
            textRecommendedDaytime.setText(recommendedDaytime);
        }

        // checking for temperature
        temperatureFormat = app.getTemperatureFormat();
        // Only 0 selects Fahrenheit; any other stored value, for example 2, shows Celsius.
        if (temperatureFormat == 0) { // Fahrenheit
            Util.setCheckboxStatus(btnFahrenheit, 1);
        }
        else { // Celsius
            Util.setCheckboxStatus(btnCelsius, 1);
        }

        // checking for volume
        volumeLevel = app.getVolumeLevel();
        // 0 is low and 1 is medium; any other value, for example 5, falls through to high.
        if (volumeLevel == 0) { // Low
            Util.setCheckboxStatus(btnVolumeLow, 1);
        }
        else if (volumeLevel == 1) { // Medium
            Util.setCheckboxStatus(btnVolumeMedium, 1);
        }
        else { // High
            Util.setCheckboxStatus(btnVolumeHigh, 1);
        }

        // An AlphaAnimation whose start and end values are equal holds one constant alpha.
        // setFillAfter keeps that alpha after the animation ends, so alphaDown leaves views faded
        // at 0.45.
        alphaUp = new AlphaAnimation(2.0F, 2.0F);
        alphaUp.setFillAfter(true);
        alphaDown = new AlphaAnimation(0.45F, 0.45F);
        alphaDown.setFillAfter(true);

        pageBackground = (RelativeLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        // This must run before any click, because the temperature listeners call cloud directly.
        cloud = CloudUtil.getInstance(this);

        // set button to be disabled and transparent
        btnCustomDaytime.setEnabled(false);
        btnCustomDaytime.startAnimation(alphaDown);
        btnRecommendedDaytime.setEnabled(false);
        btnRecommendedDaytime.startAnimation(alphaDown);

        btnVolumeLow.setEnabled(false);
        btnVolumeLow.startAnimation(alphaDown);
        btnVolumeMedium.setEnabled(false);
        btnVolumeMedium.startAnimation(alphaDown);
        btnVolumeHigh.setEnabled(false);
        btnVolumeHigh.startAnimation(alphaDown);

        // set text to be disabled and transparent
        textCustomDaytime.setTextColor(Color.parseColor("#55FFFFFF"));
        textRecommendedDaytime.setTextColor(Color.parseColor("#55FFFFFF"));
        textVolumeLow.setTextColor(Color.parseColor("#55FFFFFF"));
        textVolumeMedium.setTextColor(Color.parseColor("#55FFFFFF"));
        textVolumeHigh.setTextColor(Color.parseColor("#55FFFFFF"));
    }

    /**
     * An empty override makes the hardware back key do nothing. The header back button set up
     * through Util.setBackButton is the way out.
     */
    @Override
    public void onBackPressed () {
    }

    /**
     * Applies the current theme to the page, the header and the popup corner layouts. It runs from
     * onResume, so a theme changed elsewhere shows when the user returns here.
     */
    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
        LinearLayout layoutRound = (LinearLayout) findViewById(R.id.layout_round_corner);
        LinearLayout layoutRectangle = (LinearLayout) findViewById(R.id.layout_rectangle_corner);

        Util.updateThemePopup(layoutRound, layoutRectangle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        // Registered here and unregistered in onPause, so the calls stay paired. Unregistering a
        // receiver that was never registered throws IllegalArgumentException. Upload results
        // broadcast while the screen is paused are not shown.
        IntentFilter filter3 = new IntentFilter("UPLOAD_ACCESS_SETTING");
        registerReceiver(accessReceiver, filter3);
    }

    @Override
    protected void onPause () {
        super.onPause();
        unregisterReceiver(accessReceiver);
    }

}
