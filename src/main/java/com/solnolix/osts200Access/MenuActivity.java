/*
 * Menu screen with close, settings and home buttons. Close finishes this activity, settings opens
 * SettingsActivity, and home starts MainActivity with the EXTRA_SESSION flag set to true. The back
 * key does nothing, so the user leaves through one of the buttons. The themed background is
 * reapplied on each resume.
 */
package com.solnolix.osts200Access;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.settings.SettingsActivity;

public class MenuActivity extends Activity {

    Button buttonClose, buttonSettings, buttonHome;

    LinearLayout pageBackground;


    View.OnClickListener buttonCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            finish();

        }
    };



    View.OnClickListener buttonSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent i = new Intent(MenuActivity.this, SettingsActivity.class);
            startActivity(i);

        }
    };


    View.OnClickListener buttonHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent i = new Intent(MenuActivity.this, MainActivity.class);
            // MainActivity receives EXTRA_SESSION as true. This activity is not finished here.
            i.putExtra("EXTRA_SESSION", true);
            startActivity(i);

        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_menu);

        // Util is asked to keep the window active while the menu shows.
        Util.makeWindowAlwaysActive(getWindow());

        buttonClose = (Button)findViewById(R.id.button_close);
        buttonClose.setOnClickListener(buttonCloseClickListener);


        buttonSettings = (Button)findViewById(R.id.button_settings);
        buttonSettings.setOnClickListener(buttonSettingsClickListener);


        buttonHome = (Button)findViewById(R.id.button_home);
        buttonHome.setOnClickListener(buttonHomeClickListener);

        // All three labels get the regular font at 25 sp in white.
        FontUtil.setFont(this, (TextView)findViewById(R.id.text_home_label), FontUtil.FontType.REGULAR, 25f);
        FontUtil.setFont(this, (TextView)findViewById(R.id.text_settings_label), FontUtil.FontType.REGULAR, 25f);
        FontUtil.setFont(this, (TextView)findViewById(R.id.text_close_label), FontUtil.FontType.REGULAR, 25f);


        // Stored so updateTheme can recolour it; onCreate runs before onResume, so it is set in
        // time.
        pageBackground = (LinearLayout)findViewById(R.id.page_background);




    }







    /**
     * Not calling super is what stops the default finish on back.
     */
    @Override
    public void onBackPressed() {

        // Back navigation is disabled on this screen

    }



    @Override
    protected void onResume() {
        super.onResume();

        updateTheme();
    }


    private void updateTheme() {

        Util.updateThemePage(this, pageBackground);
    }
}
