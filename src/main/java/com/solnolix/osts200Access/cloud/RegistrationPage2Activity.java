/*
 * Second registration page, where the user picks a dialing code and enters a phone number to
 * verify. The country fields come from extras passed when the page is reopened, from a GET_REGION
 * broadcast matched against the country-code array, or from the CountryCodeActivity result. Next
 * hands code plus number to CloudUtil._sendPhoneVerification. The outcome arrives as a
 * SEND_PHONE_VERIFICATION broadcast that either advances to RegistrationPage3Activity or shows an
 * alert. Both receivers are registered in onResume and unregistered in onPause, so broadcasts are
 * handled only between those calls.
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
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;

public class RegistrationPage2Activity extends Activity {
	public static final String TAG = "RegistrationPage2Activity";

	private final static String COUNTRY_SELECTED = "COUNTRY_SELECTED";
	private final static String COUNTRY_CODE = "COUNTRY_CODE";
	private final static String PHONE_NUMBER = "PHONE_NUMBER";

	Button btnBack;
	Button btnNext;
	InputMethodManager mIMEMgr;
	LinearLayout pageBackground;
	EditText textCountryCode;
	EditText textPhonenumber;
	TextView labelCountryCode;
	String phoneNumber;

	private int defaultCountryCode;
	/**
	 * These start empty, so the label and field show nothing until one of the three sources fills
	 * them.
	 */
	String countrySelected = "";
	String countryCode = "";
	String countryName = "";
	int countryIndex;

	BroadcastReceiver sendPhoneVerification = new BroadcastReceiver() {
		@SuppressLint("LongLogTag")
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing statusCode reads as -1 and lands in the default branch.
			int result = intent.getIntExtra("statusCode", -1);

			Log.e(TAG, "onReceive - result : " + result);

			switch (result) {
			// Success forwards the typed number, the code and the full selected entry under the
			// same keys this page reads from its own extras.
			case 0:
				Intent intent1 = new Intent(RegistrationPage2Activity.this, RegistrationPage3Activity.class);
				intent1.putExtra(PHONE_NUMBER, "" + textPhonenumber.getText());
				intent1.putExtra(COUNTRY_CODE, countryCode);
				intent1.putExtra(COUNTRY_SELECTED, countrySelected);
				startActivity(intent1);
				break;
			case -9: // network error
				View alertLayout = Util.initializeAlertLayoutForWizardSetup(RegistrationPage2Activity.this, getResources().getString(R.string.network_error));
				alertLayout.setVisibility(View.VISIBLE);
				break;
			default:
				View alertLayout1 = Util.initializeAlertLayoutForWizardSetup(RegistrationPage2Activity.this, getResources().getString(R.string.cloud_msg_access_already_added));
				alertLayout1.setVisibility(View.VISIBLE);
				break;
			}

		}
	};

	BroadcastReceiver detectCountryCode = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			// The region text may match anywhere in an entry, and the first entry containing it
			// wins, so a region "AB" selects the earliest line that includes "AB" in either its
			// code or its name.
			String region = intent.getStringExtra("country");

			String[] array = getResources().getStringArray(R.array.country_code_array);
			for (int i = 0; i < array.length; i++) {
				String country = array[i];
				int index1 = country.indexOf('(');
				int index2 = country.indexOf(')');

				// Stays empty for an entry without '(', so a matching entry of that kind sets an
				// empty code.
				String countryCode = "";
				if (index1 != -1) {
					countryCode = country.substring(index1 + 1, index2);
				}

				int index = country.indexOf(region);
				if (index > -1) {
					countryIndex = i;
					// The local countryCode shadows the field, so the field is written through the
					// outer-class reference.
					RegistrationPage2Activity.this.countryCode = countryCode;

					countrySelected = country;
					textCountryCode.setText(countrySelected);
					labelCountryCode.setText(RegistrationPage2Activity.this.countryCode);
					break;
				}
			}
		}
	};

	@SuppressLint("LongLogTag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_registration_page2);

		textPhonenumber = (EditText) findViewById(R.id.text_phone_number);

		// The region lookup is requested before the receivers exist, and detectCountryCode handles
		// only GET_REGION broadcasts delivered after onResume registers it.
		CloudUtil.getInstance(this)._getRegion();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			countryCode = extras.getString(COUNTRY_CODE);
			countrySelected = extras.getString(COUNTRY_SELECTED);
			phoneNumber = extras.getString(PHONE_NUMBER);
			// Only a non-empty number replaces the field's initial text.
			if (phoneNumber.length() > 0)
				textPhonenumber.setText(phoneNumber);
		}

		labelCountryCode = (TextView) findViewById(R.id.label_country_phone);
		labelCountryCode.setText(countryCode);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegistrationPage2Activity.this, RegistrationPage1Activity.class);
				startActivity(intent);
			}

		});

		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (textPhonenumber.getText().length() == 0) {
					View alertLayout = Util.initializeAlertLayoutForWizardSetup(RegistrationPage2Activity.this, getResources().getString(R.string.cloud_registration_page2_incorrect_phone_no));
					alertLayout.setVisibility(View.VISIBLE);
				} else {
					// The code and the typed digits are joined with nothing between them, so code
					// "44" and number "1234" are sent as "441234".
					CloudUtil.getInstance(RegistrationPage2Activity.this)._sendPhoneVerification(countryCode + textPhonenumber.getText(), getResources().getString(R.string.cloud_sms_activation_code));
				}
			}

		});

		int tc = AppApplication.getInstance().getThemeColor();

		if (tc == 0) {
			btnBack.setBackground(getResources().getDrawable(R.drawable.button_pink));
			btnNext.setBackground(getResources().getDrawable(R.drawable.button_pink));

		}

		if (tc == 1) {
			btnBack.setBackground(getResources().getDrawable(R.drawable.button_green));
			btnNext.setBackground(getResources().getDrawable(R.drawable.button_green));

		}

		if (tc == 2) {
			btnBack.setBackground(getResources().getDrawable(R.drawable.button_purple));
			btnNext.setBackground(getResources().getDrawable(R.drawable.button_purple));

		}

		textCountryCode = (EditText) findViewById(R.id.text_country_phone);

		// Shows the selected entry from the extras, or an empty string when there were none.
		textCountryCode.setText(countrySelected);
		textCountryCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegistrationPage2Activity.this, CountryCodeActivity.class);
				// onActivityResult does not check this request code and acts on any RESULT_OK.
				startActivityForResult(intent, 0);

			}
		});

		mIMEMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		pageBackground = (LinearLayout) findViewById(R.id.page_background);

	}

	@Override
	@SuppressLint("LongLogTag")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			countrySelected = data.getStringExtra(CountryCodeActivity.COUNTRY_SELECTED);
			countryCode = data.getStringExtra(CountryCodeActivity.COUNTRY_CODE);
			countryName = data.getStringExtra(CountryCodeActivity.COUNTRY_NAME);
			// Falls back to defaultCountryCode when the picker result lacks an index.
			countryIndex = data.getIntExtra(CountryCodeActivity.COUNTRY_INDEX, defaultCountryCode);

			Log.e(TAG, "countrySelected:" + countrySelected + ", countryCode: " + countryCode + ", countryName: " + countryName);

			textCountryCode.setText(countrySelected);
			labelCountryCode.setText(countryCode);
		}
	}

	private void updateTheme() {
		Util.updateThemePage(this, pageBackground);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateTheme();

		// Registering here keeps each register paired with the unregister in onPause, and by now
		// onCreate has set the views that both receivers write to.
		registerAppReceiver(sendPhoneVerification, new IntentFilter("SEND_PHONE_VERIFICATION"));
		registerAppReceiver(detectCountryCode, new IntentFilter("GET_REGION"));
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 the flag form is available, and RECEIVER_NOT_EXPORTED keeps other apps'
		// broadcasts from reaching these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(sendPhoneVerification);
		unregisterReceiver(detectCountryCode);
	}

}
