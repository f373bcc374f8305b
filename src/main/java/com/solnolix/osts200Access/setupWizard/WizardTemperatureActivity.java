/*
 * Wizard step that asks for Fahrenheit or Celsius. Each choice button saves the format (0
 * Fahrenheit, 1 Celsius) through AppApplication.db and dims its own background to mark the choice.
 * When the mat is connected, it also sends the matching Celsius flag to it. Next opens
 * WizardDaytimeActivity only after a choice is recorded in formatTempSelected, otherwise it shows
 * the alert layout; Prev opens WizardMatNameActivity. onCreate preselects the stored format by
 * simulating a click, but onResume then clears that on-screen selection, so a button must be
 * pressed again after every resume.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

public class WizardTemperatureActivity extends Activity {

    public final static String TAG = "WizardTemperatureActivity";

    Button btnFahrenheit;
    Button btnCelcius;
    LinearLayout layoutAlert;

    /**
     * -1 means no button pressed on this screen since the last onResume; 0 is Fahrenheit and 1 is
     * Celsius, the same values written to the database.
     */
    int formatTempSelected = -1;

    @Override
    public void onBackPressed( ) {
        // The back key is ignored; the user moves through the wizard with the Prev and Next
        // buttons.
        return;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_wizard_temperature );

        FontUtil.setFont( WizardTemperatureActivity.this, (TextView)findViewById( R.id.label_title ), FontUtil.FontType.BOLD, 26.0f );

        btnFahrenheit = (Button)findViewById( R.id.btn_fahrenheit );
        btnFahrenheit.setOnClickListener( btnFahrenheitClickListener );
        FontUtil.setFont( WizardTemperatureActivity.this, btnFahrenheit, FontUtil.FontType.REGULAR, 22.0f );

        btnCelcius = (Button)findViewById( R.id.btn_celsius );
        btnCelcius.setOnClickListener( btnCelciusClickListener );
        FontUtil.setFont( WizardTemperatureActivity.this, btnCelcius, FontUtil.FontType.REGULAR, 22.0f );

        ( (Button)findViewById( R.id.btn_prev ) ).setOnClickListener(btnPrevClickListener);
        ( (Button)findViewById( R.id.btn_next ) ).setOnClickListener(btnNextClickListener);

        layoutAlert = Util.initializeAlertLayoutForWizardSetup( this, getResources().getString( R.string.msg_choose_temperature ) );

        // Both buttons start at full opacity; a click listener dims the chosen one to 128.
        btnCelcius.getBackground().setAlpha( 255 );
        btnFahrenheit.getBackground().setAlpha( 255 );

        formatTempSelected = AppApplication.getInstance().getTemperatureFormat();
        // callOnClick runs the listener itself, so the stored format is saved again and resent to
        // a connected mat, not just highlighted. A value other than 0 or 1 leaves neither button
        // selected.
        if( formatTempSelected == 1 ) btnCelcius.callOnClick();
        if( formatTempSelected == 0 ) btnFahrenheit.callOnClick();

    }

    @Override
    public void finish( ) {
    	super.finish();
    }

    @Override
	protected void onResume() {
		super.onResume();
        // onResume also runs right after onCreate, so the preselection made there is cleared and
        // Next shows the alert until a button is pressed again.
        formatTempSelected = -1;
        btnCelcius.getBackground().setAlpha( 255 );
        btnFahrenheit.getBackground().setAlpha( 255 );
	}

    View.OnClickListener btnFahrenheitClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            // Without a database the click does nothing, and formatTempSelected keeps its old
            // value.
            if( AppApplication.db != null) {
                formatTempSelected = 0;
                AppApplication.db.setTemperatureFormat( formatTempSelected, WizardTemperatureActivity.this );
                btnFahrenheit.getBackground().setAlpha( 128 );
                btnCelcius.getBackground().setAlpha( 255 );

                // Only a connected mat is told about the change; otherwise the setting is only
                // saved through the database.
                if( AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED )
                    AppApplication.sleepMat.requestSetCelsius( false );
            }
        }
    };

    View.OnClickListener btnCelciusClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            if( AppApplication.db != null) {
                formatTempSelected = 1;
                AppApplication.db.setTemperatureFormat( formatTempSelected, WizardTemperatureActivity.this );
                btnCelcius.getBackground().setAlpha( 128 );
                btnFahrenheit.getBackground().setAlpha( 255 );

                if( AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED )
                    AppApplication.sleepMat.requestSetCelsius( true );
            }
        }
    };

    View.OnClickListener btnNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            // -1 means no choice since the last resume, so the alert is shown instead of moving
            // on.
            if( formatTempSelected == -1 ) {
                layoutAlert.setVisibility( View.VISIBLE );
            } else {
                Intent i = new Intent( WizardTemperatureActivity.this, WizardDaytimeActivity.class );
                startActivity(i);
            }
        }
    };

    View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            Intent i = new Intent( WizardTemperatureActivity.this, WizardMatNameActivity.class );
            startActivity(i);
        }
    };
}
