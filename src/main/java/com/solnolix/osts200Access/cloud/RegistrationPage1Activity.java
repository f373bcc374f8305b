/*
 * First page of the registration wizard, offering Agree, Cancel and a privacy link. Agree moves to
 * RegistrationPage2Activity. Cancel returns to CloudLoginActivity or CloudAccountActivity,
 * depending on the PREVIOUS_ACTIVITY extra read in onCreate. The privacy label opens a policy page
 * in a browser and picks the Chinese version by device language. Button colours follow the app
 * theme colour once, at creation, while the page background theme is reapplied on every onResume.
 */
package com.solnolix.osts200Access.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.settings.CloudAccountActivity;

import java.util.Locale;

public class RegistrationPage1Activity extends Activity {
	public static final String TAG = "RegistrationPage1Activity";

	private final static String PREVIOUS_ACTIVITY = "PREVIOUS_ACTIVITY";
	private final static int LOGIN_ACTIVITY = 1;
	private final static int CLOUD_ACCOUNT_ACTIVITY = 2;
	/**
	 * Holds either LOGIN_ACTIVITY (1) or whatever int the launching intent passed, and decides
	 * where Cancel goes.
	 */
	int previousActivity;

	Button btnCancel;
	Button btnAgree;
	TextView labelPrivacy;
	InputMethodManager mIMEMgr;
	LinearLayout pageBackground;

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@SuppressLint("LongLogTag")
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_registration_page1);

		Bundle extras = getIntent().getExtras();
		// With no extras at all, the page behaves as if it was opened from login.
		previousActivity = LOGIN_ACTIVITY;
		if (extras != null) {
			// getInt returns 0 for a missing key, and 0 is not LOGIN_ACTIVITY, so extras without
			// this key send Cancel to CloudAccountActivity.
			previousActivity = extras.getInt(PREVIOUS_ACTIVITY);
		}

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (previousActivity == LOGIN_ACTIVITY) {
					Intent intent = new Intent(RegistrationPage1Activity.this, CloudLoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(RegistrationPage1Activity.this, CloudAccountActivity.class);
					startActivity(intent);
				}

			}

		});

		btnAgree = (Button) findViewById(R.id.btn_agree);
		btnAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegistrationPage1Activity.this, RegistrationPage2Activity.class);
				startActivity(intent);

			}

		});

		labelPrivacy = (TextView) findViewById(R.id.label_privacy);
		labelPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/policy/ToS_DPP_Archives_ENG.html"));
				String language = Locale.getDefault().getLanguage();

				// Matches any language code containing "zh", so a default language of "zh" picks
				// the Chinese page and "en" keeps the English one.
				if (language.indexOf("zh") > -1) {
					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/policy/ToS_DPP_Archives_CHI.html"));
				}
				startActivity(browserIntent);

			}

		});

		// Values 0, 1 and 2 select pink, green or purple buttons, and any other value leaves the
		// layout's own backgrounds.
		int tc = AppApplication.getInstance().getThemeColor();

		if (tc == 0) {
			btnAgree.setBackground(getResources().getDrawable(R.drawable.button_pink));
			btnCancel.setBackground(getResources().getDrawable(R.drawable.button_pink));

		}

		if (tc == 1) {
			btnAgree.setBackground(getResources().getDrawable(R.drawable.button_green));
			btnCancel.setBackground(getResources().getDrawable(R.drawable.button_green));

		}

		if (tc == 2) {
			btnAgree.setBackground(getResources().getDrawable(R.drawable.button_purple));
			btnCancel.setBackground(getResources().getDrawable(R.drawable.button_purple));

		}

		// Kept as a field so updateTheme can restyle it each time the page resumes.
		pageBackground = (LinearLayout) findViewById(R.id.page_background);

	}

	@Override
	@SuppressLint("LongLogTag")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult");
	}

	private void updateTheme() {
		Util.updateThemePage(this, pageBackground);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateTheme();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
