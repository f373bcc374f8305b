/*
 * Confirms that the daytime step is done and leads on to the baby information step. Prev always
 * returns to WizardDaytimeActivity, whether the range was set as recommended or custom. Next first
 * calls AppApplication.resetBabySettings and then starts WizardBabyInfoActivity. No handler calls
 * finish(), and the hardware back key is ignored.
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

public class WizardDaytimeCompleteActivity extends Activity {

  View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(WizardDaytimeCompleteActivity.this, WizardDaytimeActivity.class);
      startActivity(intent);
    }
  };

  /**
   * The reset runs on every Next tap, so coming back here from later steps and pressing Next again
   * clears any baby settings entered since.
   */
  View.OnClickListener btnNextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Clear previous baby settings
      AppApplication.getInstance().resetBabySettings(WizardDaytimeCompleteActivity.this);

      Intent intent = new Intent(WizardDaytimeCompleteActivity.this, WizardBabyInfoActivity.class);
      startActivity(intent);
    }
  };

  /**
   * Sets up fonts and the two navigation buttons; nothing is read from storage here.
   */
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.activity_wizard_daytime_complete);

    FontUtil.setFont(this, (TextView) findViewById(R.id.label_title), FontUtil.FontType.BOLD, 26);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_1), FontUtil.FontType.REGULAR, 22);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_2), FontUtil.FontType.REGULAR, 22);

    ((Button) findViewById(R.id.btn_prev)).setOnClickListener(btnPrevClickListener);
    ((Button) findViewById(R.id.btn_next)).setOnClickListener(btnNextClickListener);
  }

  /**
   * Back is ignored so the user must use Prev or Next.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }
}
