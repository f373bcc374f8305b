/*
 * Third page of the setup wizard. It shows a title and two labels, and links Prev to
 * WizardPage2Activity and Next to WizardPage4Activity. It stores nothing, no handler calls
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

public class WizardPage3Activity extends Activity {

  /**
   * Moves forward to page 4, which precedes the mat name step.
   */
  View.OnClickListener btnNextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(WizardPage3Activity.this, WizardPage4Activity.class);
      startActivity(intent);
    }
  };

  /**
   * Goes back by starting a new page 2 activity on top of the stack rather than returning to the
   * existing one.
   */
  View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(WizardPage3Activity.this, WizardPage2Activity.class);
      startActivity(intent);
    }
  };

  /**
   * Applies fonts to the title and both labels, then wires the two navigation buttons.
   */
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.activity_wizard_page3);

    FontUtil.setFont(this, (TextView) findViewById(R.id.label_title), FontUtil.FontType.BOLD, 26);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_1), FontUtil.FontType.REGULAR, 22);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_2), FontUtil.FontType.REGULAR, 22);

    ((Button) findViewById(R.id.btn_prev)).setOnClickListener(btnPrevClickListener);
    ((Button) findViewById(R.id.btn_next)).setOnClickListener(btnNextClickListener);
  }

  /**
   * Back is ignored so the user moves only with the Prev and Next buttons.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }
}
