/*
 * Shows one access account passed in through the ID, PHONE, EMAIL and NAME extras, and lets the
 * user rename it or start a transfer. Update hides the keyboard, dims the button and checks the
 * trimmed name. If the name is not empty, it asks CloudUtil to rename the account using the main
 * credentials. The result arrives as an "ACCESS_NAME_UPDATE" broadcast, received only between
 * onResume and onPause, which restores the button and shows either a success alert that can open
 * AccountManagementActivity or an error alert. Transfer forwards the original extras to
 * TransferActivity.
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
import com.solnolix.osts200Access.FontUtil.FontType;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.database.DbHelper;

public class AccountDetailsActivity extends Activity {
    public static final String TAG = "AccountDetailsActivity";

    DbHelper db = DbHelper.getInstance(this);

    LinearLayout pageBackground;
    LinearLayout titleBackground;

    /**
     * Appended to each label string, so "Phone" becomes "Phone : ".
     */
    static final String strColon = " : ";
    
    // Access Account details
    EditText textName;
    /**
     * These empty defaults are overwritten in onCreate by getStringExtra, which yields null for
     * any extra the intent lacks.
     */
    String accessAccountId = "";
    String phone = "";
    String email = "";
    String name = "";
    /**
     * Set only by validateInput and then sent as the new name.
     */
    String accessName = "";

    Button btnUpdate;
    Button btnTransfer;
    InputMethodManager mIMEMgr;
    GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);

        Util.makeWindowAlwaysActive(getWindow());
        Util.setHeaderTextStyle(this,
                                (TextView)findViewById(R.id.textView_header_title),
                                getResources().getString(R.string.cloud_account_detail));

        Util.setBackButton(this, (Button)findViewById(R.id.btn_back));

        Button btn_info = (Button)findViewById(R.id.btn_info);
        btn_info.setVisibility(View.INVISIBLE);

        // Account phone number
        TextView keyPhoneNumber = (TextView)findViewById(R.id.label_phone_number);
        FontUtil.setFont(this, keyPhoneNumber, FontType.REGULAR, 20);
        keyPhoneNumber.setText(getResources().getString(R.string.cloud_phone) + strColon);
        TextView phoneNumber = (TextView)findViewById(R.id.phone);
        FontUtil.setFont(this, phoneNumber, FontType.REGULAR, 20);

        // Account email
        TextView keyEmail = (TextView)findViewById(R.id.label_email);
        FontUtil.setFont(this, keyEmail, FontType.REGULAR, 20);
        keyEmail.setText(getResources().getString(R.string.cloud_email) + strColon);
        // This local TextView named email shadows the email String field, which is why the field
        // is written as this.email below.
        TextView email = (TextView)findViewById(R.id.text_email);
        FontUtil.setFont(this, email, FontType.REGULAR, 20);

        // Account name
        TextView keyName = (TextView)findViewById(R.id.label_name);
        FontUtil.setFont(this, keyName, FontType.REGULAR, 20);
        keyName.setText(getResources().getString(R.string.cloud_name) + strColon);

        textName = (EditText)findViewById(R.id.text_name);

        btnUpdate = (Button)findViewById(R.id.btn_update);
        FontUtil.setFont(this, btnUpdate, FontType.REGULAR, 22);
        btnUpdate.setOnClickListener(btnUpdateClickListener);
        // 255 is full opacity; clicking Update drops it to 128, and it is restored on failed
        // validation or when the broadcast arrives.
        btnUpdate.getBackground().setAlpha(255);

        btnTransfer = (Button)findViewById(R.id.btn_transfer);
        FontUtil.setFont(this, btnTransfer, FontType.REGULAR, 22);
        btnTransfer.setOnClickListener(btnTransferClickListener);
        btnTransfer.getBackground().setAlpha(255);

        pageBackground = (LinearLayout)findViewById(R.id.page_background);
        titleBackground = (LinearLayout)findViewById(R.id.title_background);

        // load account details passed in for the selected account.
        Intent intent = getIntent();
        accessAccountId = intent.getStringExtra("ID");
        this.phone = intent.getStringExtra("PHONE");
        this.email = intent.getStringExtra("EMAIL");
        this.name = intent.getStringExtra("NAME");

        phoneNumber.setText(this.phone);
        email.setText(this.email);
        textName.setText(this.name);
        // Places the cursor at the end of the prefilled name.
        textName.setSelection(textName.getText().length());

        mIMEMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    }

    View.OnClickListener btnUpdateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mIMEMgr.hideSoftInputFromWindow(btnUpdate.getWindowToken(), 0);
            // The dimmed button marks a request in progress until updateReceiver or a failed
            // validation restores it.
            btnUpdate.getBackground().setAlpha(128);

            // validateInput stores the trimmed name in accessName as a side effect, so it must run
            // before accessName is sent.
            if (validateInput()) {
                AppApplication appApplication = AppApplication.getInstance();
                CloudUtil.getInstance(AccountDetailsActivity.this).accessUserNameUpdate(appApplication.getMainAccount(), appApplication.getMainPassword(), accessAccountId, accessName);
            }
        }
    };

    View.OnClickListener btnTransferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AccountDetailsActivity.this, TransferActivity.class);
            intent.putExtra("ID", accessAccountId);
            // Sends the name that came in with the intent, not the text currently in the edit
            // field.
            intent.putExtra("NAME", name);
            intent.putExtra("PHONE", phone);
            intent.putExtra("EMAIL", email);
            
            startActivity(intent);
        }
    };

    private boolean validateInput() {
        boolean isValid = false;
        // Surrounding spaces are trimmed, so input "  Ann " is sent as "Ann".
        accessName = textName.getText().toString().trim();

        // A name that is empty after trimming, such as "   ", is rejected with an alert and the
        // button is returned to full opacity.
        if (!accessName.isEmpty()) {        isValid = true; } 
        else {
            LinearLayout alert =  Util.initializeAlertLayoutForWizardSetup(AccountDetailsActivity.this, getResources().getString(R.string.cloud_invalid_email));
            alert.setVisibility(View.VISIBLE);
            
            btnUpdate.getBackground().setAlpha(255);
        }

        return isValid;
    }

    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the receiver is registered, on every resume.
        updateTheme();
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACCESS_NAME_UPDATE");
        // On API 33 and later the receiver is not exported, so only in-app broadcasts deliver
        // rename results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; results sent while the activity is paused are
        // not received by it.
        unregisterReceiver(updateReceiver);
    }

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing statusCode extra defaults to -1 and is shown as a network error.
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);

            // Restored for every result, so a failed attempt leaves the button ready for another
            // try.
            btnUpdate.getBackground().setAlpha(255);

            if ( result == 0){ // Success
                // Passed with the success alert so that AccountManagementActivity can be opened
                // from it.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(AccountDetailsActivity.this, AccountManagementActivity.class);
                        startActivity(intent);
                    }
                };
                LinearLayout alert =  Util.initializeAlertLayoutForWizardSetup(AccountDetailsActivity.this, getResources().getString(R.string.cloud_name_updated), r);
                alert.setVisibility(View.VISIBLE);

            } else {    // show error message
                // Both -1 and any code other than 0 and -2 show network_error; only -2 shows the
                // invalid-user message.
                if ( result == -1) {
                    Log.e(TAG, "FAILED -1");
                    LinearLayout alert =  Util.initializeAlertLayoutForWizardSetup(AccountDetailsActivity.this, getResources().getString(R.string.network_error));
                    alert.setVisibility(View.VISIBLE);

                } else if ( result == -2) {
                    Log.e(TAG, "FAILED -2");
                    LinearLayout alert =  Util.initializeAlertLayoutForWizardSetup(AccountDetailsActivity.this, getResources().getString(R.string.cloud_msg_invalid_user));
                    alert.setVisibility(View.VISIBLE);

                } else {
                    Log.e(TAG, "FAILED exception");
                    LinearLayout alert =  Util.initializeAlertLayoutForWizardSetup(AccountDetailsActivity.this, getResources().getString(R.string.network_error));
                    alert.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * The empty body disables the hardware back key on this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
