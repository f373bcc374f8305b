/*
 * Runs a cloud-account login screen that takes a country code, phone number and password, sends
 * them through CloudUtil, and handles the results that come back as broadcasts. The receivers for
 * "LOGIN_USER", "RESEND_ACTIVATION" and "GET_REGION" are registered in onResume and unregistered
 * in onPause, so results reach the screen only while it is in the foreground. The login click
 * saves fullPhoneNo and password in fields that the result receiver, the resend button and the
 * account-list click all reuse later. Depending on the package name, a successful login either
 * saves one returned account and uploads local baby data, or fills an account list whose first or
 * tapped entry is copied into AppApplication and DbHelper. Remember-me values are kept in this
 * activity's own private preferences.
 */
package com.solnolix.osts200Access.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.SharedPrefUtils;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.database.DbHelper;
import com.solnolix.osts200Access.setupWizard.WizardBabyInfoActivity;
import com.solnolix.osts200Access.setupWizard.WizardSetupCompleteActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudLoginActivity extends Activity {
    private static final int LOGIN_ACTIVITY = 1;
    private static final String PREVIOUS_ACTIVITY = "PREVIOUS_ACTIVITY";
    public static final String TAG = "CloudLoginActivity";

    /**
     * Static flag set to true each time an alert layout is shown. While it is true, the
     * forgot-password and skip-login clicks return at once. Because it is static, every instance
     * of this screen shares it.
     */
    public static boolean isAlertShown = false;
    /**
     * Row whose progress bar MainUserAdapter shows. The value -1 matches no position, so no bar is
     * visible until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    EditText textPhoneNumber, textPassword, textCountryCode;
    Button btnLogin, btnResend;
    InputMethodManager mIMEMgr;
    /**
     * phoneNumber and password are trimmed copies filled in by validateInput. fullPhoneNo is
     * countryCode followed by phoneNumber: for example, code "44" and number "7000" give "447000".
     */
    String phoneNumber, password, fullPhoneNo;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    LinearLayout pageBackground, layoutPendingActivation, layoutMainUserList;
    private Switch rememberMe;
    private TextView tvPrivacyPolicyHint;
    private CheckBox checkbox;

    /**
     * countrySelected holds the full entry text from country_code_array, countryCode holds only
     * the dialling digits taken from it, and countryIndex is that entry's position in the array.
     */
    String countrySelected = "";
    String countryCode = "";
    String countryName = "";
    /**
     * Sent with the login request. onCreate changes it to "sts200" for the package name it tests;
     * otherwise it stays "access".
     */
    String appType = "access";
    int countryIndex;

    /**
     * The same list object is handed to mainUserAdapter, so clearing or filling it and then
     * calling notifyDataSetChanged is enough to refresh the list view.
     */
    List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
    MainUserAdapter mainUserAdapter;
    ListView listViewMainUserList;

    private LinearLayout llPrivacyPolicy;

    /**
     * Only logs the new state. The login click reads checkbox.isChecked() directly when it needs
     * the consent value.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            Log.e("checkedChangeListener", String.valueOf(b));
        }
    };

    /**
     * Attached to the whole agreement row, so a tap anywhere on the row toggles the checkbox.
     */
    View.OnClickListener onAgreePrivacyPolicyClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            checkbox.setChecked(!checkbox.isChecked());
        }
    };

    View.OnClickListener btnNextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(CloudLoginActivity.this, WizardSetupCompleteActivity.class);
            startActivity(i);
        }
    };

    View.OnClickListener btnPrevClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(CloudLoginActivity.this, WizardBabyInfoActivity.class);
            startActivity(i);
        }
    };

    /**
     * Steps run in this order: dim the button, validate, check privacy consent, save or clear the
     * remember-me values, then send the login. The reply arrives later as a LOGIN_USER broadcast
     * handled by broadcastReceiver.
     */
    View.OnClickListener btnLoginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mIMEMgr.hideSoftInputFromWindow(btnLogin.getWindowToken(), 0);
            // An alpha of 128 out of 255 shows the button as busy. validateInput and the
            // pending-activation branch set it back to 255.
            btnLogin.getBackground().setAlpha(128);

            if (validateInput()) {
                // Consent is needed only while the stored policy flag is false. If it is needed
                // and the box is unchecked, the hint turns red and no request is sent.
                if (!SharedPrefUtils.getBooleanData(CloudLoginActivity.this, "STS_SHARED_PREFERENCES_POLICY")
                        && !checkbox.isChecked()) {
                    tvPrivacyPolicyHint.setTextColor(getResources()
                            .getColor(R.color.red));
                    return;
                }

                // Built before the request so that the receivers and the resend button can reuse
                // the same number later.
                fullPhoneNo = countryCode + phoneNumber;

                // commit() writes the values synchronously. The remembered index is read back in
                // onCreate to rebuild the country field.
                if (rememberMe.isChecked()) {
                    editor.putString("login_remember", "yes");
                    editor.putString("login_phone", phoneNumber);
                    editor.putString("login_password", password);
                    editor.putInt("login_country", countryIndex);
                    editor.commit();
                } else {
                    // Clearing writes empty strings and resets the country index to 42, the same
                    // default that onCreate and onActivityResult use.
                    editor.putString("login_remember", "no");
                    editor.putString("login_phone", "");
                    editor.putString("login_password", "");
                    editor.putInt("login_country", 42);
                    editor.commit();
                }

                // The request runs outside this method. Its status comes back only through the
                // LOGIN_USER broadcast.
                CloudUtil.getInstance(CloudLoginActivity.this).login(fullPhoneNo, password, appType);
            }
        }
    };

    View.OnClickListener btnRegisterAccountClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(CloudLoginActivity.this, RegistrationPage1Activity.class);
            startActivity(i);
        }
    };

    View.OnClickListener btnForgetPasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Ignored while an alert is showing, so a second screen cannot be opened on top of the
            // alert.
            if (isAlertShown) return;

            Intent i = new Intent(CloudLoginActivity.this, CloudForgetPasswordActivity.class);
            startActivity(i);
        }
    };

    View.OnClickListener btnSkipLoginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isAlertShown) return;

            // Clears the stored main-account info by passing five empty strings, then sets
            // MainActivity.skipLogin before moving to the completion screen. onResume sets the
            // flag back to false if this screen comes to the front again.
            DbHelper.getInstance(CloudLoginActivity.this).setCloudMainAcctInfo("", "", "", "", "");
            AppApplication.getInstance();
            MainActivity.skipLogin = true;

            Intent i = new Intent(CloudLoginActivity.this, WizardSetupCompleteActivity.class);
            startActivity(i);
        }
    };

    /**
     * Branches on the "statusCode" extra. 0 means success, -1 a failed login, -2 an account not
     * yet activated, -99 already logged in, and any other value a network error. If the extra is
     * missing, the default of -1 shows the failed-login alert.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int statusCode = intent.getIntExtra("statusCode", -1);

            if (statusCode == 0) {
                // success

                if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                    // For the package name tested here, the reply carries one account as JSON
                    // under the "you" extra. Its id, name and email are stored with the phone
                    // number and password. If the extra is absent, saving and uploading are
                    // skipped, but the completion screen is still started.
                    String strJson = intent.getStringExtra("you");
                    if (strJson != null) {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonData = parser.parse(strJson).getAsJsonObject();

                        String id = jsonData.get("id").getAsString();
                        String strName = jsonData.get("name").getAsString();
                        String email = jsonData.get("email").getAsString();
                        Log.e(TAG, "login - name:" + strName + ", email: " + email);

                        DbHelper dbhelper = DbHelper.getInstance(CloudLoginActivity.this);
                        dbhelper.setCloudMainAcctInfo(id, fullPhoneNo, password, strName, email);

                        // Reads the baby details saved on this device and uploads them with the
                        // new credentials. The birthday is first turned into milliseconds by
                        // Util.convertBdayToMillisecond. The photo upload then runs in its own
                        // task.
                        String name = dbhelper.getBabyName();
                        String gender = dbhelper.getBabyGender();
                        long birthday = Util.convertBdayToMillisecond(dbhelper.getBabyBirthday());

                        CloudUtil.getInstance(CloudLoginActivity.this).uploadBabyInfo(fullPhoneNo, password, name, gender, birthday);
                        new UploadPhotoAsyncTask().execute();
                    }
                    Intent i = new Intent(CloudLoginActivity.this, WizardSetupCompleteActivity.class);
                    startActivity(i);
                } else {
                    // For other packages the reply is a JSON array of accounts under "users". Each
                    // object is copied into a map holding only the keys it contains, so a missing
                    // key reads back as null.
                    String strJson = intent.getStringExtra("users");

                    JsonParser parser = new JsonParser();
                    JsonArray jsonData = parser.parse(strJson).getAsJsonArray();

                    // Cleared before refilling so that repeated successful replies do not add
                    // duplicate rows.
                    listData.clear();
                    if (jsonData != null) {
                        for (int i = 0; i < jsonData.size(); i++) {
                            JsonObject jo = jsonData.get(i).getAsJsonObject();

                            Map<String, String> userMap = new HashMap<String, String>();
                            if (jo.has("id"))
                                userMap.put("id", jo.get("id").getAsString());
                            if (jo.has("phone_number"))
                                userMap.put("phone_number", jo.get("phone_number").getAsString());
                            if (jo.has("name"))
                                userMap.put("name", jo.get("name").getAsString());
                            if (jo.has("email"))
                                userMap.put("email", jo.get("email").getAsString());
                            if (jo.has("subscription_end_date"))
                                userMap.put("subscription_end_date", jo.get("subscription_end_date").getAsString());
                            if (jo.has("expired"))
                                userMap.put("expired", jo.get("expired").getAsString());
                            if (jo.has("baby_name"))
                                userMap.put("baby_name", jo.get("baby_name").getAsString());
                            if (jo.has("baby_gender"))
                                userMap.put("baby_gender", jo.get("baby_gender").getAsString());
                            if (jo.has("baby_birthday"))
                                userMap.put("baby_birthday", jo.get("baby_birthday").getAsString());
                            if (jo.has("mat_model"))
                                userMap.put("mat_model", jo.get("mat_model").getAsString());
                            if (jo.has("mat_version"))
                                userMap.put("mat_version", jo.get("mat_version").getAsString());

                            listData.add(userMap);
                        }
                    }

                    // Tells the list view that listData changed. This branch does not make
                    // layoutMainUserList visible; showAccessoryWindow does that.
                    mainUserAdapter.notifyDataSetChanged();

                    // The first account is selected automatically. If its "expired" value is "1",
                    // the method stops here without saving anything or changing screens.
                    Map<String, String> userMap = listData.get(0);
                    if (userMap.get("expired").equalsIgnoreCase("1")) {
                        return;
                    }

                    // Saves the credentials and marks the wizard as complete (1) before copying
                    // the account fields.
                    DbHelper dbhelper = DbHelper.getInstance(CloudLoginActivity.this);
                    dbhelper.updateCloudAccessAccount(fullPhoneNo, password);
                    dbhelper.setWizardComplete(1);

                    // HashMap iteration order is not fixed, but each key is handled on its own, so
                    // order does not matter. Keys with no branch, such as email, expired and
                    // subscription_end_date, are skipped.
                    AppApplication app = AppApplication.getInstance();
                    Iterator<String> iterator = userMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();
                        String value = userMap.get(key);

                        if (key.equals("baby_name")) {
                            app.setBabyName(value);
                        } else if (key.equals("mat_version")) {
                            app.setSleepmatVersion(value);
                        } else if (key.equals("baby_gender")) {
                            // An empty gender string is skipped. Otherwise the text is parsed as
                            // an int, so "1" is stored as 1.
                            if (value != null && !value.isEmpty())
                                app.setBabyGender(Integer.parseInt(value));
                        } else if (key.equals("baby_birthday")) {
                            // The value is milliseconds since the epoch, read in the device's
                            // default time zone. Calendar.MONTH counts from 0, hence the +1: a
                            // month field of 2 is written as 3. Parts are joined with "/" and are
                            // not zero-padded.
                            int[] x = new int[3];

                            Long time = Long.parseLong(value);
                            Calendar cal = GregorianCalendar.getInstance();
                            cal.setTimeInMillis(time);
                            x[0] = cal.get(Calendar.YEAR);
                            x[1] = cal.get(Calendar.MONTH) + 1;
                            x[2] = cal.get(Calendar.DATE);

                            app.setBabyBirthday(x[0] + "/" + x[1] + "/" + x[2]);
                        } else if (key.equals("mat_model")) {
                            app.setSleepmatModel(value);
                        } else if (key.equals("name")) {
                            app.setMainAccountName(value);
                        } else if (key.equals("id")) {
                            dbhelper.setMainAccountId(value);
                        } else if (key.equals("phone_number")) {
                            dbhelper.setMainAccount(value);
                        }
                    }

                    // Setting this flag means the consent section is hidden and the consent check
                    // is skipped on later visits.
                    SharedPrefUtils.saveData(CloudLoginActivity.this, "STS_SHARED_PREFERENCES_POLICY", true);

                    // An exact match on this package name opens MainActivity. Any other package
                    // goes to the setup-complete screen.
                    if (getPackageName().equals("com.solnolix.osts200Access")) {
                        Intent i = new Intent(CloudLoginActivity.this, MainActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(CloudLoginActivity.this, WizardSetupCompleteActivity.class);
                        startActivity(i);
                    }
                }

            } else if (statusCode == -1) {
                // failed
                Log.e(TAG, "FAILED -17171717");
                // Marks an alert as shown, then builds the wizard alert through Util with the
                // login-failed text and makes it visible.
                isAlertShown = true;

                LinearLayout alertLayout = Util.initializeAlertLayoutForWizardSetup(CloudLoginActivity.this, getResources().getString(R.string.cloud_msg_login_failed));
                alertLayout.setVisibility(RelativeLayout.VISIBLE);
            } else if (statusCode == -2) {
                // failed - not activated yet
                layoutPendingActivation = (LinearLayout) findViewById(R.id.layout_pending_activation);

                LinearLayout layoutRoundDialog = (LinearLayout) findViewById(R.id.layout_round_corner_activation);
                LinearLayout layoutRectangleDialog = (LinearLayout) findViewById(R.id.layout_rectangle_corner_activation);
                Util.updateThemePopup(layoutRoundDialog, layoutRectangleDialog);

                layoutPendingActivation.setVisibility(RelativeLayout.VISIBLE);

                TextView text = (TextView) findViewById(R.id.text_pending_activation);
                FontUtil.setFont(CloudLoginActivity.this, text, FontUtil.FontType.REGULAR, 21, "#000000");

                // Kept in a field because resendActivationReceiver restores its alpha once a
                // resend succeeds.
                btnResend = (Button) layoutPendingActivation.findViewById(R.id.btn_resend);
                FontUtil.setFont(CloudLoginActivity.this, btnResend, FontUtil.FontType.REGULAR, 20);
                btnResend.getBackground().setAlpha(255);

                btnResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnResend.getBackground().setAlpha(128);

                        // Resends activation for the number from the last login attempt. The
                        // result comes back as a RESEND_ACTIVATION broadcast.
                        CloudUtil.getInstance(CloudLoginActivity.this).resendActivation(fullPhoneNo);
                    }
                });

                Button btnCancel = (Button) layoutPendingActivation.findViewById(R.id.btn_cancel);
                FontUtil.setFont(CloudLoginActivity.this, btnCancel, FontUtil.FontType.REGULAR, 20);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutPendingActivation.setVisibility(RelativeLayout.INVISIBLE);
                    }
                });

                // The login button returns to full alpha so the user can try again after
                // activating.
                btnLogin.getBackground().setAlpha(255);

            } else if (statusCode == -99) {
                Log.e(TAG, "FAILED -99");
                // Shows the already-logged-in message using the same alert builder.
                isAlertShown = true;

                LinearLayout alertLayout = Util.initializeAlertLayoutForWizardSetup(CloudLoginActivity.this, getResources().getString(R.string.cloud_msg_already_logged_in));
                alertLayout.setVisibility(RelativeLayout.VISIBLE);
            } else {
                Log.e(TAG, "FAILED exception");
                // Any status not handled above falls through to the network-error alert.
                isAlertShown = true;

                LinearLayout alertLayout = Util.initializeAlertLayoutForWizardSetup(CloudLoginActivity.this, getResources().getString(R.string.network_error));
                alertLayout.setVisibility(RelativeLayout.VISIBLE);
            }
        }
    };

    /**
     * Handles the reply to the resend request. It uses btnResend and layoutPendingActivation,
     * which are assigned only in the -2 branch above, the one place that wires up the resend
     * button.
     */
    BroadcastReceiver resendActivationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int statusCode = intent.getIntExtra("statusCode", -1);

            // On success, restores the resend button and hides the popup. Any other status shows
            // the network-error alert.
            if (statusCode == 0) {
                // success
                btnResend.getBackground().setAlpha(255);
                layoutPendingActivation.setVisibility(RelativeLayout.INVISIBLE);
            } else {
                // failed
                Log.e(TAG, "resend failed!");
                isAlertShown = true;

                LinearLayout alertLayout = Util.initializeAlertLayoutForWizardSetup(CloudLoginActivity.this, getResources().getString(R.string.network_error));
                alertLayout.setVisibility(RelativeLayout.VISIBLE);
            }
        }
    };

    /**
     * Sets the content view before any findViewById call. It starts a region lookup whose answer
     * is a GET_REGION broadcast for detectCountryCode. It then wires up the views, restores
     * remembered input, and shows any alert requested by the launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_cloud_login);

        CloudUtil.getInstance(this)._getRegion();

        // getPreferences gives a preferences file private to this activity. The editor created
        // here is reused by every login click.
        sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        TextView text = (TextView) findViewById(R.id.label_title);
        FontUtil.setFont(CloudLoginActivity.this, text, FontUtil.FontType.BOLD, 26);

        text = (TextView) findViewById(R.id.label_phone_number);
        FontUtil.setFont(CloudLoginActivity.this, text, FontUtil.FontType.REGULAR, 22);
        textPhoneNumber = (EditText) findViewById(R.id.text_phone_number);

        text = (TextView) findViewById(R.id.label_password);
        FontUtil.setFont(CloudLoginActivity.this, text, FontUtil.FontType.REGULAR, 22);
        textPassword = (EditText) findViewById(R.id.text_password);


        TextView labelRemember = (TextView) findViewById(R.id.label_remember);
        FontUtil.setFont(CloudLoginActivity.this, labelRemember, FontUtil.FontType.REGULAR, 18);
        rememberMe = (Switch) findViewById(R.id.remember_me);

        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(btnLoginClickListener);
        FontUtil.setFont(CloudLoginActivity.this, btnLogin, FontUtil.FontType.REGULAR, 22);
        btnLogin.getBackground().setAlpha(255);

        llPrivacyPolicy = (LinearLayout) findViewById(R.id.llPrivacyPolicy);
        checkbox = findViewById(R.id.cbPrivacyPolicy);
        checkbox.setOnCheckedChangeListener(checkedChangeListener);

        tvPrivacyPolicyHint = findViewById(R.id.tvPrivacyPolicyHint);
        findViewById(R.id.rlPPAgreement).setOnClickListener(onAgreePrivacyPolicyClick);
        // Once the stored policy flag is true, the consent section is hidden (GONE) so it takes up
        // no space.
        boolean polSts = SharedPrefUtils.getBooleanData(this, "STS_SHARED_PREFERENCES_POLICY");
        llPrivacyPolicy.setVisibility(polSts ? View.GONE : View.VISIBLE);

        findViewById(R.id.label_privacy).setOnClickListener(Util.onPrivacyPolicyClickListener);

        // The register button is shown and wired only for this package name.
        if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
            Button btnRegisterAccount = (Button) findViewById(R.id.btn_register_account);
            btnRegisterAccount.setVisibility(View.VISIBLE);
            btnRegisterAccount.setOnClickListener(btnRegisterAccountClickListener);
            FontUtil.setFont(CloudLoginActivity.this, btnRegisterAccount, FontUtil.FontType.REGULAR, 18);
        }

        Button btnForgetPassword = (Button) findViewById(R.id.btn_forget_password);
        btnForgetPassword.setOnClickListener(btnForgetPasswordClickListener);
        FontUtil.setFont(CloudLoginActivity.this, btnForgetPassword, FontUtil.FontType.REGULAR, 18);

        Button btnSkipLogin = (Button) findViewById(R.id.btn_skip_login);
        btnSkipLogin.setOnClickListener(btnSkipLoginListener);
        FontUtil.setFont(CloudLoginActivity.this, btnSkipLogin, FontUtil.FontType.REGULAR, 18);

        // Outside this package the skip button is made INVISIBLE, so it still keeps its space in
        // the layout.
        if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
            appType = "sts200";
        } else {
            btnSkipLogin.setVisibility(View.INVISIBLE);
        }

        // Tapping the country field opens the picker with request code 0. The choice comes back
        // through onActivityResult.
        textCountryCode = (EditText) findViewById(R.id.text_country_code);
        textCountryCode.setText(countrySelected);
        textCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CloudLoginActivity.this, CountryCodeActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        pageBackground = (LinearLayout) findViewById(R.id.page_background);

        mIMEMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Builds the adapter before onResume registers the receivers, because the LOGIN_USER
        // handler calls mainUserAdapter.
        initLayoutMainUserList();

        // retrieve remember me info
        String rememberYes = sharedPref.getString("login_remember", "no");
        if (rememberYes.equalsIgnoreCase("yes")) {
            rememberMe.setChecked(true);

            textPhoneNumber.setText(sharedPref.getString("login_phone", ""));
            textPassword.setText(sharedPref.getString("login_password", ""));

            // The stored index points into country_code_array and is 42 when nothing was saved.
            countryIndex = sharedPref.getInt("login_country", 42);

            countrySelected = getResources().getStringArray(R.array.country_code_array)[countryIndex];

            // If the entry has '(', the code is the text between the first '(' and the first ')':
            // an entry such as "Name (44)" gives "44".
            int indexOfLeftParentheses = countrySelected.indexOf('(');
            int indexOfRightParentheses = countrySelected.indexOf(')');
            if (indexOfLeftParentheses != -1) {
                countryCode = countrySelected.substring(indexOfLeftParentheses + 1, indexOfRightParentheses);
                textCountryCode.setText(countrySelected);
            } else {
                // If the entry has no '(', the name runs from three characters after ')' up to,
                // but not including, the last character. The code runs from index 1 up to two
                // characters before ')'.
                countryName = countrySelected.substring(indexOfRightParentheses + 3, countrySelected.length() - 1);
                countryCode = countrySelected.substring(1, (indexOfRightParentheses - 1));
                textCountryCode.setText(countrySelected);
            }
        }

        // check for error messages passed in with the intent
        Intent intent = this.getIntent();
        if (intent != null) {
            Log.e(TAG, "intent is not null");

            // The launching intent can request alerts. LOGIN_STATUS -99 and -97 and NETWORK_ERROR
            // are tested in separate ifs, so more than one alert can be built, in that order.
            int loginStatus = intent.getIntExtra("LOGIN_STATUS", 0);
            boolean networkError = intent.getBooleanExtra("NETWORK_ERROR", false);
            Log.e(TAG, "network error:" + networkError);

            Log.e(TAG, "loginStatus : " + loginStatus);

            if (loginStatus == -99) {
                isAlertShown = true;

                LinearLayout alertLayout = Util.initializeAlertLayoutForWizardSetup(CloudLoginActivity.this, getResources().getString(R.string.cloud_msg_already_logged_in));
                alertLayout.setVisibility(RelativeLayout.VISIBLE);
            }
            if (loginStatus == -97) {
                isAlertShown = true;

                LinearLayout alertLayout = Util.initializeAlertLayoutForWizardSetup(CloudLoginActivity.this, getResources().getString(R.string.cloud_msg_already_registered_mat));
                alertLayout.setVisibility(RelativeLayout.VISIBLE);
            }

            if (networkError) {
                isAlertShown = true;

                LinearLayout alertLayout = Util.initializeAlertLayoutForWizardSetup(CloudLoginActivity.this, getResources().getString(R.string.network_error));
                alertLayout.setVisibility(RelativeLayout.VISIBLE);
            }
        }
    }

    /**
     * Uses the detected region to pick the country entry. It does nothing when the intent is null
     * or when Remember me is on, so a remembered country is not replaced.
     */
    BroadcastReceiver detectCountryCode = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // a remembered country is kept rather than the detected one
            if (intent == null || rememberMe.isChecked()) {
                return;
            }

            String country = intent.getStringExtra("country");

            // entries without a code in parentheses get an empty code
            int pos = -1, pos2 = -1;
            String code = "", name;
            String[] strCodeArray = getResources().getStringArray(R.array.country_code_array);
            // The first entry whose text contains the "country" extra anywhere is chosen. Its
            // parenthesised code is taken when present, and an empty code otherwise.
            for (int i = 0; i < strCodeArray.length; i++) {
                String codeFull = strCodeArray[i];
                name = codeFull;

                pos = codeFull.indexOf('(');
                pos2 = codeFull.indexOf(')');
                if (pos != -1) {
                    code = codeFull.substring(pos + 1, pos2);
                } else {
                    code = "";
                }
                // This is a substring match, so a short value can match an earlier entry whose
                // name merely contains it.
                pos = name.indexOf(country);
                if (pos > -1) {
                    countryIndex = i;
                    countryCode = code;
                    countrySelected = codeFull;
                    textCountryCode.setText(countrySelected);

                    break;
                }
            }
        }
    };

    /**
     * Sets up the account overlay hidden. The cancel button hides it again, and the adapter is
     * bound to the shared listData.
     */
    private void initLayoutMainUserList() {
        layoutMainUserList = (LinearLayout) findViewById(R.id.layout_main_user_list);
        layoutMainUserList.setVisibility(View.INVISIBLE);

        TextView title = (TextView) findViewById(R.id.text_select_accessory);
        FontUtil.setFont(CloudLoginActivity.this, title, FontUtil.FontType.REGULAR, 20, "#000000");
        title.setTransformationMethod(null);
        title.setText(getResources().getString(R.string.select_an_accessory));

        Button btnCancel = (Button) findViewById(R.id.btn_cancel_accessory);
        FontUtil.setFont(CloudLoginActivity.this, btnCancel, FontUtil.FontType.REGULAR, 20, "#0000FF");
        btnCancel.setTransformationMethod(null);
        btnCancel.setText(getResources().getString(R.string.button_cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutMainUserList.setVisibility(View.INVISIBLE);
            }
        });

        mainUserAdapter = new MainUserAdapter(this, listData);

        listViewMainUserList = (ListView) findViewById(R.id.listView_bluetooth_list);
        listViewMainUserList.setAdapter(mainUserAdapter);
        // Does the same copying as the automatic choice in broadcastReceiver, but for the tapped
        // row. Expired rows ("1") are ignored, and this path does not set the policy flag.
        listViewMainUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> userMap = listData.get(position);
                if (userMap.get("expired").equalsIgnoreCase("1")) {
                    return;
                }

                DbHelper dbhelper = DbHelper.getInstance(CloudLoginActivity.this);
                // Saves the credentials from the most recent login attempt, not values taken from
                // the tapped row.
                dbhelper.updateCloudAccessAccount(fullPhoneNo, password);
                dbhelper.setWizardComplete(1);

                AppApplication app = AppApplication.getInstance();
                Iterator<String> iterator = userMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = userMap.get(key);

                    if (key.equals("baby_name")) {
                        app.setBabyName(value);
                    } else if (key.equals("mat_version")) {
                        app.setSleepmatVersion(value);
                    } else if (key.equals("baby_gender")) {
                        if (value != null && !value.isEmpty())
                            app.setBabyGender(Integer.parseInt(value));
                    } else if (key.equals("baby_birthday")) {
                        int[] x = new int[3];

                        Long time = Long.parseLong(value);
                        Calendar cal = GregorianCalendar.getInstance();
                        cal.setTimeInMillis(time);
                        x[0] = cal.get(Calendar.YEAR);
                        x[1] = cal.get(Calendar.MONTH) + 1;
                        x[2] = cal.get(Calendar.DATE);

                        app.setBabyBirthday(x[0] + "/" + x[1] + "/" + x[2]);
                    } else if (key.equals("mat_model")) {
                        app.setSleepmatModel(value);
                    } else if (key.equals("name")) {
                        app.setMainAccountName(value);
                    } else if (key.equals("id")) {
                        dbhelper.setMainAccountId(value);
                    } else if (key.equals("phone_number")) {
                        dbhelper.setMainAccount(value);
                    }
                }

                if (getPackageName().equals("com.solnolix.osts200Access")) {
                    Intent i = new Intent(CloudLoginActivity.this, MainActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(CloudLoginActivity.this, WizardSetupCompleteActivity.class);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Empties the list, refreshes the adapter, and shows the overlay. The touch listener returns
     * true, so every touch on the overlay is consumed and the views beneath never receive it.
     */
    public void showAccessoryWindow() {
        listData.clear();
        mainUserAdapter.notifyDataSetChanged();

        layoutMainUserList.setVisibility(View.VISIBLE);

        layoutMainUserList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Inner, non-static adapter, so setSelectedIndex writes the activity's selectedIndex field.
     * data is the activity's own listData, not a copy.
     */
    public class MainUserAdapter extends BaseAdapter {
        public static final String TAG = "MainUserAdapter";

        Activity activity;
        List<Map<String, String>> data;

        public MainUserAdapter(Activity a, List<Map<String, String>> items) {
            activity = a;
            data = items;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        public Map<String, String> getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Always returns 0. The row click looks up data by position, not by id.
            return 0;
        }

        /**
         * Only stores the index. Rows show the change the next time getView runs.
         */
        public void setSelectedIndex(int ind) {
            selectedIndex = ind;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is passed in. Otherwise it inflates
            // row_accessory_window without a parent.
            View vi = convertView;

            Map<String, String> userMap = getItem(position);

            final String name = userMap.get("name");
            final String phoneNumber = userMap.get("phone_number");
            String expired = userMap.get("expired");

            if (vi == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.row_accessory_window, null);
            }

            TextView tvName = (TextView) vi.findViewById(R.id.text_bluetooth_name);

            // Expired accounts (value "1") get the expired-account text appended after the name
            // and number.
            if (!expired.equalsIgnoreCase("1"))
                tvName.setText(name + " (" + phoneNumber + ")");
            else
                tvName.setText(name + " (" + phoneNumber + ") **" + getString(R.string.cloud_account_expired));

            // Hidden first because a recycled row may still have a visible bar from another
            // position.
            ProgressBar progressBar = (ProgressBar) vi.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);
            if (selectedIndex == position) {
                progressBar.setVisibility(View.VISIBLE);
            }

            return vi;
        }
    }

    /**
     * Only one request code (0) is ever used, so it is not checked. On RESULT_OK the picker's
     * extras replace the current country, with index 42 as the default. A cancelled pick keeps the
     * earlier selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (resultCode == Activity.RESULT_OK) {
            countrySelected = returnedIntent.getStringExtra("COUNTRY_SELECTED");
            countryCode = returnedIntent.getStringExtra("COUNTRY_CODE");
            countryName = returnedIntent.getStringExtra("COUNTRY_NAME");
            countryIndex = returnedIntent.getIntExtra("COUNTRY_INDEX", 42);

            Log.e(TAG, "countrySelected:" + countrySelected + ", countryCode: " + countryCode + ", countryName: " + countryName);

            textCountryCode.setText(countrySelected);
        }
    }

    /**
     * Trims both fields and stores them as a side effect. Empty or whitespace-only input shows the
     * invalid-information alert, restores the login button to full alpha, and returns false.
     */
    private boolean validateInput() {
        phoneNumber = textPhoneNumber.getText().toString().trim();
        password = textPassword.getText().toString().trim();

        if (phoneNumber.isEmpty() || password.isEmpty()) {
            isAlertShown = true;

            LinearLayout alertLayout = Util.initializeAlertLayoutForWizardSetup(CloudLoginActivity.this, getResources().getString(R.string.cloud_invalid_information));
            alertLayout.setVisibility(RelativeLayout.VISIBLE);

            btnLogin.getBackground().setAlpha(255);
            return false;
        }

        return true;
    }

    /**
     * Runs on every resume, so a theme change made on another screen shows up here when the user
     * returns.
     */
    private void updateTheme() {
        Util.updateThemePage(CloudLoginActivity.this, pageBackground);

        LinearLayout layoutRoundDialog = (LinearLayout) findViewById(R.id.layout_round_corner);
        LinearLayout layoutRectangleDialog = (LinearLayout) findViewById(R.id.layout_rectangle_corner);
        Util.updateThemePopup(layoutRoundDialog, layoutRectangleDialog);
    }

    /**
     * Clears the skip flag set by the skip-login click. It then registers the three receivers that
     * onPause unregisters, so each registration is matched in pairs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        MainActivity.skipLogin = false;

        updateTheme();
        registerAppReceiver(broadcastReceiver, new IntentFilter("LOGIN_USER"));
        registerAppReceiver(resendActivationReceiver, new IntentFilter("RESEND_ACTIVATION"));
        registerAppReceiver(detectCountryCode, new IntentFilter("GET_REGION"));
    }

    /**
     * From API 33 (TIRAMISU) on, registers with RECEIVER_NOT_EXPORTED, so broadcasts from other
     * apps are not delivered. Older versions use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Must stay in step with onResume: unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(resendActivationReceiver);
        unregisterReceiver(detectCountryCode);
    }

    /**
     * The override does nothing, so Back leaves the user on this screen. Leaving happens only
     * through the buttons or a successful login.
     */
    @Override
    public void onBackPressed() {
        // to disable back button
        return;
    }
}
