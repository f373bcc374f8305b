/*
 * Shows and edits the baby's birthday, which is kept as a "year/month/day" string with a 1-based
 * month. onCreate loads the stored value, or today if none is stored, and puts it in a label and a
 * DatePicker. It also wires two help overlays. The edit button reveals the picker and flips
 * infoSelection, so the info button opens the overlay that matches the visible step. Every picker
 * change rewrites birthdate and selectedDate, and a future pick rolls the picker back to the
 * opening date. The done-select-date button and finish() both write birthdate to DbHelper;
 * finish() also uploads through CloudUtil when a date was picked and the package name matches.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.customUI.CustomHorizontalScroll;
import com.solnolix.osts200Access.database.DbHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BabyBirthdayActivity extends Activity {

    public static final String TAG = "BabyBirthdayActivity";
    DbHelper db = DbHelper.getInstance(BabyBirthdayActivity.this);

    /**
     * Null until the user changes the picker; finish() uploads only when it is set, so an
     * unchanged date is saved locally but not sent.
     */
    Calendar selectedDate;
    LinearLayout pageBackground;
    LinearLayout titleBackground;

    /**
     * Always built as year/month/day with a 1-based month and no zero padding, so month 3 and day
     * 7 end in "/3/7"; finish() writes it even if the picker was never touched.
     */
    String birthdate;

    LinearLayout layoutInfoBirthday1, layoutInfoBirthday2;
    LinearLayout layoutInfo1, layoutInfo2, layoutInfo3;
    /**
     * 1 while the picker is hidden and 2 after the edit button shows it; the info button opens the
     * first overlay for 1 and the second for any other value.
     */
    int infoSelection = 1;

    LinearLayout layoutDatepicker;
    DatePicker datePickerBirthdate;

    GestureDetector gestureDetector1, gestureDetector2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_birthday);

        Util.makeWindowAlwaysActive(getWindow());

        Util.setHeaderTextStyle(this, (TextView) findViewById(R.id.textView_header_title),
                getResources().getString(R.string.birthday));
        Util.setBackButton(this, (Button) findViewById(R.id.btn_back));

        initInfo1();
        initInfo2();

        Button btn_info = (Button) findViewById(R.id.btn_info);
        btn_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infoSelection == 1) showInfo1();
                else showInfo2();
            }
        });

        TextView text_select_birthdate = (TextView) findViewById(R.id.label_select_birthdate);
        FontUtil.setFont(this, text_select_birthdate, FontUtil.FontType.REGULAR, 20);

        final TextView textBirthdate = (TextView) findViewById(R.id.text_birthdate);
        FontUtil.setFont(this, textBirthdate, FontUtil.FontType.REGULAR, 30);

        Button btnEdit = (Button) findViewById(R.id.btn_edit);
        FontUtil.setFont(this, btnEdit, FontUtil.FontType.REGULAR, 18);
        btnEdit.setOnClickListener(btnEditClickListener);

        Button btnDone = (Button) findViewById(R.id.btn_done);
        FontUtil.setFont(this, btnDone, FontUtil.FontType.REGULAR, 18);
        Util.setBackButton(this, btnDone);

        layoutDatepicker = (LinearLayout) findViewById(R.id.layout_datepicker);
        layoutDatepicker.setVisibility(View.GONE);

        // Stored birthday, or today's date when none is saved
        birthdate = AppApplication.getInstance().getBabyBirthday();
        // Holds the opening date as year, 1-based month and day; it is final so the picker
        // listener can capture it as the rollback target for future picks.
        final int date[] = new int[3];
        if (birthdate == null || birthdate.isEmpty()) {
            final Calendar calendar = Calendar.getInstance();
            date[0] = calendar.get(Calendar.YEAR);
            // Calendar months count from 0, so 1 is added to match the stored 1-based form.
            date[1] = calendar.get(Calendar.MONTH) + 1;
            date[2] = calendar.get(Calendar.DAY_OF_MONTH);
            // Writing today into birthdate means finish() stores today when nothing was saved
            // before.
            birthdate = date[0] + "/" + date[1] + "/" + date[2];
        } else {
            // The parts are read in the order the string is built: year, then month, then day. A
            // value with fewer than three parts, or with non-numeric parts, throws here.
            String[] dayMonthYear = birthdate.split("/");
            date[0] = Integer.valueOf(dayMonthYear[0]);
            date[1] = Integer.valueOf(dayMonthYear[1]);
            date[2] = Integer.valueOf(dayMonthYear[2]);
        }

        datePickerBirthdate = (DatePicker) findViewById(R.id.datePicker_birthdate);
        textBirthdate.setText(Util.getFormattedBirthday(date[0], date[1], date[2]));

        // DatePicker months are 0-based, so a stored month 3 is passed as 2, and the listener adds
        // 1 back before storing.
        datePickerBirthdate.init(date[0], date[1] - 1, date[2], new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                birthdate = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
                textBirthdate.setText(Util.getFormattedBirthday(year, monthOfYear + 1, dayOfMonth));
                // GregorianCalendar takes the 0-based month as given and sets midnight of that
                // day, while the calendar it is compared with carries the current time, so picking
                // today does not count as after now.
                selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                final Calendar calendar = Calendar.getInstance();

                // The picker and label go back to the date loaded in onCreate, not to the previous
                // pick.
                if (selectedDate.after(calendar)) { // if selected date is in the future, reset to the initial date
                    datePickerBirthdate.updateDate(date[0], date[1] - 1, date[2]);
                    textBirthdate.setText(Util.getFormattedBirthday(date[0], date[1], date[2]));
                }
            }
        });

        Button btnDoneSelectDate = (Button) findViewById(R.id.btn_done_select_date);
        btnDoneSelectDate.setOnClickListener(btnDoneSelectDateClickListener);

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
        // super.finish() only requests closing, so the save and upload below still run. birthdate
        // is always written, while the upload also needs the matching package name and a non-null
        // selectedDate, whose millisecond time is sent.
        db.setBabyBirthday(birthdate);
        if ( getPackageName().equals("com.solnolix.osts200")) {
            Log.e(TAG, "selected date:" + selectedDate);
            AppApplication appApplication = AppApplication.getInstance();
            if (selectedDate != null) {
                CloudUtil.getInstance(this).uploadBabyBirthday(appApplication.getMainAccount(), appApplication.getMainPassword(),
                        selectedDate.getTimeInMillis());
            }
        }
    }

    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
    }

    /**
     * The theme is reapplied on every resume, so the page and header follow the current theme each
     * time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
    }

    /**
     * Prepares the first help overlay, a two-page guide held in layoutInfo2 and layoutInfo3. Its
     * next button hides page 2 and shows page 3, and its finish button hides the whole overlay.
     * gestureDetector1 is built over the overlay for showInfo1 to feed touches to.
     */
    private void initInfo1() {
        layoutInfoBirthday1 = (LinearLayout) findViewById(R.id.layout_info_birthday_1);
        layoutInfoBirthday1.setVisibility(View.INVISIBLE);     // set invisible first (invisibly occupies a layout)

        layoutInfo2 = (LinearLayout) layoutInfoBirthday1.findViewById(R.id.layout_info_2);
        layoutInfo3 = (LinearLayout) layoutInfoBirthday1.findViewById(R.id.layout_info_3);

        TextView label_2 = (TextView) layoutInfoBirthday1.findViewById(R.id.label_2);
        FontUtil.setFont(this, label_2, FontUtil.FontType.REGULAR, 18);

        Button btn_edit_2 = (Button) layoutInfoBirthday1.findViewById(R.id.btn_edit_2);
        FontUtil.setFont(this, btn_edit_2, FontUtil.FontType.REGULAR, 18);

        TextView label_select_birthdate_2 = (TextView) layoutInfoBirthday1.findViewById(R.id.label_select_birthdate_2);
        FontUtil.setFont(this, label_select_birthdate_2, FontUtil.FontType.REGULAR, 20);

        TextView text_birthdate_2 = (TextView) layoutInfoBirthday1.findViewById(R.id.text_birthdate_2);
        FontUtil.setFont(this, text_birthdate_2, FontUtil.FontType.REGULAR, 30);

        TextView label_3 = (TextView) layoutInfoBirthday1.findViewById(R.id.label_3);
        FontUtil.setFont(this, label_3, FontUtil.FontType.REGULAR, 18);

        Button btn_done_3 = (Button) layoutInfoBirthday1.findViewById(R.id.btn_done_3);
        FontUtil.setFont(this, btn_done_3, FontUtil.FontType.REGULAR, 18);

        ImageButton btn_info_next_2 = (ImageButton) layoutInfoBirthday1.findViewById(R.id.btn_info_next_2);
        btn_info_next_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutInfo2.setVisibility(View.INVISIBLE);
                layoutInfo3.setVisibility(View.VISIBLE);
            }
        });

        ImageButton btn_info_finish = (ImageButton) layoutInfoBirthday1.findViewById(R.id.btn_info_finish);
        btn_info_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutInfoBirthday1.setVisibility(View.INVISIBLE);
            }
        });

        CustomHorizontalScroll horizontalScrollInfo = (CustomHorizontalScroll) layoutInfoBirthday1.findViewById(R.id.horizontal_scroll_info);
        horizontalScrollInfo.setParent(layoutInfoBirthday1);
        horizontalScrollInfo.generateIndicator();

        gestureDetector1 = new GestureDetector(BabyBirthdayActivity.this, new GestureListener(layoutInfoBirthday1));

    }

    /**
     * Prepares the second overlay, used while the picker is open; it styles the day, month and
     * year texts and lets its finish button hide the overlay again.
     */
    private void initInfo2() {
        layoutInfoBirthday2 = (LinearLayout) findViewById(R.id.layout_info_birthday_2);
        layoutInfoBirthday2.setVisibility(View.INVISIBLE);     // set invisible first (invisibly occupies a layout)

        layoutInfo1 = (LinearLayout) layoutInfoBirthday2.findViewById(R.id.layout_info_1);

        TextView label_1 = (TextView) layoutInfoBirthday2.findViewById(R.id.label_1);
        FontUtil.setFont(this, label_1, FontUtil.FontType.REGULAR, 18);

        TextView text_birthday = (TextView) layoutInfoBirthday2.findViewById(R.id.text_birthday);
        FontUtil.setFont(this, text_birthday, FontUtil.FontType.REGULAR, 30);

        TextView text_birthmonth = (TextView) layoutInfoBirthday2.findViewById(R.id.text_birthmonth);
        FontUtil.setFont(this, text_birthmonth, FontUtil.FontType.REGULAR, 30);

        TextView text_birthyear = (TextView) layoutInfoBirthday2.findViewById(R.id.text_birthyear);
        FontUtil.setFont(this, text_birthyear, FontUtil.FontType.REGULAR, 30);

        ImageButton btn_info_finish = (ImageButton) layoutInfoBirthday2.findViewById(R.id.btn_info_finish);
        btn_info_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutInfoBirthday2.setVisibility(View.INVISIBLE);
            }
        });

        gestureDetector2 = new GestureDetector(BabyBirthdayActivity.this, new GestureListener(layoutInfoBirthday2));

    }

    private void showInfo1() {
        // Both pages are made visible again, undoing the next button's hiding of page 2, so
        // reopening after "next" does not leave page 2 hidden.
        layoutInfo2.setVisibility(View.VISIBLE);
        layoutInfo3.setVisibility(View.VISIBLE);
        layoutInfoBirthday1.setVisibility(View.VISIBLE);
        // The touch listener is set on every show, replacing the previous one, and passes each
        // event to gestureDetector1; the detector's result decides whether the touch is consumed.
        layoutInfoBirthday1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector1.onTouchEvent(event);
            }
        });
    }

    private void showInfo2(){
        layoutInfo1.setVisibility(View.VISIBLE);
        layoutInfoBirthday2.setVisibility(View.VISIBLE);
        layoutInfoBirthday2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector2.onTouchEvent(event);
            }
        });
    }

    /**
     * Shows the picker and sets infoSelection to 2, so the info button now opens the second
     * overlay.
     */
    View.OnClickListener btnEditClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            layoutDatepicker.setVisibility(View.VISIBLE);
            infoSelection = 2;
        }
    };

    /**
     * Saves the current birthdate at once, hides the picker and points the info button back at the
     * first overlay; finish() writes the same value again.
     */
    View.OnClickListener btnDoneSelectDateClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            db.setBabyBirthday(BabyBirthdayActivity.this.birthdate);
            layoutDatepicker.setVisibility(View.GONE);
            infoSelection = 1;
        }
    };

}
