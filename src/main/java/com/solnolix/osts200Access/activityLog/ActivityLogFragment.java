/*
 * Shows one day of sleep and sound activity as a chart in a WebView that loads a bundled HTML
 * page, and fills the text fields around it from the point the user picks on the chart. On the app
 * whose package is exactly com.solnolix.osts200, callJS reads the chosen day and the calendar day
 * after it from the local database. Every other package asks the cloud for the day through
 * getCloudDayLog, and getLogReceiver passes the response to callJSCloud. Both paths push the data
 * into the page's updateData function once the page has loaded. The page reports the selected
 * segment back through ActivityInterface.pointerDetail, and broadcast receivers registered in
 * onResume keep the header and chart up to date until onPause.
 */
package com.solnolix.osts200Access.activityLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.SleepmatFragment;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.database.LogDO;
import com.solnolix.osts200Access.database.SleepLogDO;
import com.solnolix.osts200Access.database.SoundLogDO;
import com.solnolix.sleepmat.matDataObject.MatStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogFragment extends SleepmatFragment {

	public static final String TAG = "ActivityLogFragment";

	public static final String DAY_CHOSEN = "day_chosen";

	/**
	 * 0 means today and -1 means yesterday. showLog sets it, and the magnify button, callJSCloud
	 * and SleepmatReceiver read it.
	 */
	int dayChosen = 0;
	
	private WebView webView;
	/**
	 * The page defines the updateData, previousBlock and nextBlock functions that this class calls
	 * through javascript: URLs.
	 */
	private static final String url="file:///android_asset/activity.html";

	AppApplication app = AppApplication.getInstance();

	TextView textViewStatus, textViewHeaderTitle;
	TextView textViewDuration, textTemperature;
	TextView textStatusAndDuration;
	TextView textViewTimeRange;
	Button buttonYesterday;
	Button buttonToday;
	Button buttonPrevious;
	Button buttonNext;
	Button buttonMagnify;
	ImageView imageViewBabyStatus;
	LinearLayout headerTitleBackground;
	int startTime;
	int endTime;
	/**
	 * Holds the last state code reported by the chart; pointerDetail overwrites it before it is
	 * shown.
	 */
	int state=8;
	int currentTime;
	int duration;
	/**
	 * Unit suffixes are filled from resources in onCreate and appended to the duration text in
	 * pointerDetail. Being static, they are shared by all instances.
	 */
	static String hour ="";
	static String minute ="";

	View rootView;

	SleepmatReceiver sleepmatReceiver;
	IntentFilter intentFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initSleepmatFragment(getActivity());
		// set broadcast receiver
		sleepmatReceiver = new SleepmatReceiver();
		// This filter is registered with sleepmatReceiver in onResume and dropped in onPause.
		intentFilter = new IntentFilter();
		// register event
		intentFilter.addAction("sleeplog_update");
		hour = getResources().getString(R.string.h);
		minute = getResources().getString(R.string.m);
	}

	/**
	 * Calendar months must already be 1-based here. The only handler in this class for the reply
	 * is getLogReceiver, which listens for GET_LOG_BY_DAY.
	 */
	private void getCloudDayLog(int year,int month,int day)
	{
		CloudUtil.getInstance(getActivity()).getLogByDay(app.getMainAccountId(), app.getAccessAccount(), app.getAccessPassword(),
				year, month, day);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_activity_log, container, false);
		init(rootView);
		// Today is loaded first, so a new view always starts on today's log.
		showLog(rootView, 0);
		return rootView;
	}

	/**
	 * position -1 selects yesterday and any other value selects today. The chosen button turns
	 * white and the other turns white with the 0x55 alpha, so it looks dimmed. In the local branch
	 * the rootView argument is passed to callJS, but callJS always draws into the webView field.
	 */
	private void showLog(View rootView, int position) {
		// Only an exact case-insensitive match on this package name reads the local database. Any
		// other package goes to the cloud branch.
		if (getActivity().getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
			if (position == -1) {
				buttonYesterday.setTextColor(Color.WHITE);
				buttonToday.setTextColor(Color.parseColor("#55FFFFFF"));
				callJS(rootView, -1);
				dayChosen = -1;
			}
			else {
				buttonToday.setTextColor(Color.WHITE);
				buttonYesterday.setTextColor(Color.parseColor("#55FFFFFF"));
				callJS(rootView, 0);
				dayChosen = 0;
			}
		}
		else //Cloud
		{
			if (position == -1) {
				Log.d(TAG, "chosen day is cloud YESTERDAY");
				
				Calendar yesterday = Calendar.getInstance();
				// DAY_OF_MONTH -1 also rolls back month and year, so on 1 March the request is for
				// the last day of February.
				yesterday.add(Calendar.DAY_OF_MONTH, -1);
				// Calendar.MONTH is zero-based, hence the +1.
				getCloudDayLog(yesterday.get(Calendar.YEAR),yesterday.get(Calendar.MONTH)+1,yesterday.get(Calendar.DAY_OF_MONTH));
				buttonYesterday.setTextColor(Color.WHITE);
				buttonToday.setTextColor(Color.parseColor("#55FFFFFF"));
				dayChosen = -1;
			} else {
				Log.d(TAG, "chosen day is cloud TODAY");
				
				Calendar today = Calendar.getInstance();
				getCloudDayLog(today.get(Calendar.YEAR),today.get(Calendar.MONTH)+1,today.get(Calendar.DAY_OF_MONTH));
				buttonToday.setTextColor(Color.WHITE);
				buttonYesterday.setTextColor(Color.parseColor("#55FFFFFF"));
				dayChosen = 0;
			}
		}
	}


	private void init(View rootView) {

		this.rootView = rootView;

		// header title
		textViewHeaderTitle = (TextView) rootView.findViewById(R.id.textView_header_title);
		Util.setHeaderTextStyle(getActivity(), textViewHeaderTitle, getResources().getString(R.string.activity_log));

		Button btnInfo = (Button) rootView.findViewById(R.id.btn_info);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.showInfoActivityLog();
			}
		});

		// header baby info
		textStatusAndDuration = (TextView) rootView.findViewById(R.id.text_status_and_duration);
		textTemperature = (TextView) rootView.findViewById(R.id.text_temperature);
		Util.showHeaderBabyInfo(getActivity(), rootView, AppApplication.db, AppApplication.sleepMat, textStatusAndDuration, textTemperature);

		textViewStatus = (TextView) rootView.findViewById(R.id.textView_status);
		FontUtil.setFont(getActivity(), textViewStatus, FontUtil.FontType.REGULAR, 32f);
		textViewDuration = (TextView) rootView.findViewById(R.id.textView_duration);
		FontUtil.setFont(getActivity(), textViewDuration, FontUtil.FontType.REGULAR, 30f);
		textViewTimeRange = (TextView) rootView.findViewById(R.id.textView_time_range);
		FontUtil.setFont(getActivity(), textViewTimeRange, FontUtil.FontType.REGULAR, 21f);
		
		buttonYesterday = (Button) rootView.findViewById(R.id.button_yesterday);
		FontUtil.setFont(getActivity(), buttonYesterday, FontUtil.FontType.REGULAR, 18f);
		// Clearing the transformation method makes the label show as written, instead of being
		// changed by the button's default transformation.
		buttonYesterday.setTransformationMethod(null);
		buttonYesterday.setText(getResources().getString(R.string.yesterday));
		buttonYesterday.setOnClickListener(buttonYesterdayClickListener);
		buttonToday = (Button) rootView.findViewById(R.id.button_today);
		FontUtil.setFont(getActivity(), buttonToday, FontUtil.FontType.REGULAR, 18f);
		buttonToday.setTransformationMethod(null);
		buttonToday.setText(getResources().getString(R.string.today));
		buttonToday.setOnClickListener(buttonTodayClickListener);
		buttonPrevious = (Button) rootView.findViewById(R.id.button_previous);
		buttonPrevious.setOnClickListener(buttonPreviousClickListener);
		buttonNext = (Button) rootView.findViewById(R.id.button_next);
		buttonNext.setOnClickListener(buttonNextClickListener);
		buttonMagnify = (Button) rootView.findViewById(R.id.button_magnify);
		buttonMagnify.setOnClickListener(buttonMagnifyClickListener);
		imageViewBabyStatus = (ImageView) rootView.findViewById(R.id.imageView_baby_status);

		Button btnMenu = (Button) rootView.findViewById(R.id.button_menu);
		Util.setMenuButton(getActivity(), btnMenu);
		// set background
		headerTitleBackground = (LinearLayout) rootView.findViewById(R.id.header_title_background);

		//WebView
		webView = (WebView) rootView.findViewById(R.id.webPage); 
    	// JavaScript has to be enabled for the javascript: URLs and for the bridge object. The
    	// page reaches that object as activityInterface.
    	webView.getSettings().setJavaScriptEnabled(true);
		// A transparent background lets the fragment layout show behind the chart.
		webView.setBackgroundColor(Color.TRANSPARENT);
    	webView.addJavascriptInterface(new ActivityInterface(getActivity()),"activityInterface");
    	webView.setWebChromeClient(new WebChromeClient());
	}

	/**
	 * Picks the colour by comparing the text already shown with the localized state strings, so it
	 * must run after textViewStatus.setText. Text that matches none of the four keeps the font set
	 * in init.
	 */
	private void setStatusTextColor()
	{
		if(textViewStatus.getText().toString().equalsIgnoreCase(getResources().getString(R.string.away_c)))
		{
			FontUtil.setFont(getActivity(), textViewStatus, FontUtil.FontType.REGULAR, 35f, "#E3E0E3");
		}
		else if(textViewStatus.getText().toString().equalsIgnoreCase(getResources().getString(R.string.asleep_c)))
		{
			FontUtil.setFont(getActivity(), textViewStatus, FontUtil.FontType.REGULAR, 35f, 0.9f, 100,143,244);
		}
		else if(textViewStatus.getText().toString().equalsIgnoreCase(getResources().getString(R.string.awake_c)))
		{
			FontUtil.setFont(getActivity(), textViewStatus, FontUtil.FontType.REGULAR, 35f, "#06BA72");
		}
		else if(textViewStatus.getText().toString().equalsIgnoreCase(getResources().getString(R.string.cry_c)))
		{
			FontUtil.setFont(getActivity(), textViewStatus, FontUtil.FontType.REGULAR, 35f, 0.9f, 255,94,114);
		}
	}

	View.OnClickListener buttonYesterdayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// webView is passed as the view argument. showLog only hands that argument on to
			// callJS, which ignores it.
			showLog(webView,-1);
		}
	};

	View.OnClickListener buttonTodayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showLog(webView,0);
		}
	};

	View.OnClickListener buttonPreviousClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Moves the chart's selection to the previous block. The page then reports the new
			// block through pointerDetail.
			webView.loadUrl("javascript:previousBlock()");
		}
	};

	View.OnClickListener buttonNextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			webView.loadUrl("javascript:nextBlock()");
		}
	};

	View.OnClickListener buttonMagnifyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) 
		{		

			Intent intent = new Intent(getActivity(), ActivityLogDetails.class);
			// Passes the current day so the details screen opens on the same day. onActivityResult
			// reads the value back under the same key.
			intent.putExtra(DAY_CHOSEN, dayChosen);

			startActivityForResult(intent, 0);

		}
	};
	final class ActivityInterface {
		Context mContext;
		ActivityInterface(Context c) {
			mContext = c;
		}
		@JavascriptInterface 
		public void pointerDetail(int s,int e, int state,int durationInMin) {
			startTime=s;
			endTime=e;
			ActivityLogFragment.this.state=state;
			duration = durationInMin;
			
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Times can pass midnight because the chart spans into the next calendar
						// day. A value of 1440 or more is wrapped back, so 1500 becomes 60 and
						// shows as 01:00.
						if(startTime>=1440) startTime=startTime-1440;
						String sTime = "";
						int aa = startTime/60;
						int b = startTime%60;
						sTime = String.format("%1$02d", aa)+":"+String.format("%1$02d", b);
						//-----------------------------------------------------------------------
						if(endTime>=1440) endTime=endTime-1440;
						String eTime = "";
						int aaa = endTime/60;
						int bb = endTime%60;
						eTime = String.format("%1$02d", aaa)+":"+String.format("%1$02d", bb);
						//-----------------------------------------------------------------------
						String sDuration ="";
						int d = duration/60;
						int e = duration%60;
						// No zero padding here. 135 minutes gives 2, the hour suffix, a space,
						// then 15 and the minute suffix.
						sDuration = String.format("%1$d", d)+hour+" "+String.format("%1$d", e)+minute;
						//-----------------------------------------------------------------------
						textViewTimeRange.setText(sTime+" - "+eTime);
						textViewStatus.setText(Util.getState(ActivityLogFragment.this.state));
						textViewDuration.setText(String.valueOf(sDuration));
						imageViewBabyStatus.setImageResource(Util.getImgState(ActivityLogFragment.this.state));
						// Called after the status text is set, because the colour is chosen from
						// that text.
						setStatusTextColor();
					}
				});
		}
	}
	// Override method
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancel, leaves the current day unchanged. requestCode is not
		// checked because this fragment starts only one activity for a result.
		if (resultCode == getActivity().RESULT_OK) {
			// The default of 0 falls back to today if the extra is missing.
			dayChosen = data.getIntExtra(DAY_CHOSEN, 0);
			showLog(getView(), dayChosen);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateTheme();
		// Each registerReceiver here must be matched in onPause. The two receivers inside the
		// package check are registered and unregistered under the same condition, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		getActivity().registerReceiver(sleepmatReceiver, intentFilter);
		if (getActivity().getPackageName().equals("com.solnolix.osts200Access"))
		{
			getActivity().registerReceiver(getLogReceiver, new IntentFilter("GET_LOG_BY_DAY")); 
			getActivity().registerReceiver(headerReceiver, new IntentFilter("UPDATE_HEADER")); 
		}
		// This local filter hides the field of the same name, which belongs to sleepmatReceiver
		// only.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("matDisconnected");
		intentFilter.addAction("onBabyStatusReceived");
		intentFilter.addAction("onTemperatureReceived");
		getActivity().registerReceiver(activityReceiver, intentFilter);
		getActivity().registerReceiver(headerConnectReceiver, new IntentFilter("UPDATE_HEADER_CONNECT")); 
		Util.headerInternetConnectionLabelUpdate();
		// When the mat is already disconnected on resume, the header shows the no-data message
		// straight away rather than waiting for the next broadcast.
		if (getActivity().getPackageName().equals("com.solnolix.osts200Access") && AppApplication.disconnected)
		{
			Log.e(TAG, "matDisconnected - show no data avail!");
			textStatusAndDuration.setText(getResources().getString(R.string.cloud_msg_no_data_available));
			textTemperature.setText("");
		}
		

	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(sleepmatReceiver);
		if (getActivity().getPackageName().equals("com.solnolix.osts200Access"))
		{
			getActivity().unregisterReceiver(getLogReceiver); 
			getActivity().unregisterReceiver(headerReceiver); 
		}
		getActivity().unregisterReceiver(activityReceiver);
		getActivity().unregisterReceiver(headerConnectReceiver); 

	}
	
	/**
	 * Handles mat events for the header. An intent can match at most one of the three actions, and
	 * each action is checked separately.
	 */
	BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("matDisconnected"))
			{
				if (getActivity().getPackageName().equals("com.solnolix.osts200Access"))
				{
					Log.e(TAG, "matDisconnected - show no data avail!");
					textStatusAndDuration.setText(getResources().getString(R.string.cloud_msg_no_data_available));
					textTemperature.setText("");
				}
			}
			if (intent.getAction().equals("onBabyStatusReceived"))
			{
				MatStatus matStatus = intent.getParcelableExtra("babystatus");
				if (getActivity().getPackageName().equals("com.solnolix.osts200Access"))
				{
					// A lastState of "default" is treated as having no real status yet, so the
					// header shows the no-data message.
					if (AppApplication.lastState.equals("default"))
					{
						textStatusAndDuration.setText(getResources().getString(R.string.cloud_msg_no_data_available));
						textTemperature.setText("");
					}
					else
					{
						textStatusAndDuration.setText("");
					}
				}
				else
				{
					if (!AppApplication.cloudConnection)
					{
						textStatusAndDuration.setText("");
					}
					else
					{
						textStatusAndDuration.setText("");
					}
				}
			}
			if (intent.getAction().equals("onTemperatureReceived"))
			{
				// Util.INACTIVE_VALUE is the default when the extra is missing, so an absent
				// temperature leaves the header as it was. A valid reading is also stored in
				// Util.roomTemperature for other screens.
				float roomTemperature = intent.getFloatExtra("temperature", Util.INACTIVE_VALUE);
				if (roomTemperature != Util.INACTIVE_VALUE) {
					int temperatureFormat = AppApplication.db.getTemperatureFormat();
					Util.roomTemperature = roomTemperature;
					textTemperature.setText(Util.getRoomTemperature(roomTemperature, temperatureFormat));
				}

			}
		}
	};
	
	BroadcastReceiver getLogReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of -1 means an intent without a statusCode counts as a failure. Only 0
			// goes on to parse the log.
			int result = intent.getIntExtra("statusCode", -1);
			Log.e(TAG,"onReceive - result : " + result);
			if (result == 0)
			{
				String log = intent.getStringExtra("log");
				if (log != null)
				{
					JsonParser parser = new JsonParser();
					JsonObject o = parser.parse(log).getAsJsonObject();
					Log.e(TAG,"getAccessUsers - o: " + o);
					if (o.isJsonNull()) return;
					String sleepLog1 ="", sleepLog2="";
					String soundLog1 ="", soundLog2="";
					// day1 is the requested day and day2 is the day after it, matching sleepArray1
					// and sleepArray2 in the local path.
					JsonElement je1 = o.get("day1");
					JsonElement je2 = o.get("day2");
					if (!je1.isJsonNull())
					{
						JsonObject json1 = je1.getAsJsonObject();
						if (!json1.isJsonNull())
						{
							// sound_peak is read only when sleep is present. A day without sleep
							// keeps both strings empty, so the chart still receives all four
							// arrays.
							if (json1.has("sleep"))
							{
								sleepLog1 = json1.get("sleep").getAsString();
								soundLog1 = json1.get("sound_peak").getAsString();
							}
						}
					}
					if (!je2.isJsonNull())
					{
						JsonObject json2 = je2.getAsJsonObject();
						if (!json2.isJsonNull())
						{
							if (json2.has("sleep"))
							{
								sleepLog2 = json2.get("sleep").getAsString();
								soundLog2 = json2.get("sound_peak").getAsString();
							}
						}
					}
					
					// Reloads the page and draws the parsed strings once loading finishes.
					callJSCloud(sleepLog1,sleepLog2,soundLog1,soundLog2);
				}
			}
			else
			{
				Log.e(TAG,"LOGGGG FAILED");
			}
		}
	};
	
    //invoke js
	private void callJS(View view, final int day)
	{
		// The client is replaced before loadUrl so that onPageFinished injects this call's data.
		// The page's updateData exists only after the asset has finished loading.
		webView.setWebViewClient(new WebViewClient(){
    		@Override
            public void onPageFinished(WebView view, String url){
    			
    			List<SleepLogDO> sleepLog1,sleepLog2;
    			SoundLogDO soundLog1,soundLog2;
    			Calendar cal = Calendar.getInstance(); 
    			int year = cal.get(Calendar.YEAR);  
    			int month = cal.get(Calendar.MONTH)+1;
    			int date = cal.get(Calendar.DATE);
    			int yearYesterday,monthYesterday,dateYesterday,yearTomorrow,monthTomorrow,dateTomorrow;
    			// Yesterday's view draws yesterday and today, and today's view draws today and
    			// tomorrow, so the chart gets two consecutive calendar days to cover a display day
    			// that crosses midnight.
    			if(day==-1)
    			{
    				Calendar cal2 = Calendar.getInstance(); 
    				cal2.add(Calendar.DATE,-1);
    				
    				yearYesterday = cal2.get(Calendar.YEAR);  
    				monthYesterday = cal2.get(Calendar.MONTH)+1;
    				dateYesterday = cal2.get(Calendar.DATE);
    				sleepLog1 = AppApplication.db.getSleepLogByDate(yearYesterday,monthYesterday,dateYesterday);
        			sleepLog2 = AppApplication.db.getSleepLogByDate(year,month,date);
        			
        			soundLog1 = AppApplication.db.getSoundLogPeakByDate(yearYesterday,monthYesterday,dateYesterday);
        			soundLog2 = AppApplication.db.getSoundLogPeakByDate(year,month,date);
        			
        			// -1 stands for no current-time marker, used when yesterday is shown.
        			currentTime = -1;
    			}
    			else
    			{
    				Calendar cal3 = Calendar.getInstance(); 
    				cal3.add(Calendar.DATE,1);
    				
    				
    				yearTomorrow = cal3.get(Calendar.YEAR);  
    				monthTomorrow = cal3.get(Calendar.MONTH)+1;
    				dateTomorrow = cal3.get(Calendar.DATE);
    				sleepLog1 = AppApplication.db.getSleepLogByDate(year,month,date);
    				sleepLog2 = AppApplication.db.getSleepLogByDate(yearTomorrow,monthTomorrow,dateTomorrow);
    				
    				soundLog1 = AppApplication.db.getSoundLogPeakByDate(year,month,date);
    				soundLog2 = AppApplication.db.getSoundLogPeakByDate(yearTomorrow,monthTomorrow,dateTomorrow);
    				
    				Date cTime = new Date();
    				Calendar now = Calendar.getInstance();
					now.setTime(cTime);
					// These local ints hide the static hour and minute suffix strings. At 14:05,
					// currentTime becomes 14*60+5 = 845.
					int hour = now.get(Calendar.HOUR_OF_DAY);
					int minute = now.get(Calendar.MINUTE);
					currentTime = hour*60+minute;

    			}
    			
    			
    			
    			JSONObject json = new JSONObject();
    			JSONArray sleepJson1 = Util.constructSleepLogJson(sleepLog1);
    			JSONArray sleepJson2 = Util.constructSleepLogJson(sleepLog2);
    			JSONArray soundJson1 = Util.constructSoundLogJson(soundLog1);
    			JSONArray soundJson2 = Util.constructSoundLogJson(soundLog2);
    			// The display-day start comes from the local database here, while the cloud path
    			// reads it from AppApplication.
    			int startTime = AppApplication.db.getDayTimeStart();
    			try {
        			json.put("sleepArray1", sleepJson1);
        			json.put("sleepArray2", sleepJson2);
        			json.put("soundArray1", soundJson1);
        			json.put("soundArray2", soundJson2);
        			json.put("startTime", String.valueOf(startTime));
        			json.put("currentTime", String.valueOf(currentTime));

					} catch (JSONException e) {
						e.printStackTrace();
					}
    			Log.d("PMM", "json.toString = "+json.toString());
    			// JSONObject.quote turns the JSON text into a quoted JavaScript string literal
    			// with its quotes escaped, so it can sit inside the javascript: URL. updateData
    			// therefore gets a string, not an object.
    			view.loadUrl(("javascript:updateData("+JSONObject.quote(json.toString())+", false)"));				
    				
    		    }
    		});
        webView.loadUrl(url);
	}

	/**
	 * Takes the raw day1 and day2 strings from getLogReceiver. Empty strings are passed on when a
	 * day had no data.
	 */
	private void callJSCloud(final String sleepLog12, final String sleepLog22,final String soundLog12,final String soundLog22)
	{
		webView.setWebViewClient(new WebViewClient(){
    		@Override
            public void onPageFinished(WebView view, String url)
    		{
    			LogDO logObj1 = new LogDO();
    			// Each raw string goes into a LogDO through setSlState, so the Util JSON builders
    			// can read it the same way for sleep and sound.
    			logObj1.setSlState(sleepLog12);
    			LogDO logObj2 = new LogDO();
    			logObj2.setSlState(sleepLog22);
    			LogDO soundLog1 = new LogDO();
    			soundLog1.setSlState(soundLog12);
    			LogDO soundLog2 = new LogDO();
    			soundLog2.setSlState(soundLog22);
    			
        		// Reads dayChosen when the page finishes loading, not when the request was sent,
        		// so the marker follows the day selected at that moment.
        		if (dayChosen == -1)
        		{
        			currentTime = -1;
        		}
        		else
        		{
					Date cTime = new Date();
    				Calendar now = Calendar.getInstance();
					now.setTime(cTime);
					int hour = now.get(Calendar.HOUR_OF_DAY);
					int minute = now.get(Calendar.MINUTE);
					currentTime = hour*60+minute;
        		}
    			
    			JSONObject json = new JSONObject();
    			JSONArray sleepJson1 = Util.constructSleepLogJson2(logObj1);
    			JSONArray sleepJson2 = Util.constructSleepLogJson2(logObj2);
    			JSONArray soundJson1 = Util.constructSoundLogJson(soundLog1);
    			JSONArray soundJson2 = Util.constructSoundLogJson(soundLog2);
    			int startTime = app.getDayTimeStart();
    			try 
    			{
        			json.put("sleepArray1", sleepJson1);
        			json.put("sleepArray2", sleepJson2);
        			json.put("soundArray1", soundJson1);
        			json.put("soundArray2", soundJson2);
        			json.put("startTime", String.valueOf(startTime));
        			json.put("currentTime", String.valueOf(currentTime));
    			}
    			catch (JSONException e) 
    			{
					e.printStackTrace();
				}
    			view.loadUrl(("javascript:updateData("+JSONObject.quote(json.toString())+", false)"));
    				
    		}
    	});
        webView.loadUrl(url);
	}
	
	private void updateTheme() {
		Util.updateThemeHeaderTitle(getActivity(), headerTitleBackground);
	}

	/**
	 * Rebuilds the header's baby status and temperature each time the cloud side broadcasts
	 * UPDATE_HEADER.
	 */
	BroadcastReceiver headerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "onReceive headerReceiver");
			Util.showHeaderBabyInfo(getActivity(), rootView, AppApplication.db, AppApplication.sleepMat, textStatusAndDuration, textTemperature);
		}
	};

	BroadcastReceiver headerConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Util.headerInternetConnectionLabel( rootView);
		}
	};

	// Broadcast receiver
	private class SleepmatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// reload only when today's log is shown
			if (intent.getAction().equals("sleeplog_update")) {
				if (dayChosen == 0)
				{
					// showLog reloads the page through callJS or a new cloud request, so the chart
					// redraws from scratch and the selected block is lost.
					showLog(getView(), dayChosen);
				}
			}
		}
	}
}
