package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AlarmActivity;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.AppWatchdogBroadcastReceiver;
import com.solnolix.osts200Access.FileUtil;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.music.ExpandableListViewLazyAdapter;
import com.solnolix.osts200Access.music.MusicFragment;
import com.solnolix.osts200Access.music.MusicListViewAdapter;
import com.solnolix.osts200Access.music.RecordingListViewAdapter;
import com.solnolix.osts200Access.music.Song;
import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

import java.util.ArrayList;

/**
 * Confirmation screen for a full reset. The reset runs only while the sleep mat is connected, and
 * the back key is ignored, so the screen is left through No or through the reset flow.
 */
public class ResetActivity extends Activity {

    public static final String TAG = "ResetActivity";

    Activity activity;

    PendingIntent restartIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset);

        Util.makeWindowAlwaysActive(getWindow());

        TextView labelReset = (TextView) findViewById(R.id.label_reset);
        FontUtil.setFont(this, labelReset, FontUtil.FontType.BOLD, 26.0F, "#000000");

        TextView labelResetQuestion = (TextView) findViewById(R.id.label_reset_question);
        FontUtil.setFont(this, labelResetQuestion, FontUtil.FontType.REGULAR, 21.0F, "#000000");

        TextView textViewResetNote = (TextView) findViewById(R.id.label_reset_note);
        FontUtil.setFont(this, textViewResetNote, FontUtil.FontType.REGULAR, 18.0F, "#000000");

        Button buttonNo = (Button) findViewById(R.id.btn_no);
        FontUtil.setFont(this, buttonNo, FontUtil.FontType.REGULAR, 20.0F);
        buttonNo.setOnClickListener(btnNoClickListener);

        Button buttonYes = (Button) findViewById(R.id.btn_yes);
        buttonYes.setOnClickListener(btnYesClickListener);

        // The Yes button reflects the mat state only at creation. A mat that connects later does
        // not enable it, and one that disconnects later leaves it enabled, so reset() checks
        // again.
        if(AppApplication.sleepMat == null || AppApplication.sleepMat.getConnectionState() != MatConnectionState.CONNECTED) {
            FontUtil.setFont(this, buttonYes, FontUtil.FontType.REGULAR, 20.0F, "#55FFFFFF");
            buttonYes.setEnabled(false);
        } else {
            FontUtil.setFont(this, buttonYes, FontUtil.FontType.REGULAR, 20.0F);
            buttonYes.setEnabled(true);
        }

        activity = this;

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent that matches this copy of the
        // launch intent, so only the one created here stays valid.
        restartIntent = PendingIntent.getActivity(
                getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_CANCEL_CURRENT
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void updateTheme() {
        LinearLayout roundCornerLayout = (LinearLayout) findViewById(R.id.layout_round_corner);
        LinearLayout rectangleCornerLayout = (LinearLayout) findViewById(R.id.layout_rectangle_corner);
        Util.updateThemePopup(roundCornerLayout, rectangleCornerLayout);
    }

    View.OnClickListener btnNoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener btnYesClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            reset();
        }
    };

    /**
     * Back is swallowed so the dialog cannot be dismissed halfway; No finishes the activity
     * instead.
     */
    @Override
    public void onBackPressed() { }

    /**
     * Returns without doing anything if the mat disconnected after the screen opened. Otherwise
     * the Bluetooth name change is requested first and the factory reset one second later, both on
     * the main thread.
     */
    private void reset() {
        if(AppApplication.sleepMat == null || AppApplication.sleepMat.getConnectionState() != MatConnectionState.CONNECTED)
            return;

        AppApplication.sleepMat.requestChangeBluetoothName("001");

        final Context context = this;
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                AppApplication.sleepMat.requestFactoryReset();
                Log.e("TEMPERATURE", "after reqUEST factory reset");

                // Local settings are reset before resetCloudSettings, which reads them back
                // through the app getters, so the cloud receives the reset values.
                AppApplication app = AppApplication.getInstance();
                app.resetAllSettings();

                resetCloudSettings(app);

                // The music state is cleared only when a media player exists; otherwise these
                // static fields keep their current values.
                if (MusicFragment.mediaPlayer != null) {
                    if (MusicFragment.mediaPlayer.isPlaying()) {
                        MusicFragment.mediaPlayer.stop();
                        MusicFragment.isPlaying = false;
                    }
                    MusicFragment.isPlaying = false;
                    MusicFragment.isPlayAudio = false;
                    MusicFragment.isSleepTimer = false;
                    MusicFragment.isMusicSleepTimeOut = false;

                    MusicFragment.playingSongTitle = null;
                    MusicFragment.playingSongArtist = null;
                    MusicFragment.playingSongPath = null;
                    MusicFragment.typeAudioSelected = "song";
                    MusicFragment.infoType = "song";
                    MusicFragment.selectedButton = "song";
                    MusicFragment.queueSongIndex = 0;
                    MusicFragment.spinnerPosition = 0;
                    MusicFragment.playingSongId = 0;
                    MusicFragment.musicTimeOutMilliSeconds = 0;
                    // A fresh Handler is bound to the thread running this runnable, which is the
                    // main thread because the delayed post was made from a click.
                    MusicFragment.handler = new Handler();
                    MusicFragment.sleepTimerRunnable = null;
                    MusicFragment.buttonPlayPause = null;
                    MusicFragment.spinnerTimer = null;
                    MusicFragment.mediaPlayer.release();
                    MusicFragment.mediaPlayer = null;
                    MusicFragment.layoutAudioPlayer = null;
                    MusicFragment.playingSong = new Song();
                    MusicFragment.spinnerAdapter = null;
                    MusicFragment.audioList = new ArrayList<Song>();
                    MusicFragment.songList = new ArrayList<Song>();
                    MusicFragment.recordingList = new ArrayList<Song>();
                    MusicFragment.albumTitleList = new ArrayList<String>();

                    ExpandableListViewLazyAdapter.setGroupSelectedIndex(-1);
                    ExpandableListViewLazyAdapter.setChildSelectedIndex(-1);
                    MusicListViewAdapter.setSelectedIndex(-1);
                    RecordingListViewAdapter.setSelectedIndex(-1);
                }

                // Stored settings, logs, data files and photos are removed after the cloud update
                // and before the mat is stopped.
                AppApplication.db.deleteAllAppSetting();
                AppApplication.db.deleteAllSleepLog();
                AppApplication.db.deleteAllSoundLogPeak();
                AppApplication.db.deleteAllSoundLogAverage();
                AppApplication.db.deleteAllTempLog();
                FileUtil.deleteData(ResetActivity.this);
                FileUtil.deletePhotos(ResetActivity.this);

                AlarmActivity.disconnectedAlarmCount = 10;

                // Stop the sleep mat
                AppApplication.sleepMat.stopSleepMat();

                // Cancel the app watchdog alarm
                AppWatchdogBroadcastReceiver.getInstance().cancelAlarm(context);

                // Cancel the alarm
                Context appContext = context.getApplicationContext();
                // The alarm receiver may not exist yet, so it is cancelled only when an instance
                // is returned.
                AlarmManagerBroadcastReceiver alarmReceiver = AlarmManagerBroadcastReceiver.getInstance();
                if(alarmReceiver != null)
                    alarmReceiver.cancelAlarm(appContext);

                // Opens the setup wizard after everything is cleared.
                Intent intent = new Intent(ResetActivity.this, WizardPageStartActivity.class);
                startActivity(intent);
            }
        }, 1000);
    }

    /**
     * propertyName and propertyValue are parallel arrays of 10. Entry i of one pairs with entry i
     * of the other, so a new property needs a name, a value slot and a larger array. "matAlert"
     * carries getMatOffAlert().
     */
    private void resetCloudSettings(AppApplication app) {
        String propertyName[] = {"babyName", "babyGender", "babyBirthday",
                "dayTimeHours", "dayTimeStart", "dayTimeEnd",
                "matAlert", "matSlowBreathAlarm",
                "matVolume", "matSensitivity"};
        String propertyValue[] = new String[10];
        propertyValue[0] = app.getBabyName();
        propertyValue[1] = String.valueOf(app.getBabyGender());
        propertyValue[2] = String.valueOf(app.getBabyBirthday());
        propertyValue[3] = String.valueOf(app.getDayTimeHours());
        propertyValue[4] = String.valueOf(app.getDayTimeStart());
        propertyValue[5] = String.valueOf(app.getDayTimeEnd());
        propertyValue[6] = String.valueOf(app.getMatOffAlert());
        propertyValue[7] = String.valueOf(app.getMatSlowBreathAlarm());
        propertyValue[8] = String.valueOf(app.getVolumeLevel());
        propertyValue[9] = String.valueOf(app.getSensitivityLevel());
        CloudUtil.getInstance(this).mainUserPropertyUpdate(app.getMainAccount(), app.getMainPassword(), propertyName, propertyValue);
    }

    private void deletedMessage() {
        new AlertDialog.Builder(this).setMessage("App has been successfully reset!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }
}
