/*
 * Shows a date picker page from a bundled HTML asset in one of three WebViews (day, week or
 * month), chosen by the "type" extra, and returns the picked date as the activity result. onCreate
 * reads the year, month and day extras, init looks up the views and theme, then onCreate builds a
 * JSON object of localized labels and calls the matching callJS method. That method loads the page
 * and, once it has finished loading, calls the page's initCalendar with the date, labels and theme
 * colour. The page answers through the inner bridge object named "activityInterface", which sets a
 * result intent with a one-based month and finishes the activity.
 */
package com.solnolix.osts200Access.quality;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.customUI.CustomHorizontalScroll;
import com.solnolix.osts200Access.database.DbHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarActivity extends Activity {
	public static final String TAG = "CalendarActivity";	
	/**
	 * All three views load this same page; the first argument passed to initCalendar selects day,
	 * week or month mode.
	 */
	private static final String url = "file:///android_asset/calendar.html";
	
	/**
	 * Only one of these is made visible and loaded per launch; the other two stay GONE and never
	 * load a page.
	 */
	private WebView webViewDay, webViewWeek, webViewMonth;
	LinearLayout pageBackground, titleBackground, layoutInfoCalendar, layoutInfo1, layoutInfo2;
	CustomHorizontalScroll _scrollView;
	GestureDetector gestureDetector;
	
	/**
	 * Held as received from the intent, with month one-based; the Calendar below is built with
	 * month - 1.
	 */
	int year, month, day;
	Calendar currentDate;
	/**
	 * Each label is stored already wrapped in double quotes, so it can be spliced directly into
	 * the JSON literal and the javascript: call without further quoting.
	 */
	String type, days, months, monthsLong, today, chooseADay, chooseAWeek, chooseAMonth, thisWeek, thisMonth, dateParams;
	
	String themeColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		Util.makeWindowAlwaysActive(getWindow());
		
		// get arguments
		Intent intent = getIntent();
		// Compared case-insensitively below: "day" and "week" pick those views, and any other
		// value picks the month view.
		type = intent.getStringExtra("type");
		year = intent.getIntExtra("year", 0);
		month = intent.getIntExtra("month", 0);
		day = intent.getIntExtra("day", 0);
		
		// The calendar is lenient, so out-of-range parts roll over. For example, extras 2024, 3, 0
		// give GregorianCalendar(2024, 2, 0), which becomes 29 February 2024, and that normalized
		// date is what the page receives.
		currentDate = new GregorianCalendar(year, month - 1, day);
		
		init();
		
		// store strings
		days = "\"" + getResources().getString(R.string.mon) + "\"," +
				"\"" + getResources().getString(R.string.tue) + "\"," +
				"\"" + getResources().getString(R.string.wed) + "\"," +
				"\"" + getResources().getString(R.string.thu) + "\"," +
				"\"" + getResources().getString(R.string.fri) + "\"," +
				"\"" + getResources().getString(R.string.sat) + "\"," + 
				"\"" + getResources().getString(R.string.sun) + "\"";
		
		months = "\"" + getResources().getString(R.string.jan) + "\"," +
				"\"" + getResources().getString(R.string.feb) + "\"," +
				"\"" + getResources().getString(R.string.mar) + "\"," +
				"\"" + getResources().getString(R.string.apr) + "\"," +
				"\"" + getResources().getString(R.string.may) + "\"," +
				"\"" + getResources().getString(R.string.jun) + "\"," +
				"\"" + getResources().getString(R.string.jul) + "\"," +
				"\"" + getResources().getString(R.string.aug) + "\"," +
				"\"" + getResources().getString(R.string.sep) + "\"," +
				"\"" + getResources().getString(R.string.oct) + "\"," +
				"\"" + getResources().getString(R.string.nov) + "\"," +
				"\"" + getResources().getString(R.string.dec) + "\"";
		monthsLong = "\"" + getResources().getString(R.string.jan_l) + "\"," +
				"\"" + getResources().getString(R.string.feb_l) + "\"," +
				"\"" + getResources().getString(R.string.mar_l) + "\"," +
				"\"" + getResources().getString(R.string.apr_l) + "\"," +
				"\"" + getResources().getString(R.string.may_l) + "\"," +
				"\"" + getResources().getString(R.string.jun_l) + "\"," +
				"\"" + getResources().getString(R.string.jul_l) + "\"," +
				"\"" + getResources().getString(R.string.aug_l) + "\"," +
				"\"" + getResources().getString(R.string.sep_l) + "\"," +
				"\"" + getResources().getString(R.string.oct_l) + "\"," +
				"\"" + getResources().getString(R.string.nov_l) + "\"," +
				"\"" + getResources().getString(R.string.dec_l) + "\"";
		today = "\"" + getResources().getString(R.string.today) + "\"";
		
		chooseADay = "\"" + getResources().getString(R.string.choose_a_day) + "\"";
		chooseAWeek = "\"" + getResources().getString(R.string.choose_a_week) + "\"";
		chooseAMonth = "\"" + getResources().getString(R.string.choose_a_month) + "\"";
		thisWeek = "\"" + getResources().getString(R.string.this_week) + "\"";
		thisMonth = "\"" + getResources().getString(R.string.this_month) + "\"";
		
		// Produces text such as {"today": "Today","weekday":["Mon",...],...}. It is built after
		// init, but it is only read inside onPageFinished, which runs after onCreate returns, so
		// it is already set by then.
		dateParams = "{\"today\": " + today + "," +
				"\"weekday\":" + "[" + days + "]," + 
				"\"chooseAWeek\":" + chooseAWeek + "," +
				"\"chooseAMonth\":" + chooseAMonth + "," + 
				"\"monthNames\":[" + months + "]," +
				"\"monthNamesLong\":[" + monthsLong + "]," +
				"\"thisMonth\":" + thisMonth + "," +
				"\"chooseADay\":" + chooseADay + "," +
				"\"thisWeek\":" + thisWeek + "}";
		
		// Only the chosen view gets JavaScript setup and a loadUrl; the other two are hidden.
		if (this.type.equalsIgnoreCase("day")) {
			webViewDay.setVisibility(View.VISIBLE);
			webViewWeek.setVisibility(View.GONE);
			webViewMonth.setVisibility(View.GONE);
			callJSDay();
		} else if (this.type.equalsIgnoreCase("week")) {
			webViewWeek.setVisibility(View.VISIBLE);
			webViewDay.setVisibility(View.GONE);
			webViewMonth.setVisibility(View.GONE);
			callJSWeek();
		} else {
			webViewMonth.setVisibility(View.VISIBLE);
			webViewWeek.setVisibility(View.GONE);
			webViewDay.setVisibility(View.GONE);
			callJSMonth();
		}
	}
	
	private void init() {
		// theme Color
		pageBackground = (LinearLayout) findViewById(R.id.page_background);
		titleBackground = (LinearLayout) findViewById(R.id.title_background);
		
		webViewDay = (WebView) findViewById(R.id.webPage_day);
		webViewWeek = (WebView) findViewById(R.id.webPage_week);
		webViewMonth = (WebView) findViewById(R.id.webPage_month);
		
		int colorSelect = DbHelper.getInstance(this).getThemeColor();
		// Theme index 0 gives "red", 1 gives "green" and any other value gives "purple". The
		// string is passed as the last argument of initCalendar.
		themeColor = colorSelect == 0 ? "red" : colorSelect == 1 ? "green" : "purple";
		
		// header
		Util.setHeaderTextStyle(this, (TextView) findViewById(R.id.textView_header_title), Util.getStrMonthLong(month) + " " + year);
		Util.setBackButton(this, (Button) findViewById(R.id.btn_back));
		// info
		initInfo();
		// info show
		((Button) findViewById(R.id.btn_info)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfo();
			}
		});
	}
	
	private void initInfo() {
		layoutInfoCalendar = (LinearLayout) findViewById(R.id.layout_info_calendar);
		// The overlay starts hidden and appears only through showInfo.
		layoutInfoCalendar.setVisibility(View.INVISIBLE);
		layoutInfo1 = (LinearLayout) layoutInfoCalendar.findViewById(R.id.layout_info_1);
		layoutInfo2 = (LinearLayout) layoutInfoCalendar.findViewById(R.id.layout_info_2);
		
		FontUtil.setFont(this, (TextView) layoutInfoCalendar.findViewById(R.id.label_1), FontUtil.FontType.REGULAR, 18);
		FontUtil.setFont(this, (TextView) layoutInfoCalendar.findViewById(R.id.label_2), FontUtil.FontType.REGULAR, 18);
		FontUtil.setFont(this, (TextView) layoutInfoCalendar.findViewById(R.id.label_today), FontUtil.FontType.REGULAR, 21);
		
		((ImageButton) layoutInfoCalendar.findViewById(R.id.btn_info_next_1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next button swaps from the first panel to the second; the finish button
				// below hides the whole overlay.
				layoutInfo1.setVisibility(View.INVISIBLE);
				layoutInfo2.setVisibility(View.VISIBLE);
			}
		});
		
		((ImageButton) layoutInfoCalendar.findViewById(R.id.btn_info_finish)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutInfoCalendar.setVisibility(View.INVISIBLE);
			}
		});
		
		// The detector gets events only after showInfo installs the touch listener on the overlay.
		gestureDetector = new GestureDetector(this, new GestureListener(layoutInfoCalendar));
		
		_scrollView = (CustomHorizontalScroll) layoutInfoCalendar.findViewById(R.id.horizontal_scroll_info);
		_scrollView.setParent(layoutInfoCalendar);
		_scrollView.generateIndicator();
	}
	
	private void showInfo() {
		// Both panels are made visible again, undoing the hidden first panel left by a previous
		// pass through the next button.
		layoutInfo1.setVisibility(View.VISIBLE);
		layoutInfo2.setVisibility(View.VISIBLE);
		layoutInfoCalendar.setVisibility(View.VISIBLE);
		// A new listener is set on every call, replacing the old one. Returning the detector's
		// result lets handled gestures be consumed.
		layoutInfoCalendar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	private void callJSDay() {
		webViewDay = (WebView) findViewById(R.id.webPage_day);
		// JavaScript must be enabled both for the injected bridge and for the javascript: URL run
		// in onPageFinished.
		webViewDay.getSettings().setJavaScriptEnabled(true);
		// A fully transparent background lets the themed page background show through.
		webViewDay.setBackgroundColor(0x00000000);
		// The page uses the name "activityInterface" in every mode, but each view gets its own
		// bridge class, and only this one has dayInfo.
		webViewDay.addJavascriptInterface(new ActivityInterfaceDay(this), "activityInterface");
		webViewDay.setWebChromeClient(new WebChromeClient());
		webViewDay.setWebViewClient(new WebViewClient() {
			
			// Deferring the call until the asset has finished loading ensures that initCalendar is
			// defined. Arguments are the mode, year, one-based month, day, the literal 2, the
			// labels JSON and the quoted theme. For example: javascript:initCalendar('day',
			// 2024,3,15, 2, {...}, 'red').
			public void onPageFinished(WebView view, String url) {
				int targetYear = currentDate.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, so 1 is added to hand the page a one-based month.
				int targetMonth = currentDate.get(Calendar.MONTH) + 1;
				int targetDay = currentDate.get(Calendar.DATE);
				
				Log.d(TAG, "extracted from gregorian calendar - year : " + targetYear + ", month :" + targetMonth + ", day:" + targetDay);
				
				view.loadUrl("javascript:initCalendar('day', " + targetYear + "," + targetMonth + "," + targetDay + ", 2, " + dateParams + ", '" + themeColor + "')");
			}
		});
	
		webViewDay.loadUrl(url);
	}
	
	private void callJSWeek() {
		webViewWeek = (WebView) findViewById(R.id.webPage_week);
		webViewWeek.getSettings().setJavaScriptEnabled(true);
		webViewWeek.setBackgroundColor(0x00000000);
		// Same setup as the day view, but the bridge exposes weekInfo.
		webViewWeek.addJavascriptInterface(new ActivityInterfaceWeek(this), "activityInterface");
		webViewWeek.setWebChromeClient(new WebChromeClient());
		webViewWeek.setWebViewClient(new WebViewClient() {
			
			public void onPageFinished(WebView view, String url) {				
				int targetYear = currentDate.get(Calendar.YEAR);
				int targetMonth = currentDate.get(Calendar.MONTH) + 1;
				int targetDay = currentDate.get(Calendar.DATE);
				
				Log.d(TAG, "extracted from gregorian calendar 2 - year : " + targetYear + ", month :" + targetMonth + ", day:" + targetDay);
				
				// Identical to the day call except that the mode string is 'week'.
				view.loadUrl("javascript:initCalendar('week', " + targetYear + "," + targetMonth + "," + targetDay + ", 2, " + dateParams + ", '" + themeColor + "')");
			}
		});
	
		webViewWeek.loadUrl(url);
	}
	
	private void callJSMonth() {
		webViewMonth = (WebView) findViewById(R.id.webPage_month);
		webViewMonth.getSettings().setJavaScriptEnabled(true);
		webViewMonth.setBackgroundColor(0x00000000);
		// Same setup again, with a bridge that exposes monthInfo.
		webViewMonth.addJavascriptInterface(new ActivityInterfaceMonth(this), "activityInterface");
		webViewMonth.setWebChromeClient(new WebChromeClient());
		webViewMonth.setWebViewClient(new WebViewClient() {
			
			public void onPageFinished(WebView view, String url) {
				int targetYear = currentDate.get(Calendar.YEAR);
				int targetMonth = currentDate.get(Calendar.MONTH) + 1;
				int targetDay = currentDate.get(Calendar.DATE);
				
				Log.d(TAG, "extracted from gregorian calendar 3 - year : " + targetYear + ", month :" + targetMonth + ", day:" + targetDay);
				
				// The mode string here is 'month'; the date and other arguments are built the same
				// way as in the day view.
				view.loadUrl("javascript:initCalendar('month', " + targetYear + "," + targetMonth + "," + targetDay + ", 2, " + dateParams + ", '" + themeColor + "')");
			}
		});
		
		webViewMonth.loadUrl(url);
	}
	
	@Override
	public void onBackPressed() {
		
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// The page and header colours are reapplied from the stored theme each time the activity
		// comes to the foreground.
		updateTheme();
	}
	
	private void updateTheme() {
		Util.updateThemePage(this, pageBackground);
		Util.updateThemeHeaderDetails(this, titleBackground);
	}
	
	/**
	 * Its methods are called by the page's script. WebView runs such calls on a background thread,
	 * not the UI thread, and setResult and finish are called from there.
	 */
	final class ActivityInterfaceDay {
		Context mContext;
		
		ActivityInterfaceDay(Context context) {
			this.mContext = context;
		}
		
		@JavascriptInterface
		public void dayInfo(String type, int year, int month, int day) {
			Intent intent = new Intent();
			intent.putExtra("type", type);
			intent.putExtra("year", year);
			// For example, page month 2 becomes extra 3 (March). The result then has the same
			// shape as the extras this activity reads, and the log line below prints the
			// zero-based value.
			intent.putExtra("month", month + 1); // page month is zero-based
			intent.putExtra("day", day);
			
			Log.d(TAG, "return intent - year : " + year + ", month :" + month + ", day:" + day);
			
			setResult(RESULT_OK, intent);
			// Finishing here returns the picked date to the caller at once, with no confirmation
			// step.
			finish();
		}
	}
	
	final class ActivityInterfaceWeek {
		Context mContext;
		
		ActivityInterfaceWeek(Context context) {
			this.mContext = context;
		}
		
		@JavascriptInterface
		public void weekInfo(String type, int year, int month, int day, int lastYear, int lastMonth, int lastDay, int currentMonth, int currentDateOfMonth, int currentDateOfYear) {
			Intent intent = new Intent();
			intent.putExtra("type", type);
			intent.putExtra("year", year);
			intent.putExtra("month", month + 1); // page month is zero-based
			intent.putExtra("day", day);
			
			Log.d(TAG, "return intent 2 - year : " + year + ", month :" + month + ", day:" + day);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	final class ActivityInterfaceMonth {
		Context mContext;
		
		ActivityInterfaceMonth(Context context) {
			this.mContext = context;
		}
		
		@JavascriptInterface
		public void monthInfo(String type, int year, int month, int day) {
			Intent intent = new Intent();
			intent.putExtra("type", type);
			intent.putExtra("year", year);
			intent.putExtra("month", month + 1); // page month is zero-based
			intent.putExtra("day", day);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
