/*
 * Lets the user edit the name and email of a cloud account and send the change. The package name
 * picks the account: the main-app package uses the main account getters and setters, and any other
 * package uses the access account ones. onCreate, the click listener, onResume and the receiver
 * each repeat this test, so all four must agree. A click validates the fields and starts a
 * property update. The receiver then reads statusCode: on success it stores the returned name and
 * email and shows an alert, and otherwise it shows a network error alert.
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

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;

public class ProfileUpdateActivity extends Activity {
    public static final String TAG = "ProfileUpdateActivity";
    LinearLayout pageBackground;
    LinearLayout titleBackground;
    InputMethodManager mIMEMgr;

    String phoneNumber = "";
    String name = "";
    String email = "";

    EditText textName;
    EditText textEmail;

    Button btnUpdateProfile;
    GestureDetector gestureDetector;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);
        Util.makeWindowAlwaysActive(getWindow());
        String title = getResources().getString(R.string.cloud_update_profile);
        Util.setHeaderTextStyle(this, (TextView) findViewById(R.id.textView_header_title), title);
        Util.setBackButton(this, (Button) findViewById(R.id.btn_back));
        Button btn_info = (Button) findViewById(R.id.btn_info);
        // INVISIBLE rather than GONE keeps the info button's space in the header, so the other
        // header views do not shift.
        btn_info.setVisibility(View.INVISIBLE);

        TextView labelNumber = (TextView) findViewById(R.id.label_phone_number);
        FontUtil.setFont(this, labelNumber, FontUtil.FontType.REGULAR, 20.0F);

        TextView  textNumber = (TextView) findViewById(R.id.text_phone_number);
        FontUtil.setFont(this, textNumber, FontUtil.FontType.REGULAR, 20.0F);

        TextView labelName = (TextView) findViewById(R.id.label_name);
        FontUtil.setFont(this, labelName, FontUtil.FontType.REGULAR, 20.0F);
        textName  = (EditText) findViewById(R.id.text_name);

        TextView labelEmail = (TextView) findViewById(R.id.label_email);
        FontUtil.setFont(this, labelEmail, FontUtil.FontType.REGULAR, 20.0F);
        textEmail  = (EditText) findViewById(R.id.text_email);

        btnUpdateProfile = (Button) findViewById(R.id.btn_update_profile);
        FontUtil.setFont(this, btnUpdateProfile, FontUtil.FontType.REGULAR, 22.0F);
        btnUpdateProfile.setOnClickListener(btnUpdateProfileClickListener);

        // Looked up in onCreate so that updateTheme, which runs from onResume, always finds both
        // layouts set.
        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);
        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        mIMEMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        AppApplication app = AppApplication.getInstance();

        // The match ignores case. The main-app package reads the main account and every other
        // package reads the access account. The click listener, onResume and the receiver use the
        // same test, so an update is sent for the same account whose reply is later read.
        if(getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
            Log.e(TAG,"package STS20000");
            phoneNumber = app.getMainAccount();
            name = app.getMainAccountName();
            email = app.getMainAccountEmail();
            Log.e(TAG,"name main: "+app.getMainAccountName() +", email main:"+app.getMainAccountEmail());

        } else {
            Log.e(TAG,"package AccessApp");
            phoneNumber = app.getAccessAccount();
            name = app.getAccessAccountName();
            email = app.getAccessAccountEmail();
            Log.e(TAG,"name: "+app.getAccessAccountName() +", email:"+app.getAccessAccountEmail());

        }

        // The phone number is shown in a plain TextView, so it can't be edited and is never sent
        // as a field.
        textNumber.setText(phoneNumber);

        textName.setText(name);
        // setSelection(length) puts the cursor after the prefilled text. name must be non-null
        // here, since length() is called on it.
        textName.setSelection(name.length());

        textEmail.setText(email);
        textEmail.setSelection(email.length());

    }


    /**
     * Copies both fields into name and email, so it must run before the click listener builds the
     * values array. An empty name or email shows the invalid-information alert first; only then is
     * the email format checked with Util.isValidEmail. Either failure sets the button background
     * alpha to 255 and returns false. Example: name "A" and email "" fail the empty test, and the
     * format check never runs.
     */
    private boolean validateInput() {
        name = textName.getText().toString();
        email = textEmail.getText().toString();

        if(name.isEmpty() || email.isEmpty()) {
            LinearLayout linearLayout = Util.initializeAlertLayoutForWizardSetup(this, getResources().getString(R.string.cloud_invalid_information));
            linearLayout.setVisibility(View.VISIBLE);
            btnUpdateProfile.getBackground().setAlpha(255);
            return false;
        } else if(!Util.isValidEmail(email)) {
            LinearLayout linearLayout = Util.initializeAlertLayoutForWizardSetup(this, getResources().getString(R.string.cloud_invalid_email));
            linearLayout.setVisibility(View.VISIBLE);
            btnUpdateProfile.getBackground().setAlpha(255);
            return false;
        }
        return true;
    }

    View.OnClickListener btnUpdateProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard before validation, whether validation passes or not.
            mIMEMgr.hideSoftInputFromWindow(btnUpdateProfile.getWindowToken(), 0);
            if(validateInput()) {
                CloudUtil cloudUtil = CloudUtil.getInstance(ProfileUpdateActivity.this);
                AppApplication app = AppApplication.getInstance();


                // fields and values are matched by index: fields[0] "name" pairs with values[0],
                // the text just read by validateInput.
                String[] fields = {"name", "email"};
                String[] values = {name, email};
                if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                    // The main path sends the main number and password. The access path below also
                    // passes the main account id.
                    cloudUtil.mainUserPropertyUpdate(app.getMainAccount(), app.getMainPassword(), fields, values);
                }
                else {
                    Log.e(TAG, "UPDATE CLOOUDDD, name:"+name+", email:"+email);
                    cloudUtil.accessUserPropertyUpdate(app.getAccessAccount(), app.getAccessPassword(), app.getMainAccountId(), fields, values);

                }

            }
        }
    };


    /**
     * Re-applies the theme to the page, the header and the popup layouts. It runs on every resume,
     * so a theme changed on another screen shows when this one returns.
     */
    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);

        Util.updateThemePopup((LinearLayout) findViewById(R.id.layout_round_corner), (LinearLayout) findViewById(R.id.layout_rectangle_corner));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();

        if(getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
            // Each account type listens for its own action. Registering here and unregistering in
            // onPause keep the calls paired on every resume.
            registerAppReceiver(broadcastReceiver, new IntentFilter("MAIN_PROPERTY_UPDATE"));
        } else {
            registerAppReceiver(broadcastReceiver, new IntentFilter("ACCESS_PROPERTY_UPDATE"));
        }
    }

    /**
     * From Android 13 (TIRAMISU) RECEIVER_NOT_EXPORTED limits delivery to this app's broadcasts;
     * below it the app's signature permission does.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Left empty, so the system back key does nothing and the header back button is the way to
     * leave.
     */
    @Override
    public void onBackPressed() {
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing statusCode defaults to -1, which is treated as a network error. 0 is
            // success, and any other value takes the last branch, which shows the same
            // network_error alert.
            int result = intent.getIntExtra("statusCode", -1);

            Log.e(TAG, "onReceive - result : "+result);
            if(result == 0) {
                if(getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {

                    Log.e(TAG, "REGISTRATION SUCCESSS as sts200");
                    // The "user" extra is a JSON object string. Its "name" and "email" strings are
                    // saved to the main account through AppApplication.db.
                    String user = intent.getStringExtra("user");
                    JsonParser parser = new JsonParser();
                    JsonObject root  = parser.parse(user).getAsJsonObject();
                    if(!root.isJsonNull()) {
                        AppApplication.db.setMainAccountName(root.get("name").getAsString());
                        AppApplication.db.setMainAccountEmail(root.get("email").getAsString());
                    }
                }
                else {
                        Log.e(TAG, "REGISTRATION SUCCESSS as accessapp");
                    // The access path reads the "you" extra instead. It saves through the
                    // AppApplication setters rather than db.
                    String user = intent.getStringExtra("you");
                    JsonParser parser = new JsonParser();
                    JsonObject root  = parser.parse(user).getAsJsonObject();
                    if(!root.isJsonNull()) {
                        AppApplication app = AppApplication.getInstance();
                        app.setAccessAccountName(root.get("name").getAsString());
                        app.setAccessAccountEmail(root.get("email").getAsString());
                    }
                }

                // showAlertMessage returns the alert's button. Tapping it finishes this screen, so
                // it is not returned to, and opens CloudAccountActivity.
                Button linearLayout = Util.showAlertMessage(ProfileUpdateActivity.this, getResources().getString(R.string.cloud_success_update_profile));
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProfileUpdateActivity.this.finish();
                        Intent intent = new Intent(ProfileUpdateActivity.this, CloudAccountActivity.class);
                        startActivity(intent);
                    }
                });

            }else if(result == -1){
                Log.e(TAG,"FAILED -1");
                LinearLayout linearLayout = Util.initializeAlertLayoutForWizardSetup(ProfileUpdateActivity.this, getResources().getString(R.string.network_error));
                linearLayout.setVisibility(View.VISIBLE);

            } else {
                Log.e(TAG,"FAILED exception");
                LinearLayout linearLayout = Util.initializeAlertLayoutForWizardSetup(ProfileUpdateActivity.this, getResources().getString(R.string.network_error));
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
    };
}
