/*
 * Shows a logo with a slide-down animation, then after a fixed delay opens the setup wizard's
 * start screen and closes itself. onCreate builds the delayed task, onResume schedules it and
 * onPause cancels it, so the switch only happens while this screen is in the foreground.
 */
package com.solnolix.osts200Access;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;

public class SplashActivity extends Activity {

    ImageView splash_logo;
    private Handler handler;
    private Runnable startWizard;
    /**
     * Delay in milliseconds (3000 = 3 s), counted from each onResume rather than from onCreate.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        splash_logo = (ImageView) findViewById(R.id.splash_logo);
        Animation animation= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        splash_logo.startAnimation(animation);

        handler = new Handler();
        startWizard = new Runnable(){
            @Override
            public void run() {
                    /* Start the setup wizard once the splash has been shown. */
                Intent mainIntent = new Intent(SplashActivity.this,WizardPageStartActivity.class);
                SplashActivity.this.startActivity(mainIntent);
                SplashActivity.this.finish();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(startWizard, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onPause() {
        // Cancelling here means that leaving before the delay ends does not open the wizard;
        // returning to the screen restarts the full 3 s wait.
        handler.removeCallbacks(startWizard);
        super.onPause();
    }

}
