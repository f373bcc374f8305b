/*
 * Shows an about screen with the mat version and model read from the AppApplication singleton, the
 * app's own version name from the package manager, and a quick-guide block that appears only for
 * Chinese-language locales. onCreate looks up the views, sets their fonts and fills in their text,
 * and onResume reapplies the theme to the page and header backgrounds kept in fields. An info
 * overlay is built invisible by initInfo and made visible by showInfo. While shown, it is hidden
 * again by its finish button, and its touches are fed to a GestureDetector built around a
 * GestureListener given the overlay.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import com.solnolix.osts200Access.FontUtil.FontType;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;

import java.util.Locale;

/**
 * The background fields are filled in onCreate and read on every onResume, so onCreate must assign
 * them before the first updateTheme call.
 */
public class AboutActivity extends Activity {
    GestureDetector gestureDetector;
    LinearLayout pageBackground;
    LinearLayout titleBackground;
    LinearLayout layoutInfoAbout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        Util.makeWindowAlwaysActive(getWindow());
        
        Util.setHeaderTextStyle(this,
                                (TextView)findViewById(R.id.textView_header_title),
                                getResources().getString(R.string.about_s));

        Util.setBackButton(this, (Button)findViewById(R.id.btn_back));

        // Must run before showInfo can be used, because it assigns layoutInfoAbout and
        // gestureDetector, which showInfo dereferences.
        initInfo();
        Button btnInfo = (Button)findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo();
            }
        });

        // The click listener stays attached; only the visibility keeps the info overlay out of
        // reach from this button.
        btnInfo.setVisibility(View.INVISIBLE);
        
        AppApplication appApplication = AppApplication.getInstance();
        TextView titleSleepmatVersion = (TextView)findViewById(R.id.label_sleepmat_version);
        FontUtil.setFont(this, titleSleepmatVersion, FontType.REGULAR, 21);
        
        TextView sleepmatVersion = (TextView)findViewById(R.id.text_sleepmat_version);
        FontUtil.setFont(this, sleepmatVersion, FontType.REGULAR, 20);
        // Labels use size 21 and values size 20, a pattern repeated for the app version and the
        // mat model.
        sleepmatVersion.setText(appApplication.getSleepmatVersion());
        
        TextView titleAppVersion = (TextView)findViewById(R.id.label_app_version);
        FontUtil.setFont(this, titleAppVersion, FontType.REGULAR, 21);
        
        TextView appVersion = (TextView)findViewById(R.id.text_app_version);
        FontUtil.setFont(this, appVersion, FontType.REGULAR, 20);
        
        TextView titleModelNumber = (TextView)findViewById(R.id.label_mat_model);
        FontUtil.setFont(this, titleModelNumber, FontType.REGULAR, 21);
        
        TextView matModel = (TextView)findViewById(R.id.text_mat_model);
        FontUtil.setFont(this, matModel, FontType.REGULAR, 20);
        matModel.setText(appApplication.getSleepmatModel());
        
        // If the package lookup fails, the stack trace is printed and the app version view keeps
        // whatever text the layout gives it.
        PackageInfo pInfo = null;
        try {
            pInfo = this.getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0);
            appVersion.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        initQuickGuide();
        
        pageBackground = (LinearLayout)findViewById(R.id.page_background);
        titleBackground = (LinearLayout)findViewById(R.id.title_background);
        
        View privacyView = findViewById(R.id.label_privacy);
        privacyView.setOnClickListener(Util.onPrivacyPolicyClickListener);
    }

    private void initQuickGuide() {
        LinearLayout qgLayout = (LinearLayout)findViewById(R.id.qg_block);
        // Read at creation only, so a locale change takes effect on the next onCreate.
        String strLanguage = Locale.getDefault().getLanguage();

        // The check matches any language code containing "zh"; for all other languages qg_block
        // keeps its layout visibility.
        if (strLanguage.indexOf("zh") > -1) {
            qgLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so that a theme changed on another screen shows when the user comes
        // back here.
        updateTheme();
    }

/** Info page functionality **/
    private void initInfo() {
        layoutInfoAbout = (LinearLayout)findViewById(R.id.layout_info_about);
        // Starts hidden; only showInfo makes it visible.
        layoutInfoAbout.setVisibility(View.INVISIBLE);

        TextView info1 = (TextView)layoutInfoAbout.findViewById(R.id.label_1);
        FontUtil.setFont(this, info1, FontType.REGULAR, 18);
        
        TextView info1b = (TextView)layoutInfoAbout.findViewById(R.id.label_1b);
        FontUtil.setFont(this, info1b, FontType.REGULAR, 15);

        ImageButton btnFinish = (ImageButton)findViewById(R.id.btn_info_finish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoAbout.setVisibility(View.INVISIBLE);
            }
        });

        // The detector is created once and reused by every touch listener that showInfo installs.
        gestureDetector = new GestureDetector(this,
                                            new GestureListener(layoutInfoAbout));
    }

    private void showInfo() {
        layoutInfoAbout.setVisibility(View.VISIBLE);

        // Each call installs a fresh listener that replaces the previous one; the overlay consumes
        // a touch only when the detector reports it handled.
        layoutInfoAbout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * The empty body makes the hardware back key do nothing, so leaving this screen depends on the
     * header back button.
     */
    @Override
    public void onBackPressed() {
    }
}
