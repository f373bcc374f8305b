/*
 * First page of the setup wizard, with only a Next button that leads to WizardPage2Activity. When
 * it is created, it sets the stored temperature format back to -1. If getBabyPhoto() returns 0, it
 * also deletes stored photos through FileUtil. The hardware back key is ignored.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FileUtil;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;

public class WizardPage1Activity extends Activity {
  public static final String TAG = "WizardPage1Activity";

  /**
   * There is no Prev listener, since this is the first page.
   */
  View.OnClickListener btnNextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(WizardPage1Activity.this, WizardPage2Activity.class);
      startActivity(intent);
    }
  };

  /**
   * The resets below run each time an instance is created, including when page 2's Prev starts
   * this page again.
   */
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.activity_wizard_page1);

    FontUtil.setFont(this, (TextView) findViewById(R.id.label_title), FontUtil.FontType.BOLD, 26);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_1), FontUtil.FontType.REGULAR, 22);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_2), FontUtil.FontType.REGULAR, 22);

    ((Button) findViewById(R.id.btn_next)).setOnClickListener(btnNextClickListener);

    // Initialize format to unknown
    AppApplication.db.setTemperatureFormat(-1, this);

    // If no photo stored yet, then make sure previous baby photos are deleted
    if (AppApplication.getInstance().getBabyPhoto() == 0) {
      // Runs only when the stored photo value is 0, so an existing photo survives revisiting this
      // page.
      FileUtil.deletePhotos(this);
    }
  }

  /**
   * Back is ignored; as the first page, it has nowhere earlier to go.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }
}
