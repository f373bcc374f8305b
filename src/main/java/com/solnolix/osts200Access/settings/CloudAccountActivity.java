/*
 * Shows the cloud account menu and opens the screen for whichever action is tapped: account
 * management, password change, profile update, account deletion or registration. Which buttons
 * appear is decided once in onCreate. The decision uses the package name, the shared
 * SettingsActivity.internetConnected flag and whether AppApplication holds a main account.
 * onResume only reapplies the theme, so the button layout does not change until the activity is
 * created again. The header back button finishes this screen and starts SettingsActivity; the
 * hardware back key is ignored.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.RegistrationPage1Activity;
import com.solnolix.osts200Access.database.DbHelper;

public class CloudAccountActivity extends Activity {
    
    public static final String TAG = "CloudAccountActivity";
    
    LinearLayout pageBackground;
    LinearLayout titleBackground;
    GestureDetector gestureDetector;
    DbHelper db = DbHelper.getInstance(CloudAccountActivity.this);
    private static final String PREVIOUS_ACTIVITY = "PREVIOUS_ACTIVITY";
    /**
     * Sent as the PREVIOUS_ACTIVITY extra when the registration screen is opened from here.
     */
    private static final int CLOUD_ACCOUNT_ACTIVITY = 2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_account);
        
        Util.makeWindowAlwaysActive(getWindow());
        
        TextView titleLabel = (TextView) findViewById(R.id.textView_header_title);
        String titleName = getResources().getString(R.string.cloud_account);
        Util.setHeaderTextStyle(CloudAccountActivity.this, titleLabel, titleName);
        
        Button backBtn = (Button) findViewById(R.id.btn_back);
        // Unlike ChangePasswordActivity, which uses Util.setBackButton, this screen sets its own
        // handler. The handler finishes this screen before opening SettingsActivity, so this
        // screen is not left underneath.
        backBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                finish();
                
                Intent reportsIntent = new Intent(CloudAccountActivity.this, SettingsActivity.class);
                startActivity(reportsIntent);
            }
        });
        Button infoBtn = (Button) findViewById(R.id.btn_info);
        infoBtn.setVisibility(View.INVISIBLE);
        
        Button btnManageAccount = (Button) findViewById(R.id.btn_manage_account);
        FontUtil.setFont(this, btnManageAccount, FontUtil.FontType.REGULAR, 22);
        btnManageAccount.setOnClickListener(btnManageAccountClickListener);
        // The visibility block below sets this button again, and its result is the one that takes
        // effect.
        if (getApplicationContext().getPackageName().equalsIgnoreCase("com.solnolix.osts200Access")) {
            btnManageAccount.setVisibility(View.GONE);
        }
        
        Button btnChangePassword = (Button) findViewById(R.id.btn_change_password);
        FontUtil.setFont(this, btnChangePassword, FontUtil.FontType.REGULAR, 22);
        btnChangePassword.setOnClickListener(btnChangePwdClickListener);
        if (getApplicationContext().getPackageName().equalsIgnoreCase("com.solnolix.osts200Access")) {
            btnChangePassword.setVisibility(View.GONE);
        }
        
        Button btnUpdateProfile = (Button) findViewById(R.id.btn_update_profile);
        FontUtil.setFont(this, btnUpdateProfile, FontUtil.FontType.REGULAR, 22);
        btnUpdateProfile.setOnClickListener(btnUpdateProfileClickListener);
        
        Button btnDeleteAccount = (Button) findViewById(R.id.btn_delete_account);
        FontUtil.setFont(this, btnDeleteAccount, FontUtil.FontType.REGULAR, 22);
        btnDeleteAccount.setOnClickListener(btnDeleteAccountClickListener);
        
        AppApplication app = AppApplication.getInstance();
        // A case-insensitive package test used by both branches below. When it is true, the manage
        // and change-password buttons are GONE whatever the connection state.
        boolean hiddenForPackage = getApplicationContext().getPackageName().equalsIgnoreCase("com.solnolix.osts200Access");
        
        // Both branches set every button's visibility, keeping the GONE settings made above for
        // that package. Full options appear only when online and the main account is non-empty.
        // Otherwise the manage button becomes "register" with a different listener, and the rest
        // turn INVISIBLE, so they keep their layout space.
        if (SettingsActivity.internetConnected && app.getMainAccount().length() != 0) {
            btnManageAccount.setVisibility(hiddenForPackage ? View.GONE : View.VISIBLE);
            btnChangePassword.setVisibility(hiddenForPackage ? View.GONE : View.VISIBLE);
            btnUpdateProfile.setVisibility(View.VISIBLE);
            btnDeleteAccount.setVisibility(View.VISIBLE);
        } else {
            btnManageAccount.setVisibility(hiddenForPackage ? View.GONE : View.VISIBLE);
            // Example: when offline, or online with an empty main account, the manage button reads
            // "register" and opens RegistrationPage1Activity. In the access package that button
            // stays GONE and the others are INVISIBLE, so no button is visible.
            btnManageAccount.setText(getResources().getString(R.string.cloud_register_account));
            btnManageAccount.setOnClickListener(btnRegisterAccountClickListener);
            btnChangePassword.setVisibility(hiddenForPackage ? View.GONE : View.INVISIBLE);
            btnUpdateProfile.setVisibility(View.INVISIBLE);
            btnDeleteAccount.setVisibility(View.INVISIBLE);
        }
        
        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);
    }
    
    private void updateTheme() {
        Util.updateThemePage(CloudAccountActivity.this, pageBackground);
        Util.updateThemeHeaderDetails(CloudAccountActivity.this, titleBackground);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        
    }
    
    /**
     * Each of these listeners starts its screen without finishing this one, so going back from
     * that screen returns here.
     */
    View.OnClickListener btnManageAccountClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            Intent reportsIntent = new Intent(CloudAccountActivity.this, AccountManagementActivity.class);
            startActivity(reportsIntent);
            
        }
    };
    
    View.OnClickListener btnChangePwdClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            Intent reportsIntent = new Intent(CloudAccountActivity.this, ChangePasswordActivity.class);
            startActivity(reportsIntent);
            
        }
    };

    View.OnClickListener btnUpdateProfileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent reportsIntent = new Intent(CloudAccountActivity.this, ProfileUpdateActivity.class);
            startActivity(reportsIntent);

        }
    };

    View.OnClickListener btnDeleteAccountClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            Intent reportsIntent = new Intent(CloudAccountActivity.this, AccountDeleteActivity.class);
            startActivity(reportsIntent);
            
        }
    };
    
    View.OnClickListener btnRegisterAccountClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            Intent reportsIntent = new Intent(CloudAccountActivity.this, RegistrationPage1Activity.class);
            reportsIntent.putExtra(PREVIOUS_ACTIVITY, CLOUD_ACCOUNT_ACTIVITY);
            startActivity(reportsIntent);
            
        }
    };
    
    /**
     * Left empty, so the hardware back key does nothing; the header back button is the way out.
     */
    @Override
    public void onBackPressed() {
    }
}
