/*
 * Edits the baby name, starting from the value stored in AppApplication. One text watcher strips
 * quotes as the user types, and a second copies the text into the name field. Finishing the
 * activity writes name through DbHelper, and in the com.solnolix.osts200 package also sends it
 * with the main account credentials through CloudUtil. The keyboard's action key hides the
 * keyboard and finishes. The hardware back key does nothing. A one-page help overlay is prepared
 * by initInfo and opened by the info button.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.database.DbHelper;

/**
 * Edits the baby name. The name is stored, and in com.solnolix.osts200 also uploaded, whenever the
 * activity finishes.
 */
public class BabyNameActivity extends Activity {
    public final static String TAG = "BabyNameActivity";
    DbHelper db = DbHelper.getInstance(this);
    /**
     * Holds the latest text; it is saved and uploaded in finish.
     */
    String name;
    LinearLayout pageBackground;
    LinearLayout titleBackground;
    EditText editTextBabyName;
    InputMethodManager mIMEMgr;

    LinearLayout layoutInfoName;
    GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_name);
        name = AppApplication.getInstance().getBabyName();
        // Initialize UI
        Util.setHeaderTextStyle(this, ((TextView) findViewById(R.id.textView_header_title)),
                getResources().getString(R.string.name));
        Util.setBackButton(this, (Button) findViewById(R.id.btn_back));

        initInfo();
        Button btnInfo = (Button) findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInfo();
            }
        });
        TextView textView = (TextView) findViewById(R.id.label_enter_name);
        FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 20);

        editTextBabyName = (EditText) findViewById(R.id.editText_baby_name);
        // Removes both ' and ". For example, typing O'Neil becomes ONeil. The setText call fires
        // this watcher again, but the clean text then equals itself, so the recursion stops after
        // one pass, and the cursor is moved to the end.
        editTextBabyName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // strip single and double quotes from the name
                String editable = s.toString();
                String sanitizedString = editable.replaceAll("'", "").replaceAll("\"", "");
                if(!s.toString().equals(sanitizedString)) {
                    editTextBabyName.setText(sanitizedString);
                    editTextBabyName.setSelection(sanitizedString.length());
                }

            }
        });
        FontUtil.setFont(this, editTextBabyName, FontUtil.FontType.REGULAR, 30);

        mIMEMgr = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Plain text with no suggestions offered.
        editTextBabyName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editTextBabyName.setImeActionLabel("DONE", KeyEvent.KEYCODE_ENTER);
        editTextBabyName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // The key-down event is consumed without finishing. The following call, either the
                // key-up of Enter or a soft-keyboard action with no event, hides the keyboard and
                // finishes, so finish runs once per press.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }
                mIMEMgr.hideSoftInputFromWindow(editTextBabyName.getWindowToken(), 0);
                BabyNameActivity.this.finish();
                return true;
            }

        });

        // The initial text is set before the second watcher is attached, so this load does not go
        // through it. That watcher then tracks only later edits.
        editTextBabyName.setText(name);
        editTextBabyName.setSelection(editTextBabyName.getText().length());
        editTextBabyName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field rather than s, so it always holds whatever text the field
                // currently has.
                name = editTextBabyName.getText().toString();

            }
        });

        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);
    }

    @Override
    public void finish() {
        super.finish();
        // Saved as-is after the activity finishes, so a cleared field stores an empty name.
        db.setBabyName(name);
        if(getPackageName().equals("com.solnolix.osts200")) {
            AppApplication app = AppApplication.getInstance();
            // The upload uses the main account and password from AppApplication, in the
            // com.solnolix.osts200 package only.
            CloudUtil.getInstance(this).uploadBabyName(app.getMainAccount(), app.getMainPassword(), name);
        }
    }

    /**
     * Without a call to super, the back key neither finishes nor saves.
     */
    @Override
    public void onBackPressed() {
        //Disable Hardware back button
    }
    
    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        updateTheme();
    }
    
    /**
     * The overlay starts hidden, and its finish button hides it again.
     */
    private void initInfo() {
        layoutInfoName = (LinearLayout) findViewById(R.id.layout_info_name);
        layoutInfoName.setVisibility(View.INVISIBLE);
        TextView label = (TextView)layoutInfoName.findViewById(R.id.label_1);
        TextView label2 = (TextView)layoutInfoName.findViewById(R.id.editText_baby_name);
        FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 18);
        FontUtil.setFont(this, label2, FontUtil.FontType.REGULAR, 30);
        ImageButton page1Next = (ImageButton) layoutInfoName.findViewById(R.id.btn_info_finish);
        page1Next.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                layoutInfoName.setVisibility(View.INVISIBLE);
            }
        });
        
        
        gestureDetector = new GestureDetector(this, new GestureListener(layoutInfoName));
    }
    
    private void showInfo() {
        // The touch listener is installed each time the overlay opens, and it forwards events to
        // gestureDetector.
        layoutInfoName.setVisibility(View.VISIBLE);
        layoutInfoName.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
    
}
