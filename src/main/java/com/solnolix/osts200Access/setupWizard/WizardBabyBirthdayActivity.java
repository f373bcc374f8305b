/*
 * Lets the user pick the baby birthday on a date picker, and writes the chosen date back when the
 * screen finishes. The picker starts from the stored value, or from today when nothing is stored.
 * Dates are kept as "year/month/day" strings with a 1-based month and are converted to and from
 * the picker's 0-based month. Picks later than the current moment snap back to the starting date.
 * Back is ignored, so the done button's finish is the exit, and it performs the save.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class WizardBabyBirthdayActivity extends Activity {
    public final static String TAG = "WizardBabyBirthdayActivity";
    DatePicker datePickerBirthdate;
    String birthdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_baby_birthday);
        //labels
        final TextView labelTitle = findViewById(R.id.label_title);
        FontUtil.setFont(this, labelTitle, FontUtil.FontType.BOLD, 26);

        final TextView labelEnterBirthday = findViewById(R.id.label_enter_birthday);
        FontUtil.setFont(this, labelEnterBirthday, FontUtil.FontType.REGULAR, 22);

        AppApplication app = AppApplication.getInstance();
        birthdate = app.getBabyBirthday();
        int[] date = new int[3];
        // The stored text must hold three slash-separated integers: year, 1-based month and day.
        if (birthdate != null && !birthdate.isEmpty()) {
            String[] arrBirthdate = birthdate.split("/");
            date[0] = Integer.valueOf(arrBirthdate[0]);
            date[1] = Integer.valueOf(arrBirthdate[1]);
            date[2] = Integer.valueOf(arrBirthdate[2]);
        } else {
            Calendar cal_Current_Date = Calendar.getInstance();
            date[0] = cal_Current_Date.get(Calendar.YEAR);
            date[1] = cal_Current_Date.get(Calendar.MONTH) + 1;
            date[2] = cal_Current_Date.get(Calendar.DAY_OF_MONTH);
            // With no stored birthday, today is written in the same format, so finish saves today
            // even if the picker is never touched.
            birthdate = date[0] + "/" + date[1] + "/" + date[2];
        }

        datePickerBirthdate = findViewById(R.id.datePicker_birthdate);
        // The picker month is 0-based, so one is taken off the stored 1-based month; stored month
        // 3 opens on the picker's index 2.
        datePickerBirthdate.init(date[0], date[1] - 1, date[2], new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker month is turned back into a 1-based month before it is stored in the
                // string.
                birthdate = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
                //future date is disable
                GregorianCalendar mycal = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                // Get the current system date
                Calendar presentDateObject = Calendar.getInstance();
                // GregorianCalendar gives midnight of the picked day. Today's midnight is not
                // after now and is kept, while tomorrow's midnight is, so the picker returns to
                // the starting date.
                if (mycal.after(presentDateObject)) {
                    view.updateDate(date[0], date[1] - 1, date[2]);
                }
            }
        });

        final Button btnDone = findViewById(R.id.btn_done_select_date);
        btnDone.setOnClickListener(btnDoneSelectDateClickListener);
    }

    @Override
    public void finish() {
        super.finish();
        // The save runs inside finish after super.finish, so the string is stored on every path
        // that calls finish.
        AppApplication.db.setBabyBirthday(birthdate);
    }

    @Override
    public void onBackPressed() {
        return;
    }

    View.OnClickListener btnDoneSelectDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
