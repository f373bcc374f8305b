/*
 * Shows a settings screen where the mat sensitivity is picked as low, medium or high, plus an info
 * overlay. onCreate reads the stored level from the application object and ticks the matching
 * button. It then enables or dims the three buttons depending on whether the sleep mat is
 * connected, and dims them again under the com.solnolix.osts200Access package. Each button
 * listener unticks the other two, saves its level (0, 1 or 2) to the database, sends it to a
 * connected mat and, under another package name, uploads it to the cloud. initInfo sets up the
 * overlay layout and gesture detector that showInfo later relies on.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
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
import com.solnolix.sleepmat.matConnection.MatConnectionState;

public class AdvancedActivity extends Activity {
    public static final String TAG = "AdvancedActivity";

    /**
     * Shared singletons: the database is written on each click, while the application object
     * supplies the stored level and the mat connection.
     */
    DbHelper db = DbHelper.getInstance(this);
    AppApplication app = AppApplication.getInstance();

    /**
     * Read once in onCreate: 0 is low, 1 is medium, and any other value is shown as high.
     */
    int sensitivityLevel;

    LinearLayout pageBackground; LinearLayout titleBackground;

    Button buttonLow; Button buttonMedium; Button buttonHigh;

    LinearLayout layoutInfoAdvanced;

    /**
     * Alpha animations that start and end at the same value and keep it through fill-after:
     * alphaUp marks the buttons as active, and alphaDown greys them at 0.45.
     */
    AlphaAnimation alphaUp; AlphaAnimation alphaDown;

    CloudUtil cloud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        Util.makeWindowAlwaysActive(getWindow());
        Util.setHeaderTextStyle(this, (TextView) findViewById(R.id.textView_header_title), getResources().getString(R.string.advanced_s));
        Util.setBackButton(this, (Button) findViewById(R.id.btn_back));

        // Runs before the info button gets its listener, so layoutInfoAdvanced and gestureDetector
        // exist by the time showInfo can be called.
        initInfo();

        LinearLayout layoutSts200Settings = (LinearLayout) findViewById(R.id.layout_sts200_settings);
        TextView textView_STS200Settings = (TextView) findViewById(R.id.label_sts200_settings);
        FontUtil.setFont(this, textView_STS200Settings, FontUtil.FontType.REGULAR, 23);
        Button btn_info = (Button) findViewById(R.id.btn_info);
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo();
            }
        });
        // Under this package the info button is hidden and the STS200 settings section stays.
        // Under any other package it is the reverse: the section and its label are removed with
        // GONE, so they take no space, and the info button stays.
        if(getPackageName().equals("com.solnolix.osts200Access")) {
            //hide
            btn_info.setVisibility(View.INVISIBLE);
        } else {
            layoutSts200Settings.setVisibility(View.GONE);
            textView_STS200Settings.setVisibility(View.GONE);
        }

        TextView textMatSensitivity = (TextView) findViewById(R.id.text_mat_sensitivity);
        FontUtil.setFont(this, textMatSensitivity, FontUtil.FontType.REGULAR, 21);

        TextView textLow = (TextView) findViewById(R.id.text_low);
        FontUtil.setFont(this, textLow, FontUtil.FontType.REGULAR, 20);
        TextView textMedium = (TextView) findViewById(R.id.text_medium);
        FontUtil.setFont(this, textMedium, FontUtil.FontType.REGULAR, 20);
        TextView textHigh = (TextView) findViewById(R.id.text_high);
        FontUtil.setFont(this, textHigh, FontUtil.FontType.REGULAR, 20);

        buttonLow = (Button) findViewById(R.id.btn_mat_sensitivity_low);
        buttonLow.setOnClickListener(btnLowClickListener);
        buttonMedium = (Button) findViewById(R.id.btn_mat_sensitivity_medium);
        buttonMedium.setOnClickListener(btnMediumClickListener);
        buttonHigh = (Button) findViewById(R.id.btn_mat_sensitivity_high);
        buttonHigh.setOnClickListener(btnHighClickListener);

        // Only the selected button is ticked here; the other two keep their layout default.
        // Example: a stored level of 5 falls to the else branch and ticks High.
        sensitivityLevel = app.getSensitivityLevel();
        Log.e(TAG, "sensitivity lve:" + sensitivityLevel);
        if(sensitivityLevel == 0) { //low
            Util.setCheckboxStatus(buttonLow, 1);
        }
        else if(sensitivityLevel == 1) { //medium
            Util.setCheckboxStatus(buttonMedium, 1);
        }
        else {  //high
            Util.setCheckboxStatus(buttonHigh, 1);
        }

        alphaUp = new AlphaAnimation(2F, 2F);
        alphaUp.setFillAfter(true);

        alphaDown = new AlphaAnimation(0.45F, 0.45F);
        alphaDown.setFillAfter(true);

        // The buttons are enabled and brightened only when a mat object exists and reports
        // CONNECTED. A null mat or any other state disables them and fades their labels to
        // translucent white.
        if(app.sleepMat != null && app.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
            buttonLow.setEnabled(true);
            buttonMedium.setEnabled(true);
            buttonHigh.setEnabled(true);

            buttonLow.startAnimation(alphaUp);
            buttonMedium.startAnimation(alphaUp);
            buttonHigh.startAnimation(alphaUp);

            textLow.setTextColor(Color.WHITE);
            textMedium.setTextColor(Color.WHITE);
            textHigh.setTextColor(Color.WHITE);
        }
        else {
            buttonLow.setEnabled(false);
            buttonMedium.setEnabled(false);
            buttonHigh.setEnabled(false);

            buttonLow.startAnimation(alphaDown);
            buttonMedium.startAnimation(alphaDown);
            buttonHigh.startAnimation(alphaDown);

            textLow.setTextColor(Color.parseColor("#55FFFFFF"));
            textMedium.setTextColor(Color.parseColor("#55FFFFFF"));
            textHigh.setTextColor(Color.parseColor("#55FFFFFF"));
        }

        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        cloud = CloudUtil.getInstance(this);

        // This runs after the connection check, so under this package the buttons end up disabled
        // and dimmed even when the mat is connected.
        if(getPackageName().equals("com.solnolix.osts200Access")) {

            //makes buttons disabled to prevent changing status
            buttonLow.setEnabled(false);
            buttonMedium.setEnabled(false);
            buttonHigh.setEnabled(false);

            buttonLow.startAnimation(alphaDown);
            buttonMedium.startAnimation(alphaDown);
            buttonHigh.startAnimation(alphaDown);

            textLow.setTextColor(Color.parseColor("#55FFFFFF"));
            textMedium.setTextColor(Color.parseColor("#55FFFFFF"));
            textHigh.setTextColor(Color.parseColor("#55FFFFFF"));

        }
    }

    /**
     * Reapplies the theme colours to the page and header. It is called from onResume, so a theme
     * changed on another screen shows on return.
     */
    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
    }

    /* On Back button pressed */
    @Override
    public void onBackPressed() {
    }

    /**
     * The listeners are field initializers, but they read buttonLow, buttonMedium and buttonHigh
     * only when clicked, after onCreate has assigned them.
     */
    View.OnClickListener btnLowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.setCheckboxStatus(buttonLow, 1);
            Util.setCheckboxStatus(buttonMedium, 0);
            Util.setCheckboxStatus(buttonHigh, 0);
            // The level is saved whether or not a mat is connected. It is sent to the mat only if
            // the mat is connected at the moment of the click.
            db.setSensitivityLevel(0);
            if(AppApplication.sleepMat != null && app.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                AppApplication.sleepMat.requestSetSensitivity(0);
            }

            // Cloud upload happens only when the package name is com.solnolix.osts200, compared
            // ignoring case. This is a different name from the one tested in onCreate. The
            // column-name and value arrays are parallel, index for index.
            if(getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                String[] dbColName = {"matSensitivity"};
                int[] configValue = {0};
                cloud.uploadMainSettingToCloud(app, dbColName, configValue);
            }
        }
    };

    View.OnClickListener btnMediumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.setCheckboxStatus(buttonMedium, 1);
            Util.setCheckboxStatus(buttonLow, 0);
            Util.setCheckboxStatus(buttonHigh, 0);
            db.setSensitivityLevel(1);
            if(AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                AppApplication.sleepMat.requestSetSensitivity(1);
            }

            if(getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                String[] dbColName = {"matSensitivity"};
                int[] configValue = {1};
                cloud.uploadMainSettingToCloud(app, dbColName, configValue);
            }
        }
    };

    View.OnClickListener btnHighClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.setCheckboxStatus(buttonHigh, 1);
            Util.setCheckboxStatus(buttonLow, 0);
            Util.setCheckboxStatus(buttonMedium, 0);
            db.setSensitivityLevel(2);
            if(AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                AppApplication.sleepMat.requestSetSensitivity(2);
            }

            if(getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                String[] dbColName = {"matSensitivity"};
                int[] configValue = {2};
                cloud.uploadMainSettingToCloud(app, dbColName, configValue);
            }
        }
    };

    /**
     * Hands each touch on the info overlay to the gesture detector. The detector's return value
     * tells Android whether the event was consumed.
     */
    LinearLayout.OnTouchListener infoTransparentLayerListener = new LinearLayout.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };
    /**
     * Created in initInfo and bound to the info layout through GestureListener; it is null until
     * then.
     */
    GestureDetector gestureDetector;
    /**
     * Prepares the info overlay in a hidden state. It fills the overlay's two labels from HTML
     * string resources, sets fonts on its low, medium and high labels, and wires the close button
     * to hide the overlay again.
     */
    private void initInfo() {
        layoutInfoAdvanced = (LinearLayout) findViewById(R.id.layout_info_advanced);
        layoutInfoAdvanced.setVisibility(View.INVISIBLE);

        // layout_info_advanced
        TextView textInfo1 = (TextView) layoutInfoAdvanced.findViewById(R.id.label_1);
        textInfo1.setText(Html.fromHtml(getResources().getString(R.string.info_advanced2)));
        TextView textInfo1a = (TextView) layoutInfoAdvanced.findViewById(R.id.label_1a);
        textInfo1a.setText(Html.fromHtml(getResources().getString(R.string.info_advanced)));

        // These lookups search only inside the overlay, so they find the overlay's own text_low,
        // text_medium and text_high, not the main page views with the same ids.
        TextView textLow = (TextView) layoutInfoAdvanced.findViewById(R.id.text_low);
        FontUtil.setFont(this, textLow, FontUtil.FontType.REGULAR, 20);
        TextView textMedium = (TextView) layoutInfoAdvanced.findViewById(R.id.text_medium);
        FontUtil.setFont(this, textMedium, FontUtil.FontType.REGULAR, 20);
        TextView textHigh = (TextView) layoutInfoAdvanced.findViewById(R.id.text_high);
        FontUtil.setFont(this, textHigh, FontUtil.FontType.REGULAR, 20);

        ImageButton btn_info_finish = (ImageButton) layoutInfoAdvanced.findViewById(R.id.btn_info_finish);
        btn_info_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoAdvanced.setVisibility(View.INVISIBLE);
            }
        });
        gestureDetector = new GestureDetector(this, new GestureListener(layoutInfoAdvanced));
    }

    /**
     * Makes the overlay visible and attaches the touch listener that routes its gestures to
     * gestureDetector.
     */
    private void showInfo() {
        layoutInfoAdvanced.setVisibility(View.VISIBLE);
        layoutInfoAdvanced.setOnTouchListener(infoTransparentLayerListener);
    }
}
