/*
 * Final wizard page. It styles the labels and applies the theme on each resume. When Go is tapped
 * it records the wizard as complete, sets two static values and opens MainActivity. Back is
 * disabled.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;

public class WizardSetupCompleteActivity extends Activity {
    private static final String TAG = " WizardSetupComplete";
    Button btnGo;
    LinearLayout pageBackground;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_setup_complete);

        TextView labelTitle = findViewById(R.id.label_title);
        FontUtil.setFont(this, labelTitle, FontUtil.FontType.BOLD, 26);

        TextView label1 = findViewById(R.id.label_1);
        FontUtil.setFont(this, label1, FontUtil.FontType.REGULAR, 22);

        TextView label2 = findViewById(R.id.label_2);
        FontUtil.setFont(this, label2, FontUtil.FontType.REGULAR, 22);

        btnGo = findViewById(R.id.btn_go);
        btnGo.setOnClickListener(btnGoClickListener);
        FontUtil.setFont(this, btnGo, FontUtil.FontType.REGULAR, 22);
        // The button starts at full opacity; the click handler drops it to 128 so the tapped
        // button shows as dimmed.
        btnGo.getBackground().setAlpha(255);

        pageBackground = findViewById(R.id.page_background);

        Log.e("TEMPERATURE","login, setup complete:"+AppApplication.getInstance().getTemperatureFormat());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied in onResume rather than onCreate, so a theme change made elsewhere shows when
        // the page comes back to the front.
        updateTheme();
    }

    private void updateTheme(){
        Util.updateThemePage(this, pageBackground);
    }

    View.OnClickListener btnGoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.e(TAG, "MainActivity.fromWizard 2: " + MainActivity.fromWizard);

            // Stores completion as 1 in the database before MainActivity opens; 1 is the value the
            // start page compares getWizardComplete() against.
            AppApplication.db.setWizardComplete(1);

            btnGo.getBackground().setAlpha(128);
            // previousPage is 5 for the "com.solnolix.osts200Access" package and 1 for any other.
            AppApplication.previousPage = 1;
            if (getPackageName().equals("com.solnolix.osts200Access")) {
                AppApplication.previousPage = 5;
            }

            // Both static values are set before MainActivity starts, so they are in place when it
            // is created.
            AppApplication.buttonState = 1;
            Intent intent = new Intent(WizardSetupCompleteActivity.this, MainActivity.class);
            startActivity(intent);
        }
    };

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this page
    }
}
