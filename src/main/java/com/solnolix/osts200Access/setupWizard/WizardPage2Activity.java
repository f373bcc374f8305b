/*
 * Second page of the setup wizard. It shows a title and one label, and links Prev to
 * WizardPage1Activity and Next to WizardPage3Activity. Each move starts a new activity without
 * finish(), and the hardware back key is ignored.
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

public class WizardPage2Activity extends Activity {

  View.OnClickListener btnNextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(WizardPage2Activity.this, WizardPage3Activity.class);
      startActivity(intent);
    }
  };

  /**
   * Starting page 1 again creates a new instance, which reruns its temperature format reset and
   * photo check.
   */
  View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(WizardPage2Activity.this, WizardPage1Activity.class);
      startActivity(intent);
    }
  };

  /**
   * Only fonts and navigation are set up; this page reads and writes no stored settings.
   */
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.activity_wizard_page2);

    FontUtil.setFont(this, (TextView) findViewById(R.id.label_title), FontUtil.FontType.BOLD, 26);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_1), FontUtil.FontType.REGULAR, 22);

    ((Button) findViewById(R.id.btn_prev)).setOnClickListener(btnPrevClickListener);
    ((Button) findViewById(R.id.btn_next)).setOnClickListener(btnNextClickListener);
  }

  /**
   * Back is ignored so navigation stays on the Prev and Next buttons.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }
}
