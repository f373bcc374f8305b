/*
 * Shows a privacy-policy consent screen that blocks progress until the checkbox is ticked. Tapping
 * the agreement row toggles the checkbox. The next button either turns the hint text red, or
 * records consent and the app version name and then moves on. It opens the cloud login screen when
 * no main account id is stored and login is not skipped, and the main screen otherwise. Both
 * branches clear MainActivity.fromWizard before starting the next activity, and the back key is
 * ignored, so the next button is the only way forward.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.SharedPrefUtils;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;

public class UpgradedActivity extends Activity {
    public static final String TAG = "WizardPage1Activity";

    private TextView tvPrivacyPolicyHint;
    private CheckBox checkbox;

    /**
     * Only logs the new checked state; the consent decision is read straight from the checkbox
     * when next is pressed.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            Log.e("checkedChangeListener", String.valueOf(isChecked));
        }
    };

    /**
     * A tap anywhere on the agreement row flips the checkbox through setChecked, which also fires
     * the logging listener above.
     */
    View.OnClickListener onAgreePrivacyPolicyClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            checkbox.setChecked(!checkbox.isChecked());
        }
    };

    View.OnClickListener btnNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the box is unchecked, the hint is recoloured and nothing is saved, so the user
            // stays on this screen.
            if (!checkbox.isChecked()) {
                tvPrivacyPolicyHint.setTextColor(getResources().getColor(R.color.red));
            } else {
                // The consent flag is stored before navigation, so it is already saved whichever
                // screen opens next.
                SharedPrefUtils.saveData(UpgradedActivity.this, "STS_SHARED_PREFERENCES_POLICY", true);
                Util.saveVersionName(UpgradedActivity.this);
                // An empty main account id means no cloud account is stored. Even then, login is
                // bypassed when MainActivity.skipLogin is set.
                if (AppApplication.getInstance().getMainAccountId().length() == 0
                        && !MainActivity.skipLogin) {
                    Log.e(TAG, "package sts200 CloudLoginActivity");
                    MainActivity.fromWizard = false;
                    Intent intent = new Intent(UpgradedActivity.this, CloudLoginActivity.class);
                    startActivity(intent);
                } else {
                    Log.e(TAG, "package sts200 MainActivity");
                    MainActivity.fromWizard = false;
                    Intent intent = new Intent(UpgradedActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgraded);
        //label
        final TextView labelTitle = findViewById(R.id.label_title);
        FontUtil.setFont(this, labelTitle, FontUtil.FontType.BOLD, 26);

        final Button btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(btnNextClickListener);

        checkbox = findViewById(R.id.cbPrivacyPolicy);
        checkbox.setOnCheckedChangeListener(checkedChangeListener);

        tvPrivacyPolicyHint = findViewById(R.id.tvPrivacyPolicyHint);
        View rlPPAgreement = findViewById(R.id.rlPPAgreement);
        rlPPAgreement.setOnClickListener(onAgreePrivacyPolicyClick);

        TextView onPrivacyPolicy = findViewById(R.id.label_privacy);
        onPrivacyPolicy.setOnClickListener(Util.onPrivacyPolicyClickListener);

    }

    @Override
    public void onBackPressed() {
        // The empty override swallows the back key, so this screen cannot be left without giving
        // consent.
        return;
    }
}
