/*
 * Lets the user pick one of three theme colours (0 pink, 1 green, 2 purple), shown as a group of
 * checkbox-style buttons where exactly one is marked. onCreate marks the button for the colour
 * read from AppApplication. Each click listener re-marks the group, writes the new index through
 * AppApplication.db and repaints the page and header through updateTheme. A help overlay starts
 * hidden, opens from the info button and closes from its finish button or by gestures passed to
 * GestureListener.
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

public class ThemeActivity extends Activity {
    /**
     * Colour index read once in onCreate. It only picks which button starts marked and is not
     * updated on later clicks.
     */
    int themeColor;

    Button btnThemePink;
    Button  btnThemeGreen;
    Button  btnThemePurple;
    LinearLayout pageBackground;
    LinearLayout titleBackground;

    LinearLayout layoutInfoTheme;
	GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        Util.makeWindowAlwaysActive(getWindow());

        TextView tvHeaderTitle = (TextView)findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(this, tvHeaderTitle, getResources().getString(R.string.theme_s));

        Button btnBack = (Button)findViewById(R.id.btn_back);
        Util.setBackButton(this, btnBack);

        initInfo();
        Button btnInfo = (Button)findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInfo();
            }
        });

        TextView label;
        label = (TextView)findViewById(R.id.label_theme_color);
        FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 21);

        label = (TextView)findViewById(R.id.label_pink);
        FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 20);

        label = (TextView)findViewById(R.id.label_green);
        FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 20);

        label = (TextView)findViewById(R.id.label_purple);
        FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 20);

        // Listeners are attached before pageBackground and titleBackground are looked up; no click
        // can run before onCreate returns, so updateTheme never sees them null.
        btnThemePink = (Button) findViewById(R.id.btn_theme_pink);
        btnThemePink.setOnClickListener(btnThemePinkClickListener);
        btnThemeGreen = (Button) findViewById(R.id.btn_theme_green);
        btnThemeGreen.setOnClickListener(btnThemeGreenClickListener);
        btnThemePurple = (Button) findViewById(R.id.btn_theme_purple);
        btnThemePurple.setOnClickListener(btnThemePurpleClickListener);

        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);
        
        themeColor = AppApplication.getInstance().getThemeColor();

        // Any stored value other than 0 or 1 falls through to purple, so an out-of-range index
        // still leaves exactly one button marked.
        if (themeColor == 0) {
        	Util.setCheckboxStatus(btnThemePink, 1);
        }
        else if (themeColor == 1) {
        	Util.setCheckboxStatus(btnThemeGreen, 1);
        }
        else {
        	Util.setCheckboxStatus(btnThemePurple, 1);
        }
    }

    /**
     * Repaints the page body and header. It runs on every resume and after each colour click, so a
     * saved choice shows at once.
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

    View.OnClickListener btnThemePinkClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All three buttons are set explicitly, not just the clicked one, so the
                    // previously marked colour is cleared whatever it was.
                    Util.setCheckboxStatus(btnThemePink, 1);
                    Util.setCheckboxStatus(btnThemeGreen, 0);
                    Util.setCheckboxStatus(btnThemePurple, 0);

                    // The index written here (0, 1 or 2) matches the branches in onCreate, so the
                    // same button is marked when the screen is reopened.
                    AppApplication.db.setThemeColor(0);
                    updateTheme();
                }
            };

    View.OnClickListener btnThemeGreenClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.setCheckboxStatus(btnThemePink, 0);
                    Util.setCheckboxStatus(btnThemeGreen, 1);
                    Util.setCheckboxStatus(btnThemePurple, 0);

                    AppApplication.db.setThemeColor(1);
                    updateTheme();
                }
            };

    View.OnClickListener btnThemePurpleClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.setCheckboxStatus(btnThemePink, 0);
                    Util.setCheckboxStatus(btnThemeGreen, 0);
                    Util.setCheckboxStatus(btnThemePurple, 1);

                    AppApplication.db.setThemeColor(2);
                    updateTheme();
                }
            };

    /**
     * Must run before showInfo, which uses layoutInfoTheme and gestureDetector. onCreate calls it
     * before the info button gets its listener.
     */
    private void initInfo() {
		layoutInfoTheme = (LinearLayout)findViewById(R.id.layout_info_theme);
		// The overlay is set up in the layout but starts hidden until the info button is tapped.
		layoutInfoTheme.setVisibility(View.INVISIBLE);

		TextView tvLabel1 = (TextView)layoutInfoTheme.findViewById(R.id.label_1);
		FontUtil.setFont(this, tvLabel1, FontUtil.FontType.REGULAR, 18);
		TextView tvLabel1b = (TextView)layoutInfoTheme.findViewById(R.id.label_1b);
		FontUtil.setFont(this, tvLabel1b, FontUtil.FontType.REGULAR, 15);

		ImageButton ibFinish = (ImageButton) layoutInfoTheme.findViewById(R.id.btn_info_finish);
		ibFinish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layoutInfoTheme.setVisibility(View.INVISIBLE);
			}
		});
		gestureDetector = new GestureDetector(this,new GestureListener(layoutInfoTheme));
	}

	/**
	 * The touch listener is attached each time the overlay opens, replacing any earlier one, so
	 * touches on the overlay go to gestureDetector and its GestureListener.
	 */
	private void showInfo() {
		layoutInfoTheme.setVisibility(View.VISIBLE);
		layoutInfoTheme.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

    /**
     * Left empty so the hardware back key does nothing; leaving goes through the header back
     * button set up by Util.setBackButton.
     */
    @Override
    public void onBackPressed() {
        // don't allow back key
    }
}
