/*
 * Runs the step that takes the SMS verification code for a phone number, which arrives in the
 * launching intent as a country code and a local number. Six single-character fields take the
 * code; each of the first five moves focus on to the next field once it holds one character, and
 * gaining focus clears a field. Pressing Done in the sixth field joins the six digits and passes
 * them to CloudUtil with the joined phone number. The result comes back as a VERIFY_PHONE_NUMBER
 * broadcast, and a receiver registered in onResume and removed in onPause handles it. On status 0
 * the receiver opens RegistrationPage3pActivity; on any other status it shows an alert.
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

/**
 * Registration Page3
 */
public class RegistrationPage3Activity extends Activity
{
    /**
     * Tag for the status code that the verifyPhoneNumber receiver logs.
     */
    public static final String TAG = "RegistrationPage3Activity";

    /**
     * Extra keys that onCreate reads from the launching intent and that the wrong-number link
     * writes back into the intent for RegistrationPage2Activity, so the key strings must match on
     * both pages.
     */
    private static final String COUNTRY_CODE = "COUNTRY_CODE";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String COUNTRY_SELECTED = "COUNTRY_SELECTED";

	LinearLayout pageBackground;
    Button btnResend;
	InputMethodManager mIMEMgr;
    TextView labelPhonenumber;
    TextView labelWrongNumber;
	EditText textDigit1;
	EditText textDigit2;
	EditText textDigit3;
	EditText textDigit4;
	EditText textDigit5;
	EditText textDigit6;
    /**
     * The country code and the local number are stored apart: the label joins them with a space,
     * and the cloud calls join them with no space.
     */
    String countryCode;
    String phoneNumber;
    String countrySelected;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_registration_page3);

        // onCreate expects the launching intent to carry extras, and it reads all three values
        // from them without a null check.
        Bundle bundle = getIntent().getExtras();
        countryCode = bundle.getString(COUNTRY_CODE);
        phoneNumber = bundle.getString(PHONE_NUMBER);
        countrySelected = bundle.getString(COUNTRY_SELECTED);

        labelPhonenumber = (TextView)findViewById(R.id.label_phone_number);
        // For example, countryCode "+44" and phoneNumber "7000" show as "+44 7000", while the
        // verify and resend calls send "+447000".
        labelPhonenumber.setText(countryCode + " " + phoneNumber);

        labelWrongNumber = (TextView) findViewById(R.id.label_wrong_number);
        // Opens RegistrationPage2Activity and hands back the three values this page received,
        // under the same keys.
        labelWrongNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(RegistrationPage3Activity.this, RegistrationPage2Activity.class);
                intent.putExtra(COUNTRY_CODE, countryCode);
                intent.putExtra(PHONE_NUMBER, phoneNumber);
                intent.putExtra(COUNTRY_SELECTED, countrySelected);
                startActivity(intent);
            }
        });

        textDigit1 = (EditText) findViewById(R.id.text_digit_1);
        textDigit2 = (EditText) findViewById(R.id.text_digit_2);
        textDigit3 = (EditText) findViewById(R.id.text_digit_3);
        textDigit4 = (EditText) findViewById(R.id.text_digit_4);
        textDigit5 = (EditText) findViewById(R.id.text_digit_5);
        textDigit6 = (EditText) findViewById(R.id.text_digit_6);

        // Together with the watchers below, this forms a chain from digit 1 to digit 5 that moves
        // focus forward one field at a time.
        textDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {

                // The check reads the field's whole text, not the change arguments. The
                // setText("") done on focus therefore gives length 0 and moves nothing, and only a
                // typed character gives length 1 and moves focus.
                if (textDigit1.getText().toString().length() == 1)
                {
                    textDigit2.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {

                if (textDigit2.getText().toString().length() == 1)
                {
                    textDigit3.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {

                if (textDigit3.getText().toString().length() == 1)
                {
                    textDigit4.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {

                if (textDigit4.getText().toString().length() == 1)
                {
                    textDigit5.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textDigit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }
            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {

                if (textDigit5.getText().toString().length() == 1)
                {
                    textDigit6.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The sixth field has no text watcher, so the code is sent only when the keyboard's Done
        // action fires here, not when the sixth digit is typed.
        textDigit6.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions are ignored. With the digits 1, 2, 3, 4, 5 and 6 in order,
                // the code sent is "123456"; an empty field simply adds nothing, so a shorter
                // string can be sent.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Submit the six entered digits as the verification code
                    CloudUtil.getInstance(RegistrationPage3Activity.this)._verifyPhoneNumber(countryCode + phoneNumber, textDigit1.getText().toString()+textDigit2.getText().toString()+textDigit3.getText().toString()+textDigit4.getText().toString()+textDigit5.getText().toString()+textDigit6.getText().toString());
                }
                // Returning false leaves the action unconsumed, so the system's default handling
                // for Done still runs after the submit.
                return false;
            }
        });

        // Clearing on focus means that tapping back into a filled field, or arriving there through
        // the auto-advance, replaces the old digit rather than adding to it.
        textDigit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Clear the digit when the field gains focus
                    textDigit1.setText("");
                }
            }
        });

        textDigit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Clear the digit when the field gains focus
                    textDigit2.setText("");
                }
            }
        });

        textDigit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Clear the digit when the field gains focus
                    textDigit3.setText("");
                }
            }
        });

        textDigit4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Clear the digit when the field gains focus
                    textDigit4.setText("");
                }
            }
        });

        textDigit5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Clear the digit when the field gains focus
                    textDigit5.setText("");
                }
            }
        });

        textDigit6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Clear the digit when the field gains focus
                    textDigit6.setText("");
                }
            }
        });

        btnResend = (Button) findViewById(R.id.btn_resend);
        // Asks CloudUtil to send the verification again, using the same joined number as the
        // verify call and the cloud_sms_activation_code string as the second argument.
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CloudUtil.getInstance(RegistrationPage3Activity.this)._sendPhoneVerification(countryCode + phoneNumber
                                                , getResources().getString(R.string.cloud_sms_activation_code));
            }
        });

        // Theme values 0, 1 and 2 select the pink, green and purple button drawables; any other
        // value keeps the button background from the layout.
        int currentTheme = AppApplication.getInstance().getThemeColor();
        if(currentTheme == 0)
        {
            btnResend.setBackground(getResources().getDrawable(R.drawable.button_pink));
        }

        if(currentTheme == 1)
        {
            btnResend.setBackground(getResources().getDrawable(R.drawable.button_green));
        }

        if(currentTheme == 2)
        {
            btnResend.setBackground(getResources().getDrawable(R.drawable.button_purple));
        }

		pageBackground = (LinearLayout)findViewById(R.id.page_background);
	}

	@SuppressLint("LongLogTag")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateTheme()
	{
		Util.updateThemePage(this, pageBackground);
	}

	protected void onResume()
	{
		super.onResume();

		updateTheme();

		// The receiver is registered on every resume and removed in onPause, so results are
		// handled only while this page is in the foreground.
		registerAppReceiver(verifyPhoneNumber, new IntentFilter("VERIFY_PHONE_NUMBER"));
	}

	/**
	 * Registers a receiver with the same call on every API level the app supports.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so it gets
		// only broadcasts from inside the app; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	protected void onPause()
	{
		super.onPause();

		// Must stay paired with the registration in onResume, because unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		unregisterReceiver(verifyPhoneNumber);
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@SuppressLint("LongLogTag")
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

    /**
     * Handles the VERIFY_PHONE_NUMBER result by reading its int extra "statusCode" and picking the
     * next screen or an alert.
     */
    BroadcastReceiver verifyPhoneNumber = new BroadcastReceiver() {
        @SuppressLint("LongLogTag")
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "statusCode" yields -1, which falls through to the
            // incorrect-code alert.
            final int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);

            if (result == 0) {
                // The number is forwarded already joined, such as "+447000", so the next page gets
                // one PHONE_NUMBER value with no separate country code.
                Intent intent1 = new Intent(RegistrationPage3Activity.this, RegistrationPage3pActivity.class);
                intent1.putExtra(PHONE_NUMBER, countryCode + phoneNumber);
                startActivity(intent1);
            } else if (result == -9) {
                // Status -9 shows the network-error text instead of the incorrect-code text.
                Util.initializeAlertLayoutForWizardSetup(RegistrationPage3Activity.this, getResources().getString(R.string.network_error)).setVisibility(View.VISIBLE);
            } else {
                Util.initializeAlertLayoutForWizardSetup(RegistrationPage3Activity.this, getResources().getString(R.string.cloud_registration_page3_incorrect_code)).setVisibility(View.VISIBLE);
            }
        }
    };
}
