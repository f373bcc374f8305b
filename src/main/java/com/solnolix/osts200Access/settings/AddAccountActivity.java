/*
 * Collects a name, phone number and country for a new access user and registers it in the cloud
 * under the main account's credentials. The country comes from CountryCodeActivity through
 * startActivityForResult, and onActivityResult stores its label, code and name. Submit hides the
 * keyboard, dims the button, validates the fields, joins code and number, and calls
 * registerAccessUser. A receiver for "REGISTER_ACCESS_USER", registered only between onResume and
 * onPause, restores the button and shows success, where tapping the message closes the screen, or
 * an error.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.cloud.CountryCodeActivity;
import com.solnolix.osts200Access.database.DbHelper;

public class AddAccountActivity extends Activity {

    public static final String TAG = "AddAccountActivity";

    InputMethodManager mIMEMgr;
    Button btnSubmit;
    LinearLayout pageBackground, titleBackground;

    EditText textName;
    /**
     * name and phoneNumber hold trimmed copies written by validateInput and read by the submit
     * listener.
     */
    String name;

    EditText textPhoneNumber;
    EditText textCountryCode;
    String phoneNumber;
    String fullPhoneNo;
    /**
     * These stay empty until a country is picked. With an empty code the number is sent without a
     * prefix, and with an empty name no country is sent.
     */
    String countrySelected = "";
    String countryCode = "";
    String countryName = "";
    GestureDetector gestureDetector;
    DbHelper db = DbHelper.getInstance(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        Util.makeWindowAlwaysActive(getWindow());

        TextView t = (TextView) findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(this, t, getResources().getString(R.string.cloud_add_account));

        Button back = (Button) findViewById(R.id.btn_back);
        Util.setBackButton(this, back);

        Button btn_info = (Button) findViewById(R.id.btn_info);
        btn_info.setVisibility(View.INVISIBLE);

        TextView label_name = (TextView) findViewById(R.id.label_name);
        FontUtil.setFont(this, label_name, FontUtil.FontType.REGULAR, 20);

        textName = (EditText) findViewById(R.id.text_name);
        textName.requestFocus();

        TextView label_phone_number = (TextView) findViewById(R.id.label_phone_number);
        FontUtil.setFont(this, label_phone_number, FontUtil.FontType.REGULAR, 20);

        textPhoneNumber = (EditText) findViewById(R.id.text_phone_number);

        textCountryCode = (EditText) findViewById(R.id.text_country_code);
        // Starts empty, because countrySelected holds "" until a result arrives.
        textCountryCode.setText(countrySelected);
        textCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddAccountActivity.this, CountryCodeActivity.class);
                // Request code 0; onActivityResult does not check the code.
                startActivityForResult(intent, 0);
            }
        });

        btnSubmit = (Button) findViewById(R.id.btn_add_account);
        FontUtil.setFont(this, btnSubmit, FontUtil.FontType.REGULAR, 22);
        btnSubmit.setOnClickListener(btnAddAccountClickListener);

        pageBackground = (LinearLayout) findViewById(R.id.page_background);

        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        mIMEMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        btnSubmit.getBackground().setAlpha(255);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult");
        // Only RESULT_OK updates the fields, so cancelling keeps the previous selection.
        if(resultCode == RESULT_OK){
            countrySelected = data.getStringExtra("COUNTRY_SELECTED");
            countryCode = data.getStringExtra("COUNTRY_CODE");
            countryName = data.getStringExtra("COUNTRY_NAME");
            Log.e(TAG, "countryCode: "+countryCode + ", "+ "countryName: " +countryName);
            textCountryCode.setText(countrySelected);
        }
    }

    View.OnClickListener btnAddAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mIMEMgr.hideSoftInputFromWindow(btnSubmit.getWindowToken(), 0);
            // Half opacity marks a pending request; the receiver sets it back to 255 when a reply
            // arrives.
            btnSubmit.getBackground().setAlpha(128);
            if (validateInput()) {
                // Joined without a separator, so "65" and "91234567" give "6591234567".
                fullPhoneNo = countryCode + phoneNumber;
                Log.e(TAG, "fullPhoneNo:" + fullPhoneNo);

                CloudUtil cloudUtil = CloudUtil.getInstance(AddAccountActivity.this);
                AppApplication app = AppApplication.getInstance();
                Log.e(TAG, "mainAcct:" + app.getMainAccount()
                        + ", country:" + countryName
                        + ", name:" + name
                        + ", phone:" + fullPhoneNo);
                // The outcome is not returned here; it is delivered to broadcastReceiver.
                cloudUtil.registerAccessUser(app.getMainAccount(), app.getMainPassword(), countryName, name, fullPhoneNo);
            }
        }
    };

    /**
     * Trims both fields and stores them even when the check fails. Returns true only when both are
     * non-empty, so whitespace-only input is rejected. The country is not checked.
     */
    private boolean validateInput() {

        name = textName.getText().toString().trim();
        phoneNumber = textPhoneNumber.getText().toString().trim();
        if (!name.isEmpty() && !phoneNumber.isEmpty()) {
            return true;
        } else {
            View v = Util.initializeAlertLayoutForWizardSetup(AddAccountActivity.this, getResources().getString(R.string.cloud_invalid_information));
            v.setVisibility(View.VISIBLE);

            return false;
        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing statusCode reads as -1 and is shown as a network error.
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);
            btnSubmit.getBackground().setAlpha(255);

            if (result == 0) {
                Log.e(TAG, "SUCCESSS");
                // On success, tapping the message finishes this screen.
                View v = Util.showAlertMessage(AddAccountActivity.this, getResources().getString(R.string.cloud_msg_success_registration));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else if (result == -1) {
                Log.e(TAG, "FAILED -1");
                View v = Util.initializeAlertLayoutForWizardSetup(AddAccountActivity.this, getResources().getString(R.string.network_error));
                v.setVisibility(View.VISIBLE);
            } else if (result == -2) {
                Log.e(TAG, "FAILED -2");
                View v = Util.initializeAlertLayoutForWizardSetup(AddAccountActivity.this, getResources().getString(R.string.cloud_msg_access_already_added));
                v.setVisibility(View.VISIBLE);
            } else if (result == -3){
                Log.e(TAG, "FAILED -3");
                View v = Util.initializeAlertLayoutForWizardSetup(AddAccountActivity.this, getResources().getString(R.string.cloud_msg_maximum_access_user_matched));
                v.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "FAILED exception");
                View v = Util.initializeAlertLayoutForWizardSetup(AddAccountActivity.this, getResources().getString(R.string.network_error));
                v.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The back key is ignored; leaving relies on the header back button.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
        // Also themes the popup layouts used for the alert messages.
        Util.updateThemePopup((LinearLayout) findViewById(R.id.layout_round_corner), (LinearLayout) findViewById(R.id.layout_rectangle_corner));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        // On Android 13 and later the receiver is registered as not exported, so only this app can
        // deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, new IntentFilter("REGISTER_ACCESS_USER"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter("REGISTER_ACCESS_USER"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume; a reply that arrives while paused is not received here.
        unregisterReceiver(broadcastReceiver);
    }
}
