/*
 * Confirms deletion of the main cloud account and resets the app once the cloud reports success.
 * Confirm asks CloudUtil to delete the account using the id, account and password held by
 * AppApplication. The outcome comes back as a "DELETE_ACCOUNT" broadcast, caught only while the
 * activity sits between onResume and onPause. Status 0 shows a popup whose dismiss button runs
 * resetAccount, which clears the stored account, tears down MusicFragment's static playback state,
 * stops a connected mat, cancels the watchdog and alarm, and opens the setup wizard. Status -9
 * shows a network error and every other code shows a delete-failed alert.
 */
package com.solnolix.osts200Access.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.music.ExpandableListViewLazyAdapter;
import com.solnolix.osts200Access.music.MusicFragment;
import com.solnolix.osts200Access.music.MusicListViewAdapter;
import com.solnolix.osts200Access.music.RecordingListViewAdapter;
import com.solnolix.osts200Access.music.Song;
import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

import java.util.ArrayList;

public class AccountDeleteActivity extends Activity {
    
    public static final String TAG = "AccountDeleteActivity";

    LinearLayout pageBackground;
    Context that;
    Button btnConfirm;
    Button btnCancel;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_delete);

        // Keeps an Activity reference for resetAccount, which needs a Context for cancelling the
        // watchdog and for the application context.
        that = this;

        // Cancel button
        btnCancel = (Button)findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Cancel starts CloudAccountActivity instead of finishing, so this screen stays on
                // the back stack beneath it.
                Intent intent = new Intent(AccountDeleteActivity.this, CloudAccountActivity.class);
                startActivity(intent);
            }
        });
        
        // Confirm button
        btnConfirm = (Button)findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CloudUtil cloudUtil = CloudUtil.getInstance(AccountDeleteActivity.this);
                AppApplication appApplication = AppApplication.getInstance();
                // Nothing changes on screen here; the result only appears when the broadcast
                // arrives, and if the activity is paused first the receiver is gone and that
                // result is not shown here.
                cloudUtil._deleteAccount(appApplication.getMainAccountId(), appApplication.getMainAccount(), appApplication.getMainPassword());
            }
        });
        
        pageBackground = (LinearLayout)findViewById(R.id.page_background);
    }
    
    @SuppressLint("LongLogTag")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult");
    }

    private void resetAccount() {
        // Overwrites all five stored main-account fields with empty strings.
        AppApplication.db.setCloudMainAcctInfo("", "", "", "", "");
        // All MusicFragment static state is reset only when a player exists; if mediaPlayer is
        // null, these fields keep their current values.
        if (MusicFragment.mediaPlayer != null) {
            // stop is called only while playing, but release below runs in either case.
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
            MusicFragment.musicTimeOutMilliSeconds = 0L;
            MusicFragment.handler = new Handler();
            MusicFragment.sleepTimerRunnable = null;
            MusicFragment.buttonPlayPause = null;
            MusicFragment.spinnerTimer = null;
            MusicFragment.mediaPlayer.release();
            // Nulled after release so later code testing mediaPlayer != null treats playback as
            // gone.
            MusicFragment.mediaPlayer = null;
            MusicFragment.layoutAudioPlayer = null;
            MusicFragment.playingSong = new Song();
            MusicFragment.spinnerAdapter = null;
            MusicFragment.audioList = new ArrayList<Song>();
            MusicFragment.songList = new ArrayList<Song>();
            MusicFragment.recordingList = new ArrayList<Song>();
            MusicFragment.albumTitleList = new ArrayList<String>();
            // These adapters are dereferenced without checks, so they are expected to exist
            // whenever the player does.
            MusicFragment.expandableListViewAdapter.setGroupSelectedIndex(-1);
            MusicFragment.expandableListViewAdapter.setChildSelectedIndex(-1);
            MusicFragment.songListAdapter.setSelectedIndex(-1);
            MusicFragment.recordingListAdapter.setSelectedIndex(-1);
        }
        AlarmActivity.disconnectedAlarmCount = 10;
        // The null check comes first, so getConnectionState is never called on a missing mat;
        // stopSleepMat runs only for a CONNECTED mat.
        if ((AppApplication.sleepMat != null) && (AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED)) {
            AppApplication.sleepMat.stopSleepMat();
        }
        AppWatchdogBroadcastReceiver.getInstance().cancelAlarm(that);
        Context context = that.getApplicationContext();
        AlarmManagerBroadcastReceiver alarm = AlarmManagerBroadcastReceiver.getInstance();
        // getInstance can return null here, in which case there is no alarm to cancel.
        if (alarm != null) {
            alarm.cancelAlarm(context);
        }
        // The wizard is started without finishing this activity.
        Intent connectIntent = new Intent(this, WizardPageStartActivity.class);
        startActivity(connectIntent);
    }

    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DELETE_ACCOUNT");
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // within the app reach it; older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(deleteAccount, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(deleteAccount, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(deleteAccount);
    }
    
    BroadcastReceiver deleteAccount = new BroadcastReceiver() {
        @SuppressLint("LongLogTag")
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which falls into the generic delete-failed branch.
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);

            if (result == 0) {
                final LinearLayout layoutConnectAlert = Util.createPopupAlertLayout(AccountDeleteActivity.this);
                // Kept invisible while its text and button are set up, then shown once they are
                // ready.
                layoutConnectAlert.setVisibility(View.INVISIBLE);

                TextView textAlert = Util.createPopupAlertText(AccountDeleteActivity.this);
                textAlert.setText(getResources().getString(R.string.cloud_delete_account_alert));
                TextView textAlertTitle = Util.createPopupAlertTitle(AccountDeleteActivity.this);
                textAlertTitle.setText(getResources().getString(R.string.cloud_delete_account_alert_title));

                Button imgBtnDismiss = Util.createPopupAlertButton(AccountDeleteActivity.this);
                imgBtnDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutConnectAlert.setVisibility(View.INVISIBLE);
                        // Clears CloudLoginActivity's shared alert flag before resetting.
                        CloudLoginActivity.isAlertShown = false;
                        // The reset happens only after the user dismisses the success popup, not
                        // when the broadcast arrives.
                        resetAccount();
                    }
                });

                layoutConnectAlert.setVisibility(View.VISIBLE);

            } else if (result == -9) {
                LinearLayout alert =  Util.initializeAlertLayoutForWizardSetup(AccountDeleteActivity.this, getResources().getString(R.string.network_error));
                alert.setVisibility(View.VISIBLE);
            } else{
                LinearLayout alert = Util.initializeAlertLayoutForWizardSetup(AccountDeleteActivity.this, getResources().getString(R.string.cloud_delete_account_alert_error));
                alert.setVisibility(View.VISIBLE);
            }
        }
    };
}
