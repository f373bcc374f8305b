/*
 * Shows the wizard page that follows a successful mat connection, with styled labels and two
 * buttons: Previous reopens WizardPage4Activity and Next opens WizardMatNameActivity. Back is
 * disabled, so these buttons are the only way off the page.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;

public class WizardPage5Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_page5);

        TextView labelTitle = findViewById(R.id.label_title);
        FontUtil.setFont(this, labelTitle, FontUtil.FontType.BOLD, 26);

        TextView label1 = findViewById(R.id.label_1);
        FontUtil.setFont(this, label1, FontUtil.FontType.REGULAR, 22);

        TextView label2 = findViewById(R.id.label_2);
        FontUtil.setFont(this, label2, FontUtil.FontType.REGULAR, 22);

        Button btnPrev = findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(btnPrevClickListener);

        Button btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(btnNextClickListener);
    }

    View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This starts a new page-4 instance. If the mat is still connected (neither
            // NOT_CONNECTED nor CONNECTING), that page's onCreate opens this page again.
            Intent intent = new Intent(WizardPage5Activity.this, WizardPage4Activity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener btnNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(WizardPage5Activity.this, WizardMatNameActivity.class);
            startActivity(intent);
        }
    };

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this page
    }
}
