/*
 * Takes the account password and its confirmation after phone verification and checks them before
 * going on to RegistrationPage4Activity. The phone number passes through unchanged from the
 * launching intent to the next page, together with the accepted password.
 */
package com.solnolix.osts200Access.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;

/**
 * Registration Page3'
 */
public class RegistrationPage3pActivity extends Activity
{
    public static final String TAG = "RegistrationPage3Activity";

    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String PASSWORD = "PASSWORD";

	LinearLayout pageBackground;
	EditText textPassword;
	EditText textConfirmPassword;
    Button btnSubmit;
    String phoneNumber;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_registration_page3p);

        // This value already has the country code in front, since RegistrationPage3Activity puts
        // it here joined.
        phoneNumber = getIntent().getExtras().getString(PHONE_NUMBER);

		pageBackground = (LinearLayout)findViewById(R.id.page_background);

		textPassword = (EditText)findViewById(R.id.text_password);
        textConfirmPassword = (EditText)findViewById(R.id.text_confirm_password);

        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A failed rule check shows the incorrect-password alert, and a failed
                // confirmation shows the not-match alert; only input that passes both checks opens
                // the next page.
                String password = String.valueOf(textPassword.getText());

                // Requires mixed case, at least one digit and at least 8 characters
                if(password.equals(password.toLowerCase()) || password.equals(password.toUpperCase()) || !password.matches(".*\\d+.*") ||
                            password.length() <= 7){
                    // For example, "abcdefg1" is rejected because it equals its lowercase form,
                    // and "12345678" is rejected because it equals both case forms; "Abcdefg1"
                    // passes with 8 characters.
                    Util.initializeAlertLayoutForWizardSetup(RegistrationPage3pActivity.this, getResources().getString(R.string.cloud_registration_page3p_incorrect_password)).setVisibility(View.VISIBLE);
                } else {

                    // The confirmation field is compared only after the password passes the rule,
                    // so a weak password gets the rule alert even when the two fields differ.
                    if (String.valueOf(textPassword.getText()).equals(String.valueOf(textConfirmPassword.getText()))) {
                        Intent intent = new Intent(RegistrationPage3pActivity.this, RegistrationPage4Activity.class);
                        intent.putExtra(PHONE_NUMBER, phoneNumber);
                        // Appending "" turns the Editable into a String before it goes into the
                        // extra.
                        intent.putExtra(PASSWORD, textPassword.getText() + "");
                        startActivity(intent);
                    } else {
                        Util.initializeAlertLayoutForWizardSetup(RegistrationPage3pActivity.this, getResources().getString(R.string.cloud_registration_page3p_password_notmatch)).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Theme values 0, 1 and 2 map to the pink, green and purple drawables; any other value
        // keeps the button background from the layout.
        int currentTheme = AppApplication.getInstance().getThemeColor();
        if(currentTheme == 0)
        {
            btnSubmit.setBackground(getResources().getDrawable(R.drawable.button_pink));
        }

        if(currentTheme == 1)
        {
            btnSubmit.setBackground(getResources().getDrawable(R.drawable.button_green));
        }

        if(currentTheme == 2)
        {
            btnSubmit.setBackground(getResources().getDrawable(R.drawable.button_purple));
        }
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
	}

	protected void onPause()
	{
		super.onPause();
	}
}
