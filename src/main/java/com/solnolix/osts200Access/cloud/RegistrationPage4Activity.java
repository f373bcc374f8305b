/*
 * Handles the optional email step of registration, which continues from the phone number and
 * password passed in the launching intent. Send needs an '@' in the email field; it asks CloudUtil
 * for email verification and opens RegistrationPage5Activity with the phone number, password,
 * email and the checkbox state. Skip registers the user at once, with the country taken from the
 * SIM, and the outcome arrives as a NEW_REGISTER broadcast. On status 0 this page shows a
 * congratulations popup, then a success popup, then the login screen. initElementTheme runs in
 * both onCreate and onResume and keeps the shared selected flag in step with the one checkbox
 * shown for the current theme.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;

import java.util.Locale;

/**
 * Registration Page4
 */
public class RegistrationPage4Activity extends Activity
{
    public static final String TAG = "RegistrationPage4Activity";

    /**
     * These keys are the extras passed to RegistrationPage5Activity, and onCreate also reads them
     * from its own intent, so the email and the checkbox state can be filled in when they are
     * supplied.
     */
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String PASSWORD = "PASSWORD";
    private static final String EMAIL = "EMAIL";
    private static final String SELECTED = "SELECTED";

	LinearLayout pageBackground;
	EditText textEmail;
    CheckBox chkboxPink;
    CheckBox chkboxGreen;
    CheckBox chkboxPurple;
    Button btnSend;
    Button btnSkip;

    String phoneNumber;
    String password;
    String email;

    /**
     * The checkbox state is shared by the bundle read, the checkbox listeners and the Send
     * handler; it is boxed, and setChecked unboxes it, so it must be set before initElementTheme
     * runs.
     */
    Boolean selected;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_registration_page4);

        Bundle bundle = getIntent().getExtras();

        // With no extras, the email and the flag get defaults, while phoneNumber and password stay
        // null and are passed on as null by Send and Skip.
        if(bundle != null) {
            phoneNumber = bundle.getString(PHONE_NUMBER);
            password = bundle.getString(PASSWORD);
            email = bundle.getString(EMAIL);
            selected = bundle.getBoolean(SELECTED);
        } else {
            email = "";
            selected = false;
        }

		pageBackground = (LinearLayout)findViewById(R.id.page_background);
		textEmail = (EditText)findViewById(R.id.text_email);
        textEmail.setText(email);

        btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Accepts any text that contains '@' anywhere: "a@" passes, and "user.example"
                // gets the incorrect-email alert.
                if(String.valueOf(textEmail.getText()).indexOf("@") > -1) {
                    Intent intent = new Intent(RegistrationPage4Activity.this, RegistrationPage5Activity.class);
                    intent.putExtra(PHONE_NUMBER, phoneNumber);
                    intent.putExtra(PASSWORD, password);
                    intent.putExtra(EMAIL, textEmail.getText() + "");
                    intent.putExtra(SELECTED, selected);
                    // Email verification is requested before Page5 opens, and this page does not
                    // wait for any result from that call.
                    CloudUtil.getInstance(RegistrationPage4Activity.this)._sendEmailVerification(textEmail.getText().toString());
                    startActivity(intent);
                }else{
                    Util.initializeAlertLayoutForWizardSetup(RegistrationPage4Activity.this, getResources().getString(R.string.cloud_registration_page4_incorrect_email)).setVisibility(View.VISIBLE);
                }
            }
        });

        btnSkip = (Button) findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The country is taken from the SIM's ISO code: the Locale built here upper-cases
                // it, so "us" gives the code "US" and a display name in the device language.
                TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                Locale loc = new Locale("", tm.getSimCountryIso());

                String country = loc.getDisplayCountry();
                String countryCode = loc.getCountry();

                // Registers the user with no email step, using the two empty strings as shown; the
                // result is handled by the registerUserWithNumber receiver.
                CloudUtil.getInstance(RegistrationPage4Activity.this)._registerMainUser(country, phoneNumber, password, "" , "", countryCode);
            }
        });

        initElementTheme();
	}

    /**
     * Hides all three checkboxes and then shows only the one that matches the theme; its listener
     * writes changes back to selected, so Send forwards what the user last chose.
     */
    private void initElementTheme(){
        chkboxPink = (CheckBox)findViewById(R.id.checkbox_selected_pink);
        chkboxGreen = (CheckBox)findViewById(R.id.checkbox_selected_green);
        chkboxPurple = (CheckBox)findViewById(R.id.checkbox_selected_purple);

        chkboxPink.setVisibility(View.GONE);
        chkboxGreen.setVisibility(View.GONE);
        chkboxPurple.setVisibility(View.GONE);

        // If the theme is not 0, 1 or 2, every checkbox stays hidden, both buttons keep the layout
        // background, and selected keeps its earlier value.
        int currentTheme = AppApplication.getInstance().getThemeColor();
        if(currentTheme == 0)
        {
            btnSend.setBackground(getResources().getDrawable(R.drawable.button_pink));
            btnSkip.setBackground(getResources().getDrawable(R.drawable.button_pink));
            chkboxPink.setVisibility(View.VISIBLE);
            // The stored flag is applied before this call's listener is attached, and it is read
            // back afterwards so that selected and the visible box agree.
            chkboxPink.setChecked(selected);
            chkboxPink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selected = isChecked;
                }
            });
            selected = chkboxPink.isChecked();
        }
        else if(currentTheme == 1)
        {
            btnSend.setBackground(getResources().getDrawable(R.drawable.button_green));
            btnSkip.setBackground(getResources().getDrawable(R.drawable.button_green));
            chkboxGreen.setVisibility(View.VISIBLE);
            chkboxGreen.setChecked(selected);
            chkboxGreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selected = isChecked;
                }
            });
            selected = chkboxGreen.isChecked();
        }
        else if(currentTheme == 2)
        {
            btnSend.setBackground(getResources().getDrawable(R.drawable.button_purple));
            btnSkip.setBackground(getResources().getDrawable(R.drawable.button_purple));
            chkboxPurple.setVisibility(View.VISIBLE);
            chkboxPurple.setChecked(selected);
            chkboxPurple.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selected = isChecked;
                }
            });
            selected = chkboxPurple.isChecked();
        }
    }

    /**
     * Shows the second popup, with an empty title and the success text; its button closes the
     * popup and opens CloudLoginActivity.
     */
    private void showSuccess(){

        // The popup layout stays invisible while its text, title and button are set, and becomes
        // visible only at the end.
        final LinearLayout l = Util.createPopupAlertLayout(this);
        l.setVisibility(View.INVISIBLE);
        Util.createPopupAlertText(this).setText(getResources().getString(R.string.cloud_registration_page5_dlg_content_success));
        Util.createPopupAlertTitle(this).setText("");
        Util.createPopupAlertButton(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l.setVisibility(View.INVISIBLE);
                // The static flag on CloudLoginActivity is cleared whenever one of these popups is
                // dismissed.
                CloudLoginActivity.isAlertShown = false;
                showLogin();
            }
        });
        l.setVisibility(View.VISIBLE);
    }

    private void showLogin() {

        Intent intent = new Intent(this, CloudLoginActivity.class);
        startActivity(intent);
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
        // Runs again on resume so that the buttons and checkbox follow a theme that may have
        // changed while this page was in the background.
        initElementTheme();

        // The NEW_REGISTER receiver is active only between onResume and onPause, and the
        // unregister call in onPause relies on this registration.
        registerAppReceiver(registerUserWithNumber, new IntentFilter("NEW_REGISTER"));
	}

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so it gets
     * only broadcasts from inside the app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

	protected void onPause()
	{
		super.onPause();
        unregisterReceiver(registerUserWithNumber);
	}

    /**
     * Handles the registration result from Skip, using the int extra "statusCode".
     */
    BroadcastReceiver registerUserWithNumber = new BroadcastReceiver() {
        @SuppressLint("LongLogTag")
        @Override
        public void onReceive(Context context, Intent intent) {
            final int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);

            // Status 0 shows the congratulations popup, whose button leads to showSuccess and from
            // there to the login screen, so the user passes through two popups.
            if (result == 0) {
                final LinearLayout l = Util.createPopupAlertLayout(RegistrationPage4Activity.this);
                l.setVisibility(View.INVISIBLE);

                Util.createPopupAlertTitle(RegistrationPage4Activity.this).setText(getResources().getString(R.string.cloud_registration_page5_dlg_title_congratulations));
                Util.createPopupAlertText(RegistrationPage4Activity.this).setText(getResources().getString(R.string.cloud_registration_page5_dlg_content_congratulations));

                Util.createPopupAlertButton(RegistrationPage4Activity.this).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        l.setVisibility(View.INVISIBLE);
                        CloudLoginActivity.isAlertShown = false;
                        showSuccess();
                    }
                });
                l.setVisibility(View.VISIBLE);
            } else if (result == -9) {
                // Status -9 shows the network-error text.
                Util.initializeAlertLayoutForWizardSetup(RegistrationPage4Activity.this, getResources().getString(R.string.network_error)).setVisibility(View.VISIBLE);
            } else {
                // Any other status, including the -1 default for a missing extra, shows the
                // cloud_msg_registered text.
                Util.initializeAlertLayoutForWizardSetup(RegistrationPage4Activity.this, getResources().getString(R.string.cloud_msg_registered)).setVisibility(View.VISIBLE);
            }
        }
    };
}
