/*
 * Lets the user pick the daytime start as an hour and a minute, and keeps it as minutes since
 * midnight. onCreate fills the picker from the application's stored value, and the time-changed
 * listener keeps tempDaytimeStart up to date. The Done listener saves the value through
 * AppApplication.db, then opens WizardEndtimeActivity with the same value as a string extra.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;

public class WizardStarttimeActivity extends Activity {

    public final static String TAG = "WizardStarttimeActivity";
    public final static String START_TIME = "start_time";

    /**
     * Start time in minutes since midnight; for example 7:30 is 7 * 60 + 30 = 450.
     */
    int tempDaytimeStart = 0;

    @Override
    public void onBackPressed( ) {
        // The back key is ignored, so the user can only leave this step through the Done button.
        return;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_wizard_starttime );

        FontUtil.setFont( WizardStarttimeActivity.this, (TextView)findViewById( R.id.label_title ), FontUtil.FontType.BOLD, 26.0f );
        FontUtil.setFont( WizardStarttimeActivity.this, (TextView)findViewById( R.id.label_1 ), FontUtil.FontType.REGULAR, 22.0f );

        tempDaytimeStart = AppApplication.getInstance().getDayTimeStart();

        TimePicker tp = (TimePicker)findViewById( R.id.timePicker_start_time );
        // Splits the stored minutes back into hour and minute: 450 gives hour 450 / 60 = 7 and
        // minute 450 % 60 = 30.
        tp.setCurrentHour( tempDaytimeStart / 60 );
        tp.setCurrentMinute( tempDaytimeStart % 60 );
        tp.setOnTimeChangedListener( timePickerStartTimeChangedListener );

        ( (Button)findViewById( R.id.btn_done_start_time ) ).setOnClickListener( btnDoneStartTimeClickListener );
    }

    TimePicker.OnTimeChangedListener timePickerStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged( TimePicker timePicker, int hour, int minutes ) {
            // Recomputes the total on every change, so Done always saves the picker's latest time,
            // or the stored value if the picker was never touched.
            tempDaytimeStart = hour * 60 + minutes;
        }
    };

    View.OnClickListener btnDoneStartTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            AppApplication.db.setDayTimeStart( tempDaytimeStart );
            Intent i = new Intent( WizardStarttimeActivity.this, WizardEndtimeActivity.class );
            // The extra is sent as text, so the next screen receives "450" rather than an int.
            i.putExtra( START_TIME, "" + tempDaytimeStart );
            startActivity( i );
        }
    };
}
