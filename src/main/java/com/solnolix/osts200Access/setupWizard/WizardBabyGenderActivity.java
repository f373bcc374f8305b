/*
 * Offers two buttons that store the baby gender and close the screen. The male button stores 1 and
 * the female button stores 0. Both backgrounds start fully opaque, and the pressed one is dimmed
 * just before finishing. Back is ignored, so leaving the screen means picking one of the two.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;

public class WizardBabyGenderActivity extends Activity {
    Button btnMale;
    Button btnFemale;

    View.OnClickListener btnMaleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An alpha of 128 out of 255 shows the pressed button at about half opacity while the
            // screen closes.
            btnMale.getBackground().setAlpha(128);
            AppApplication.db.setBabyGender(1);
            finish();
        }
    };

    View.OnClickListener btnFemaleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnFemale.getBackground().setAlpha(128);
            AppApplication.db.setBabyGender(0);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_baby_gender);
        //labels
        final TextView labelTitle = findViewById(R.id.label_title);
        FontUtil.setFont(this, labelTitle, FontUtil.FontType.BOLD, 26);

        final TextView labelGender = findViewById(R.id.label_enter_gender);
        FontUtil.setFont(this, labelGender, FontUtil.FontType.REGULAR, 22);

        btnMale = findViewById(R.id.btn_gender_male);
        FontUtil.setFont(this, btnMale, FontUtil.FontType.REGULAR, 22);
        btnMale.setOnClickListener(btnMaleClickListener);

        btnFemale = findViewById(R.id.btn_gender_female);
        FontUtil.setFont(this, btnFemale, FontUtil.FontType.REGULAR, 22);
        btnFemale.setOnClickListener(btnFemaleClickListener);

        // Both backgrounds are reset to full opacity each time the screen is created, so a dimmed
        // state never carries into a fresh screen.
        btnMale.getBackground().setAlpha(255);
        btnFemale.getBackground().setAlpha(255);
    }

    @Override
    public void onBackPressed() {
        // The empty override keeps the screen open until a gender has been stored.
        return;
    }
}
