/*
 * Runs the email-verification step of cloud registration, where the user types a six-digit code
 * that was sent to the address carried in the launching intent's extras. The six single-character
 * fields move focus forward as they are filled. The Done action on the last field joins them into
 * one code and asks CloudUtil to verify it. Results come back as broadcasts: a successful
 * verification starts main-user registration, and a successful registration shows a
 * congratulations popup, then a success popup, then the login screen. The two result receivers are
 * registered in onResume and unregistered in onPause, so results are handled only while this page
 * is in the foreground.
 */
package com.solnolix.osts200Access.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;

import java.util.Locale;

public class RegistrationPage5Activity extends Activity {

    public static final String TAG = "RegistrationPage3Activity";

    /**
     * Keys for the intent extras, read in onCreate and written again when going back to the
     * previous page.
     */
    private static final String EMAIL = "EMAIL";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String PASSWORD = "PASSWORD";
    private static final String SELECTED = "SELECTED";

    LinearLayout pageBackground;

    EditText textDigit1, textDigit2, textDigit3, textDigit4, textDigit5, textDigit6;
    Button btnResend;

    String email, phoneNumber, password;
    /**
     * Boxed flag filled from getBoolean, which yields false when the extra is absent.
     */
    Boolean selected;

    TextView labelEmail, labelWrongEmail;

    InputMethodManager mIMEMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_registration_page5);

        // The launching intent must carry extras, because getExtras returns null otherwise and the
        // reads below would throw; a missing string extra just yields null.
        Bundle b = getIntent().getExtras();
        email = b.getString(EMAIL);
        phoneNumber = b.getString(PHONE_NUMBER);
        password = b.getString(PASSWORD);
        selected = b.getBoolean(SELECTED);

        labelEmail = (TextView) findViewById(R.id.label_email);
        labelEmail.setText(email);

        labelWrongEmail = (TextView) findViewById(R.id.label_wrong_email);
        // Sends the user back to page 4 with the same four values so the address can be corrected;
        // startActivity alone leaves this page on the back stack.
        labelWrongEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationPage5Activity.this, RegistrationPage4Activity.class);
                intent.putExtra(EMAIL, email);
                intent.putExtra(PHONE_NUMBER, phoneNumber);
                intent.putExtra(PASSWORD, password);
                intent.putExtra(SELECTED, selected);
                startActivity(intent);
            }
        });

        textDigit1 = (EditText) findViewById(R.id.text_digit_1);
        textDigit2 = (EditText) findViewById(R.id.text_digit_2);
        textDigit3 = (EditText) findViewById(R.id.text_digit_3);
        textDigit4 = (EditText) findViewById(R.id.text_digit_4);
        textDigit5 = (EditText) findViewById(R.id.text_digit_5);
        textDigit6 = (EditText) findViewById(R.id.text_digit_6);


        // Each watcher moves focus to the next field once its own field holds exactly one
        // character, so typing "4" into digit 1 jumps to digit 2. Deleting back to empty, or
        // pasting two characters, gives a length other than 1 and leaves focus where it is.
        textDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(textDigit1.getText().toString().length() == 1) {
                    textDigit2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(textDigit2.getText().toString().length() == 1) {
                    textDigit3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(textDigit3.getText().toString().length() == 1) {
                    textDigit4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(textDigit4.getText().toString().length() == 1) {
                    textDigit5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textDigit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(textDigit5.getText().toString().length() == 1) {
                    textDigit6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Only the Done action triggers verification, and there is no length check. The code is
        // the six fields joined in order, so "1","2","3","4","5","6" gives "123456", while an
        // empty field simply shortens the string.
        textDigit6.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if

                        (actionId == EditorInfo.IME_ACTION_DONE) {

                    CloudUtil util = CloudUtil.getInstance(RegistrationPage5Activity.this);

                    String verifyCode =
                            textDigit1.getText().toString() +
                            textDigit2.getText().toString() +
                            textDigit3.getText().toString() +
                            textDigit4.getText().toString() +
                            textDigit5.getText().toString() +
                            textDigit6.getText().toString();
                    // The outcome is handled by verifyEmailAddress, which listens for
                    // VERIFY_EMAIL_ADDRESS broadcasts.
                    util._verifyEmailAddress(email, verifyCode);
                }
                // Returning false leaves the action unconsumed, so the framework still applies its
                // default Done handling.
                return false;
            }
        });


        // Gaining focus clears the field, so a digit typed after refocusing replaces the old one.
        // Clearing fires the text watcher with length 0, which does not move focus, so the
        // auto-advance does not cascade.
        textDigit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==true){
                    textDigit1.setText("");
                }
            }
        });

        textDigit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==true){
                    textDigit2.setText("");
                }
            }
        });

        textDigit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==true){
                    textDigit3.setText("");
                }
            }
        });

        textDigit4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==true){
                    textDigit4.setText("");
                }
            }
        });

        textDigit5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==true){
                    textDigit5.setText("");
                }
            }
        });

        textDigit6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==true){
                    textDigit6.setText("");
                }
            }
        });



        btnResend = (Button) findViewById(R.id.btn_resend);
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudUtil util = CloudUtil.getInstance(RegistrationPage5Activity.this);
                // Resending needs only the email address taken from the extras.
                util._resendEmailVerification(email);
            }
        });

        // Theme index 0, 1 or 2 picks the pink, green or purple button drawable. Any other value
        // keeps the background defined in the layout.
        int currentTheme = AppApplication.getInstance().getThemeColor();
        if(currentTheme == 0)
            btnResend.setBackground(getResources().getDrawable(R.drawable.button_pink));
        if(currentTheme == 1)
            btnResend.setBackground(getResources().getDrawable(R.drawable.button_green));
        if(currentTheme == 2)
            btnResend.setBackground(getResources().getDrawable(R.drawable.button_purple));

        // This must be assigned here, because onResume runs after onCreate and passes it to
        // updateTheme.
        pageBackground = (LinearLayout) findViewById(R.id.page_background);
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    /**
     * Builds the final popup through the Util helpers with an empty title. It stays invisible
     * while its text and button are set and is shown at the end. The button hides it, clears
     * CloudLoginActivity.isAlertShown and opens the login screen.
     */
    private void showSuccess() {
        final LinearLayout alertLayout = Util.createPopupAlertLayout(this);
        alertLayout.setVisibility(View.INVISIBLE);

        TextView textAlert = Util.createPopupAlertText(this);
        textAlert.setText(getResources().getString(R.string.cloud_registration_page5_dlg_content_success));

        TextView titleAlert = Util.createPopupAlertTitle(this);
        titleAlert.setText("");

        Button buttonAlert = Util.createPopupAlertButton(this);
        buttonAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertLayout.setVisibility(View.INVISIBLE);
                CloudLoginActivity.isAlertShown = false;
                showLogin();
            }
        });

        alertLayout.setVisibility(View.VISIBLE);
    }

    private void showLogin() {
        Intent intent = new Intent(RegistrationPage5Activity.this, CloudLoginActivity.class);
        startActivity(intent);
    }

    BroadcastReceiver verifyEmailAddress = new BroadcastReceiver() {
        @SuppressLint("LongLogTag")
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing statusCode defaults to -1, which falls into the final branch and is
            // reported as an incorrect code. 0 means verified, and -9 gets the network-error
            // message.
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);
            if (result == 0) {
                CloudUtil util = CloudUtil.getInstance(RegistrationPage5Activity.this);
                final TelephonyManager tm = (TelephonyManager)RegistrationPage5Activity.this.
                        getSystemService(RegistrationPage5Activity.this.getApplicationContext().TELEPHONY_SERVICE);

                // getSimCountryIso gives a lowercase ISO code such as "us". Locale uppercases it,
                // so getCountry gives "US" and getDisplayCountry gives the name in the device
                // language. With no SIM the code is empty, and both values come out empty.
                final String simCountryIso = tm.getSimCountryIso();

                Locale localeCountry = new Locale("", simCountryIso);
                String country = localeCountry.getDisplayCountry();
                String countryCode = localeCountry.getCountry();

                // The arguments are the country name, phone number, password, email, an empty
                // string, the country code and the selected flag. The outcome arrives as a
                // NEW_REGISTER broadcast handled by registerUserWithEmail.
                util._registerMainUserWithEmail(country, phoneNumber, password, email, "", countryCode, selected);
            }
            else if(result == -9) {

                Util.initializeAlertLayoutForWizardSetup(RegistrationPage5Activity.this,
                        getResources().getString(R.string.network_error)).setVisibility(View.VISIBLE);
            }
            else {
                Util.initializeAlertLayoutForWizardSetup(RegistrationPage5Activity.this,
                        getResources().getString(R.string.cloud_registration_page5_incorrect_code)).setVisibility(View.VISIBLE);
            }
        }
    };

    BroadcastReceiver registerUserWithEmail = new BroadcastReceiver() {
        @SuppressLint("LongLogTag")
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 means registered and starts the popup chain, and -9 gets the network-error
            // message. Any other value, including the default -1 for a missing extra, shows the
            // cloud_msg_registered string.
            int result = intent.getIntExtra("statusCode", -1);
            Log.e("RegistrationPage3Activity", "onReceive - result : " + result);
            if (result == 0) {

                final LinearLayout alertLayout = Util.createPopupAlertLayout(RegistrationPage5Activity.this);
                alertLayout.setVisibility(View.INVISIBLE);

                TextView textAlert = Util.createPopupAlertText(RegistrationPage5Activity.this);
                textAlert.setText(getResources().getString(R.string.cloud_registration_page5_dlg_content_congratulations));

                TextView titleAlert = Util.createPopupAlertTitle(RegistrationPage5Activity.this);
                titleAlert.setText(getResources().getString(R.string.cloud_registration_page5_dlg_title_congratulations));

                Button buttonAlert = Util.createPopupAlertButton(RegistrationPage5Activity.this);
                // Dismissing the congratulations popup opens the success popup, and its button in
                // turn leads to login, so the user sees two popups in a row.
                buttonAlert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertLayout.setVisibility(View.INVISIBLE);
                        CloudLoginActivity.isAlertShown = false;
                        showSuccess();
                    }
                });

                alertLayout.setVisibility(View.VISIBLE);
            }
            else if(result == -9) {

                Util.initializeAlertLayoutForWizardSetup(RegistrationPage5Activity.this,
                        getResources().getString(R.string.network_error)).setVisibility(View.VISIBLE);
            }

            else {

                Util.initializeAlertLayoutForWizardSetup(RegistrationPage5Activity.this,
                        getResources().getString(R.string.cloud_msg_registered)).setVisibility(View.VISIBLE);

            }
        }
    };

    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        // Receivers are paired with onPause so broadcasts are handled only while the page is
        // visible. The pairs must stay matched, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        registerAppReceiver(registerUserWithEmail, new IntentFilter("NEW_REGISTER"));
        registerAppReceiver(verifyEmailAddress, new IntentFilter("VERIFY_EMAIL_ADDRESS"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED stops other apps from
        // delivering these actions. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(registerUserWithEmail);
        unregisterReceiver(verifyEmailAddress);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @SuppressLint("LongLogTag")
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

}
