/*
 * Asks the user to choose between the recommended daytime range and a custom one. The Recommended
 * button writes the recommended hours, start and end constants to AppApplication.db and goes
 * straight to WizardDaytimeCompleteActivity. The Custom button writes only the custom hours value
 * and opens WizardCustomDaytimeActivity to set the times. Next moves on without writing anything,
 * and Prev returns to WizardTemperatureActivity.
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
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.R;

public class WizardDaytimeActivity extends Activity {

  /**
   * Leaves whatever daytime settings are already stored untouched.
   */
  View.OnClickListener btnNextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(WizardDaytimeActivity.this, WizardDaytimeCompleteActivity.class);
      startActivity(intent);
    }
  };

  View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(WizardDaytimeActivity.this, WizardTemperatureActivity.class);
      startActivity(intent);
    }
  };

  View.OnClickListener btnRecommendedClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Recommended daytime: 06:00 to 18:00 (minutes of day)
      AppApplication.db.setDayTimeHours(Util.RECOMMENDED_DAYTIME_HOURS);
      // All three values are written before navigating, so the complete page and later steps see a
      // consistent recommended range.
      AppApplication.db.setDayTimeStart(Util.RECOMMENDED_DAYTIME_START);
      AppApplication.db.setDayTimeEnd(Util.RECOMMENDED_DAYTIME_END);
      // Dims the chosen button as feedback; onCreate resets both buttons to full opacity.
      btnRecommended.getBackground().setAlpha(128);
      Intent intent = new Intent(WizardDaytimeActivity.this, WizardDaytimeCompleteActivity.class);
      startActivity(intent);
    }
  };

  View.OnClickListener btnCustomClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Only the hours value changes here; start and end keep their stored values until the custom
      // time screens overwrite them.
      AppApplication.db.setDayTimeHours(Util.CUSTOM_DAYTIME_HOURS);
      btnCustom.getBackground().setAlpha(128);
      Intent intent = new Intent(WizardDaytimeActivity.this, WizardCustomDaytimeActivity.class);
      startActivity(intent);
    }
  };

  /**
   * Declared after the listeners but assigned in onCreate, which runs before any click can reach
   * the listener bodies that use them.
   */
  Button btnRecommended;
  Button btnCustom;

  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.activity_wizard_daytime);

    FontUtil.setFont(this, (TextView) findViewById(R.id.label_title), FontUtil.FontType.BOLD, 26);

    btnRecommended = (Button) findViewById(R.id.btn_recommended);
    btnRecommended.setOnClickListener(btnRecommendedClickListener);
    FontUtil.setFont(this, btnRecommended, FontUtil.FontType.REGULAR, 22);

    btnCustom = (Button) findViewById(R.id.btn_custom);
    btnCustom.setOnClickListener(btnCustomClickListener);
    FontUtil.setFont(this, btnCustom, FontUtil.FontType.REGULAR, 22);

    ((Button) findViewById(R.id.btn_prev)).setOnClickListener(btnPrevClickListener);
    ((Button) findViewById(R.id.btn_next)).setOnClickListener(btnNextClickListener);

    // Clears any half-opacity left from an earlier selection.
    btnRecommended.getBackground().setAlpha(255);
    btnCustom.getBackground().setAlpha(255);
  }

  /**
   * Back is ignored so navigation stays on the wizard's own buttons.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }
}
