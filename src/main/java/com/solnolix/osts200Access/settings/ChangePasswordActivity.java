/*
 * Lets the user replace the cloud password of one account and keeps the locally stored copy in
 * step with the server's answer. A submit click runs validateInput, which loads the stored
 * password and phone number for the account chosen by package name and checks the three typed
 * fields. Only then does CloudUtil receive the change request. The result comes back as a
 * "CHANGE_PASSWORD" broadcast, handled by mainReceiver or accessReceiver, which are registered
 * only between onResume and onPause. On success the receiver writes newPassword to
 * AppApplication.db and shows an alert whose click opens CloudAccountActivity.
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
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;

/**
 * Screen for changing the cloud password of the current account. The running package name decides
 * which account is used. "com.solnolix.osts200" uses the main account and every other package uses
 * the access account.
 */
public class ChangePasswordActivity extends Activity {
    
    public static final String TAG = "ChangePasswordActivity";
    
    Button btnSubmit;
    LinearLayout pageBackground;
    LinearLayout titleBackground;
    
    GestureDetector gestureDetector;
    
    EditText textOldPassword;
    EditText textNewPassword;
    EditText textConfirmPassword;
    
    InputMethodManager mIMEMgr;
    
    /**
     * validateInput fills these on each submit, newPassword only when every check passes. The
     * receivers read newPassword again when the result broadcast arrives, so it must still hold
     * the value that was sent.
     */
    String oldPassword = "";
    String newPassword = "";
    String confirmPassword = "";
    String savedPassword = "";
    /**
     * savedPassword and phoneNumber are reloaded from AppApplication on every validateInput call,
     * so the account values are read fresh at each submit rather than once in onCreate.
     */
    String phoneNumber = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        
        Util.makeWindowAlwaysActive(getWindow());
        
        TextView titleLabel = (TextView) findViewById(R.id.textView_header_title);
        String titleName = getResources().getString(R.string.cloud_change_password);
        Util.setHeaderTextStyle(ChangePasswordActivity.this, titleLabel, titleName);
        
        Button backBtn = (Button) findViewById(R.id.btn_back);
        Util.setBackButton(ChangePasswordActivity.this, backBtn);
        Button infoBtn = (Button) findViewById(R.id.btn_info);
        // INVISIBLE rather than GONE, so the hidden info button still takes its place in the
        // header layout.
        infoBtn.setVisibility(View.INVISIBLE);
        
        // These locals are the labels beside the input fields; the EditText fields with the same
        // roles are assigned to the class fields a few lines below.
        TextView textOldPassword = (TextView) findViewById(R.id.label_old_password);
        FontUtil.setFont(this, textOldPassword, FontUtil.FontType.REGULAR, 20);
        
        TextView textNewPassword = (TextView) findViewById(R.id.label_new_password);
        FontUtil.setFont(this, textNewPassword, FontUtil.FontType.REGULAR, 20);
        
        TextView textConfirmPassword = (TextView) findViewById(R.id.label_confirm_password);
        FontUtil.setFont(this, textConfirmPassword, FontUtil.FontType.REGULAR, 20);
        
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        FontUtil.setFont(this, btnSubmit, FontUtil.FontType.REGULAR, 22);
        btnSubmit.setOnClickListener(btnSubmitClickListener);
        
        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);
        
        mIMEMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        this.textOldPassword = (EditText) findViewById(R.id.text_old_password);
        this.textOldPassword = (EditText) findViewById(R.id.text_old_password);
        this.textNewPassword = (EditText) findViewById(R.id.text_new_password);
        this.textConfirmPassword = (EditText) findViewById(R.id.text_confirm_password);
        
    }
    
    View.OnClickListener btnSubmitClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            // The keyboard is closed first, whether or not the checks that follow pass.
            mIMEMgr.hideSoftInputFromWindow(btnSubmit.getWindowToken(), 0);
            
            // Nothing is sent when validation fails, because validateInput has already shown the
            // reason. When it passes, this method does not handle the outcome; the receivers do
            // that when the broadcast arrives.
            if (validateInput()) {
                CloudUtil cloudUtil = CloudUtil.getInstance(ChangePasswordActivity.this);
                // The main package sends a main-account change. Any other package sends an access
                // change, which also carries the main account id.
                if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                    cloudUtil.changeMainPassword(phoneNumber, oldPassword, newPassword);
                } else {
                    cloudUtil
                            .changeAccessPassword(phoneNumber, oldPassword, AppApplication.getInstance().getMainAccountId(),
                                    newPassword);
                }
                
            }
        }
    };
    
    /**
     * Returns true only when every check passes, in this order: no field is empty, the old
     * password equals the stored one, the new password differs from the old one, the confirmation
     * matches, and the new password has at least 6 characters. The first check that fails shows
     * its alert and returns false. All comparisons use trimmed text, so " abc123 " counts as
     * "abc123".
     */
    private boolean validateInput() {
        AppApplication app = AppApplication.getInstance();
        
        if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
            savedPassword = app.getMainPassword();
            phoneNumber = app.getMainAccount();
        } else {
            savedPassword = app.getAccessPassword();
            phoneNumber = app.getAccessAccount();
        }
        
        oldPassword = textOldPassword.getText().toString().trim();
        String newPassword = textNewPassword.getText().toString().trim();
        confirmPassword = textConfirmPassword.getText().toString().trim();
        
        if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            Util.initializeAlertLayoutForWizardSetup(ChangePasswordActivity.this,
                    getResources().getString(R.string.cloud_invalid_information)).setVisibility(View.VISIBLE);
            // Each failure path sets the submit button background back to full opacity (alpha 255
            // of 255) before returning.
            btnSubmit.getBackground().setAlpha(255);
            return false;
        }
        
        Log.e(TAG, "checking old password against saved password");
        
        if (!oldPassword.equals(savedPassword)) {
            Util.initializeAlertLayoutForWizardSetup(ChangePasswordActivity.this,
                    getResources().getString(R.string.cloud_msg_wrong_old_password)).setVisibility(View.VISIBLE);
            btnSubmit.getBackground().setAlpha(255);
            return false;
        }
        
        // Example: saved "abc123", old "abc123" and new "abc123" pass the previous check and stop
        // here with the same-password alert.
        if (oldPassword.equals(newPassword)) {
            Util.initializeAlertLayoutForWizardSetup(ChangePasswordActivity.this,
                    getResources().getString(R.string.cloud_msg_old_new_password_same)).setVisibility(View.VISIBLE);
            btnSubmit.getBackground().setAlpha(255);
            return false;
        }
        
        if (!newPassword.equals(confirmPassword)) {
            Util.initializeAlertLayoutForWizardSetup(ChangePasswordActivity.this,
                    getResources().getString(R.string.cloud_msg_wrong_password)).setVisibility(View.VISIBLE);
            btnSubmit.getBackground().setAlpha(255);
            return false;
        }
        
        // Length is counted after trimming. Example: "abc12 " trims to 5 characters and is
        // rejected, even when the confirmation matches.
        if (newPassword.length() < 6) {
            Util.initializeAlertLayoutForWizardSetup(ChangePasswordActivity.this,
                    getResources().getString(R.string.cloud_msg_password_length)).setVisibility(View.VISIBLE);
            btnSubmit.getBackground().setAlpha(255);
            return false;
        }
        
        this.newPassword = newPassword;
        return true;
    }
    
    /**
     * Called on every resume, so a theme change made while this screen was in the background is
     * shown when it returns.
     */
    private void updateTheme() {
        Util.updateThemePage(ChangePasswordActivity.this, pageBackground);
        Util.updateThemeHeaderDetails(ChangePasswordActivity.this, titleBackground);
        LinearLayout layoutRound = (LinearLayout) findViewById(R.id.layout_round_corner);
        LinearLayout layoutRectangle = (LinearLayout) findViewById(R.id.layout_rectangle_corner);
        Util.updateThemePopup(layoutRound, layoutRectangle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        updateTheme();
        
        // Exactly one receiver is registered, chosen by the same package test that onPause uses.
        // The receiver unregistered there is therefore the one registered here; unregistering a
        // receiver that was never registered would throw IllegalArgumentException.
        if (getPackageName().equals("com.solnolix.osts200")) {
            registerAppReceiver(mainReceiver, new IntentFilter("CHANGE_PASSWORD"));
        } else {
            registerAppReceiver(accessReceiver, new IntentFilter("CHANGE_PASSWORD"));
        }
    }
    
    /**
     * From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps cannot reach it. Older versions take no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Because the receiver is removed here, a result broadcast that arrives while the screen is
     * paused is not received.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (getPackageName().equals("com.solnolix.osts200")) {
            unregisterReceiver(mainReceiver);
        } else {
            unregisterReceiver(accessReceiver);
        }
    }
    
    /**
     * Handles the change result for the main package. A statusCode of 0 saves newPassword locally
     * and shows the success alert. A missing extra defaults to -1; both -1 and any other code show
     * the same network error alert and differ only in the log line.
     */
    BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra("statusCode", -1);
            boolean status = intent.getBooleanExtra("passwordChangeInMain", false);
            Log.e(TAG, "onReceive - result : " + result);
            
            if (result == 0) {
                
                Log.e(TAG, "REGISTRATION SUCCESSS");
                
                // The value saved is the newPassword field from the last successful validateInput.
                // A later submit that fails validation leaves that field unchanged.
                if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                    AppApplication.db.setMainPassword(newPassword);
                } else {
                    AppApplication.db.setAccessPassword(newPassword);
                }
                Util.showAlertMessage(ChangePasswordActivity.this,
                        getResources().getString(R.string.cloud_msg_success_change_password))
                        .setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // finish runs before startActivity, so this screen leaves the back
                                // stack and a new CloudAccountActivity is shown in its place.
                                finish();
                                Intent loginIntent = new Intent(ChangePasswordActivity.this, CloudAccountActivity.class);
                                startActivity(loginIntent);
                            }
                        });
                
            } else if (result == -1) {
                
                Log.e(TAG, "FAILED -1");
                Util.initializeAlertLayoutForWizardSetup(
                        ChangePasswordActivity.this,
                        getResources().getString(R.string.network_error)).setVisibility(
                        View.VISIBLE);
            } else {
                Log.e(TAG, "FAILED exception");
                Util.initializeAlertLayoutForWizardSetup(
                        ChangePasswordActivity.this,
                        getResources().getString(R.string.network_error)).setVisibility(
                        View.VISIBLE);
            }
            
        }
    };
    
    /**
     * Handles results the same way as mainReceiver, with one extra case: when statusCode is 0 but
     * passwordChangeInMain is true, nothing is stored and a not-allowed alert is shown instead of
     * the success alert.
     */
    BroadcastReceiver accessReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra("statusCode", -1);
            boolean status = intent.getBooleanExtra("passwordChangeInMain", false);
            Log.e(TAG, "onReceive - passwordChangeInMain : " + status);
            
            if (result == 0) {
                Log.e(TAG, "REGISTRATION SUCCESSS");
                if (status) {
                    Log.e(TAG, "cannot change password");
                    Util.initializeAlertLayoutForWizardSetup(
                            ChangePasswordActivity.this,
                            getResources().getString(R.string.cloud_msg_password_change_not_allowed))
                            .setVisibility(View.VISIBLE);
                } else {
                    // Only the access password is written on this path.
                    AppApplication.db.setAccessPassword(newPassword);
                    Util.showAlertMessage(ChangePasswordActivity.this,
                            getResources().getString(R.string.cloud_msg_success_change_password))
                            .setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    finish();
                                    Intent loginIntent = new Intent(ChangePasswordActivity.this,
                                            CloudAccountActivity.class);
                                    startActivity(loginIntent);
                                }
                            });
                }
                
            } else if (result == -1) {
                Log.e(TAG, "FAILED -1");
                Util.initializeAlertLayoutForWizardSetup(
                        ChangePasswordActivity.this,
                        getResources().getString(R.string.network_error)).setVisibility(
                        View.VISIBLE);
            } else {
                Log.e(TAG, "FAILED exception");
                Util.initializeAlertLayoutForWizardSetup(
                        ChangePasswordActivity.this,
                        getResources().getString(R.string.network_error)).setVisibility(
                        View.VISIBLE);
            }
            
        }
    };
    
    /**
     * Left empty, so the hardware back key does nothing. The screen is left through the header
     * back button set up in onCreate or through the success alert.
     */
    @Override
    public void onBackPressed() {
    }
    
    
}
