/*
 * Has the user confirm or edit a name for the mat, then sends it to the mat and moves on. The name
 * is kept in the static matName, which defaults to "001" and is updated by a TextWatcher on every
 * edit. The field starts disabled until the pencil icon enables it and shows the keyboard. Next
 * checks the name with validateInput and requires AppApplication.sleepMat to be CONNECTED. It then
 * requests the Bluetooth rename and starts WizardTemperatureActivity.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

/**
 * Follow up from the last wizard (page 4).
 * <p/>
 * Asks the user to enter a name for the mat.
 * Upon successful completion, the name is sent to the mat and the wizard continues with the temperature step.
 */

public class WizardMatNameActivity extends Activity {
  public static final String TAG = "BabyNameActivity";
  /**
   * Static, so the last typed name carries over to new instances of this screen for as long as the
   * process lives; the TextWatcher writes it and the Next listener reads it.
   */
  public static String matName;

  ImageView imgPencil;
  EditText textMatName;
  /**
   * System keyboard service, fetched in onCreate and used to show the keyboard from the pencil and
   * hide it from the editor action.
   */
  InputMethodManager mIMEMgr;

  /**
   * The first tap enables the field and swaps in the active icon; every tap then asks for the soft
   * keyboard.
   */
  View.OnClickListener imgPencilClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Log.e("KB", "CLICK");
      if (textMatName.isEnabled() == false) {
        textMatName.setEnabled(true);
        imgPencil.setImageResource(R.drawable.btn_edit_active_);
      }
      mIMEMgr.showSoftInput(textMatName, 0);
    }
  };

  View.OnClickListener btnNextClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Validation comes first, so the connection check and the toast are reached only for a name
      // that passes.
      if (validateInput()) {
        if (AppApplication.sleepMat != null) {
          // A missing mat object and a mat that is not CONNECTED both show the same toast and keep
          // the user on this screen.
          if ((AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED)) {
            // The rename is only requested; the wizard moves on at once without waiting for any
            // reply from the mat.
            AppApplication.sleepMat.requestChangeBluetoothName(matName);
            Intent intent = new Intent(WizardMatNameActivity.this, WizardTemperatureActivity.class);
            startActivity(intent);
          }
          else {
            Toast.makeText(WizardMatNameActivity.this, "App is not connected to mat!", Toast.LENGTH_SHORT).show();
          }
        }
        else {
          Toast.makeText(WizardMatNameActivity.this, "App is not connected to mat!", Toast.LENGTH_SHORT).show();
        }
      }
    }
  };

  View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Returns to WizardPage4Activity, the step before this one.
      Intent intent = new Intent(WizardMatNameActivity.this, WizardPage4Activity.class);
      startActivity(intent);
    }
  };

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.activity_wizard_mat);

    FontUtil.setFont(this, (TextView) findViewById(R.id.label_title), FontUtil.FontType.BOLD, 26);
    FontUtil.setFont(this, (TextView) findViewById(R.id.label_1), FontUtil.FontType.REGULAR, 18);

    ((Button) findViewById(R.id.btn_prev)).setOnClickListener(btnPrevClickListener);
    ((Button) findViewById(R.id.btn_next)).setOnClickListener(btnNextClickListener);

    imgPencil = (ImageView) findViewById(R.id.img_pencil);
    imgPencil.setOnClickListener(imgPencilClickListener);

    mIMEMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    // A name cleared to empty on an earlier visit is replaced by the default here when the screen
    // is created again.
    if (matName == null || matName.isEmpty()) {
      matName = "001";
    }

    textMatName = (EditText) findViewById(R.id.text_mat_name);
    FontUtil.setFont(this, textMatName, FontUtil.FontType.REGULAR, 22);
    textMatName.setText(matName);
    // Puts the cursor after the last character so typing appends to the name.
    textMatName.setSelection(textMatName.getText().length());
    // Editing stays off until the pencil listener enables the field.
    textMatName.setEnabled(false);
    textMatName.setImeActionLabel("DONE", KeyEvent.KEYCODE_ENTER);
    // Any editor action, including DONE, only hides the keyboard and returns true to consume the
    // event; it does not trigger Next.
    textMatName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        mIMEMgr.hideSoftInputFromWindow(textMatName.getWindowToken(), 0);
        return true;
      }
    });

    textMatName.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        // Mirrors every edit into the static name, so matName always matches the field once the
        // user types.
        matName = textMatName.getText().toString();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }
    });
  }

  /**
   * An empty name shows the alert from Util and returns false. A name shorter than 3 characters
   * returns false without showing the alert: for example, "ab" fails, while "001" passes.
   */
  private boolean validateInput() {
    if (matName == null || matName.isEmpty()) {
      LinearLayout layoutError = Util.initializeAlertLayoutForWizardSetup(this, getResources().getString(R.string.msg_enter_mat_name));
      layoutError.setVisibility(View.VISIBLE);
      return false;
    }
    else if (matName.length() < 3) {
      return false;
    }
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The popup theme is reapplied on every resume, which also covers the alert layout used by
    // validateInput.
    updateTheme();
  }

  private void updateTheme() {
    // Update popup theme
    Util.updateThemePopup((LinearLayout) findViewById(R.id.layout_round_corner), (LinearLayout) findViewById(R.id.layout_rectangle_corner));
  }

  /**
   * Back is ignored; Prev is the only way back to page 4.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }
}
