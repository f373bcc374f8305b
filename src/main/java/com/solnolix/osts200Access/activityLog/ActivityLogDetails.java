/*
 * Shows one day of activity, today or yesterday, either as a chart drawn by a local HTML page in a
 * WebView or as a list of timed status spans, with four status toggles applied to both views.
 * showLog picks the data source: for one package name it reads two calendar days from the
 * on-device database in callJS; otherwise it asks CloudUtil for the day, and the GET_LOG_BY_DAY
 * broadcast feeds callJSCloud. In both cases a WebViewClient pushes JSON into the page once it has
 * loaded. The page answers through the activityInterface bridge with stateSummary, which fills
 * stateList and the per-status totals. The static crying, awake, asleep and away flags are shared
 * by the chart, the list filter and every reload, and both broadcast receivers are live only
 * between onResume and onPause.
 */
package com.solnolix.osts200Access.activityLog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.customUI.CustomHorizontalScroll;
import com.solnolix.osts200Access.database.LogDO;
import com.solnolix.osts200Access.database.SleepLogDO;
import com.solnolix.osts200Access.database.SoundLogDO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header back button closes the screen and hands day_chosen back to the caller as a result;
 * the hardware back key is swallowed by onBackPressed.
 */
public class ActivityLogDetails extends Activity {
	public static final String TAG = "ActivityLogDetails";
	private WebView webView;
	TextView textViewHeaderTitle, textCryingLabel, textAwakeLabel, textAsleepLabel, textAwayLabel,
		textViewCryingTime, textViewAwakeTime, textViewAsleepTime, textViewAwayTime;
	Button buttonBack, buttonList, buttonChart, buttonYesterday, buttonToday, buttonInfo;
	LinearLayout pageBackground, titleBackground;
	static Button buttonChartCrying, buttonChartAwake, buttonChartAsleep, buttonChartAway;
	/**
	 * These flags are static, so they outlive any one instance; init resets every one to true. A
	 * true flag means spans of that status are drawn and listed.
	 */
	static boolean crying, awake, asleep, away;
	/**
	 * Written only by showLog. stateSummary reads it to decide whether the last span must be
	 * trimmed to the current time, SleepmatReceiver reads it to skip reloads while yesterday is
	 * shown, and the back button returns it.
	 */
	int dayChosen = 0; // 0 = today, -1 = yesterday
	AppApplication app = AppApplication.getInstance();
	Handler handler = new Handler();
	ListView listViewActivityLog ;
	/**
	 * These are the unit suffixes for durations, filled from resources at the end of onCreate.
	 * Page loads are posted to the handler and the cloud receiver is registered in onResume, so
	 * both suffixes are set before stateSummary or the list adapter formats a duration.
	 */
	static String hour ="", minute ="";
	/**
	 * Each entry is {status code, start minute, duration in minutes} as parsed in stateSummary.
	 * The adapter maps starts of 1440 or more back onto a clock time by subtracting 1440.
	 */
	List<int[]> stateList;
	/**
	 * This is the local chart page. The Java side calls its updateData and setFilter functions,
	 * and the page calls back into ActivityInterface.
	 */
	private static final String url = "file:///android_asset/activity.html"; 
	ActivityLogAdapter adapter;
	SleepmatReceiver sleepmatReceiver;
	IntentFilter intentFilter;
	
	LinearLayout layoutInfoActiviyLogDetails, layoutInfo1, layoutInfo2, layoutInfo3, layoutInfo4;
	CustomHorizontalScroll _scrollView;
	GestureDetector gestureDetector;
	
	/**
	 * Both day listeners route through showLog, which also recolours the two day labels and
	 * records dayChosen.
	 */
	OnClickListener buttonYesterdayClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showLog(-1);
		}
	};

	OnClickListener buttonTodayClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showLog(0);
		}
	};
	
	/**
	 * onCreate reads the same day_chosen key, defaulting to 0, so the value sent back has the form
	 * this screen accepts as input.
	 */
	OnClickListener buttonBackClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent result = new Intent();
	        result.putExtra("day_chosen", dayChosen);
	        setResult(RESULT_OK, result);
			finish();
		}
	};
	
	/**
	 * The four status toggles share one shape. Each one flips its flag and swaps the button image
	 * between the active and inactive drawable. It then pushes all four flags to the chart and
	 * rebuilds the list so both views agree. The argument order sent to setFilter is crying,
	 * asleep, awake, away, not the declaration order of the fields.
	 */
	OnClickListener buttonChartCryingClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(crying){
				crying = false;
				buttonChartCrying.setBackgroundResource(R.drawable.image_list_crying_inactive);				
			} else {
				crying = true;
				buttonChartCrying.setBackgroundResource(R.drawable.image_chart_crying);
			}
			webView.loadUrl("javascript:setFilter(" + crying + "," + asleep + "," + awake + "," + away + ")");
			filterListBasedOnStatus(crying, asleep, awake, away);
		}
	};
	
	OnClickListener buttonChartAwakeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(awake){
				awake = false;
				buttonChartAwake.setBackgroundResource(R.drawable.image_list_awake_inactive);
			} else {
				awake = true;
				buttonChartAwake.setBackgroundResource(R.drawable.image_chart_awake);
			}
			webView.loadUrl("javascript:setFilter(" + crying + "," + asleep + "," + awake + "," + away + ")");
			filterListBasedOnStatus(crying, asleep, awake, away);
		}
	};
	
	OnClickListener buttonChartAsleepClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(asleep){
				asleep = false;
				buttonChartAsleep.setBackgroundResource(R.drawable.image_list_asleep_inactive);
			} else {
				asleep = true;
				buttonChartAsleep.setBackgroundResource(R.drawable.image_chart_asleep);
			}
			webView.loadUrl("javascript:setFilter(" + crying + "," + asleep + "," + awake + "," + away + ")");
			filterListBasedOnStatus(crying, asleep, awake, away);
		}
	};
	
	OnClickListener buttonChartAwayClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(away){
				away = false;
				buttonChartAway.setBackgroundResource(R.drawable.image_list_away_inactive);
			} else {
				away = true;
				buttonChartAway.setBackgroundResource(R.drawable.image_chart_away);
			}			
			webView.loadUrl("javascript:setFilter(" + crying + "," + asleep + "," + awake + "," + away + ")");
			filterListBasedOnStatus(crying, asleep, awake, away);
		}
	};
	
	/**
	 * The list is rebuilt from the current flags before it is made visible, because stateSummary
	 * only refreshes the adapter while the list is showing. The info button is hidden because the
	 * help overlay is reachable only from the chart view. #55FFFFFF is white at about one-third
	 * opacity, marking the unselected tab.
	 */
	OnClickListener buttonListClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			webView.setVisibility(WebView.GONE);
			filterListBasedOnStatus(crying, asleep, awake, away);
			listViewActivityLog.setVisibility(ListView.VISIBLE);
			buttonList.setTextColor(Color.parseColor("#FFFFFF"));
			buttonChart.setTextColor(Color.parseColor("#55FFFFFF"));
			
			buttonInfo.setVisibility(Button.INVISIBLE);
			buttonInfo.setClickable(false);
		}
	};
	
	/**
	 * This mirrors the list tab: the chart becomes visible, the tab colours swap and the info
	 * button becomes usable again.
	 */
	OnClickListener buttonChartClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			listViewActivityLog.setVisibility(ListView.INVISIBLE);
			webView.setVisibility(WebView.VISIBLE);
			buttonChart.setTextColor(Color.parseColor("#FFFFFF"));
			buttonList.setTextColor(Color.parseColor("#55FFFFFF"));
			
			buttonInfo.setVisibility(Button.VISIBLE);
			buttonInfo.setClickable(true);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_details);
		Util.makeWindowAlwaysActive(getWindow());
		
		Intent intent = getIntent();
		// A missing extra means today (0), and showLog treats any value other than -1 as today.
		Integer day_chosen = intent.getIntExtra("day_chosen", 0);				
    	// init must run first because it binds the buttons and the WebView that showLog uses. init
    	// itself clicks the today tab, so showLog(0) runs once before the requested day is shown.
    	init();
    	showLog(day_chosen);
    	
    	// The receiver is created here but registered only in onResume, so sleeplog_update
    	// broadcasts are heard only while the screen is in the foreground.
    	sleepmatReceiver = new SleepmatReceiver();
    	intentFilter = new IntentFilter();
    	intentFilter.addAction("sleeplog_update");
    	
    	hour = getResources().getString(R.string.h);
    	minute = getResources().getString(R.string.m);
	}
	
	private void init(){
		Util.setHeaderTextStyle(this, (TextView) findViewById(R.id.textView_header_title), getResources().getString(R.string.activity_log));
		Util.setBackButton(this, (Button) findViewById(R.id.btn_back));
		
		// init info page
		initInfo();
		
		// initInfo has already run above, so the overlay that showInfo reveals is bound before the
		// info button can be pressed.
		buttonInfo =(Button) findViewById(R.id.btn_info);
		buttonInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfo();
			}
		});
		
		buttonYesterday = (Button) findViewById(R.id.button_yesterday);
		FontUtil.setFont(this, buttonYesterday, FontUtil.FontType.REGULAR, 18f);
		buttonYesterday.setTransformationMethod(null);
		buttonYesterday.setText(getResources().getString(R.string.yesterday));
		buttonYesterday.setOnClickListener(buttonYesterdayClickListener);
		
		buttonToday = (Button) findViewById(R.id.button_today);
		FontUtil.setFont(this, buttonToday, FontUtil.FontType.REGULAR, 18f);
		buttonToday.setTransformationMethod(null);
		buttonToday.setText(getResources().getString(R.string.today));		
		buttonToday.setOnClickListener(buttonTodayClickListener);
		
		textCryingLabel = (TextView) findViewById(R.id.text_crying_label);
		FontUtil.setFont(this, textCryingLabel, FontUtil.FontType.REGULAR, 16f);
		
		textAwakeLabel = (TextView) findViewById(R.id.text_awake_label);
		FontUtil.setFont(this, textAwakeLabel, FontUtil.FontType.REGULAR, 16f);
		
		textAsleepLabel = (TextView) findViewById(R.id.text_asleep_label);
		FontUtil.setFont(this, textAsleepLabel, FontUtil.FontType.REGULAR, 16f);
		
		textAwayLabel = (TextView) findViewById(R.id.text_away_label);
		FontUtil.setFont(this, textAwayLabel, FontUtil.FontType.REGULAR, 16f);
		
		textViewCryingTime = (TextView) findViewById(R.id.textView_crying_time);
		FontUtil.setFont(this, textViewCryingTime, FontUtil.FontType.REGULAR, 14f);		
		
		textViewAwakeTime = (TextView) findViewById(R.id.textView_awake_time);
		FontUtil.setFont(this, textViewAwakeTime, FontUtil.FontType.REGULAR, 14f);
		
		textViewAsleepTime = (TextView) findViewById(R.id.textView_asleep_time);
		FontUtil.setFont(this, textViewAsleepTime, FontUtil.FontType.REGULAR, 14f);
		
		textViewAwayTime = (TextView) findViewById(R.id.textView_away_time);
		FontUtil.setFont(this, textViewAwayTime, FontUtil.FontType.REGULAR, 14f);
		
		textViewHeaderTitle = (TextView) findViewById(R.id.textView_header_title);
		Util.setHeaderTextStyle(this, textViewHeaderTitle, getResources().getString(R.string.activity_log));
		
		buttonBack = (Button) findViewById(R.id.btn_back);
		buttonBack.setOnClickListener(buttonBackClickListener);
		
		buttonChartCrying = (Button) findViewById(R.id.button_chart_crying);
		buttonChartCrying.setOnClickListener(buttonChartCryingClickListener);
		
		buttonChartAwake = (Button) findViewById(R.id.button_chart_awake);
		buttonChartAwake.setOnClickListener(buttonChartAwakeClickListener);
		
		buttonChartAsleep = (Button) findViewById(R.id.button_chart_asleep);
		buttonChartAsleep.setOnClickListener(buttonChartAsleepClickListener);
		
		buttonChartAway = (Button) findViewById(R.id.button_chart_away);
		buttonChartAway.setOnClickListener(buttonChartAwayClickListener);
		
		buttonList = (Button) findViewById(R.id.button_list);
		FontUtil.setFont(this, buttonList, FontUtil.FontType.REGULAR, 19f);
		buttonList.setTransformationMethod(null);
		buttonList.setText(getResources().getString(R.string.list));		
		buttonList.setOnClickListener(buttonListClickListener);
		
		buttonChart = (Button) findViewById(R.id.button_chart);
		FontUtil.setFont(this, buttonChart, FontUtil.FontType.REGULAR, 19f);
		buttonChart.setTransformationMethod(null);
		buttonChart.setText(getResources().getString(R.string.chart));
		buttonChart.setOnClickListener(buttonChartClickListener);
		
		listViewActivityLog = (ListView) findViewById(R.id.listView_activity_log);
		// The ActivityInterface constructor below replaces this right away with another empty
		// list.
		stateList = new ArrayList<int[]>();	
	
		webView = (WebView) findViewById(R.id.webPage);
		webView.getSettings().setJavaScriptEnabled(true);
		// The background is fully transparent, so the activity background shows behind the chart
		// page.
		webView.setBackgroundColor(0x00000000);
		
		// JavaScript bridge used by the chart page
		ActivityInterface jsInterface = new ActivityInterface(this);
        // The page reaches the bridge as the global activityInterface, and only its
        // @JavascriptInterface methods are callable from script.
        webView.addJavascriptInterface(jsInterface, "activityInterface");
        webView.setWebChromeClient(new WebChromeClient());
        
        // All statuses start out shown. Because these flags are static, this also resets any
        // choice left by an earlier instance.
        crying = true;
		awake = true;
		asleep = true;
		away = true;
		
		pageBackground = (LinearLayout) findViewById(R.id.page_background);
		titleBackground = (LinearLayout) findViewById(R.id.title_background);
		
		// These simulated clicks set the initial tabs: chart view first, then today, which runs
		// showLog(0) and schedules the first page load.
		buttonChart.callOnClick();
		buttonToday.callOnClick();
	}
	
	/**
	 * The month must be 1-based, as both callers pass Calendar.MONTH + 1. The answer does not come
	 * back here; it arrives as a GET_LOG_BY_DAY broadcast handled by cloudBroadcastReceiver.
	 */
	private void getCloudDayLog(int year, int month, int date){
		CloudUtil.getInstance(this).getLogByDay(app.getMainAccountId(), app.getAccessAccount(), app.getAccessPassword(), 
				year, month, date);
	}
	
	private void showLog(int day) {
		Log.e(TAG, "showLog - chosenDay: " + day);
		
		// The package name selects the source. A case-insensitive match draws from the local
		// database through callJS; any other package requests the day from the cloud, and in that
		// branch the chart is redrawn only when the response broadcast arrives.
		if(getPackageName().equalsIgnoreCase("com.solnolix.osts200")){
			if (day == -1) {			
				buttonYesterday.setTextColor(Color.WHITE);
				buttonToday.setTextColor(Color.parseColor("#55FFFFFF"));			
				callJS(-1);
				dayChosen = -1;
			} else {
				buttonToday.setTextColor(Color.WHITE);
				buttonYesterday.setTextColor(Color.parseColor("#55FFFFFF"));
				callJS(0);
				dayChosen = 0;
			}
		} else{ // Cloud
						
			if (day == -1) {			
				Log.e(TAG, "showLog - chosenDay -1");
				Log.e(TAG, "chosen day is cloud YESTERDAY");
				Calendar prevDay = Calendar.getInstance();
				// Calendar.add rolls over month and year, so on 1 March it yields the last day of
				// February. MONTH is zero-based, hence the +1.
				prevDay.add(Calendar.DAY_OF_MONTH, -1);
				getCloudDayLog(prevDay.get(Calendar.YEAR), prevDay.get(Calendar.MONTH) + 1, prevDay.get(Calendar.DAY_OF_MONTH));
				
				buttonYesterday.setTextColor(Color.WHITE);
				buttonToday.setTextColor(Color.parseColor("#55FFFFFF"));			
				dayChosen = -1;
			} else {
				Log.e(TAG, "showLog - chosenDay 0");
				Log.e(TAG, "chosen day is cloud TODAY");
				
				Calendar currentDay = Calendar.getInstance();
	    				
				getCloudDayLog(currentDay.get(Calendar.YEAR), currentDay.get(Calendar.MONTH) + 1, currentDay.get(Calendar.DAY_OF_MONTH));
	 
				buttonToday.setTextColor(Color.WHITE);
				buttonYesterday.setTextColor(Color.parseColor("#55FFFFFF"));
				dayChosen = 0;
			}
		}
	}
	
	/**
	 * Each call installs a new WebViewClient, replacing the previous one, and then reloads the
	 * page. Data is pushed only from onPageFinished, so updateData never runs before the page's
	 * scripts exist. selectedDay is final so that the client can capture it.
	 */
	private void callJS(final int selectedDay) {
		
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				List<SleepLogDO> sleepLog1, sleepLog2;
				SoundLogDO soundLog1, soundLog2;
				Calendar calendar = Calendar.getInstance();
				int currentYear = calendar.get(Calendar.YEAR);
				int currentMonth = calendar.get(Calendar.MONTH) + 1; 
				int currentDay = calendar.get(Calendar.DATE);
				
				// Two consecutive calendar dates are read: yesterday and today for -1, and today
				// and tomorrow otherwise. Both are sent along with startTime, the value from
				// getDayTimeStart, and the page decides which parts of them it draws.
				if(selectedDay == -1){
					Calendar calendarYesterday = Calendar.getInstance();
					calendarYesterday.add(Calendar.DATE, -1);
					int yesterdayYear = calendarYesterday.get(Calendar.YEAR);
					int yesterdayMonth = calendarYesterday.get(Calendar.MONTH) + 1;
					int yesterdayDay = calendarYesterday.get(Calendar.DATE);
					
					sleepLog1 = AppApplication.db.getSleepLogByDate(yesterdayYear, yesterdayMonth, yesterdayDay);
					sleepLog2 = AppApplication.db.getSleepLogByDate(currentYear, currentMonth, currentDay);
					soundLog1 = AppApplication.db.getSoundLogPeakByDate(yesterdayYear, yesterdayMonth, yesterdayDay);
					soundLog2 = AppApplication.db.getSoundLogPeakByDate(currentYear, currentMonth, currentDay);
				} else {
					// Calendar.add(DATE, 1) crosses month and year ends, so 31 December gives 1
					// January of the next year.
					Calendar calendarTomorrow = Calendar.getInstance();
					calendarTomorrow.add(Calendar.DATE, 1);
					int tomorrowYear = calendarTomorrow.get(Calendar.YEAR);
					int tomorrowMonth = calendarTomorrow.get(Calendar.MONTH) + 1;
					int tomorrowDay = calendarTomorrow.get(Calendar.DATE);
					
					sleepLog1 = AppApplication.db.getSleepLogByDate(currentYear, currentMonth, currentDay);
					sleepLog2 = AppApplication.db.getSleepLogByDate(tomorrowYear, tomorrowMonth, tomorrowDay);
					soundLog1 = AppApplication.db.getSoundLogPeakByDate(currentYear, currentMonth, currentDay);
					soundLog2 = AppApplication.db.getSoundLogPeakByDate(tomorrowYear, tomorrowMonth, tomorrowDay);
				}
				
				
				JSONObject json = new JSONObject();
				JSONArray arraySleep1 = Util.constructSleepLogJson(sleepLog1);
				JSONArray arraySleep2 = Util.constructSleepLogJson(sleepLog2);
				JSONArray arraySound1 = Util.constructSoundLogJson(soundLog1);
				JSONArray arraySound2 = Util.constructSoundLogJson(soundLog2);
				int dayTimeStart = AppApplication.db.getDayTimeStart();
				
				// If a JSONException is thrown, json keeps only the keys put before it, and the
				// page is still called with that partial object.
				try {
				    json.put("sleepArray1", arraySleep1);
				    json.put("sleepArray2", arraySleep2);
				    json.put("soundArray1", arraySound1);
				    json.put("soundArray2", arraySound2);				    
				    json.put("startTime", String.valueOf(dayTimeStart));
				    json.put("currentTime", String.valueOf(-1));
				} catch (JSONException j) {
				    j.printStackTrace();
				}
				
				// Every double quote gets a backslash so the JSON text can sit inside the
				// single-quoted JavaScript string. setFilter follows so the new chart applies the
				// current toggles at once.
				view.loadUrl("javascript:updateData('" + json.toString().replace("\"", "\\\"") + "', true)");				
				view.loadUrl("javascript:setFilter(" + crying + "," + asleep + "," + awake + "," + away + ")");
				
			}
		});
		
		// The load runs 200 ms later on the main thread through the handler, and the null check
		// guards the posted task. The client above is installed synchronously, so it is already in
		// place when this load finishes.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			 if (webView != null) {
				 webView.loadUrl(url); 	
			 }
			}
		 },200);	
	}
	
	
	/**
	 * The method does not call super, so the back key neither finishes the activity nor sets a
	 * result; the header back button is the way out that sets one.
	 */
	@Override
	public void onBackPressed() {
		// Back key is disabled on this screen
	}
	
	/**
	 * Builds a new list from stateList in its original order, keeping a span when the flag for its
	 * status is set: 6 for crying, 3 for asleep, 2 for awake, 1 for away. Each span has one code,
	 * so it is added at most once, and spans with any other code are never listed. For example,
	 * with crying off, [{6,..},{3,..},{1,..}] becomes [{3,..},{1,..}]. A fresh adapter replaces
	 * the old one on each call.
	 */
	private void filterListBasedOnStatus(boolean cryingFilter, boolean asleepFilter, boolean awakeFilter, boolean awayFilter){
		List<int[]> filteredStateList = new ArrayList<int[]>();
		
		for(int[] state : stateList){
			if(cryingFilter && state[0] == 6){
				filteredStateList.add(state);
			}
			
			if(asleepFilter && state[0] == 3){
				filteredStateList.add(state);
			}
			
			if(awakeFilter && state[0] == 2){
				filteredStateList.add(state);
			}
			
			if(awayFilter && state[0] == 1){
				filteredStateList.add(state);
			}
		}
		
		adapter = new ActivityLogAdapter(this, filteredStateList);
		listViewActivityLog.setAdapter(adapter);
	}
	
	private void updateTheme() {
		Util.updateThemePage(this, pageBackground);
		Util.updateThemeHeaderDetails(this, titleBackground);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The theme is reapplied on every resume, not only at creation.
		updateTheme();
		// Both receivers are registered here and unregistered in onPause, so each pair stays
		// balanced. A cloud response or log update sent while the screen is paused is not
		// received.
		registerReceiver(sleepmatReceiver, intentFilter);
		
		IntentFilter getCloudLogIntentFilter = new IntentFilter("GET_LOG_BY_DAY");
		registerReceiver(cloudBroadcastReceiver, getCloudLogIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
	    unregisterReceiver(sleepmatReceiver);
	    
	    unregisterReceiver(cloudBroadcastReceiver);
	}
	
	/**
	 * A read-only view over the list it is given; filterListBasedOnStatus and stateSummary each
	 * build a new instance rather than changing an existing one.
	 */
	class ActivityLogAdapter extends BaseAdapter{
		
		Activity activity;		
		List<int[]> data;

		ActivityLogAdapter(Activity a, List<int[]> d) {
	    	activity = a;
	    	data = d;
	    }
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public int[] getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used, and every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int[] state = getItem(position);
	    	
	    	// Recycled rows are reused, but fonts are set on every bind whether or not the row was
	    	// recycled.
	    	if (convertView == null) {
	    		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		convertView = inflater.inflate(R.layout.activity_log_list_row, parent, false);
	    	}
	    	
	    	TextView textViewStatus = (TextView) convertView.findViewById(R.id.text_status);
	    	FontUtil.setFont(activity, textViewStatus, FontUtil.FontType.REGULAR, 17f);
	    	
	    	TextView textViewDuration = (TextView) convertView.findViewById(R.id.text_duration);
	    	FontUtil.setFont(activity, textViewDuration, FontUtil.FontType.REGULAR, 17f);
	    	
	    	TextView textViewTime = (TextView) convertView.findViewById(R.id.text_time);
	    	FontUtil.setFont(activity, textViewTime, FontUtil.FontType.REGULAR, 17f);
	    	
	    	ImageView imageViewList = (ImageView) convertView.findViewById(R.id.image_list);	    	
	    	
	    	// state[0] is the status code, which Util maps to a label and an icon.
	    	textViewStatus.setText(Util.activityLogDetailState(state[0]));	    	
	    	// state[2] is the duration in minutes; for example, 135 gives "2" + hour + " 15" +
	    	// minute. Minutes are not zero-padded here.
	    	int hours = state[2]/60;
			int minutes = state[2]%60;
			textViewDuration.setText(hours + hour + " " + minutes + minute);	    	
	    	String timeFrom, timeTo ;	    	
	    	int minutesFrom, hoursFrom;
	    	minutesFrom = state[1];
	  	    // A start at or past 1440 is shifted back once, so starts from 0 to 2879 map onto a
	  	    // clock time; for example, 1500 becomes 60 and shows 01:00.
	  	    if(minutesFrom >= 1440)
	    		minutesFrom -= 1440;
	  	    
	    	hoursFrom = minutesFrom/60;
	    	minutesFrom %= 60;
	    	timeFrom = String.format("%1$02d", hoursFrom) + ":" + String.format("%1$02d", minutesFrom);
	    	
	    	int minutesTo, hoursTo;
	    	// The end is start plus duration, wrapped the same way; for example, start 1380 with
	    	// 90 minutes gives 1470, then 30, shown as 23:00 - 00:30.
	    	minutesTo  = state[1] + state[2] ;
	    	if(minutesTo >= 1440)
	    		minutesTo -= 1440;
	    	
	    	hoursTo = minutesTo/60;
	    	minutesTo = minutesTo%60;
	    	timeTo = String.format("%1$02d", hoursTo) + ":" + String.format("%1$02d", minutesTo);
	    	
	    	textViewTime.setText(timeFrom + " - " + timeTo);	    	
	    	imageViewList.setImageResource(Util.getActivityLogDetStatusImg(state[0]));
	    	
	    	return convertView;
		}
	}
	
	/**
	 * This bridge object is exposed to the chart page. Its methods run on a WebView background
	 * thread rather than the UI thread, which is why every view update goes through runOnUiThread.
	 */
	final class ActivityInterface
    {
        Context mContext;
        
        ActivityInterface(Context c)
        {
        	// Constructing the bridge resets the outer stateList, so the bridge must exist before
        	// the page can call stateSummary.
        	stateList = new ArrayList<int[]>();
            mContext = c;
        }

		/**
		 * Receives the spans the page computed (data) and the per-status totals (stats). The first
		 * and last characters of each data element are dropped before it is split on commas into
		 * status, start minute and duration. stateList is cleared first, so each call replaces the
		 * previous spans.
		 */
		@JavascriptInterface
        public void stateSummary(String data, String stats)
        {
           try
           {
        	   stateList.clear();
        	   
        	   JSONArray jArray = new JSONArray(data);
        	   boolean deductLastMinutes = false;
        	   int offsetMinutes = 0, lastState = -1;
        	   
        	   for(int i = 0 ; i < jArray.length() ; i++){
        		   String str = jArray.getString(i);
        		   str = str.substring(1, str.length()-1);
        		   String[] items = str.split(",");
        		   
        		   int[] state = new int[] { Integer.parseInt(items[0]), Integer.parseInt(items[1]), Integer.parseInt(items[2]) };
        		   
        		   // For yesterday every span is kept. For today, all spans but the last are kept
        		   // as they are, and the last one is cut back as computed below.
        		   if(dayChosen == -1 || (dayChosen == 0 && i != jArray.length()-1))
        			   stateList.add(state);
        		   else if(dayChosen==0 && i == jArray.length()-1){
        			   // Trim the last state of today to the current time, rounded up to 5 minutes
        			   int dayTimeStart = AppApplication.db.getDayTimeStart();
        			   // This is the current minute of the day, rounded up to a multiple of 5; the
        			   // loop runs at most four times. For example, 14:07 gives 847, then 850.
        			   Calendar calendar = GregorianCalendar.getInstance();
            		   int hour = calendar.get(Calendar.HOUR_OF_DAY);
            		   int minute = calendar.get(Calendar.MINUTE);
            		   int currentMinuteStart = hour*60 + minute;
            		   while (currentMinuteStart%5 != 0){
                           currentMinuteStart++;
                       }
                       // This is the number of minutes from that rounded time until dayTimeStart
                       // on the next day. For example, 850 now with dayTimeStart 420 gives 1440 -
                       // 850 + 420 = 1010.
                       offsetMinutes = 1440-currentMinuteStart+dayTimeStart;
                       
                       deductLastMinutes = true;
                       lastState = Integer.parseInt(items[0]);
                       // The last span keeps only its duration minus that offset, so 1100 minutes
                       // becomes 90. If nothing is left, the span is dropped, but the offset is
                       // still subtracted from its status total below.
                       if(Integer.parseInt(items[2])-offsetMinutes > 0){
                    	   int[] trimmedState = new int[] { Integer.parseInt(items[0]), Integer.parseInt(items[1]), 
                    			   Integer.parseInt(items[2])-offsetMinutes };
                    	   stateList.add(trimmedState);
                       }
        		   }
        		   
        	   }
        	   
        	   // The list is refreshed only when it is on screen, and filterListBasedOnStatus then
        	   // replaces the unfiltered adapter set just before it. While the chart is shown, the
        	   // list tab rebuilds from stateList when it is opened.
        	   runOnUiThread(new Runnable() {
	                
	                @Override
	                public void run() {
	                    if(listViewActivityLog.getVisibility() == ListView.VISIBLE){
	                    	adapter = new ActivityLogAdapter(ActivityLogDetails.this, stateList);
	                    	listViewActivityLog.setAdapter(adapter);
	                    	filterListBasedOnStatus(crying, asleep, awake, away);
	                    }
	                }
	            });
	            // For stat summary
	            JSONArray jStatArray = new JSONArray(stats);
	            // The stats array holds totals in minutes, in the order asleep, awake, crying,
	            // away.
	            int asleepMinutes = jStatArray.getInt(0);
	            int awakeMinutes = jStatArray.getInt(1);
	            int cryingMinutes = jStatArray.getInt(2);
	            int awayMinutes = jStatArray.getInt(3);
	            // When today's last span was trimmed, the same offset comes off the total for that
	            // span's status, so the totals match the shortened list. For example, an away
	            // total of 1200 with offset 1010 shows 190 minutes.
	            if(deductLastMinutes){
	                if(lastState == 1)
	                	awayMinutes = awayMinutes - offsetMinutes;
	                else if(lastState == 2)
	                	awakeMinutes = awakeMinutes - offsetMinutes;
	                else if(lastState == 3)
	                	asleepMinutes = asleepMinutes - offsetMinutes;
	                else if(lastState == 6)
	                	cryingMinutes = cryingMinutes - offsetMinutes;
	            }
	            
	            // Totals are split into hours and leftover minutes; for example, 200 gives 3 and
	            // 20, shown as 3 + hour + " 20" + minute.
	            int cryingHour = cryingMinutes/60;
	            int awakeHour = awakeMinutes/60;
	            int asleepHour = asleepMinutes/60;
	            int awayHour = awayMinutes/60;
	            cryingMinutes %= 60;
	            awakeMinutes %= 60;
	            asleepMinutes %= 60;
	            awayMinutes %= 60;
	            
	            final String cryingTimeValue = cryingHour + hour + " " + cryingMinutes + minute;
	            final String awakeTimeValue = awakeHour + hour + " " + awakeMinutes + minute;
	            final String asleepTimeValue = asleepHour + hour + " " + asleepMinutes + minute;
	            final String awayTimeValue = awayHour + hour + " " + awayMinutes + minute;
	            
	            // This is posted separately from the list refresh, so the labels update whether or
	            // not the list is visible.
	            runOnUiThread(new Runnable() {
	                
	                @Override
	                public void run() {
	                   textViewCryingTime.setText(cryingTimeValue);
	                   textViewAwakeTime.setText(awakeTimeValue);
	                   textViewAsleepTime.setText(asleepTimeValue);
	                   textViewAwayTime.setText(awayTimeValue);
	                }
	            });
       	   }
       	   catch (Throwable t) {
              // Any failure lands here, such as a bad integer, a short item or a bad stats array.
              // Spans added before the failure stay in stateList, and the time labels keep their
              // old text. The list refresh is posted only if the span loop completed.
              Log.e("TAG", "Could not parse malformed ARRAY: \"" + data + "\"");
           } 
       	}

		@JavascriptInterface
        public void pointerDetail(int sdid, int from, int to, int type)
        {
        }
    }
	
	/**
	 * The receiver is registered only while the screen is resumed. On sleeplog_update it reloads
	 * today via showLog(0), which means a fresh page load in local mode and a new cloud request
	 * otherwise. It ignores the broadcast while yesterday is shown.
	 */
	private class SleepmatReceiver extends BroadcastReceiver{
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equals("sleeplog_update")){
	    		if(dayChosen == 0){ // only if in current day
	    			showLog(dayChosen);
	    		}
	    }
	  }
	}
	
	/**
	 * Builds the four-page help overlay, which stays hidden until showInfo. Lookups are scoped to
	 * the overlay, so ids shared with the main screen, such as text_crying_label, resolve to the
	 * overlay's own copies here.
	 */
	private void initInfo(){
		layoutInfoActiviyLogDetails = (LinearLayout) this.findViewById(R.id.layout_info_activity_log_det);
		layoutInfoActiviyLogDetails.setVisibility(View.INVISIBLE);
		
		layoutInfo1 = (LinearLayout) layoutInfoActiviyLogDetails.findViewById(R.id.layout_info_1);
		
		layoutInfo2 = (LinearLayout) layoutInfoActiviyLogDetails.findViewById(R.id.layout_info_2);
		
		layoutInfo3 = (LinearLayout) layoutInfoActiviyLogDetails.findViewById(R.id.layout_info_3);
		
		layoutInfo4 = (LinearLayout) layoutInfoActiviyLogDetails.findViewById(R.id.layout_info_4);
		
		// Init page 1
		TextView textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.label_1);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 18f);
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.label_1b);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 15f);		
		
		// Init page 2
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.label_2);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 18f);
		
		// Init page 3
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.label_3);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 18f);
		
		// Init page 4
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.label_4);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 18f);
		
		// Activity status labels and durations
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.text_crying_label);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 16f);
		
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.textView_crying_time);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 14f);
		
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.text_awake_label);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 16f);
		
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.textView_awake_time);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 14f);
		
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.text_asleep_label);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 16f);
		
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.textView_asleep_time);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 14f);
		
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.text_away_label);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 16f);
		
		textView = (TextView) layoutInfoActiviyLogDetails.findViewById(R.id.textView_away_time);
		FontUtil.setFont(this, textView, FontUtil.FontType.REGULAR, 14f);
				
		Button button = (Button) layoutInfoActiviyLogDetails.findViewById(R.id.button_list_4);
		FontUtil.setFont(this, button, FontUtil.FontType.REGULAR, 19f);
		button.setTransformationMethod(null);
		button.setText(getResources().getString(R.string.list));		
		
		button = (Button) layoutInfoActiviyLogDetails.findViewById(R.id.button_chart_4);
		FontUtil.setFont(this, button, FontUtil.FontType.REGULAR, 19f);
		button.setTransformationMethod(null);
		button.setText(getResources().getString(R.string.chart));		
		
		// Set next/finish buttons
		ImageButton btnNext;
		// Each next button shows exactly one page and hides the other three: page 1 leads to page
		// 2, page 2 to page 3, and page 3 to page 4.
		btnNext = (ImageButton) layoutInfoActiviyLogDetails.findViewById(R.id.btn_info_next_1);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutInfo1.setVisibility(View.INVISIBLE);
				layoutInfo2.setVisibility(View.VISIBLE);
				layoutInfo3.setVisibility(View.INVISIBLE);
				layoutInfo4.setVisibility(View.INVISIBLE);
			}
		});
		
		btnNext = (ImageButton) layoutInfoActiviyLogDetails.findViewById(R.id.btn_info_next_2);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutInfo1.setVisibility(View.INVISIBLE);
				layoutInfo2.setVisibility(View.INVISIBLE);
				layoutInfo3.setVisibility(View.VISIBLE);
				layoutInfo4.setVisibility(View.INVISIBLE);
			}
		});
		
		btnNext = (ImageButton) layoutInfoActiviyLogDetails.findViewById(R.id.btn_info_next_3);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutInfo1.setVisibility(View.INVISIBLE);
				layoutInfo2.setVisibility(View.INVISIBLE);
				layoutInfo3.setVisibility(View.INVISIBLE);
				layoutInfo4.setVisibility(View.VISIBLE);
			}
		});
		
		// Finish hides the whole overlay and leaves the four page visibilities unchanged.
		ImageButton btnFinish = (ImageButton) layoutInfoActiviyLogDetails.findViewById(R.id.btn_info_finish);
		btnFinish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutInfoActiviyLogDetails.setVisibility(View.INVISIBLE);
			}
		});
		
		// The detector is fed by the touch listener that showInfo installs on the overlay.
		gestureDetector = new GestureDetector(this, new GestureListener(layoutInfoActiviyLogDetails));
		_scrollView = (CustomHorizontalScroll) layoutInfoActiviyLogDetails.findViewById(R.id.horizontal_scroll_info);
		_scrollView.setParent(layoutInfoActiviyLogDetails);
		_scrollView.generateIndicator();
	}
	
	/**
	 * Each call reveals the overlay and installs a touch listener that hands every event to
	 * gestureDetector, replacing any listener set earlier. The detector's return value decides
	 * whether the touch is consumed.
	 */
	public void showInfo(){
		layoutInfoActiviyLogDetails.setVisibility(View.VISIBLE);
		layoutInfoActiviyLogDetails.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
			
		});
	}
	
	// Receives the cloud log data for the requested day
	BroadcastReceiver cloudBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			JsonObject o;
			JsonElement jsonElementDay1, jsonElementDay2;
			String sleepStr1, soundStr1, sleepStr2, soundStr2;

			// Only statusCode 0 is handled. -1 is the fallback when the extra is absent, and any
			// non-zero code is ignored without a redraw.
			int result = intent.getIntExtra("statusCode", -1);
			Log.e(TAG, "onReceive - result : " + result);
			switch (result) {
			case 0:
				Log.e(TAG, "SUCCESSS");

				String jsonStr = intent.getStringExtra("log");
				
				// A success status without a log string only logs and draws nothing.
				if(jsonStr != null) {
					o = new JsonParser().parse(jsonStr).getAsJsonObject();
					Log.e(TAG, "getAccessUsers - o: " + o);
					
					if (!o.isJsonNull()) {
						// The log object carries day1 and day2. Each one supplies the sleep and
						// sound_peak strings when it has a sleep key; a day without data stays as
						// empty strings.
						jsonElementDay1 = o.get("day1");
						jsonElementDay2 = o.get("day2");
						Log.e(TAG, "day1 jsonElement:" + jsonElementDay1);
						Log.e(TAG, "day2 jsonElement:" + jsonElementDay2);
						
						sleepStr1 = "";
						soundStr1 = "";
						sleepStr2 = "";
						soundStr2 = "";
						
						if (!jsonElementDay1.isJsonNull()) {
							JsonObject d = jsonElementDay1.getAsJsonObject();
							if (!d.isJsonNull() && d.has("sleep")) {
								sleepStr1 = d.get("sleep").getAsString();
								soundStr1 = d.get("sound_peak").getAsString();
								
								Log.e(TAG, "sleep1:" + sleepStr1);
								Log.e(TAG, "soundPeak1:" + soundStr1);
							}							
						}
						
						if (!jsonElementDay2.isJsonNull()) {
							JsonObject d = jsonElementDay2.getAsJsonObject();
							if (!d.isJsonNull() && d.has("sleep")) {
								sleepStr2 = d.get("sleep").getAsString();
								soundStr2 = d.get("sound_peak").getAsString();
								
								Log.e(TAG, "sleep2:" + sleepStr2);
								Log.e(TAG, "soundPeak2:" + soundStr2);
							}							
						}
						
						// This is called even when both days are empty, so the chart is redrawn
						// with empty data.
						callJSCloud(sleepStr1, sleepStr2, soundStr1, soundStr2);
					}
				
				} else {
					Log.e(TAG, "LOGGGG FAILED");
					Log.e(TAG, "LOGGGG FAILED");
					Log.e(TAG, "LOGGGG FAILED");
				}
				break;
			}
		}
	};
	
	// FOR CLOUD
	private void callJSCloud(final String sleepStr1, final String sleepStr2, final String soundStr1, final String soundStr2) {
		
		// This is the cloud counterpart of callJS. The four raw strings are wrapped in LogDO
		// objects through setSlState and turned into arrays by the Util builders, with
		// constructSleepLogJson2 used for sleep. Unlike callJS, the start of day comes from
		// app.getDayTimeStart and the page loads at once with no delay. The client still pushes
		// data only from onPageFinished.
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				LogDO day1SleepLog = new LogDO();
				day1SleepLog.setSlState(sleepStr1);
				LogDO day1SoundLog = new LogDO();
				day1SoundLog.setSlState(soundStr1);
				
				LogDO day2SleepLog = new LogDO();
				day2SleepLog.setSlState(sleepStr2);
				LogDO day2SoundLog = new LogDO();
				day2SoundLog.setSlState(soundStr2);
				
				JSONObject json = new JSONObject();
				JSONArray arraySleep1 = Util.constructSleepLogJson2(day1SleepLog);
				JSONArray arraySleep2 = Util.constructSleepLogJson2(day2SleepLog);
				JSONArray arraySound1 = Util.constructSoundLogJson(day1SoundLog);
				JSONArray arraySound2 = Util.constructSoundLogJson(day2SoundLog);
				
				int dayTimeStart = app.getDayTimeStart();
				
				try {
				    json.put("sleepArray1", arraySleep1);
				    json.put("sleepArray2", arraySleep2);
				    json.put("soundArray1", arraySound1);
				    json.put("soundArray2", arraySound2);				    
				    json.put("startTime", String.valueOf(dayTimeStart));
				    json.put("currentTime", String.valueOf(-1));
				} catch (JSONException j) {
				    j.printStackTrace();
				}
				
				Log.d(TAG, "json.toString = " + json.toString());
				// The quoting is the same as in callJS: escaped double quotes inside a
				// single-quoted argument, followed by the current filter.
				view.loadUrl("javascript:updateData('" + json.toString().replace("\"", "\\\"") + "', true)");
				view.loadUrl("javascript:setFilter(" + crying + "," + asleep + "," + awake + "," + away + ")");
			}
		});
		
		webView.loadUrl(url);		
	}	
}
