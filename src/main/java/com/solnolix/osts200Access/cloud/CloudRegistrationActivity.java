/*
 * Collects phone, name, password and email for a new cloud account and submits them through
 * CloudUtil.registerMainUser. The country is picked in CountryCodeActivity; it supplies both the
 * code prefixed to the number and the country name sent with the request. validateInput copies the
 * trimmed fields into the String members, and the register handler then sends those members. The
 * result arrives as a "REGISTER_MAIN_USER" broadcast, received only between onResume and onPause.
 * It either shows a success popup that leads to login or an inline error.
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

public class CloudRegistrationActivity extends Activity {

    public static final String TAG = "CloudRegistrationAc";

    EditText textCountryCode;
    EditText textPhoneNumber;
    EditText textName;
    EditText textPassword;
    EditText textConfirmPassword;
    EditText textEmail;
    EditText textConfirmEmail;
    Button btnRegister;
    LinearLayout pageBackground;
    /**
     * Both are set on register: phoneNumber by validateInput, then fullPhoneNo as countryCode +
     * phoneNumber in the click handler.
     */
    String phoneNumber, fullPhoneNo;
    String name;
    String password;
    String confirmPassword;
    String email;
    String confirmEmail;
    /**
     * These stay empty until a country is picked; without a pick, an empty countryName is sent and
     * the number has no prefix.
     */
    String countrySelected = "";
    String countryCode = "";
    String countryName = "";
    InputMethodManager mIMEMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_cloud_registration);

        // set font
        TextView tv = (TextView)findViewById(R.id.label_title);
        FontUtil.setFont(this, tv, FontUtil.FontType.BOLD, 26);
        tv = (TextView)findViewById(R.id.label_phone_number);
        FontUtil.setFont(this, tv, FontUtil.FontType.REGULAR, 22);
        textPhoneNumber = (EditText)findViewById(R.id.text_phone_number);

        tv = (TextView)findViewById(R.id.label_name);
        FontUtil.setFont(this, tv, FontUtil.FontType.REGULAR, 22);
        textName = (EditText)findViewById(R.id.text_name);

        tv = (TextView)findViewById(R.id.label_password);
        FontUtil.setFont(this, tv, FontUtil.FontType.REGULAR, 22);
        textPassword = (EditText)findViewById(R.id.text_password);

        tv = (TextView)findViewById(R.id.label_confirm_password);
        FontUtil.setFont(this, tv, FontUtil.FontType.REGULAR, 22);
        textConfirmPassword = (EditText)findViewById(R.id.text_confirm_password);

        tv = (TextView)findViewById(R.id.label_email);
        FontUtil.setFont(this, tv, FontUtil.FontType.REGULAR, 22);
        textEmail = (EditText)findViewById(R.id.text_email);

        tv = (TextView)findViewById(R.id.label_confirm_email);
        FontUtil.setFont(this, tv, FontUtil.FontType.REGULAR, 22);
        textConfirmEmail = (EditText)findViewById(R.id.text_confirm_email);

        btnRegister = (Button)findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(btnRegisterClickListener);
        FontUtil.setFont(this, btnRegister, FontUtil.FontType.REGULAR, 22);
        // Full opacity is the starting state. The register handler dims the button to 128 on each
        // click, and every validation failure sets it back to 255. A request that passes
        // validation leaves it at 128.
        btnRegister.getBackground().setAlpha(255);

        textCountryCode = (EditText)findViewById(R.id.text_country_code);
        textCountryCode.setText(countrySelected);
        textCountryCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentCountryCode = new Intent(CloudRegistrationActivity.this,
                        CountryCodeActivity.class);
                // onActivityResult does not check request code 0; any RESULT_OK reply replaces all
                // three country fields.
                startActivityForResult(intentCountryCode, 0);
            }
        });

        Button btnPrev = (Button)findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(btnPrevClickListener);

        pageBackground = (LinearLayout)findViewById(R.id.page_background);

        mIMEMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult");
        // A cancelled pick leaves the previous country and the displayed text unchanged.
        if (resultCode == Activity.RESULT_OK) {

            countrySelected = data.getStringExtra("COUNTRY_SELECTED");
            countryCode = data.getStringExtra("COUNTRY_CODE");
            countryName = data.getStringExtra("COUNTRY_NAME");

            Log.e(TAG,"countryCode: " + countryCode + ", countryName: " + countryName);

            textCountryCode.setText(countrySelected);
        }
    }

    View.OnClickListener btnRegisterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mIMEMgr.hideSoftInputFromWindow(btnRegister.getWindowToken(), 0);
            // The button is dimmed before validation, so every failing branch in validateInput has
            // to restore alpha 255 itself.
            btnRegister.getBackground().setAlpha(128);
            if (validateInput()) {
                // The strings are joined with no separator: code "65" and number "91234567" give
                // "6591234567".
                fullPhoneNo = countryCode + phoneNumber;
                Log.e(TAG,"fullPhoneNo:" + fullPhoneNo + ", email:" + email);

                CloudUtil cloudUtil = CloudUtil.getInstance(CloudRegistrationActivity.this);
                // The locale reported by CloudUtil is sent together with the account data.
                String locale = cloudUtil.getLocale();
                // No result comes back here; the outcome is handled only through the
                // REGISTER_MAIN_USER broadcast in broadcastReceiver.
                cloudUtil.registerMainUser(countryName, fullPhoneNo, name, password, email, locale);
            }
        }
    };

    /**
     * statusCode 0 is success, -1 is shown as an access already added, and any other value as a
     * network error. A broadcast without statusCode defaults to -1, so it is reported as already
     * added.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);

            if (result == 0) {
                Log.e(TAG,"REGISTRATION SUCCESSS");


                Log.e(TAG,"REGISTRATION SUCCESSS");

                Button layout = Util.showAlertMessage(CloudRegistrationActivity.this,
                        getResources().getString(R.string.cloud_msg_success_registration));
                // Tapping the popup's button opens the login screen without finishing this
                // activity.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CloudRegistrationActivity.this, CloudLoginActivity.class);
                        startActivity(intent);
                    }
                });
            } else if (result == -1) {

                Log.e(TAG,"FAILED -1");

                LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudRegistrationActivity.this,
                        getResources().getString(R.string.cloud_msg_access_already_added));
                layout.setVisibility(LinearLayout.VISIBLE);
            } else{
                Log.e(TAG,"FAILED exception");
                LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudRegistrationActivity.this,
                        getResources().getString(R.string.network_error));
                layout.setVisibility(LinearLayout.VISIBLE);
            }
        }
    };

    /**
     * Copies all six fields, trimmed, into members, then checks in order: required fields,
     * password match, password length, email match, email format and email present. The first
     * failing check shows its inline alert, restores the button to full opacity and returns false.
     * Only if every check passes are the members ready to send.
     */
    private boolean validateInput(){
        phoneNumber = textPhoneNumber.getText().toString().trim();
        name = textName.getText().toString().trim();
        password = textPassword.getText().toString().trim();
        confirmPassword = textConfirmPassword.getText().toString().trim();
        email = textEmail.getText().toString().trim();
        confirmEmail = textConfirmEmail.getText().toString().trim();

        // The email fields are not part of this check; they are handled by the later checks.
        if (phoneNumber.isEmpty() || name.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudRegistrationActivity.this,
                    getResources().getString(R.string.cloud_invalid_information));
            layout.setVisibility(LinearLayout.VISIBLE);
            btnRegister.getBackground().setAlpha(255);
            return false;
        }

        if (!password.equals(confirmPassword)) {
            LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudRegistrationActivity.this,
                    getResources().getString(R.string.cloud_msg_wrong_password));
            layout.setVisibility(LinearLayout.VISIBLE);
            btnRegister.getBackground().setAlpha(255);
            return false;
        }

        // Length counts the trimmed text, so 7 characters fail and 8 pass, and leading or trailing
        // spaces do not count.
        if(password.length() < 8){
            LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudRegistrationActivity.this,
                    getResources().getString(R.string.cloud_msg_password_length));
            layout.setVisibility(LinearLayout.VISIBLE);
            btnRegister.getBackground().setAlpha(255);
            return false;
        }

        // Equality is checked before format, so two different malformed addresses are reported as
        // a mismatch, not as invalid.
        if (!email.equals(confirmEmail)) {
            LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudRegistrationActivity.this,
                    getResources().getString(R.string.cloud_msg_wrong_email));
            layout.setVisibility(LinearLayout.VISIBLE);
            btnRegister.getBackground().setAlpha(255);
            return false;
        }

        // Format is checked only for a non-empty email. Two empty email fields pass both this
        // check and the equality check, and are then rejected by the next check with the same
        // message.
        if (!email.isEmpty() && !Util.isValidEmail(email)) {
            LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudRegistrationActivity.this,
                    getResources().getString(R.string.cloud_invalid_email));
            layout.setVisibility(LinearLayout.VISIBLE);
            btnRegister.getBackground().setAlpha(255);
            return false;
        }

        if (email.isEmpty()) {
            LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(CloudRegistrationActivity.this,
                    getResources().getString(R.string.cloud_invalid_email));
            layout.setVisibility(LinearLayout.VISIBLE);
            btnRegister.getBackground().setAlpha(255);
            return false;
        }

        return true;
    }

    // Handle < Button============================================================
    View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v){
            // The login screen is started without finishing this activity, so this activity stays
            // on the back stack.
            Intent newactivity = new Intent(CloudRegistrationActivity.this,CloudLoginActivity.class);

            startActivity(newactivity);
        }
    };

    // Disable "BACK" BUTTON ==================================================
    @Override
    public void onBackPressed() {

    }

    /**
     * Runs on every onResume, so the page and popup layouts are restyled whenever the screen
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
        registerAppReceiver(broadcastReceiver, "REGISTER_MAIN_USER");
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
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
    }
}
