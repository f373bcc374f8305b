/*
 * Lets the user pick the end of the daytime range and checks it against the start time. The start
 * arrives as the decimal-string extra "start_time" in minutes past midnight, and the TimePicker
 * starts at the stored end. Each picker change is kept in tempDaytimeEnd. Done either shows an
 * inline error overlay or saves the end to AppApplication.db and opens
 * WizardCustomDaytimeActivity. onResume reapplies the popup theme.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;

public class WizardEndtimeActivity extends Activity {
  public final String TAG = WizardEndtimeActivity.class.getSimpleName();

  /**
   * Error overlay, found in onCreate and toggled between VISIBLE and INVISIBLE by the two button
   * listeners.
   */
  LinearLayout layoutError;
  /**
   * Both values are minutes past midnight, from 0 to 1439; for example, 22:00 is 1320.
   */
  int tempDaytimeStart;
  int tempDaytimeEnd;

  /**
   * Updates the pending end time only; nothing is saved until Done passes the check. For example,
   * 18:30 becomes 18 * 60 + 30 = 1110.
   */
  TimePicker.OnTimeChangedListener timePickerStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
      tempDaytimeEnd = hourOfDay * 60 + minute;
    }
  };

  View.OnClickListener btnDoneEndTimeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The end must be strictly later than the start on the same day: an equal end is rejected,
      // and so is a range crossing midnight, such as 22:00 (1320) to 06:00 (360).
      if (tempDaytimeEnd <= tempDaytimeStart) {
        // show error message
        layoutError.setVisibility(View.VISIBLE);
        // Fonts and the OK listener are applied again on every failed attempt rather than once in
        // onCreate.
        TextView text = (TextView) findViewById(R.id.label_error_message);
        FontUtil.setFont(WizardEndtimeActivity.this, text, FontUtil.FontType.REGULAR, 21, "#000000");
        Button btnOk = (Button) findViewById(R.id.btn_error_ok);
        FontUtil.setFont(WizardEndtimeActivity.this, btnOk, FontUtil.FontType.REGULAR, 21);
        btnOk.setOnClickListener(btnErrorOkClickListener);
      }
      else {
        // Only the end is saved here; the start value was only passed in for the check.
        AppApplication.db.setDayTimeEnd(tempDaytimeEnd);
        Intent intent = new Intent(WizardEndtimeActivity.this, WizardCustomDaytimeActivity.class);
        startActivity(intent);
      }
    }
  };

  View.OnClickListener btnErrorOkClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // INVISIBLE rather than GONE, so the overlay keeps its place in the layout.
      layoutError.setVisibility(View.INVISIBLE);
    }
  };

  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.activity_wizard_endtime);

    // The caller must supply "start_time" as a decimal string; if it is missing or not numeric,
    // Integer.parseInt throws and creation fails.
    tempDaytimeStart = Integer.parseInt(getIntent().getStringExtra("start_time"));

    FontUtil.setFont(this, (TextView) findViewById(R.id.label_title), FontUtil.FontType.BOLD, 26);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_1), FontUtil.FontType.REGULAR, 22);

    // Initialize hours and minutes with stored values
    tempDaytimeEnd = AppApplication.getInstance().getDayTimeEnd();
    TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker_end_time);
    // Splits the stored minutes back into clock fields; for example, 1110 gives hour 18 (1110 /
    // 60) and minute 30 (1110 % 60).
    timePicker.setCurrentHour(tempDaytimeEnd / 60);
    timePicker.setCurrentMinute(tempDaytimeEnd % 60);
    // tempDaytimeEnd already holds the initial value, so the listener only has to track later
    // changes.
    timePicker.setOnTimeChangedListener(timePickerStartTimeChangedListener);

    ((Button) findViewById(R.id.btn_done_end_time)).setOnClickListener(btnDoneEndTimeClickListener);

    layoutError = ((LinearLayout) findViewById(R.id.layout_error_message));
    // The error overlay stays hidden until Done finds an invalid range.
    layoutError.setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so a theme change made while this screen was in the background is
    // applied when it returns.
    updateTheme();
  }

  private void updateTheme() {
    // Update popup theme
    Util.updateThemePopup((LinearLayout) findViewById(R.id.layout_round_corner), (LinearLayout) findViewById(R.id.layout_rectangle_corner));
  }

  /**
   * Back is ignored; leaving happens only through a valid Done.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }
}
