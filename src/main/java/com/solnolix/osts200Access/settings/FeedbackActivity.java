/*
 * Collects a free-text feedback message and sends it to the cloud with the credentials of the
 * account chosen by package name. A submit click trims and checks the text, then calls
 * CloudUtil.addFeedback. The result arrives as an "ADD_FEEDBACK" broadcast, handled by
 * cloudBroadcastReceiver, which is registered only between onResume and onPause. A statusCode of 0
 * shows a thank-you alert that includes the returned feedback id and leads to SettingsActivity.
 * Any other status shows a network error.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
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
import com.solnolix.osts200Access.database.DbHelper;

public class FeedbackActivity extends Activity {
    
    public static final String TAG = "FeedbackActivity";
    
    Button btnSubmit;
    LinearLayout pageBackground;
    LinearLayout titleBackground;
    
    GestureDetector gestureDetector;
    DbHelper db = DbHelper.getInstance(FeedbackActivity.this);
    EditText textFeedback;
    InputMethodManager mIMEMgr;
    /**
     * Set by validateInput on every submit and read straight after by the submit listener when
     * validation passes.
     */
    String feedbackMessage;
    LinearLayout layoutAlert;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        
        Util.makeWindowAlwaysActive(getWindow());
        
        TextView titleLabel = (TextView) findViewById(R.id.textView_header_title);
        String titleName = getResources().getString(R.string.cloud_feedback);
        Util.setHeaderTextStyle(FeedbackActivity.this, titleLabel, titleName);

        Button backBtn = (Button) findViewById(R.id.btn_back);
        Util.setBackButton(FeedbackActivity.this, backBtn);
        Button infoBtn = (Button) findViewById(R.id.btn_info);
        infoBtn.setVisibility(View.INVISIBLE);

        TextView labelFeedback = (TextView) findViewById(R.id.label_feedback);
        FontUtil.setFont(this, labelFeedback, FontUtil.FontType.REGULAR, 20);

        textFeedback = (EditText) findViewById(R.id.text_feedback);
        textFeedback.setSelection(0);

        btnSubmit = (Button) findViewById(R.id.btn_submit);
        FontUtil.setFont(this, btnSubmit, FontUtil.FontType.REGULAR, 22);
        btnSubmit.setOnClickListener(btnSubmitClickListener);
        
        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        layoutAlert = Util.initializeAlertLayout(FeedbackActivity.this, getResources().getString(R.string.cloud_msg_thank_you_feedback));

        mIMEMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    View.OnClickListener btnSubmitClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            // The keyboard is closed before validation, whatever its outcome.
            mIMEMgr.hideSoftInputFromWindow(textFeedback.getWindowToken(), 0);

            if (validateInput()) {

                AppApplication app = AppApplication.getInstance();

                CloudUtil cloudUtil = CloudUtil.getInstance(FeedbackActivity.this);
                if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                    // Both branches send the main account id; only the account name and password
                    // depend on the package.
                    cloudUtil.addFeedback(app.getMainAccount(), app.getMainPassword(), app.getMainAccountId(), feedbackMessage);
                } else {
                    cloudUtil.addFeedback(app.getAccessAccount(), app.getAccessPassword(), app.getMainAccountId(), feedbackMessage);
                }
            }
        }
    };
    
    private boolean validateInput() {
        // Whitespace-only text trims to an empty string and is rejected with the
        // invalid-information alert.
        feedbackMessage = textFeedback.getText().toString().trim();

        if (feedbackMessage == null || feedbackMessage.isEmpty()) {
            Util.initializeAlertLayoutForWizardSetup(FeedbackActivity.this,
                    getResources().getString(R.string.cloud_invalid_information)).setVisibility(
                    View.VISIBLE);

            return false;
        }
        
        return true;
    }
    
    private void updateTheme() {
        Util.updateThemePage(FeedbackActivity.this, pageBackground);
        Util.updateThemeHeaderDetails(FeedbackActivity.this, titleBackground);
        LinearLayout layoutRound = (LinearLayout) findViewById(R.id.layout_round_corner);
        LinearLayout layoutRectangle = (LinearLayout) findViewById(R.id.layout_rectangle_corner);
        Util.updateThemePopup(layoutRound, layoutRectangle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        updateTheme();

        // Registered on every resume and removed in onPause, so each registration has a matching
        // removal. A result that arrives while the screen is paused is missed.
        registerAppReceiver(cloudBroadcastReceiver, new IntentFilter("ADD_FEEDBACK"));
    }
    
    /**
     * From Android 13 (TIRAMISU) the receiver is registered as not exported, so other apps cannot
     * deliver broadcasts to it. Older versions take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(cloudBroadcastReceiver);
    }
    
    /**
     * Left empty, so the hardware back key is ignored on this screen.
     */
    @Override
    public void onBackPressed() {
    }
    
    BroadcastReceiver cloudBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing statusCode counts as -1. Like every non-zero code, it takes the network
            // error branch.
            int statusCode = intent.getIntExtra("statusCode", -1);
            String feedbackId = intent.getStringExtra("feedbackId");

            if (statusCode == 0) {
                String message = getResources().getString(R.string.cloud_msg_thank_you_feedback);

                // feedbackId is passed as the format argument to the thank-you string. If the
                // extra is absent, the argument is null.
                Util.showAlertMessage(FeedbackActivity.this, String.format(message, feedbackId))
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // SettingsActivity is started without finishing this screen, so
                                // this screen stays on the back stack beneath it.
                                Intent intent = new Intent(FeedbackActivity.this, SettingsActivity.class);
                                startActivity(intent);
                            }
                        });
            } else {
                Util.initializeAlertLayoutForWizardSetup(FeedbackActivity.this,
                        getResources().getString(R.string.network_error)).setVisibility(
                        View.VISIBLE);
            }
        }
    };
    
}
