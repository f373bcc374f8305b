/*
 * Lets the user pick the baby's gender with two buttons and saves the choice when the screen
 * closes. Each button stores a code in babyGender, 1 or 0, and calls finish(). finish() writes the
 * code to DbHelper and, when the package name matches, uploads it as a string through CloudUtil.
 * If the screen is left any other way, babyGender stays -1 and nothing is saved. An info button
 * shows a help overlay whose touches go to a GestureDetector built in initInfo().
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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

public class BabyGenderActivity extends Activity {

    public static final String TAG = "BabyNameActivity";
    DbHelper db = DbHelper.getInstance(BabyGenderActivity.this);

    LinearLayout pageBackground;
    LinearLayout titleBackground;

    LinearLayout layoutInfoGender;

    /**
     * -1 means no choice yet; the male button sets 1 and the female button sets 0.
     */
    int babyGender = -1;

    GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_gender);

        Util.makeWindowAlwaysActive(getWindow());

        Util.setHeaderTextStyle(this, (TextView) findViewById(R.id.textView_header_title),
                getResources().getString(R.string.gender));
        Util.setBackButton(this, (Button) findViewById(R.id.btn_back));

        initInfo();

        Button btn_info = (Button) findViewById(R.id.btn_info);
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfo();
            }
        });

        TextView labelSelectGender = (TextView) findViewById(R.id.label_select_gender);
        FontUtil.setFont(this, labelSelectGender, FontUtil.FontType.REGULAR, 20);

        final Button maleBtn = (Button) findViewById(R.id.btn_gender_male);
        FontUtil.setFont(this, maleBtn, FontUtil.FontType.REGULAR, 22);
        maleBtn.setOnClickListener(btnMaleClickListener);

        final Button femaleBtn = (Button) findViewById(R.id.btn_gender_female);
        FontUtil.setFont(this, femaleBtn, FontUtil.FontType.REGULAR, 22);
        femaleBtn.setOnClickListener(btnFemaleClickListener);

        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);

    }

    /**
     * Leaving out the call to super stops the default back handling, which would close the
     * activity and run finish().
     */
    @Override
    public void onBackPressed() {
        // Back key is ignored
    }

    @Override
    public void finish() {
        super.finish();
        // super.finish() only requests closing, so the save still runs; the -1 check skips both
        // the local write and the upload when no gender button was pressed.
        if(babyGender != -1) {
            db.setBabyGender(babyGender);
            if ( getPackageName().equals("com.solnolix.osts200")) {
                AppApplication appApplication = AppApplication.getInstance();
                // The code is sent as its decimal string, "1" or "0".
                CloudUtil.getInstance(this).uploadBabyGender(appApplication.getMainAccount(),
                        appApplication.getMainPassword(), String.valueOf(babyGender));
            }
        }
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
     * Styles the overlay's own copies of the gender buttons, found inside layoutInfoGender; they
     * get fonts here but no click listeners.
     */
    private void initInfo() {
        layoutInfoGender = (LinearLayout) findViewById(R.id.layout_info_gender);
        layoutInfoGender.setVisibility(View.INVISIBLE);     // set invisible first (invisibly occupies a layout)

        TextView label_1 = (TextView) layoutInfoGender.findViewById(R.id.label_1);
        FontUtil.setFont(this, label_1, FontUtil.FontType.REGULAR, 18);

        Button label_male = (Button) layoutInfoGender.findViewById(R.id.btn_gender_male);
        FontUtil.setFont(this, label_male, FontUtil.FontType.REGULAR, 22);

        Button btn_female = (Button) layoutInfoGender.findViewById(R.id.btn_gender_female);
        FontUtil.setFont(this, btn_female, FontUtil.FontType.REGULAR, 22);

        ImageButton btn_info_finish = (ImageButton) layoutInfoGender.findViewById(R.id.btn_info_finish);
        btn_info_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutInfoGender.setVisibility(View.INVISIBLE);
            }
        });

        // The GestureListener is given the overlay, and showInfo() feeds this detector the
        // overlay's touches.
        gestureDetector = new GestureDetector(BabyGenderActivity.this, new GestureListener(layoutInfoGender));

    }

    private void showInfo() {
        layoutInfoGender.setVisibility(View.VISIBLE);
        // The touch listener is set on each show, replacing any earlier one, and the detector's
        // result decides whether the touch is consumed.
        layoutInfoGender.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    View.OnClickListener btnMaleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // finish() runs right after, so the choice is saved as soon as either button is
            // tapped.
            babyGender = 1;
            BabyGenderActivity.this.finish();
        }
    };

    View.OnClickListener btnFemaleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            babyGender = 0;
            BabyGenderActivity.this.finish();
        }
    };


}
