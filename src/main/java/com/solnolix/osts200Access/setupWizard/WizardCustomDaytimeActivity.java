/*
 * Shows the stored daytime range and lets the user go on to edit it, continue, or go back.
 * onCreate reads the start and end values from AppApplication.db once and formats them with
 * Util.getFormattedTime. The Edit button leads to WizardStarttimeActivity, Next to
 * WizardDaytimeCompleteActivity and Prev to WizardDaytimeActivity. No handler calls finish(), so
 * each move pushes a new activity, and the hardware back key is ignored.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;

public class WizardCustomDaytimeActivity extends Activity {

  /**
   * Kept as a field so the click listener can dim the same button that onCreate set up.
   */
  Button btnEditHours;

  View.OnClickListener btnEditHoursClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Half opacity (128 of 255) marks the button as pressed; only onCreate sets it back to 255.
      btnEditHours.getBackground().setAlpha(128);
      Intent intent = new Intent(WizardCustomDaytimeActivity.this, WizardStarttimeActivity.class);
      startActivity(intent);
    }
  };

  View.OnClickListener btnNextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(WizardCustomDaytimeActivity.this, WizardDaytimeCompleteActivity.class);
      startActivity(intent);
    }
  };

  View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(WizardCustomDaytimeActivity.this, WizardDaytimeActivity.class);
      startActivity(intent);
    }
  };

  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.activity_wizard_custom_daytime);

    FontUtil.setFont(this, (TextView) findViewById(R.id.label_title), FontUtil.FontType.BOLD, 26);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_2), FontUtil.FontType.REGULAR, 22);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_3), FontUtil.FontType.REGULAR, 22);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_4), FontUtil.FontType.REGULAR, 22);

    TextView textStartTime = (TextView) findViewById(R.id.text_starttime);
    FontUtil.setFont(this, textStartTime, FontUtil.FontType.REGULAR, 22);
    TextView textEndTime = (TextView) findViewById(R.id.text_endtime);
    FontUtil.setFont(this, textEndTime, FontUtil.FontType.REGULAR, 22);

    btnEditHours = (Button) findViewById(R.id.btn_edit_hours);
    btnEditHours.setOnClickListener(btnEditHoursClickListener);
    FontUtil.setFont(this, btnEditHours, FontUtil.FontType.REGULAR, 22);
    // Starts fully opaque, undoing any dimming left on a shared background.
    btnEditHours.getBackground().setAlpha(255);

    ((Button) findViewById(R.id.btn_prev)).setOnClickListener(btnPrevClickListener);
    ((Button) findViewById(R.id.btn_next)).setOnClickListener(btnNextClickListener);

    // These are minutes past midnight, the form WizardEndtimeActivity stores (hour * 60 + minute),
    // so 1110 is shown as 18:30 by the formatter. They are read only here, so the labels reflect
    // the database as it was when this instance was created.
    int timeStart = AppApplication.db.getDayTimeStart();
    int timeEnd = AppApplication.db.getDayTimeEnd();
    textStartTime.setText(Util.getFormattedTime(timeStart));
    textEndTime.setText(Util.getFormattedTime(timeEnd));
  }

  /**
   * Back is swallowed so the wizard moves only through its Prev and Next buttons.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }
}
