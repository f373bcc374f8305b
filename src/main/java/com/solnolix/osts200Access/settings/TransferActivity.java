/*
 * Transfers the account shown on screen to another person, given the recipient's country, phone
 * number and name. The source account's ID, phone, email and name come in as intent extras; the
 * country is chosen in CountryCodeActivity and returned through onActivityResult. The transfer
 * button hides the keyboard, checks the inputs and passes the main account credentials and
 * recipient details to CloudUtil.transfer. The outcome comes back as a "TRANSFER" broadcast whose
 * statusCode picks a success, failure or network-error alert, and success leads on to
 * AccountManagementActivity.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

public class TransferActivity extends Activity {
    public static final String TAG = "TransferActivity";

    /**
     * The three country fields are filled only from a RESULT_OK reply of CountryCodeActivity.
     * Until then they keep their initial values, and those values still go into the transfer call.
     */
    String countrySelected = "";
    String countryCode = "";
    String countryName = "";
    String accessAccountId = "";
    String phone = "";
    String email = "";
    String name = "";

    EditText textPhoneNumberToCountry;
    EditText phone_to;
    EditText name_to;
    /**
     * Set by validateInput from the trimmed EditText contents and read afterward by the transfer
     * click listener.
     */
    String phoneTo;
    String nameTo;
    String fullPhoneNo = "";
    Button btnTransfer;

    LinearLayout pageBackground;
    LinearLayout titleBackground;

    GestureDetector gestureDetector;

    InputMethodManager mIMEMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        Util.makeWindowAlwaysActive(getWindow());

        TextView tvHeaderTitle = (TextView) findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(this, tvHeaderTitle, getResources().getString(R.string.cloud_transfer_account));

        Button btnBack = (Button) findViewById(R.id.btn_back);
        Util.setBackButton(this, btnBack);

        // The info button is hidden here because this screen has no help overlay.
        Button btnInfo = (Button) findViewById(R.id.btn_info);
        btnInfo.setVisibility(View.INVISIBLE);

        TextView tvLabelPN = (TextView) findViewById(R.id.label_phone_number);
        FontUtil.setFont(this, tvLabelPN, FontUtil.FontType.REGULAR, 20);
        TextView tvPN = (TextView) findViewById(R.id.text_phone_number);
        FontUtil.setFont(this, tvPN, FontUtil.FontType.REGULAR, 20);

        TextView tvLabelName = (TextView) findViewById(R.id.label_name);
        FontUtil.setFont(this, tvLabelName, FontUtil.FontType.REGULAR, 20);
        TextView tvName = (TextView) findViewById(R.id.text_name);
        FontUtil.setFont(this, tvName, FontUtil.FontType.REGULAR, 20);

        TextView tvLabelEmail = (TextView) findViewById(R.id.label_email);
        FontUtil.setFont(this, tvLabelEmail, FontUtil.FontType.REGULAR, 20);
        TextView tvEmail = (TextView) findViewById(R.id.text_email);
        FontUtil.setFont(this, tvEmail, FontUtil.FontType.REGULAR, 20);

        TextView tvTransferTo = (TextView) findViewById(R.id.transfer_to);
        FontUtil.setFont(this, tvTransferTo, FontUtil.FontType.REGULAR, 20);

        TextView tvLabelPhoneTo = (TextView) findViewById(R.id.label_phone_number_to);
        FontUtil.setFont(this, tvLabelPhoneTo, FontUtil.FontType.REGULAR, 20);

        textPhoneNumberToCountry = (EditText) findViewById(R.id.text_phone_number_to_country);
        textPhoneNumberToCountry.setText(countrySelected);
        textPhoneNumberToCountry.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(TransferActivity.this, CountryCodeActivity.class);
                        // Request code 0 is not checked in onActivityResult, so any result
                        // returned to this activity is treated as a country pick.
                        startActivityForResult(intent, 0);
                    }
                });


        phone_to = (EditText) findViewById(R.id.text_phone_number_to);

        TextView tvLabelNameTo = (TextView) findViewById(R.id.label_name_to);
        FontUtil.setFont(this, tvLabelNameTo, FontUtil.FontType.REGULAR, 20);

        name_to = (EditText) findViewById(R.id.text_name_to);

        btnTransfer = (Button) findViewById(R.id.btn_transfer);
        FontUtil.setFont(this, btnTransfer, FontUtil.FontType.REGULAR, 22);
        btnTransfer.setOnClickListener(btnUpdateProfileClickListener);

        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        mIMEMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        Intent intent = getIntent();
        // Each extra may be null if the caller did not send it. The values are shown as they are
        // and accessAccountId is forwarded to the transfer.
        accessAccountId = intent.getStringExtra("ID");
        phone = intent.getStringExtra("PHONE");
        email = intent.getStringExtra("EMAIL");
        name = intent.getStringExtra("NAME");

        tvPN.setText(phone);
        tvName.setText(name);
        tvEmail.setText(email);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG, "onActivityResult");

        // A cancelled or failed pick leaves the previous country values in place.
        if (resultCode == RESULT_OK) {
            countrySelected = data.getStringExtra("COUNTRY_SELECTED");
            countryCode = data.getStringExtra("COUNTRY_CODE");
            countryName = data.getStringExtra("COUNTRY_NAME");

            Log.e(TAG, "countryCode: " + countryCode + ", countryName: " + countryName);

            textPhoneNumberToCountry.setText(countrySelected);

        }
    }

    View.OnClickListener btnUpdateProfileClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before validation, so the alert layout that
                    // validateInput may show is not partly covered.
                    mIMEMgr.hideSoftInputFromWindow(btnTransfer.getWindowToken(), 0);

                    // validateInput must run first because it fills nameTo and phoneTo, which are
                    // used below.
                    if (validateInput()) {
                        CloudUtil cloudUtil = CloudUtil.getInstance(TransferActivity.this);
                        // The country code is joined directly to the digits typed, with no
                        // separator. For example "44" and "7700900" give "447700900".
                        fullPhoneNo = countryCode + phoneTo;
                        AppApplication app = AppApplication.getInstance();
                        cloudUtil.transfer(app.getMainAccount(), app.getMainPassword(), countryName, accessAccountId, fullPhoneNo, nameTo);
                    }
                }
            };

    /**
     * Fails when either the recipient name or phone is empty after trimming, so input made only of
     * spaces counts as empty. It shows the invalid-information alert and returns false. The
     * country is not checked.
     */
    private boolean validateInput() {
        boolean isValid = true;

        nameTo = name_to.getText().toString().trim();
        phoneTo = phone_to.getText().toString().trim();

        if (nameTo.isEmpty() || phoneTo.isEmpty()) {
            isValid = false;
        }

        if (!isValid) {
            Resources r = this.getResources();
            LinearLayout layout = Util.initializeAlertLayoutForWizardSetup(this, r.getString(R.string.cloud_invalid_information));
            layout.setVisibility(View.VISIBLE);
        }

        return isValid;
    }

    /**
     * Besides the page and header, it also repaints the popup layouts with their round and
     * rectangular corners, so the alerts match the theme.
     */
    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
        LinearLayout layoutRoundCorner = (LinearLayout) findViewById(R.id.layout_round_corner);
        LinearLayout layoutRectangleCorner = (LinearLayout) findViewById(R.id.layout_rectangle_corner);
        Util.updateThemePopup(layoutRoundCorner, layoutRectangleCorner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();

        // The receiver is registered only between onResume and onPause, so a "TRANSFER" result
        // sent while the screen is paused is not received here.
        IntentFilter filter = new IntentFilter("TRANSFER");
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This must pair with the registration in onResume. Unregistering a receiver that is not
        // registered throws an IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing statusCode extra defaults to -1, so it is reported as a failed transfer
            // rather than a network error.
            int result = intent.getIntExtra("statusCode", -1);
            Resources r;
            LinearLayout layout;
            Log.e(TAG, "onReceive - result : " + result);
            if (result == 0) {
                // Only on success is a follow-up action passed to the alert. That action opens
                // AccountManagementActivity.
                Runnable performAction = new Runnable() {
                    public void run() {
                        Intent intent = new Intent(TransferActivity.this, AccountManagementActivity.class);
                        startActivity(intent);
                    }
                };
                r = getResources();
                layout = Util.initializeAlertLayoutForWizardSetup(TransferActivity.this, r.getString(R.string.cloud_msg_success_transfer),
                        performAction);
                layout.setVisibility(View.VISIBLE);
            } else if (result == -1) {
                Log.e(TAG, "FAILED -1");
                r = getResources();
                layout = Util.initializeAlertLayoutForWizardSetup(TransferActivity.this, r.getString(R.string.cloud_msg_failed_transfer));
                layout.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "FAILED exception");
                r = getResources();
                layout = Util.initializeAlertLayoutForWizardSetup(TransferActivity.this, r.getString(R.string.network_error));
                layout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The back key is ignored so the user stays on this screen; the header back button set up by
     * Util.setBackButton is the way out.
     */
    @Override
    public void onBackPressed() {
        // don't allow back key
    }
}
