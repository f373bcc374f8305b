/*
 * Edits the baby name in a text field prefilled with the stored name, and saves whatever the name
 * field holds when the screen finishes. A text watcher copies every edit into the name field, so
 * finish writes the last text typed. The keyboard action and the back key both end in finish,
 * which is where the save happens.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;

public class WizardBabyNameActivity extends Activity {
    InputMethodManager mIMEMgr;
    String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_baby_name);
        AppApplication app = AppApplication.getInstance();
        // May be null when no name is stored. The field then shows empty text, and null is what
        // finish writes if the user never types.
        name = app.getBabyName();
        //labels
        final TextView labelTitle = findViewById(R.id.label_title);
        FontUtil.setFont(this, labelTitle, FontUtil.FontType.BOLD, 26);

        final TextView labelEnter = findViewById(R.id.label_enter_name);
        FontUtil.setFont(this, labelEnter, FontUtil.FontType.REGULAR, 22);

        final EditText editTextBabyName = findViewById(R.id.editText_baby_name);
        FontUtil.setFont(this, editTextBabyName, FontUtil.FontType.REGULAR, 30);
        // Focus goes to the field, and the cursor is placed at the end further down, so typing
        // continues after the existing name.
        editTextBabyName.requestFocus();
        mIMEMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        editTextBabyName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // KEYCODE_ENTER is passed as the action id for the custom DONE label.
        editTextBabyName.setImeActionLabel("DONE", KeyEvent.KEYCODE_ENTER);
        editTextBabyName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Every editor action, not only DONE, hides the keyboard and finishes. It returns
            // true, so the default handling is skipped.
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                mIMEMgr.hideSoftInputFromWindow(
                        editTextBabyName.getWindowToken(), 0);
                finish();
                handled = true;
                return handled;
            }
        });

        editTextBabyName.setText(name);
        editTextBabyName.setSelection(editTextBabyName.getText().length());
        // The watcher is added after setText, so prefilling the field does not trigger it.
        editTextBabyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // The text is read from the field rather than from s; here both hold the same
                // text.
                name = editTextBabyName.getText().toString();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is allowed on this screen and still saves, because finish stores the name.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // The save runs after super.finish, whichever path called finish.
        AppApplication.db.setBabyName(name);
    }

}
