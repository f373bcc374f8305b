/*
 * Lets a user ask the cloud service for a password reset by phone number. The country comes from
 * CountryCodeActivity through onActivityResult, or from a "GET_REGION" broadcast. The reset button
 * joins the country code to the typed number and passes it to CloudUtil.forgetPassword. The
 * outcome arrives as a "FORGET_PASSWORD" broadcast whose statusCode selects either a success popup
 * leading to login or an inline error. Both receivers are registered in onResume and unregistered
 * in onPause, so broadcasts sent while the screen is paused are not handled here.
 */
package com.solnolix.osts200Access.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;

public class CloudForgetPasswordActivity extends Activity {

    public static final String TAG = "CloudForgetPasswordAc";

    EditText textPhoneNumber;
    EditText textCountryCode;
    Button btnReset;
    LinearLayout pageBackground;
    /**
     * Trimmed number written by validateInput and read by the reset handler right after validation
     * succeeds.
     */
    String phoneNumber;
    InputMethodManager mIMEMgr;
    /**
     * Index in country_code_array of the entry matched by the region broadcast; the picker result
     * does not set it.
     */
    int countryIndex;
    /**
     * Country code plus number, stored at reset time so that the SMS success message can show it
     * later.
     */
    String fullPhoneNo;
    /**
     * These stay empty until a country is chosen; with no choice, countryCode is empty and
     * fullPhoneNo is just the typed number.
     */
    String countrySelected = "";
    String countryCode = "";
    String countryName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any region answer delivered as a GET_REGION broadcast is handled only while
        // detectCountryCode is registered, which is from onResume to onPause.
        CloudUtil.getInstance(this)._getRegion();

        setContentView(R.layout.activity_wizard_cloud_forget_password);

        // set font
        TextView tv = (TextView)findViewById(R.id.label_title);
        FontUtil.setFont(this, tv, FontUtil.FontType.BOLD, 26);
        tv = (TextView)findViewById(R.id.label_phone_number);
        FontUtil.setFont(this, tv, FontUtil.FontType.REGULAR, 22);

        textPhoneNumber = (EditText)findViewById(R.id.text_phone_number);

        textCountryCode = (EditText) findViewById(R.id.text_country_code);
        // Shows the empty default; the field is filled later by the picker result or the region
        // broadcast.
        textCountryCode.setText(countrySelected);
        textCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentCountryCode = new Intent(CloudForgetPasswordActivity.this,
                        CountryCodeActivity.class);
                // onActivityResult does not check request code 0; any RESULT_OK reply updates the
                // country.
                startActivityForResult(intentCountryCode, 0);
            }
        });

        btnReset = (Button)findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(btnResetClickListener);
        FontUtil.setFont(this, btnReset, FontUtil.FontType.REGULAR, 22);

        tv = (TextView)findViewById(R.id.label_sent_to_email);
        FontUtil.setFont(this, tv, FontUtil.FontType.REGULAR, 20);

        Button btnPrev = (Button)findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(btnPrevClickListener);

        pageBackground = (LinearLayout)findViewById(R.id.page_background);

        mIMEMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    // Disable "BACK" BUTTON ==================================================
    @Override
    public void onBackPressed() {

    }

    // Handler Reset ================================================
    View.OnClickListener btnResetClickListener = new View.OnClickListener() {


        @Override
        public void onClick (View v){

            mIMEMgr.hideSoftInputFromWindow(btnReset.getWindowToken(), 0);
            if (validateInput()) {
                // The two strings are joined with no separator, so code "65" and number "91234567"
                // give "6591234567".
                fullPhoneNo = countryCode + phoneNumber;

                Log.e(TAG,"fullPhoneNo:" + fullPhoneNo);
                // Nothing is returned here; the screen reacts to the outcome only through the
                // FORGET_PASSWORD broadcast handled by broadcastReceiver.
                CloudUtil.getInstance(CloudForgetPasswordActivity.this).forgetPassword(fullPhoneNo,
                        getResources().getString(R.string.cloud_password));
            }
        }
    };

    // Handle < Button============================================================
    View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v){
            // The login screen is started without finishing this activity, so this activity stays
            // on the back stack.
            Intent newactivity = new Intent(CloudForgetPasswordActivity.this,CloudLoginActivity.class);

            startActivity(newactivity);
        }
    };

    /**
     * Reads the trimmed number into phoneNumber as a side effect, so it must run before
     * phoneNumber is used. It checks only that the number is non-empty, not that a country was
     * chosen. On failure it shows an inline alert and returns false.
     */
    private boolean validateInput(){
        phoneNumber = textPhoneNumber.getText().toString().trim();

        if (phoneNumber.isEmpty()) {
            LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudForgetPasswordActivity.this,
                    getResources().getString(R.string.cloud_invalid_information));
            layout.setVisibility(LinearLayout.VISIBLE);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult");
        // A cancelled pick leaves the previous country fields and the displayed text unchanged.
        if (resultCode == Activity.RESULT_OK) {

            countrySelected = data.getStringExtra("COUNTRY_SELECTED");
            countryCode = data.getStringExtra("COUNTRY_CODE");
            countryName = data.getStringExtra("COUNTRY_NAME");

            Log.e(TAG,"countryCode: " + countryCode + ", countryName: " + countryName);

            textCountryCode.setText(countrySelected);
        }
    }

    /**
     * Looks up the broadcast's "country" text in country_code_array. The first entry that contains
     * it as a substring wins, and the text between that entry's first '(' and first ')' becomes
     * countryCode. For example, for an entry "Name (12)" and country "Name", countryCode becomes
     * "12" and the whole entry is shown. If nothing matches, no field changes.
     */
    BroadcastReceiver detectCountryCode = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;

            String country = intent.getStringExtra("country");

            String[] ccodeArray = getResources()
                    .getStringArray(R.array.country_code_array);
            int count = ccodeArray.length;
            int i = 0;
            int startIndex, endIndex;
            while(i<count){
                String str = ccodeArray[i];
                startIndex = str.indexOf('(');
                endIndex = str.indexOf(')');
                String cCode = "";
                // An entry with no '(' yields an empty code.
                if(startIndex != -1){
                    cCode = str.substring(startIndex+1, endIndex);
                }
                int index = str.indexOf(country);
                if(index > -1){
                    countryIndex = i;
                    countryCode = cCode;
                    countrySelected = str;
                    textCountryCode.setText(countrySelected);
                    break;
                }
                i++;
            }
        }
    };

    /**
     * Runs on every onResume, so the page and popup layouts are restyled each time the screen
     * returns to the foreground.
     */
    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemePopup((LinearLayout)findViewById(R.id.layout_round_corner),
                (LinearLayout)findViewById(R.id.layout_rectangle_corner));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        registerAppReceiver(broadcastReceiver, "FORGET_PASSWORD");
        registerAppReceiver(detectCountryCode, "GET_REGION");
    }

    /**
     * On API 33 (TIRAMISU) and above the receiver is registered as not exported, so other apps
     * cannot deliver to it. Older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay in step with the registrations in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(detectCountryCode);
    }

    /**
     * Maps statusCode to the UI: 0 is success, -1 is a retrieve failure, -2 is an invalid user,
     * and any other value is a network error. A broadcast with no statusCode defaults to -1 and is
     * shown as a retrieve failure.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);

            if (result == 0) {
                String sms = intent.getStringExtra("sms");

                Log.e(TAG,"SUCCESSS : " + sms);

                // If the "sms" extra is missing or empty, the success text gets the "email" extra
                // appended; otherwise it gets fullPhoneNo from the last reset.
                if (sms == null || sms.length() == 0) {
                    String temp = intent.getStringExtra("email");
                    Button layout = Util.showAlertMessage(CloudForgetPasswordActivity.this,
                            getResources().getString(R.string.cloud_msg_password_retrieve_success) + " " + temp);
                    // Tapping the popup's button opens the login screen.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CloudForgetPasswordActivity.this, CloudLoginActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    Button layout = Util.showAlertMessage(CloudForgetPasswordActivity.this,
                            String.format("%s %s", getResources().getString(R.string.cloud_msg_password_retrieve_success2),
                            fullPhoneNo));
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CloudForgetPasswordActivity.this, CloudLoginActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            } else if (result == -1) {

                Log.e(TAG,"FAILED -1");

                LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudForgetPasswordActivity.this,
                        getResources().getString(R.string.cloud_msg_password_retrieve_fail));
                layout.setVisibility(LinearLayout.VISIBLE);
            } else if (result == -2) {
                Log.e(TAG,"FAILED -1");
                LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudForgetPasswordActivity.this,
                        getResources().getString(R.string.cloud_msg_invalid_user));
                layout.setVisibility(LinearLayout.VISIBLE);
            } else{
                Log.e(TAG,"FAILED exception");
                LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudForgetPasswordActivity.this,
                            getResources().getString(R.string.network_error));
                layout.setVisibility(LinearLayout.VISIBLE);
            }
        }
    };
}
