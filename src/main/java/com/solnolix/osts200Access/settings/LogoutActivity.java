/*
 * Logout confirmation dialog. No simply closes it, and the hardware back key is ignored, so the
 * two buttons are the only way out. logoutMain clears the cloud account, resets MusicFragment's
 * static player state, stops a connected mat, and cancels the watchdog and alarm-manager alarms.
 * The other path clears the account and wizard flag, logs out the access account and stops the
 * status poll. Both paths end by starting WizardPageStartActivity.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AlarmActivity;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.AppWatchdogBroadcastReceiver;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.music.ExpandableListViewLazyAdapter;
import com.solnolix.osts200Access.music.MusicFragment;
import com.solnolix.osts200Access.music.MusicListViewAdapter;
import com.solnolix.osts200Access.music.RecordingListViewAdapter;
import com.solnolix.osts200Access.music.Song;
import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;
import com.solnolix.osts200Access.status.StatusFragment;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

import java.util.ArrayList;

public class LogoutActivity extends Activity {
    public static final String TAG = "LogoutActivity";
    Activity activity;
    /**
     * Set in onCreate. logoutMain uses it as the Context for cancelling alarms, so it needs
     * onCreate to have run first.
     */
    Context that;

    /**
     * Closes the dialog and returns to the calling screen with nothing changed.
     */
    View.OnClickListener btnNoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * The package name picks the logout path. Under "com.solnolix.osts200", the full logoutMain
     * runs. Any other package clears the account, resets the wizard flag and logs out of the
     * access account. Either path starts WizardPageStartActivity without finishing this activity.
     */
    View.OnClickListener btnYesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The package name is compared without regard to letter case.
            if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                logoutMain();
            }
            else {
                // The five empty strings clear every stored field of the main cloud account.
                AppApplication.db.setCloudMainAcctInfo("", "", "", "", "");
                AppApplication.db.setWizardComplete(0);
                // Resets a static flag on MainActivity.
                MainActivity.isDownloadFromCloud = false;
                // logout from access
                CloudUtil cloud = CloudUtil.getInstance(LogoutActivity.this);
                AppApplication app = AppApplication.getInstance();
                String mainEmail = app.getAccessAccount();
                String mainPassword = app.getAccessPassword();
                // The access credentials come from AppApplication getters, not from the database
                // fields cleared above. The "access" argument is passed through to CloudUtil.
                cloud.accessLogout(mainEmail, mainPassword, "access");
                // stop the status poll, which would find the session gone and reopen login with -99
                if (StatusFragment.handler != null) {
                    // A null argument removes every pending callback and message on that handler,
                    // not just one runnable.
                    StatusFragment.handler.removeCallbacksAndMessages(null);
                }

                Intent intent = new Intent(LogoutActivity.this, WizardPageStartActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        that = this;
        Util.makeWindowAlwaysActive(getWindow());

        TextView textView = (TextView) findViewById(R.id.label_logout);
        // These labels get an explicit black text color; the buttons below keep the font call's
        // default color.
        FontUtil.setFont(this, textView, FontUtil.FontType.BOLD, 26, "#000000");
        TextView textLogoutQuestion = (TextView) findViewById(R.id.label_logout_question);
        FontUtil.setFont(this, textLogoutQuestion, FontUtil.FontType.REGULAR, 21, "#000000");

        Button btnNo = (Button) findViewById(R.id.btn_no);
        FontUtil.setFont(this, btnNo, FontUtil.FontType.REGULAR, 20);
        btnNo.setOnClickListener(btnNoClickListener);

        Button btnYes = (Button) findViewById(R.id.btn_yes);
        FontUtil.setFont(this, btnYes, FontUtil.FontType.REGULAR, 20);
        btnYes.setOnClickListener(btnYesClickListener);

        activity = this;
    }

    /**
     * Empty so the back key cannot close the dialog.
     */
    @Override
    public void onBackPressed () {
    }

    /**
     * Public, but it reads the field that, which is only set in onCreate.
     */
    public void logoutMain() {
        // clear cloud account info
        AppApplication.db.setCloudMainAcctInfo("", "", "", "", "");

        // reset music player state
        if (MusicFragment.mediaPlayer != null) {
            // The player is stopped only if it is playing. It is released further down whether or
            // not it was playing.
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
            MusicFragment.playingSongId = 0L;
            MusicFragment.musicTimeOutMilliSeconds = 0L;
            // Handler() binds to the calling thread's Looper, here the UI thread running this
            // click.
            MusicFragment.handler = new Handler();
            MusicFragment.sleepTimerRunnable = null;
            MusicFragment.buttonPlayPause = null;
            MusicFragment.spinnerTimer = null;
            // Released and then set to null, so later code sees that there is no player rather
            // than one that can no longer be used.
            MusicFragment.mediaPlayer.release();
            MusicFragment.mediaPlayer = null;
            MusicFragment.layoutAudioPlayer = null;
            MusicFragment.playingSong = new Song();
            MusicFragment.spinnerAdapter = null;
            MusicFragment.audioList = new ArrayList<>();
            MusicFragment.songList = new ArrayList<>();
            MusicFragment.recordingList = new ArrayList<>();
            MusicFragment.albumTitleList = new ArrayList<>();

            // All four adapters' selection indexes are set to -1, an index no row has.
            ExpandableListViewLazyAdapter.setGroupSelectedIndex(-1);
            ExpandableListViewLazyAdapter.setChildSelectedIndex(-1);
            MusicListViewAdapter.setSelectedIndex(-1);
            RecordingListViewAdapter.setSelectedIndex(-1);
        }

        AlarmActivity.disconnectedAlarmCount = 10;

        // stop the sleep mat
        if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
            AppApplication.sleepMat.stopSleepMat();
        }

        // cancel watchdog alarm
        AppWatchdogBroadcastReceiver appWatchdog = AppWatchdogBroadcastReceiver.getInstance();
        // Uses the Context saved in onCreate.
        appWatchdog.cancelAlarm(that);

        Context context = that.getApplicationContext();
        // The null check covers getInstance returning no receiver. When it is null, there is no
        // alarm to cancel and that step is skipped.
        AlarmManagerBroadcastReceiver alarm = AlarmManagerBroadcastReceiver.getInstance();
        if (alarm != null) {
            alarm.cancelAlarm(context);
        }

        // Started without finish(), so this dialog stays beneath the wizard in the back stack.
        Intent intent = new Intent(this, WizardPageStartActivity.class);
        startActivity(intent);
    }

    /**
     * The dialog has two round and rectangle corner layout pairs, and the same popup theme goes on
     * each pair.
     */
    private void updateTheme() {
        LinearLayout layoutRound = (LinearLayout) findViewById(R.id.layout_round_corner);
        LinearLayout layoutRectangle = (LinearLayout) findViewById(R.id.layout_rectangle_corner);

        Util.updateThemePopup(layoutRound, layoutRectangle);

        LinearLayout layoutRound2 = (LinearLayout) findViewById(R.id.layout_round_corner_2);
        LinearLayout layoutRectangle2 = (LinearLayout) findViewById(R.id.layout_rectangle_corner_2);

        Util.updateThemePopup(layoutRound2, layoutRectangle2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
    }

    /**
     * Nothing is registered here, so there is nothing to release beyond super.
     */
    @Override
    protected void onPause () {
        super.onPause();
    }

}
