/*
 * Runs the alert settings page: a master switch, mat and app switches, checkbox buttons for single
 * alarms, and a feeding reminder with summary and editor panels. Toggles store 0/1 flags through
 * DbHelper, and mat settings also go to the connected sleep mat and through CloudUtil. The master
 * switch drives the mat and app switches through their listeners, and when those two agree they
 * set the master to match. Two enable passes then dim or enable the dependent buttons. The
 * reminder starts as a repeating alarm from the summary's OK, and onCreate and onResume work out
 * the time left from a stored tick.
 */
package com.solnolix.osts200Access.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.customUI.CustomHorizontalScroll;
import com.solnolix.osts200Access.database.DbHelper;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Each alert flag is kept in three places: a 0/1 int field, the state of a switch or button, and
 * the database. The handlers below update all three together so they stay in step.
 */
public class AlertsActivity extends Activity {
    // DATABASE //
    DbHelper db = DbHelper.getInstance(this);
    /**
     * Source of the stored flags read in onCreate, and passed along with every cloud upload on
     * this page.
     */
    AppApplication app = AppApplication.getInstance();

    // MAIN //
    public static final String TAG = "AlertsActivity";
    /**
     * Kept so the anonymous listener objects, whose own this is the listener, can still reach the
     * activity context when they fetch CloudUtil again.
     */
    Context that;
    /**
     * Fetched in onCreate; the mat switch listener fetches it again if it is still null.
     */
    CloudUtil cloud;

    RelativeLayout pageBackground;
    LinearLayout titleBackground;

    /**
     * 0/1 flags mirroring the stored settings, where 1 means on; Util.intToBoolean turns them into
     * switch states.
     */
    int allAlerts, matAlert, appAlert, matSlowBreath, appSlowBreath, appRapidBreath, appWakeup, appAbsent, appFeedingReminder;
    /**
     * Feeding reminder interval in whole minutes, split into hour and minute for display (150
     * becomes 2 and 30). The editor accepts only 1 to 1440.
     */
    int feedingReminderTime;
    /**
     * Display texts for the interval and the time left. They are rebuilt in onCreate, in onResume
     * and in both reminder OK handlers; nextFeedingTimeValue stays null until a stored tick parses
     * or a reminder is confirmed.
     */
    String reminderFrequency, nextFeedingTimeValue;
    /**
     * Animations whose start and end alpha are equal and that are kept after they end by
     * setFillAfter, so starting one on a button holds it at that alpha. Used with the text colour
     * changes to show controls as active or dimmed.
     */
    AlphaAnimation alphaUp, alphaDown;
    /**
     * Interval split into hours and minutes. While the editor is open these also carry the live
     * time picker values, until OK recombines them into feedingReminderTime.
     */
    int feedingReminderHour, feedingReminderMinute;
    /**
     * Last tick string from DbHelper.getFeedingTimeTick; _feedingTimeSet is its parsed form and
     * _current is the moment of the calculation.
     */
    String nextFeedingTimeFromDb;
    Date _feedingTimeSet, _current;
    int nextFeedingTimeInMinutes;

    Switch switchAllAlerts, switchMat, switchApp;
    /**
     * Buttons used as checkboxes: Util.setCheckboxStatus draws a 0/1 flag on them, and on a click
     * the new flag is whatever Util.changeCheckboxStatus returns.
     */
    Button btnAppSlowBreath, btnAppRapidBreath, btnAppAbsent, btnAppWakeUp, btnMatSlowBreath, btnAppFeedingReminder;
    TextView textAppSlowBreath, textAppRapidBreath, textAppWakeup, textAppAbsent, textAppFeedingReminder, textFeedingReminderInterval;
    TextView textNextFeedingTime, textFeedingReminder, textSlowBreath;

    /**
     * The two reminder panels: a summary with Edit and OK, and an editor with a time picker. The
     * shown handlers never make both visible at once.
     */
    LinearLayout layoutFeedingReminder, layoutFeedingReminderEdit;
    EditText editTextNumOfMins;
    TimePicker timePicker;
    InputMethodManager mIMEMgr;
    //==============================================================================================

    // INFO //
    LinearLayout layoutInfo1, layoutInfo2, layoutInfo3, layoutInfo4, layoutInfo5, layoutInfoAlerts;
    /**
     * Receives touches on the info overlay once showInfo has set the overlay's touch listener.
     */
    GestureDetector gestureDetector;
    CustomHorizontalScroll _scrollView;
    //==============================================================================================

    // ALARM
    public AlarmManagerBroadcastReceiver alarm;

    /**
     * Builds the page in a fixed order: fonts and views, switch and checkbox state read from
     * AppApplication, reminder texts, the mat override, and finally the enable passes. The enable
     * passes come last because they read the switches and views set up before them.
     */
    @Override
    @SuppressLint("StringFormatMatches")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        that = this;
        cloud = CloudUtil.getInstance(this);

        Util.makeWindowAlwaysActive(getWindow());
        Util.setHeaderTextStyle(this, (TextView) findViewById(R.id.textView_header_title), getResources().getString(R.string.alerts_s));
        Util.setBackButton(this, (Button) findViewById(R.id.btn_back));

        {   // INFO //
            // initInfo must run before the info button can be pressed, because showInfo uses the
            // layouts it looks up.
            initInfo();
            final Button btnInfo = (Button) findViewById(R.id.btn_info);
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInfo();
                }
            });
        }

        {   // MISC //
            // The views kept in fields here are the ones the enable passes recolour later.
            FontUtil.setFont(this, (TextView) findViewById(R.id.text_all_alerts), FontUtil.FontType.REGULAR, 20);
            FontUtil.setFont(this, (TextView) findViewById(R.id.text_mat), FontUtil.FontType.REGULAR, 21);
            textSlowBreath = (TextView) findViewById(R.id.text_slow_breath);
            FontUtil.setFont(this, textSlowBreath, FontUtil.FontType.REGULAR, 20);

            FontUtil.setFont(this, (TextView) findViewById(R.id.text_app), FontUtil.FontType.REGULAR, 21);
            textAppSlowBreath = (TextView) findViewById(R.id.text_app_slow_breath);
            FontUtil.setFont(this, textAppSlowBreath, FontUtil.FontType.REGULAR, 20);
            textAppRapidBreath = (TextView) findViewById(R.id.text_app_rapid_breath);
            FontUtil.setFont(this, textAppRapidBreath, FontUtil.FontType.REGULAR, 20);
            textAppWakeup = (TextView) findViewById(R.id.text_app_wakeup);
            FontUtil.setFont(this, textAppWakeup, FontUtil.FontType.REGULAR, 20);
            textAppAbsent = (TextView) findViewById(R.id.text_app_absent);
            FontUtil.setFont(this, textAppAbsent, FontUtil.FontType.REGULAR, 20);
            textAppFeedingReminder = (TextView) findViewById(R.id.text_app_feeding_reminder);
            FontUtil.setFont(this, textAppFeedingReminder, FontUtil.FontType.REGULAR, 20);
            textFeedingReminderInterval = (TextView) findViewById(R.id.text_feeding_reminder_interval);
            FontUtil.setFont(this, textFeedingReminderInterval, FontUtil.FontType.REGULAR, 15);
            textNextFeedingTime = (TextView) findViewById(R.id.text_next_feeding_time);
            FontUtil.setFont(this, textNextFeedingTime, FontUtil.FontType.REGULAR, 15);
            //=======================================================================================
        }


        {   // SWITCHES //
            switchAllAlerts = (Switch) findViewById(R.id.switch_all_alerts);
            allAlerts = app.getAllOffAlert();
            // The checked state is set before the listener is attached, so loading the stored
            // value neither writes to the database nor cascades to the other switches.
            switchAllAlerts.setChecked(Util.intToBoolean(allAlerts));
            switchAllAlerts.setOnCheckedChangeListener(switchAllAlertsChangeListener);

            switchMat = (Switch) findViewById(R.id.switch_mat);
            matAlert = app.getMatOffAlert();
            switchMat.setChecked(Util.intToBoolean(matAlert));
            switchMat.setOnCheckedChangeListener(switchMatChangeListener);

            switchApp = (Switch) findViewById(R.id.switch_app);
            appAlert = app.getAppOffAlert();
            switchApp.setChecked(Util.intToBoolean(appAlert));
            switchApp.setOnCheckedChangeListener(switchAppChangeListener);

            btnMatSlowBreath = (Button) findViewById(R.id.cb_mat_slow_breath);
            btnMatSlowBreath.setOnClickListener(btnMatSlowBreathClickListener);
            matSlowBreath = app.getMatSlowBreathAlarm();
            Util.setCheckboxStatus(btnMatSlowBreath, matSlowBreath);

            btnAppSlowBreath = (Button) findViewById(R.id.cb_app_slow_breath);
            btnAppSlowBreath.setOnClickListener(btnAppSlowBreathClickListener);
            appSlowBreath = app.getSlowBreathAlarm();
            Util.setCheckboxStatus(btnAppSlowBreath, appSlowBreath);

            btnAppRapidBreath = (Button) findViewById(R.id.cb_app_rapid_breath);
            btnAppRapidBreath.setOnClickListener(btnAppRapidBreathClickListener);
            appRapidBreath = app.getRapidBreathAlarm();
            Util.setCheckboxStatus(btnAppRapidBreath, appRapidBreath);

            btnAppWakeUp = (Button) findViewById(R.id.cb_app_wakeup);
            btnAppWakeUp.setOnClickListener(btnAppWakeUpClickListener);
            appWakeup = app.getWakeupAlarm();
            Util.setCheckboxStatus(btnAppWakeUp, appWakeup);

            btnAppAbsent = (Button) findViewById(R.id.cb_app_absent);
            btnAppAbsent.setOnClickListener(btnAppAbsentClickListener);
            appAbsent = app.getAbsenceAlarm();
            Util.setCheckboxStatus(btnAppAbsent, appAbsent);

            btnAppFeedingReminder = (Button) findViewById(R.id.cb_app_feeding_reminder);
            btnAppFeedingReminder.setOnClickListener(btnAppFeedingReminderClickListener);
            // Reminder flag; when it is 1, the interval and next feeding texts are filled in
            // below.
            appFeedingReminder = app.getFeedingReminder();
            Util.setCheckboxStatus(btnAppFeedingReminder, appFeedingReminder);
            //=======================================================================================
        }

        {   // FEEDING REMINDER // - START SET FROM DB - SET INTERFACE ON INIT
            // The interval is split with integer division and remainder, so 150 gives hour 2 and
            // minute 30 for the every-n text.
            feedingReminderTime = app.getFeedingReminderSetting();
            feedingReminderHour = ((int) Math.floor(feedingReminderTime / 60));
            feedingReminderMinute = (feedingReminderTime % 60);
            reminderFrequency = String.format(getResources().getString(R.string.every_n_minute), feedingReminderHour, feedingReminderMinute);

            //next feeding time calculation
            nextFeedingTimeFromDb = db.getFeedingTimeTick();
            // Tick strings use day, unpadded month, four-digit year and 24-hour time. A string
            // that fails to parse is only logged, and the next feeding text keeps its earlier
            // value.
            SimpleDateFormat df = new SimpleDateFormat("dd-M-yyyy HH:mm:ss");
            _current = new Date();
            try {
                if (nextFeedingTimeFromDb != null) {
                    _feedingTimeSet = df.parse(nextFeedingTimeFromDb);
                    // Minutes to the next feeding are the interval minus the minutes since the
                    // tick, reduced modulo the interval. For example, with interval 90 and the
                    // tick 200 minutes ago, 200 % 90 = 20 and 70 minutes remain. An elapsed time
                    // that is an exact multiple gives the full interval, and Math.abs makes a tick
                    // in the future count like one in the past.
                    long nextFeedingTimeInMinutes = feedingReminderTime - (Math.abs(_current.getTime() - _feedingTimeSet.getTime()) / (60 * 1000)) % feedingReminderTime;
                    Log.i("AlertsActivity", "diffFeedingTime");
                    Log.i("AlertsActivity", String.valueOf(nextFeedingTimeInMinutes));
                    Log.i("AlertsActivity", "SimpleDateFormat");
                    Log.i("AlertsActivity", String.valueOf(_feedingTimeSet));

                    // Splits the remaining minutes into hours and minutes. Example: 160 gives 2
                    // and 40. The long division already truncates, so Math.floor only widens the
                    // value to a double, and the minute part is cast back to an int.
                    nextFeedingTimeValue = String.format(getResources().getString(R.string.next_feeding_time), (int) Math.floor(nextFeedingTimeInMinutes / 60), (int) (nextFeedingTimeInMinutes - (Math.floor(nextFeedingTimeInMinutes / 60) * 60)));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The interval and next feeding texts show only while the reminder flag is on;
            // otherwise both are cleared.
            if (appFeedingReminder == 1) {
                textFeedingReminderInterval.setText(reminderFrequency);
                textNextFeedingTime.setText(String.valueOf(nextFeedingTimeValue));
            } else {
                textFeedingReminderInterval.setText(null);
                textNextFeedingTime.setText(null);
            }

            //FEEDING REMINDER - LAYOUT INITIALIZATION
            layoutFeedingReminder = (LinearLayout) findViewById(R.id.layout_feeding_reminder);
            // Both reminder panels start hidden; the feeding reminder button opens the summary.
            layoutFeedingReminder.setVisibility(View.GONE);
            layoutFeedingReminderEdit = (LinearLayout) findViewById(R.id.layout_feeding_reminder_edit);
            layoutFeedingReminderEdit.setVisibility(View.GONE);
            //========================================================
        }

        pageBackground = (RelativeLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        // Active and dimmed looks, used by the enable passes below and by
        // matSlowBreathRuleSelection.
        alphaUp = new AlphaAnimation(2.0f, 2.0f);
        alphaUp.setFillAfter(true);
        alphaDown = new AlphaAnimation(0.45f, 0.45f);
        alphaDown.setFillAfter(true);

        // With a connected mat whose slow-breath alarm is on, the master and mat switches are
        // forced on and stored. Their listeners are already attached, so a switch that actually
        // changes here runs its listener as well. That includes the master cascade and the cloud
        // upload in the mat listener.
        if (AppApplication.sleepMat != null &&
                AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED
                && matSlowBreath == 1) {
            allAlerts = 1;
            matAlert = 1;
            switchAllAlerts.setChecked(Util.intToBoolean(allAlerts));
            switchMat.setChecked(Util.intToBoolean(matAlert));
            db.setAllOffAlert(allAlerts);
            db.setMatOffAlert(matAlert);
        }

        // App controls are evaluated before mat controls. If the master or the app switch is off,
        // disableEnableAppAlerts also cancels the reminder alarm and stores the reminder as off,
        // so opening the page with app alerts off leaves the reminder off.
        disableEnableAppAlerts();
        disableEnableMatAlerts();

    }

    /**
     * Master switch: stores its flag, copies it to the mat and app flags and switches, stores
     * those, and reruns both enable passes. Each setChecked that changes a switch fires that
     * switch's listener, so the mat listener also stores and uploads here. When the app listener
     * runs, it finds both sub switches equal and sets the master to the value it already holds,
     * which fires nothing.
     */
    CompoundButton.OnCheckedChangeListener switchAllAlertsChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            db.setAllOffAlert(Util.booleanToInt(isChecked));
            matAlert = appAlert = Util.booleanToInt(isChecked);
            switchMat.setChecked(isChecked);
            switchApp.setChecked(isChecked);
            db.setMatOffAlert(matAlert);
            db.setAppOfAlert(appAlert);

            disableEnableAppAlerts();
            disableEnableMatAlerts();

            // Turning the master off also turns off the mat slow-breath alarm when a mat is
            // connected. Turning it on restores nothing. If the mat switch changed, its listener
            // has already run this same step.
            matSlowBreathRuleSelection(isChecked);
        }
    };

    /**
     * Acts only on an off value with a connected mat: it clears the mat slow-breath flag, stores
     * it, tells the mat to stop its bell, dims the button and uploads the cleared flag. For an on
     * value it does nothing, so the mat slow-breath alarm must be turned on again by hand.
     */
    private void matSlowBreathRuleSelection(boolean isChecked) {
        if (!isChecked && AppApplication.sleepMat != null &&
                AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
            matSlowBreath = 0;

            Util.setCheckboxStatus(btnMatSlowBreath, matSlowBreath);
            db.setMatSlowBreathAlarm(matSlowBreath);

            AppApplication.sleepMat.requestSetBell(false);
            btnMatSlowBreath.setEnabled(false);
            btnMatSlowBreath.startAnimation(alphaDown);
            textSlowBreath.setTextColor(Color.parseColor("#55FFFFFF"));

            {   // cloud //
                // Cloud settings go up as parallel arrays: each key name pairs with the int at the
                // same index.
                String[] settings = {"matSlowBreathAlarm"};
                int[] settings_value = {matSlowBreath};

                Log.e(TAG, "switchMatChangeListener - matSlowBreath: " +  matSlowBreath);

                cloud.uploadMainSettingToCloud(app, settings, settings_value);
            }
        }
    }

    /**
     * Mat switch: stores its flag, and when it now matches the app switch it sets the master to
     * the same value. Turning both sub switches the same way moves the master with them, while a
     * mixed state leaves the master as it was.
     */
    CompoundButton.OnCheckedChangeListener switchMatChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            matAlert = Util.booleanToInt(isChecked);
            db.setMatOffAlert(matAlert);
            boolean equal = (switchApp.isChecked() == isChecked);

            if (equal) {
                allAlerts = Util.booleanToInt(isChecked);
                // The master's listener fires only if this changes it. That listener then sets
                // both sub switches to this value, which the mat already holds and, since equal
                // was true, so does the app, so the cascade stops there.
                switchAllAlerts.setChecked(isChecked);
                db.setAllOffAlert(allAlerts);
            }

            disableEnableMatAlerts();

            matSlowBreathRuleSelection(isChecked);

            String[] settings = {"matAlert"};
            int[] settings_value = {matAlert};

            Log.e(TAG, "switchMatChangeListener - matAlert: " +  matAlert);

            // cloud is set in onCreate; this guard fetches it again through the activity context
            // if it is null.
            if(cloud == null)
                cloud = CloudUtil.getInstance(that);

            cloud.uploadMainSettingToCloud(app, settings, settings_value);

        }
    };

    /**
     * Toggles the mat slow-breath alarm and stores it. The mat bell is set to match only when a
     * mat is connected, but the flag is uploaded whether or not the mat is connected.
     */
    View.OnClickListener btnMatSlowBreathClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            matSlowBreath = Util.changeCheckboxStatus(btnMatSlowBreath, matSlowBreath);
            db.setMatSlowBreathAlarm(matSlowBreath);

            if (AppApplication.sleepMat != null &&
                    AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                boolean value = (matSlowBreath == 1)? true: false;
                AppApplication.sleepMat.requestSetBell(value);
            }

            String[] settings = {"matSlowBreathAlarm"};
            int[] settings_value = {matSlowBreath};
            cloud.uploadMainSettingToCloud(app, settings, settings_value);
        }
    };


    /**
     * App switch: uses the same matching rule with the mat switch as the mat listener, but it
     * writes only to the database, uploads nothing and does not call matSlowBreathRuleSelection.
     * Its enable pass can turn the feeding reminder off.
     */
    CompoundButton.OnCheckedChangeListener switchAppChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            appAlert = Util.booleanToInt(isChecked);
            db.setAppOfAlert(appAlert);
            boolean equal = (switchMat.isChecked() == isChecked);

            if (equal) {
                allAlerts = Util.booleanToInt(isChecked);
                switchAllAlerts.setChecked(isChecked);
                db.setAllOffAlert(allAlerts);

            }

            disableEnableAppAlerts();
        }
    };

    /**
     * Each app alarm checkbox keeps the flag returned by Util.changeCheckboxStatus and stores it;
     * none of them is uploaded to the cloud.
     */
    View.OnClickListener btnAppSlowBreathClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appSlowBreath = Util.changeCheckboxStatus(btnAppSlowBreath, appSlowBreath);
            db.setSlowBreathAlarm(appSlowBreath);
        }
    };

    View.OnClickListener btnAppRapidBreathClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appRapidBreath = Util.changeCheckboxStatus(btnAppRapidBreath, appRapidBreath);
            db.setRapidBreathAlarm(appRapidBreath);
        }
    };

    View.OnClickListener btnAppWakeUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appWakeup = Util.changeCheckboxStatus(btnAppWakeUp, appWakeup);
            db.setWakeupAlarm(appWakeup);
        }
    };

    View.OnClickListener btnAppAbsentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appAbsent = Util.changeCheckboxStatus(btnAppAbsent, appAbsent);
            db.setAbsenceAlarm(appAbsent);
        }
    };

    /**
     * Reminder checkbox. When the reminder is off, a click does not turn it on: it opens the
     * summary panel, and only OK there sets the flag and starts the alarm. When it is on, a click
     * cancels the alarm, clears and stores the flag, and clears both texts. The alarm singleton is
     * fetched on every click so the start and cancel helpers have an instance.
     */
    View.OnClickListener btnAppFeedingReminderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            alarm = AlarmManagerBroadcastReceiver.getInstance();
            if (appFeedingReminder == 0) {

                //REFRESH/INITIALIZE LAYOUT
                layoutFeedingReminderEdit.setVisibility(View.GONE);
                // The editor is hidden and the summary shown each time, whichever panel was open
                // before.
                layoutFeedingReminder.setVisibility(View.VISIBLE);

                //FEEDING REMINDER
                TextView labelFeedingReminder = (TextView) findViewById(R.id.label_feeding_reminder);
                FontUtil.setFont(AlertsActivity.this, labelFeedingReminder, FontUtil.FontType.BOLD, 26, "#000000");
                textFeedingReminder = (TextView) findViewById(R.id.text_feeding_reminder);
                FontUtil.setFont(AlertsActivity.this, textFeedingReminder, FontUtil.FontType.REGULAR, 20, "#000000");
                // setText with a null value shows empty text, which is what appears here if no
                // tick has been parsed yet.
                textFeedingReminder.setText(reminderFrequency);
                textNextFeedingTime.setText(nextFeedingTimeValue);

                Button btnEdit = (Button) findViewById(R.id.btn_edit);
                FontUtil.setFont(AlertsActivity.this, btnEdit, FontUtil.FontType.REGULAR, 20);
                // Listeners are set each time the panel opens; each call replaces the previous
                // listener.
                btnEdit.setOnClickListener(btnEditOnClickListener);

                Button btnOk = (Button) findViewById(R.id.btn_ok);
                FontUtil.setFont(AlertsActivity.this, btnOk, FontUtil.FontType.REGULAR, 20);
                btnOk.setOnClickListener(btnOkClickListener);

            } else {

                // Cancels the repeating alarm, then stores the cleared flag together with the
                // current interval, so a later onCreate splits the same interval.
                cancelRepeatingTimer(v);
                appFeedingReminder = 0;

                Util.setCheckboxStatus(btnAppFeedingReminder, appFeedingReminder);
                db.setFeedingReminder(appFeedingReminder);
                db.setFeedingReminderSetting(feedingReminderTime);

                textFeedingReminderInterval.setText(null);
                textNextFeedingTime.setText(null);
            }
        }
    };

    // START FEEDING REMINDER ON CLICK OK BUTTON //
    View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        // Summary OK: sets and stores the flag and the interval, starts the repeating alarm, hides
        // the summary, and shows the interval and next feeding texts.
        @SuppressLint("StringFormatMatches")
        @Override
        public void onClick(View v) {

            //SET STATUS
            appFeedingReminder = 1;

            Util.setCheckboxStatus(btnAppFeedingReminder, appFeedingReminder);
            db.setFeedingReminder(appFeedingReminder);
            db.setFeedingReminderSetting(feedingReminderTime);

            //START ALARM
            startRepeatingTimer(v);

            //HIDE LAYOUT
            layoutFeedingReminder.setVisibility(View.GONE);

            //FEEDINGTIME
            textNextFeedingTime.setVisibility(View.VISIBLE);
            textFeedingReminderInterval.setText(reminderFrequency);


            //next feeding time calculation
            nextFeedingTimeFromDb = db.getFeedingTimeTick();
            SimpleDateFormat df = new SimpleDateFormat("dd-M-yyyy HH:mm:ss");
            _current = new Date();
            try {
                if (nextFeedingTimeFromDb != null) {
                    _feedingTimeSet = df.parse(nextFeedingTimeFromDb);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            long diffFeedingTime = feedingReminderTime;
            // Right after the alarm starts, the time left is taken as the whole interval, so 150
            // shows as 2 and 30.
            nextFeedingTimeValue = String.format(getResources().getString(R.string.next_feeding_time),(int) Math.floor(diffFeedingTime / 60), diffFeedingTime % 60);

            if (appFeedingReminder == 1) {
                textNextFeedingTime.setText(String.valueOf(nextFeedingTimeValue));
            } else {
                textNextFeedingTime.setText(null);
            }
        }
    };

    /**
     * Edit: swaps the summary for the editor and fills the editor from the current hour and minute
     * fields.
     */
    View.OnClickListener btnEditOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            layoutFeedingReminder.setVisibility(View.GONE);
            layoutFeedingReminderEdit.setVisibility(View.VISIBLE);
            textNextFeedingTime.setVisibility(View.VISIBLE);

            initLayoutFeedingReminderEdit();
        }
    };

    /**
     * Needs API 23 for TimePicker.setHour and setMinute. The field shows the interval as "h:m"
     * without padding (1:5 for 65 minutes). The picker listener keeps that text and the hour and
     * minute fields in step, so the editor's OK reads the fields instead of parsing the text.
     */
    @RequiresApi(api = 23)
    private void initLayoutFeedingReminderEdit() {

        TextView labelFeedingReminderEdit = (TextView) findViewById(R.id.label_feeding_reminder_edit);
        FontUtil.setFont(this, labelFeedingReminderEdit, FontUtil.FontType.BOLD, 26, "#000000");

        TextView labelNumberOfMin = (TextView) findViewById(R.id.label_number_of_minutes);
        FontUtil.setFont(this, labelNumberOfMin, FontUtil.FontType.REGULAR, 20, "#000000");

        editTextNumOfMins = (EditText) findViewById(R.id.text_number_of_minutes);
        FontUtil.setFont(this, editTextNumOfMins, FontUtil.FontType.BOLD, 21, "#000000");
        editTextNumOfMins.setText(String.format("%d:%d", feedingReminderHour, feedingReminderMinute));

        //TIMEPICKER
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        // The 24-hour view lets hours 0 to 23 be used directly as the hour part of the interval.
        timePicker.setIs24HourView(true);
        timePicker.setHour(feedingReminderHour);
        timePicker.setMinute(feedingReminderMinute);

        //LISTENER
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                editTextNumOfMins.setText(String.format("%d:%d", hourOfDay, minute));
                feedingReminderHour = hourOfDay;
                feedingReminderMinute = minute;
            }
        });

        //EDITTEXT
        editTextNumOfMins.setImeActionLabel("DONE", KeyEvent.KEYCODE_ENTER);

        Button btnCancel = (Button) findViewById(R.id.btn_cancel_edit);
        FontUtil.setFont(this, btnCancel, FontUtil.FontType.REGULAR, 20);
        btnCancel.setOnClickListener(btnCancelEditOnClickListener);

        Button btnOk = (Button) findViewById(R.id.btn_ok_edit);
        FontUtil.setFont(this, btnOk, FontUtil.FontType.REGULAR, 20);
        btnOk.setOnClickListener(btnOkEditClickListener);

    }

    /**
     * Cancel hides both panels and the next feeding text. Hour and minute fields already changed
     * by the picker keep their new values.
     */
    View.OnClickListener btnCancelEditOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            layoutFeedingReminderEdit.setVisibility(View.GONE);
            layoutFeedingReminder.setVisibility(View.GONE);
            textNextFeedingTime.setVisibility(View.GONE);
        }
    };

    /**
     * Editor OK: recombines hour and minute into minutes, so 1 and 30 give 90. A value outside 1
     * to 1440 resets the interval to Util.DEFAULT_FEEDING_REMINDER_TIME and returns with the
     * editor still open; with the picker alone the sum runs from 0 to 1439. A valid value goes
     * back to the summary with new texts, but nothing is stored or started until OK is pressed
     * there.
     */
    View.OnClickListener btnOkEditClickListener = new View.OnClickListener() {
        @SuppressLint({"StringFormatInvalid", "StringFormatMatches"})
        @Override
        public void onClick(View v) {

            if (editTextNumOfMins != null) {
                String checkNonEmpty = editTextNumOfMins.getText().toString();

                if (checkNonEmpty != null && !checkNonEmpty.isEmpty()) {
                    feedingReminderTime = (feedingReminderHour * 60) + feedingReminderMinute;

                    if (feedingReminderTime < 1 || feedingReminderTime > 1440) {
                        feedingReminderTime = Util.DEFAULT_FEEDING_REMINDER_TIME;
                        return;
                    } else {
                        layoutFeedingReminderEdit.setVisibility(View.GONE);
                        layoutFeedingReminder.setVisibility(View.VISIBLE);

                        reminderFrequency = String.format(getResources().getString(R.string.every_n_minute), feedingReminderHour, feedingReminderMinute);
                        // The next feeding text is set to the new full interval, the same value
                        // the summary's OK will show.
                        nextFeedingTimeValue = String.format(getResources().getString(R.string.next_feeding_time), feedingReminderHour, feedingReminderMinute);
                        textFeedingReminder.setText(reminderFrequency);
                        textNextFeedingTime.setText(nextFeedingTimeValue);
                    }
                }
            }
        }
    };

    /**
     * Starts the repeating alarm on the singleton fetched by the reminder click, passing the
     * application context. A Toast reports when no instance was fetched.
     */
    public void startRepeatingTimer(View view) {
        Context context = getApplicationContext();
        if (alarm != null) {
            alarm.setRepeatingAlarm(context);
        } else {
            Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counterpart of startRepeatingTimer, with the same null handling.
     */
    public void cancelRepeatingTimer(View view) {
        Context context = getApplicationContext();
        if (alarm != null) {
            alarm.cancelAlarm(context);
        } else {
            Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
        }
    }

    //==============================================================================================
    private void disableEnableAppAlerts() {
        // App controls are active only while both the master and the app switch are on.
        boolean bState = (switchAllAlerts.isChecked() && switchApp.isChecked());

        if(bState) {
            btnAppSlowBreath.setEnabled(true);
            btnAppRapidBreath.setEnabled(true);
            btnAppWakeUp.setEnabled(true);
            btnAppAbsent.setEnabled(true);
            btnAppFeedingReminder.setEnabled(true);

            btnAppSlowBreath.startAnimation(alphaUp);
            btnAppRapidBreath.startAnimation(alphaUp);
            btnAppWakeUp.startAnimation(alphaUp);
            btnAppAbsent.startAnimation(alphaUp);
            btnAppFeedingReminder.startAnimation(alphaUp);

            textAppSlowBreath.setTextColor(Color.WHITE);
            textAppRapidBreath.setTextColor(Color.WHITE);
            textAppWakeup.setTextColor(Color.WHITE);
            textAppAbsent.setTextColor(Color.WHITE);
            textAppFeedingReminder.setTextColor(Color.WHITE);
            textFeedingReminderInterval.setTextColor(Color.WHITE);
        } else {
            btnAppSlowBreath.setEnabled(false);
            btnAppRapidBreath.setEnabled(false);
            btnAppWakeUp.setEnabled(false);
            btnAppAbsent.setEnabled(false);
            btnAppFeedingReminder.setEnabled(false);

            btnAppSlowBreath.startAnimation(alphaDown);
            btnAppRapidBreath.startAnimation(alphaDown);
            btnAppWakeUp.startAnimation(alphaDown);
            btnAppAbsent.startAnimation(alphaDown);
            btnAppFeedingReminder.startAnimation(alphaDown);

            // #55FFFFFF is white with partial alpha, the dimmed text colour used throughout this
            // page.
            textAppSlowBreath.setTextColor(Color.parseColor("#55FFFFFF"));
            textAppRapidBreath.setTextColor(Color.parseColor("#55FFFFFF"));
            textAppWakeup.setTextColor(Color.parseColor("#55FFFFFF"));
            textAppAbsent.setTextColor(Color.parseColor("#55FFFFFF"));
            textAppFeedingReminder.setTextColor(Color.parseColor("#55FFFFFF"));
            textFeedingReminderInterval.setTextColor(Color.parseColor("#55FFFFFF"));

            //RESET LAYOUT
            appFeedingReminder = 1;
            btnAppFeedingReminder.callOnClick();
        }
    }

    private void disableEnableMatAlerts() {
        // The mat slow-breath control is active only when both switches are on and a mat is
        // connected. A missing mat object counts as not connected.
        boolean bState = (switchAllAlerts.isChecked() && switchMat.isChecked() &&
                AppApplication.sleepMat!=null && AppApplication.sleepMat.getConnectionState()==MatConnectionState.CONNECTED);
        if (bState) {
            btnMatSlowBreath.setEnabled(true);
            btnMatSlowBreath.startAnimation(alphaUp);
            textSlowBreath.setTextColor(Color.WHITE);
        } else {
            btnMatSlowBreath.setEnabled(false);
            btnMatSlowBreath.startAnimation(alphaDown);
            textSlowBreath.setTextColor(Color.parseColor("#55FFFFFF"));
        }
    }

    // INFO //

    private void initInfo() {
        layoutInfoAlerts = (LinearLayout)findViewById(R.id.layout_info_alerts);
        // The overlay starts invisible; showInfo reveals it.
        layoutInfoAlerts.setVisibility(View.INVISIBLE);
        layoutInfo1 = (LinearLayout) layoutInfoAlerts.findViewById(R.id.layout_info_1);
        layoutInfo2 = (LinearLayout) layoutInfoAlerts.findViewById(R.id.layout_info_2);
        layoutInfo3 = (LinearLayout) layoutInfoAlerts.findViewById(R.id.layout_info_3);
        layoutInfo4 = (LinearLayout) layoutInfoAlerts.findViewById(R.id.layout_info_4);
        layoutInfo5 = (LinearLayout) layoutInfoAlerts.findViewById(R.id.layout_info_5);

        {       // INFO PAGE 1 //
            TextView label = (TextView)layoutInfoAlerts.findViewById(R.id.label_1);
            label.setText(Html.fromHtml(getResources().getString(R.string.info_alerts_all2)));
            FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 18);

            label = (TextView) layoutInfoAlerts.findViewById(R.id.text_all_alerts);
            FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 20);
            label = (TextView) layoutInfoAlerts.findViewById(R.id.label_1b);
            FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 15);
            //===================================================================================
        }

        {       // INFO PAGE 2 //
            TextView label = (TextView)layoutInfoAlerts.findViewById(R.id.label_2);
            label.setText(Html.fromHtml(getResources().getString(R.string.info_alerts_mat2)));

            label = (TextView)layoutInfoAlerts.findViewById(R.id.label_3);
            label.setText(Html.fromHtml(getResources().getString(R.string.info_alerts_app2)));

            // The third label on the app page keeps its text only when the default language code
            // contains zh; for any other language it is emptied.
            if (Locale.getDefault().getLanguage().indexOf("zh") == -1){
                label.setText("");
            }

            label = (TextView) layoutInfoAlerts.findViewById(R.id.label_4);
            FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 18);

            label = (TextView) layoutInfoAlerts.findViewById(R.id.label_5);
            FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 18);

            label = (TextView) layoutInfoAlerts.findViewById(R.id.text_app_feeding_reminder);
            FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 20);
            label = (TextView) layoutInfoAlerts.findViewById(R.id.text_feeding_reminder_interval);
            FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 15);

            //==================================================================================
        }

        // Each next button shows exactly one page and hides the other four; the finish button
        // hides the whole overlay.
        final ImageButton btnInfoNext1 = (ImageButton)layoutInfoAlerts.findViewById(R.id.btn_info_next_1);
        btnInfoNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.VISIBLE);
                layoutInfo3.setVisibility(View.INVISIBLE);
                layoutInfo4.setVisibility(View.INVISIBLE);
                layoutInfo5.setVisibility(View.INVISIBLE);
            }
        });

        final ImageButton btnInfoNext2 = (ImageButton)layoutInfoAlerts.findViewById(R.id.btn_info_next_2);
        btnInfoNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.INVISIBLE);
                layoutInfo3.setVisibility(View.VISIBLE);
                layoutInfo4.setVisibility(View.INVISIBLE);
                layoutInfo5.setVisibility(View.INVISIBLE);
            }
        });

        final ImageButton btnInfoNext3 = (ImageButton)layoutInfoAlerts.findViewById(R.id.btn_info_next_3);
        btnInfoNext3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.INVISIBLE);
                layoutInfo3.setVisibility(View.INVISIBLE);
                layoutInfo4.setVisibility(View.VISIBLE);
                layoutInfo5.setVisibility(View.INVISIBLE);
            }
        });

        final ImageButton btnInfoNext4 = (ImageButton)layoutInfoAlerts.findViewById(R.id.btn_info_next_4);
        btnInfoNext4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.INVISIBLE);
                layoutInfo3.setVisibility(View.INVISIBLE);
                layoutInfo4.setVisibility(View.INVISIBLE);
                layoutInfo5.setVisibility(View.VISIBLE);
            }
        });


        final ImageButton btnInfoFinish = (ImageButton)layoutInfoAlerts.findViewById(R.id.btn_info_finish);
        btnInfoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutInfoAlerts.setVisibility(View.INVISIBLE);
            }
        });

        // The gesture detector is built here but only receives touches after showInfo attaches the
        // overlay's touch listener.
        gestureDetector = new GestureDetector(this, new GestureListener(layoutInfoAlerts));
        _scrollView = (CustomHorizontalScroll) layoutInfoAlerts.findViewById(R.id.horizontal_scroll_info);
        _scrollView.setParent(layoutInfoAlerts);
        _scrollView.generateIndicator();
    }

    /**
     * Makes all five pages visible again before showing the overlay, which undoes the single-page
     * state left by the next buttons. Touches on the overlay are then passed to the gesture
     * detector.
     */
    private void showInfo() {
        layoutInfo1.setVisibility(View.VISIBLE);
        layoutInfo2.setVisibility(View.VISIBLE);
        layoutInfo3.setVisibility(View.VISIBLE);
        layoutInfo4.setVisibility(View.VISIBLE);
        layoutInfo5.setVisibility(View.VISIBLE);
        layoutInfoAlerts.setVisibility(View.VISIBLE);
        layoutInfoAlerts.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    // MISC //

    private void updateTheme() {
        // Applied in onResume, so a theme changed elsewhere takes effect whenever the page is
        // shown again.
        Util.updateThemePage(this, (RelativeLayout) pageBackground);
        Util.updateThemeHeaderDetails(this, (LinearLayout) titleBackground);
        Util.updateThemePopup((LinearLayout) findViewById(R.id.layout_round_corner),
                              (LinearLayout) findViewById(R.id.layout_rectangle_corner));
        Util.updateThemePopup((LinearLayout) findViewById(R.id.layout_round_corner_2),
                              (LinearLayout) findViewById(R.id.layout_rectangle_corner_2));


    }

    @SuppressLint("StringFormatMatches")
    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();

        //next feeding time calculation
        nextFeedingTimeFromDb = db.getFeedingTimeTick();
        // Same tick parsing as in onCreate, but it uses the current interval and flag fields,
        // which the handlers may have changed since onCreate.
        SimpleDateFormat df = new SimpleDateFormat("dd-M-yyyy HH:mm:ss");
        _current = new Date();
        try {
            if (nextFeedingTimeFromDb != null) {
                _feedingTimeSet = df.parse(nextFeedingTimeFromDb);
                Log.i("AlertsActivity", "nextFeedingTimeFromDb");
                Log.i("AlertsActivity", nextFeedingTimeFromDb);
                Log.i("AlertsActivity", String.valueOf(feedingReminderTime));
                Log.i("AlertsActivity", String.valueOf(_current));
                Log.i("AlertsActivity", String.valueOf(_feedingTimeSet));
                // Minutes left are the interval minus the minutes elapsed since the tick, reduced
                // modulo the interval. Example:
                // interval 120 with the tick 45 minutes ago gives 75, shown as 1 and 15. onResume
                // runs after onCreate every time the page is shown, so this replaces the value
                // computed in onCreate.
                long diffFeedingTime = feedingReminderTime - (Math.abs(_current.getTime() - _feedingTimeSet.getTime()) / (60 * 1000)) % feedingReminderTime;
                // The minute part stays a long remainder, which %d formats the same way as the int
                // used in onCreate.
                nextFeedingTimeValue = String.format(getResources().getString(R.string.next_feeding_time),(int) Math.floor(diffFeedingTime / 60), diffFeedingTime % 60);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only the next feeding text is refreshed here; the interval text keeps whatever onCreate
        // or the handlers last set.
        if (appFeedingReminder == 1) {
            textNextFeedingTime.setText(String.valueOf(nextFeedingTimeValue));
        } else {
            textNextFeedingTime.setText(null);
        }
    }

    /**
     * Overriding this without calling super means the system back key has no effect on this page.
     */
    @Override
    public void onBackPressed() {
        // DO NOTHING //
    }
}
