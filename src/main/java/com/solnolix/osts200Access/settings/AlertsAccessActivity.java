/*
 * Shows the alerts screen, which has one switch for the app alert setting, stored as 0 or 1.
 * Toggling the switch writes the value to the database. When the stored value then reads back as
 * 1, two static state fields on AppApplication are reset. While the screen is resumed it listens
 * for UPLOAD_ACCESS_SETTING broadcasts and shows a network error panel for any status other than
 * 0.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.database.DbHelper;

public class AlertsAccessActivity extends Activity {
    public static final String TAG = "AlertsAccessActivity";

    DbHelper db = DbHelper.getInstance(this);
    AppApplication app = AppApplication.getInstance();

    RelativeLayout pageBackground; LinearLayout titleBackground;

    Switch switchApp;
    AlphaAnimation alphaUp; AlphaAnimation alphaDown;
    /**
     * Holds the value read at creation; later changes go straight to the database without updating
     * this field.
     */
    int appAlert;

    CloudUtil cloud;
    GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts_access);

        Util.makeWindowAlwaysActive(getWindow());

        Util.setHeaderTextStyle(this, (TextView) findViewById(R.id.textView_header_title), getResources().getString(R.string.alerts_s));
        Util.setBackButton(this, (Button) findViewById(R.id.btn_back));
        ((Button) findViewById(R.id.btn_info)).setVisibility(View.INVISIBLE);    //nothing here

        //app
        TextView textApp = (TextView) findViewById(R.id.text_app);
        FontUtil.setFont(this, textApp, FontUtil.FontType.REGULAR, 21);

        switchApp = (Switch) findViewById(R.id.switch_app);
        // Read from the application object and converted to a boolean for the switch.
        appAlert = app.getAppOffAlert();
        switchApp.setChecked(Util.intToBoolean(appAlert));

        pageBackground = (RelativeLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        alphaUp = new AlphaAnimation(2F, 2F);
        alphaUp.setFillAfter(true);

        alphaDown = new AlphaAnimation(0.45F, 0.45F);
        alphaDown.setFillAfter(true);

        // Attached after setChecked, so restoring the stored state does not fire the listener and
        // rewrite the database.
        switchApp.setOnCheckedChangeListener(switchAppChangeListener);

        cloud = CloudUtil.getInstance(this);
    }

    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        // Registered in onResume and unregistered in onPause, so the two calls stay paired and
        // results that arrive while the screen is paused are not handled.
        registerReceiver(broadcastReceiver, new IntentFilter("UPLOAD_ACCESS_SETTING"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    /* On Back button pressed */
    @Override
    public void onBackPressed() {
    }

    CompoundButton.OnCheckedChangeListener switchAppChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The switch state becomes the stored 0 or 1.
            db.setAppOfAlert(Util.booleanToInt(isChecked));

            Log.e("SLOWALARM", " ::: " + app.getAppOffAlert());
            // Reads the value back through the application object instead of using isChecked. When
            // it is 1, lastState goes back to "default" and lastStatus to null.
            if (app.getAppOffAlert() == 1) {
                AppApplication.lastState = "default";
                AppApplication.lastStatus = null;
            }

        }
    };

    /**
     * Sends the column names and values, which are matched index for index, together with the
     * access account, password and main account id from the application object.
     */
    private void uploadToCloud(String[] dbColName, int[] configValue) {
        Log.e(TAG, "uploadToCloud!!!");
        cloud.uploadAccessSettings(app.getAccessAccount(), app.getAccessPassword(), app.getMainAccountId(), dbColName, configValue);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing statusCode extra defaults to -1 and is handled as a network error.
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);

            // 0 does nothing. -1 and every other code show the same network error panel, and
            // differ only in the log line.
            switch (result) {
                case 0: {   //SUCCESS

                    break;
                }
                case -1: {  //network error
                    Log.e(TAG, "FAILED -1");
                    LinearLayout alertLayout = Util.initializeAlertLayoutForWizardSetup(AlertsAccessActivity.this, getResources().getString(R.string.network_error));
                    alertLayout.setVisibility(View.VISIBLE);
                    break;
                }
                default: {  //any other failure code
                    //alert dialog
                    Log.e(TAG, "FAILED exception");
                    LinearLayout alertLayout = Util.initializeAlertLayoutForWizardSetup(AlertsAccessActivity.this, getResources().getString(R.string.network_error));
                    alertLayout.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    };
}
