/*
 * Shows one night's sleep, sound and temperature logs as a chart inside a WebView that loads a
 * bundled analysis page. onCreate reads the selected date, minute range and duration from the
 * launching Intent and fills the header labels. It then picks a data source: the local database
 * through callJS, or log strings carried in the Intent through callJSCloud. Both install a
 * WebViewClient whose onPageFinished builds one JSON object for the chosen day and the next,
 * escapes it and passes it to the page's updateData function. Only after the client is installed
 * is the page load posted with a short delay. A hidden info overlay is shown by the info button
 * and hidden again by its finish button.
 */
package com.solnolix.osts200Access.quality;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.database.DbHelper;
import com.solnolix.osts200Access.database.LogDO;
import com.solnolix.osts200Access.database.SleepLogDO;
import com.solnolix.osts200Access.database.SoundLogDO;
import com.solnolix.osts200Access.database.TemperatureLogDO;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisDetailsActivity extends Activity {
	public static final String TAG = "AnalysisDetailsActivity";
	/**
	 * The page must define a global updateData function, because both loaders call it by name once
	 * this page finishes loading.
	 */
	private static String url = "file:///android_asset/analysis.html";
	WebView webView;
	TextView textViewDate;
	TextView textViewDuration;
	
	/**
	 * Selected range in minutes. After onCreate the end is always greater than the start, and it
	 * can exceed 1440 when the range runs into the next day.
	 */
	int selectedStartTime;
	int selectedEndTime;
	/**
	 * The month extra is treated as 1-based, since onCreate subtracts 1 before passing it to
	 * GregorianCalendar, whose months start at 0.
	 */
	int year;
	int month;
	int day;
	/**
	 * Length in minutes, split into hours and minutes for display.
	 */
	int duration;
	/**
	 * Unit suffixes read from resources. Being static, they are shared by all instances and
	 * reassigned on every onCreate.
	 */
	static String hour = "";
	static String minute = "";

	/**
	 * Shared DbHelper instance, queried on the main thread inside onPageFinished.
	 */
	DbHelper db = DbHelper.getInstance(this);
	/**
	 * Created on the main thread with the activity, so the delayed page loads run on the UI
	 * thread, where the WebView has to be used.
	 */
	Handler handler = new Handler();

	LinearLayout pageBackground;
	LinearLayout titleBackground;

	LinearLayout layoutInfoAnalysisDetails;
	/**
	 * Built in initInfoAnalysisDetails and must exist before showInfoAnalysisDetails attaches the
	 * touch listener that forwards events to it.
	 */
	GestureDetector detectorAnalysisDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quality_analysis_details);

		Util.makeWindowAlwaysActive(getWindow());

		// Runs before the info button gets its listener, so the overlay and its gesture detector
		// exist before any tap can show them.
		initInfoAnalysisDetails();
		
		Util.setHeaderTextStyle(this, (TextView) findViewById(R.id.textView_header_title), getResources().getString(R.string.details));
		Util.setBackButton(this, (Button) findViewById(R.id.btn_back));
		Button btnInfo = (Button) findViewById(R.id.btn_info);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showInfoAnalysisDetails();
			}

		});

		textViewDate = (TextView) findViewById(R.id.textView_date);
		FontUtil.setFont(AnalysisDetailsActivity.this, textViewDate, FontUtil.FontType.REGULAR, 26);

		TextView text_duration_label = (TextView) findViewById(R.id.text_duration_label);
		FontUtil.setFont(AnalysisDetailsActivity.this, text_duration_label, FontUtil.FontType.REGULAR, 20);

		textViewDuration = (TextView) findViewById(R.id.textView_duration);
		FontUtil.setFont(AnalysisDetailsActivity.this, textViewDuration, FontUtil.FontType.REGULAR, 20);

		webView = (WebView) findViewById(R.id.webPage);
		// JavaScript must be on, because data reaches the page only through javascript: URL calls
		// to updateData.
		webView.getSettings().setJavaScriptEnabled(true);
		// A fully transparent background lets the page draw over the activity's themed background.
		webView.setBackgroundColor(0x00000000);
		webView.setWebChromeClient(new WebChromeClient());

		Intent intent = getIntent();
		selectedStartTime = intent.getIntExtra("start_time", 0);
		selectedEndTime = intent.getIntExtra("end_time", 0);
		// A range that wraps past midnight ends on the next day
		if (selectedEndTime <= selectedStartTime) {
			// For example, start 1320 and end 420 give end 1860. Equal values also count as a full
			// wrap, so 600 to 600 becomes 600 to 2040.
			selectedEndTime += 1440;
		}
		year = intent.getIntExtra("year", 0);
		month = intent.getIntExtra("month", 0);
		day = intent.getIntExtra("day", 0);
		Calendar cal = new GregorianCalendar(year, month - 1, day);

		duration = intent.getIntExtra("duration ", 0);

		// For example, 450 minutes gives h = 7 and m = 30, shown as 7, the hour suffix, a space,
		// 30 and the minute suffix.
		int h = duration / 60;
		int m = duration % 60;

		hour = getResources().getString(R.string.h);
		minute = getResources().getString(R.string.m);

		String durationText = String.format("%1$d", h) + hour + " " + String.format("%1$d", m) + minute;
		textViewDate.setText(day + " " + Util.getStrMonth(month));
		// In a Chinese locale the day-month text is replaced by month, 月, day, 日 order.
		if (Locale.getDefault().getLanguage().contentEquals("zh")) {
			textViewDate.setText(month + "月" + day + "日");
		}
		textViewDuration.setText(durationText);

		pageBackground = (LinearLayout) findViewById(R.id.page_background);
		titleBackground = (LinearLayout) findViewById(R.id.title_background);
		// This package reads the logs from the local database, others get them from the intent
		if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
			callJS(cal);
			
			callJS(cal);
		} else {
			// The extras numbered 1 and 2 land in the variables ending in 0 and 1. The first of
			// each pair fills the Array1 key sent to the page and the second fills Array2.
			String sleep_log_0 = intent.getStringExtra("sleep_log_1");
			String sleep_log_1 = intent.getStringExtra("sleep_log_2");
			String sound_peak_log_0 = intent.getStringExtra("sound_peak_log_1");
			String sound_peak_log_1 = intent.getStringExtra("sound_peak_log_2");
			String sound_avg_log_0 = intent.getStringExtra("sound_avg_log_1");
			String sound_avg_log_1 = intent.getStringExtra("sound_avg_log_2");
			String temp_log_0 = intent.getStringExtra("temp_log_1");
			String temp_log_1 = intent.getStringExtra("temp_log_2");
			callJSCloud(sleep_log_0, sleep_log_1, sound_peak_log_0, sound_peak_log_1, sound_avg_log_0, sound_avg_log_1, temp_log_0, temp_log_1);
		}
	}

	/**
	 * Installs the page-finished handler first, then posts the page load 200 ms later. Each time
	 * the page finishes loading, the handler queries the database again and pushes fresh data.
	 */
	private void callJS(final Calendar cal) {
		Log.i(TAG, "callJS~~~~~~~~~~~~~~~~~~~~~~~~");
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH) + 1;
				int date = cal.get(Calendar.DATE);
				// Cloned so that adding a day leaves cal untouched. The add rolls the month and
				// year over, so the last day of December becomes 1 January of the following year.
				Calendar cal1 = (Calendar) cal.clone();
				cal1.add(Calendar.DAY_OF_MONTH, 1);
				int year1 = cal1.get(Calendar.YEAR);
				int month1 = cal1.get(Calendar.MONTH) + 1;
				int date1 = cal1.get(Calendar.DATE);

				// Each query takes a 1-based month, hence the + 1 above. The keys ending in 1 hold
				// the selected day and those ending in 2 the day after.
				List<SleepLogDO> slArray = db.getSleepLogByDate(year, month, date);
				List<SleepLogDO> slArray2 = db.getSleepLogByDate(year1, month1, date1);
				SoundLogDO soundPeakArray = db.getSoundLogPeakByDate(year, month, date);
				SoundLogDO soundPeakArray2 = db.getSoundLogPeakByDate(year1, month1, date1);
				SoundLogDO soundAvgArray = db.getSoundLogAvgByDate(year, month, date);
				SoundLogDO soundAvgArray2 = db.getSoundLogAvgByDate(year1, month1, date1);
				TemperatureLogDO tempArray = db.getTemperatureLogByDate(year, month, date);
				TemperatureLogDO tempArray2 = db.getTemperatureLogByDate(year1, month1, date1);
				int tempFormat = db.getTemperatureFormat();

				JSONObject json = new JSONObject();

				// Sleep logs come back as a list and sound and temperature as one record per day.
				// Util turns each into a JSONArray, and the temperature arrays also get
				// tempFormat.
				JSONArray jArray = Util.constructSleepLogJson(slArray);
				JSONArray jArray2 = Util.constructSleepLogJson(slArray2);
				JSONArray soundPeakJArray = Util.constructSoundLogJson(soundPeakArray);
				JSONArray soundPeakJArray2 = Util.constructSoundLogJson(soundPeakArray2);
				JSONArray soundAvgJArray = Util.constructSoundLogJson(soundAvgArray);
				JSONArray soundAvgJArray2 = Util.constructSoundLogJson(soundAvgArray2);
				JSONArray tempJArray = Util.constructTemperatureLogJson(tempArray, tempFormat);
				JSONArray tempJArray2 = Util.constructTemperatureLogJson(tempArray2, tempFormat);

				int startTime = db.getDayTimeStart();
				// A JSONException here is only printed. Keys put before the failure stay in the
				// object, and the page still receives it.
				try {
					json.put("sleepArray1", jArray);
					json.put("sleepArray2", jArray2);
					json.put("soundPeakArray1", soundPeakJArray);
					json.put("soundPeakArray2", soundPeakJArray2);
					json.put("soundAvgArray1", soundAvgJArray);
					json.put("soundAvgArray2", soundAvgJArray2);
					json.put("tempArray1", tempJArray);
					json.put("tempArray2", tempJArray2);
					json.put("startTime", String.valueOf(startTime));
					json.put("currentTime", String.valueOf(-1));
					// Sent as numbers, unlike startTime and currentTime, which are sent as
					// strings.
					json.put("selectedStartTime", selectedStartTime);
					json.put("selectedEndTime", selectedEndTime);
					// Localized labels, so the chart's text follows the device language.
					json.put("soundL1", getResources().getString(R.string.sound1_quiet));
					json.put("soundL2", getResources().getString(R.string.sound2_low));
					json.put("soundL3", getResources().getString(R.string.sound3_mod));
					json.put("soundL4", getResources().getString(R.string.sound4_noisy));
					json.put("soundL5", getResources().getString(R.string.sound5_loud));
					json.put("moveL1", getResources().getString(R.string.move1_still));
					json.put("moveL2", getResources().getString(R.string.move2_low));
					json.put("moveL3", getResources().getString(R.string.move3_mod));
					json.put("moveL4", getResources().getString(R.string.move4_active));
					json.put("moveL5", getResources().getString(R.string.move5_high));
					json.put("tempString", getResources().getString(R.string.js_graph_temperature));
					json.put("peakSoundString", getResources().getString(R.string.js_graph_peak_sound));
					json.put("motionString", getResources().getString(R.string.js_graph_motion));
					json.put("averageSoundString", getResources().getString(R.string.js_graph_average_sound));
					json.put("qualityString", getResources().getString(R.string.js_graph_quality));
					json.put("language", Locale.getDefault().getLanguage());
					json.put("tempFormat", db.getTemperatureFormat() == Util.TEMP_UNIT_FAHRENHEIT ? getResources().getString(R.string.temperature_format_f) : getResources().getString(R.string.temperature_format_c));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "json.toString = " + json.toString());
				// Escapes double and single quotes so the JSON fits inside the single-quoted
				// JavaScript string below. For example, {"a":"it's"} becomes {\"a\":\"it\'s\"}.
				String rep = json.toString().replace("\"", "\\\"").replace("'", "\\'");
				Log.d(TAG, "rep = " + rep);
				view.loadUrl("javascript:updateData('" + rep + "', true)");
			}
		});
		// The runnable checks webView for null before loading the page.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.loadUrl(url);
				}
			}
		}, 200);
	}
	
	/**
	 * Follows the same flow as callJS, except the eight log strings come from the Intent and the
	 * load is posted after 400 ms. Each string is wrapped in a LogDO through setSlState so the
	 * same Util converters can read it.
	 */
	private void callJSCloud(final String sleep_log_0, final String sleep_log_1, final String sound_peak_log_0, final String sound_peak_log_1, final String sound_avg_log_0, final String sound_avg_log_1, final String temp_log_0, final String temp_log_1) {
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {

				LogDO slArray = new LogDO();
				slArray.setSlState(sleep_log_0);
				
				LogDO slArray2 = new LogDO();
				slArray2.setSlState(sleep_log_1);
				
				LogDO soundPeakArray = new LogDO();
				soundPeakArray.setSlState(sound_peak_log_0);
				
				LogDO soundPeakArray2 = new LogDO();
				soundPeakArray2.setSlState(sound_peak_log_1);
				
				LogDO soundAvgArray = new LogDO();
				soundAvgArray.setSlState(sound_avg_log_0);
				
				LogDO soundAvgArray2 = new LogDO();
				soundAvgArray2.setSlState(sound_avg_log_1);
				
				LogDO tempArray = new LogDO();
				tempArray.setSlState(temp_log_0);
				
				LogDO tempArray2 = new LogDO();
				tempArray2.setSlState(temp_log_1);
				
				int tempFormat = db.getTemperatureFormat();

				JSONObject json = new JSONObject();

				// Sleep uses constructSleepLogJson2, which takes a single LogDO rather than the
				// list the database path produces.
				JSONArray jArray = Util.constructSleepLogJson2(slArray);
				JSONArray jArray2 = Util.constructSleepLogJson2(slArray2);
				JSONArray soundPeakJArray = Util.constructSoundLogJson(soundPeakArray);
				JSONArray soundPeakJArray2 = Util.constructSoundLogJson(soundPeakArray2);
				JSONArray soundAvgJArray = Util.constructSoundLogJson(soundAvgArray);
				JSONArray soundAvgJArray2 = Util.constructSoundLogJson(soundAvgArray2);
				JSONArray tempJArray = Util.constructTemperatureLogJson(tempArray, tempFormat);
				JSONArray tempJArray2 = Util.constructTemperatureLogJson(tempArray2, tempFormat);

				// The start of the day comes from the application instance here, while the
				// temperature format is still read from DbHelper.
				int startTime = AppApplication.getInstance().getDayTimeStart();
					try {
						json.put("sleepArray1", jArray);
						json.put("sleepArray2", jArray2);
						json.put("soundPeakArray1", soundPeakJArray);
						json.put("soundPeakArray2", soundPeakJArray2);
						json.put("soundAvgArray1", soundAvgJArray);
						json.put("soundAvgArray2", soundAvgJArray2);
						json.put("tempArray1", tempJArray);
						json.put("tempArray2", tempJArray2);
						json.put("startTime", String.valueOf(startTime));
						json.put("currentTime", String.valueOf(-1));
						json.put("selectedStartTime", selectedStartTime);
						json.put("selectedEndTime", selectedEndTime);
						json.put("soundL1", getResources().getString(R.string.sound1_quiet));
						json.put("soundL2", getResources().getString(R.string.sound2_low));
						json.put("soundL3", getResources().getString(R.string.sound3_mod));
						json.put("soundL4", getResources().getString(R.string.sound4_noisy));
						json.put("soundL5", getResources().getString(R.string.sound5_loud));
						json.put("moveL1", getResources().getString(R.string.move1_still));
						json.put("moveL2", getResources().getString(R.string.move2_low));
						json.put("moveL3", getResources().getString(R.string.move3_mod));
						json.put("moveL4", getResources().getString(R.string.move4_active));
						json.put("moveL5", getResources().getString(R.string.move5_high));
						json.put("tempString", getResources().getString(R.string.js_graph_temperature));
						json.put("peakSoundString", getResources().getString(R.string.js_graph_peak_sound));
						json.put("motionString", getResources().getString(R.string.js_graph_motion));
						json.put("averageSoundString", getResources().getString(R.string.js_graph_average_sound));
						json.put("qualityString", getResources().getString(R.string.js_graph_quality));
						json.put("language", Locale.getDefault().getLanguage());
						json.put("tempFormat", db.getTemperatureFormat() == Util.TEMP_UNIT_FAHRENHEIT ? getResources().getString(R.string.temperature_format_f) : getResources().getString(R.string.temperature_format_c));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.d("AnalysisDetailsActivity", "json.toString = " + json.toString());
					// Applies the same quote escaping as callJS before calling updateData.
					String rep = json.toString().replace("\"", "\\\"").replace("'", "\\'");
					view.loadUrl("javascript:updateData('" + rep + "', true)");
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.loadUrl(url);
				}
			}
		}, 400);
	}

	/**
	 * Called from onResume, so theme changes made elsewhere show up when the user returns to this
	 * screen.
	 */
	private void updateTheme() {
		Util.updateThemePage(AnalysisDetailsActivity.this, pageBackground);

		Util.updateThemeHeaderDetails(AnalysisDetailsActivity.this, titleBackground);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateTheme();
	}

	/**
	 * Left empty so the hardware back key does not finish this activity.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * The overlay starts INVISIBLE, so it keeps its layout space while hidden.
	 */
	private void initInfoAnalysisDetails() {
		layoutInfoAnalysisDetails = (LinearLayout) findViewById(R.id.layout_info_anaylysis_details);
		layoutInfoAnalysisDetails.setVisibility(View.INVISIBLE);
		
		FontUtil.setFont(AnalysisDetailsActivity.this, (TextView) layoutInfoAnalysisDetails.findViewById(R.id.label_1), FontUtil.FontType.REGULAR, 18);
		
		ImageButton btn_info_finish = (ImageButton) layoutInfoAnalysisDetails.findViewById(R.id.btn_info_finish);
		btn_info_finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layoutInfoAnalysisDetails.setVisibility(View.INVISIBLE);
			}
		});
		
        // The detector is built around a GestureListener given the overlay. It only receives
        // events once showInfoAnalysisDetails attaches the touch listener.
        detectorAnalysisDetails = new GestureDetector(this, new GestureListener(layoutInfoAnalysisDetails));
	}
	
	public void showInfoAnalysisDetails() {
		layoutInfoAnalysisDetails.setVisibility(View.VISIBLE);
		// A new listener is attached on every show, replacing the previous one. Returning the
		// detector's result tells the view whether the event was consumed.
		layoutInfoAnalysisDetails.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detectorAnalysisDetails.onTouchEvent(event);
			}
		});
	}

}
