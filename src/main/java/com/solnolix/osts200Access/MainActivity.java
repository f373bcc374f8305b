/*
 * Runs the app's main screen: four bottom tab buttons swap one fragment container between the
 * status or connect, activity log, sleep quality and music pages, while full-screen help overlays
 * and an accessory picker wait hidden above it until asked for. onCreate finds and wires every
 * overlay and the picker once and stores their views in static fields, so the static showInfo*,
 * showAccessoryWindow and refreshDeviceList methods can be called without an instance; those
 * methods need onCreate to have run first, since the fields stay null until then. onResume
 * registers a network receiver, which onPause removes again, pushes user settings through the
 * cloud helper and shows either the start page or the page last recorded by showFragment. The
 * running package id decides which tab is hidden, which status page is used and which cloud update
 * is sent.
 */
package com.solnolix.osts200Access;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolix.osts200Access.activityLog.ActivityLogFragment;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.customUI.CustomHorizontalScroll;
import com.solnolix.osts200Access.music.MusicFragment;
import com.solnolix.osts200Access.quality.SleepQualityFragment;
import com.solnolix.osts200Access.status.StatusFragment;
import com.solnolix.sleepmat.matConnection.MatConnectionMode;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One activity instance owns the views, but many of them are also reachable through static fields,
 * so the most recently created instance's views are the ones the static methods act on.
 */
public class MainActivity extends FragmentActivity {
    public static final String TAG = "MainActivity";
    /**
     * Holds this activity as a Context; it is set in onCreate right after the layout is inflated
     * and stays null before that.
     */
    Context that = null;

    /**
     * Set in onCreate from CloudUtil.getInstance after all views are wired; onResume reads it, so
     * onCreate must finish before onResume can run.
     */
    CloudUtil cloud = null;
    AppApplication app = null;
    /**
     * Filled from the cloud helper at the end of onCreate and sent as the "locale" value in the
     * property update made in onResume.
     */
    String localeName = null;

    /**
     * Shared by the picker methods: showAccessoryWindow empties it, refreshDeviceList appends to
     * it, and the item click handler indexes it by list position.
     */
    static List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
    /**
     * Built on deviceList in initAccessoryWindow; every change to deviceList is followed by
     * notifyDataSetChanged on this adapter so the list redraws.
     */
    static DeviceAdapter deviceAdapter;
    static ListView listViewBluetoothList;
    static LinearLayout layoutAccessoryWindow;

    Fragment fragment;
    Button buttonStatus;
    Button buttonActivityLog;
    Button buttonSleepQuality;
    Button  buttonMusic;
    LinearLayout pageBackground;

    /**
     * The status help overlay and its four pages are static because the static showInfoStatus must
     * reach them; they stay null until initInfoStatus has run.
     */
    static LinearLayout layoutInfoStatus;
    static LinearLayout layoutInfo1;
    static LinearLayout layoutInfo2;
    static LinearLayout layoutInfo3;
    static LinearLayout layoutInfo4;
    /**
     * Built in initInfoStatus but only fed touches once showInfoStatus installs a touch listener
     * on the overlay.
     */
    static GestureDetector detectorStatus;
    /**
     * Instance field, unlike the overlay views, because only the init code in this activity uses
     * it.
     */
    CustomHorizontalScroll _scrollViewStatus;

    static LinearLayout layoutInfoActivityLog;
    static LinearLayout layoutInfoActivityLog1;
    static LinearLayout layoutInfoActivityLog2;
    static LinearLayout layoutInfoActivityLog3;
    static GestureDetector detectorActivityLog;
    CustomHorizontalScroll _scrollViewActivityLog;

    static LinearLayout layoutInfoSleepQuality;
    static LinearLayout layoutInfoSleepQuality1;
    static LinearLayout layoutInfoSleepQuality2;
    static GestureDetector detectorSleepQuality;
    CustomHorizontalScroll _scrollViewQuality;

    static LinearLayout layoutInfoSongs;
    static LinearLayout layoutInfoSongs1;
    static LinearLayout layoutInfoSongs2;
    static GestureDetector detectorSongs;
    CustomHorizontalScroll _scrollViewSong;

    static LinearLayout layoutInfoAlbums;
    static GestureDetector detectorAlbums;

    static LinearLayout layoutInfoNewRecording;
    static GestureDetector detectorNewRecording;

    static LinearLayout layoutInfoTimer;
    static LinearLayout layoutInfoTimer1;
    static LinearLayout layoutInfoTimer2;
    static GestureDetector detectorTimer;
    CustomHorizontalScroll _scrollViewTimer;

    static LinearLayout layoutInfoEditRecording;
    static GestureDetector detectorEditRecording;

    static LinearLayout layoutInfoMusicPlaying;
    static LinearLayout layoutInfoMusicPlaying1;
    static LinearLayout layoutInfoMusicPlaying2;
    static LinearLayout layoutInfoMusicPlaying3;
    static LinearLayout layoutInfoMusicPlaying4;
    static LinearLayout layoutInfoMusicPlaying5;
    static LinearLayout layoutInfoMusicPlaying6;
    static LinearLayout layoutInfoMusicPlaying7;
    static GestureDetector detectorMusicPlaying;
    CustomHorizontalScroll _scrollViewMusicPlaying;

    /**
     * Static and volatile so any thread can read the latest view reference; init hides it as soon
     * as it is found.
     */
    public static volatile LoadingView loadingView;
    public static boolean isDownloadFromCloud = false;
    /**
     * Read once in onResume and reset to false there, so the sleep mat start and data load that
     * follow happen a single time per set.
     */
    public static boolean fromWizard = false;
    /**
     * Boxed Boolean read from the launching intent in init; onResume unboxes it, so it must be set
     * by init before the first onResume.
     */
    public Boolean sessionFromMenu;
    public static boolean skipLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById call in the init methods below, or
        // every lookup would return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        that = this;

        // Passes this window to the shared utility before any views are wired.
        Util.makeWindowAlwaysActive(this.getWindow());

        // init must come first because the info overlays' text and the cloud calls later rely on
        // the activity being fully set up; each initInfo method then hides its overlay and wires
        // its buttons.
        init();
        initInfoStatus();
        initInfoActivityLog();
        initInfoSleepQuality();
        initInfoSongs();
        initInfoAlbums();
        initInfoNewRecording();
        initInfoTimer();
        initInfoEditRecording();
        initInfoMusicPlaying();

        // The picker is set up after the overlays; it reads its views from the activity root just
        // like they do.
        initAccessoryWindow();

        // initialize cloud util
        cloud = CloudUtil.getInstance(this);
        // initialize app
        app = AppApplication.getInstance();

        // Looks up a country name only when none is stored (null), or when it is empty and a
        // connection is available; for example an empty name while offline skips the lookup and
        // keeps the empty value.
        if(app.countryName == null || (app.countryName.length() == 0 && Util.isInternetConnected())) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 on, location permissions are granted at run time, so the lookup is
                // made only when both coarse and fine location are already granted; otherwise
                // countryName is left unchanged.
                if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    app.countryName = cloud.getCountryName();
                }
            }
            else
            {
                // Below API 23, permissions are granted at install time, so the lookup is made
                // without a check.
                app.countryName = cloud.getCountryName();
            }
        }

        // initialize locale name
        localeName = cloud.getLocale();
    }

    private void init() {
        // Defaults to false when the launching intent carries no EXTRA_SESSION value, which makes
        // onResume restore the previous page instead of the start page.
        sessionFromMenu = getIntent().getBooleanExtra("EXTRA_SESSION",false);

        buttonStatus = (Button) findViewById(R.id.button_status);
        buttonActivityLog = (Button) findViewById(R.id.button_activity_log);
        buttonSleepQuality = (Button) findViewById(R.id.button_sleep_quality);
        buttonMusic = (Button) findViewById(R.id.button_music);
        
        // initialize loading view
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        // INVISIBLE rather than GONE keeps the loading view's space in the layout while hiding it.
        loadingView.setVisibility(View.INVISIBLE);

        // The four tab listeners are instance fields declared further down; they are already built
        // by the time init runs because field initialisers run before onCreate.
        buttonStatus.setOnClickListener(buttonStatusClickListener);
        buttonActivityLog.setOnClickListener(buttonActivityLogClickListener);
        buttonSleepQuality.setOnClickListener(buttonSleepQualityClickListener);
        buttonMusic.setOnClickListener(buttonMusicClickListener);

        // Under this activity's own package id the music tab's container is removed from the
        // layout, so that build shows only three tabs.
        if(getPackageName().equalsIgnoreCase("com.solnolix.osts200Access")){
            LinearLayout layoutMusic = (LinearLayout) findViewById(R.id.layout_button_music);
            layoutMusic.setVisibility(View.GONE);
        }
        pageBackground = (LinearLayout) findViewById(R.id.page_background);
    }

    /**
     * Prepares the four-page status help overlay: hidden at start, fonts set, next buttons moving
     * forward one page at a time, finish hiding the whole overlay.
     */
    private void initInfoStatus(){
        layoutInfoStatus = (LinearLayout) findViewById(R.id.layout_info_status);
        layoutInfoStatus.setVisibility(View.INVISIBLE);
        // Every overlay that has a scroller tells it its parent overlay and then asks it to build
        // its page indicator, in that order.
        _scrollViewStatus = (CustomHorizontalScroll) layoutInfoStatus.findViewById(R.id.horizontal_scroll_info);
        _scrollViewStatus.setParent(layoutInfoStatus);
        _scrollViewStatus.generateIndicator();

        // These pages are looked up from the activity root rather than inside layoutInfoStatus;
        // since the other overlays reuse the ids layout_info_1 to layout_info_4, the lookup
        // returns whichever match comes first in the view tree.
        layoutInfo1 = (LinearLayout) findViewById(R.id.layout_info_1);
        layoutInfo2 = (LinearLayout) findViewById(R.id.layout_info_2);
        layoutInfo3 = (LinearLayout) findViewById(R.id.layout_info_3);
        layoutInfo4 = (LinearLayout) findViewById(R.id.layout_info_4);

        // change font on text views
        TextView textHello = (TextView) findViewById(R.id.label_1);
        // Each label gets the regular font at its own size; the number is the last argument.
        FontUtil.setFont(this, textHello, FontUtil.FontType.REGULAR, 18);

        TextView textStatus = (TextView) findViewById(R.id.label_2);
        FontUtil.setFont(this, textStatus, FontUtil.FontType.REGULAR, 18);

        TextView textStatus2 = (TextView) findViewById(R.id.label_3);
        FontUtil.setFont(this, textStatus2, FontUtil.FontType.REGULAR, 18);

        TextView textMusic = (TextView) findViewById(R.id.label_4);

        // The label_1b hint uses a smaller size, 15, than the main labels.
        TextView textHello2 = (TextView) findViewById(R.id.label_1b);
        FontUtil.setFont(this, textHello2, FontUtil.FontType.REGULAR, 15);

        // Same package check as in init, but here it removes the music button drawn inside the
        // fourth help page so the help matches the reduced tab bar.
        if(getPackageName().equalsIgnoreCase("com.solnolix.osts200Access")){
            LinearLayout layoutMusic = (LinearLayout) layoutInfo4.findViewById(R.id.layout_button_music);
            layoutMusic.setVisibility(View.GONE);
        }

        // Each next button makes exactly one page visible and hides the other three, so pressing
        // next on page 1 leaves only page 2 showing.
        ImageButton infoNext1 = (ImageButton) findViewById(R.id.btn_info_next_1);
        infoNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.VISIBLE);
                layoutInfo3.setVisibility(View.INVISIBLE);
                layoutInfo4.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton infoNext2 = (ImageButton) findViewById(R.id.btn_info_next_2);
        infoNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.INVISIBLE);
                layoutInfo3.setVisibility(View.VISIBLE);
                layoutInfo4.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton infoNext3 = (ImageButton) findViewById(R.id.btn_info_next_3);
        infoNext3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.INVISIBLE);
                layoutInfo3.setVisibility(View.INVISIBLE);
                layoutInfo4.setVisibility(View.VISIBLE);
            }
        });

        // Finish hides the whole overlay but leaves the pages' own visibility as it was;
        // showInfoStatus resets the pages the next time the overlay opens.
        ImageButton infoFinish = (ImageButton) findViewById(R.id.btn_info_finish);
        infoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoStatus.setVisibility(View.INVISIBLE);
            }
        });

        // The detector is created here with a listener tied to this overlay, but it only receives
        // touches after showInfoStatus attaches a touch listener.
        detectorStatus = new GestureDetector(this, new GestureListener(layoutInfoStatus));
        TextView hint = (TextView) layoutInfoStatus.findViewById(R.id.label_2);
        FontUtil.setFont(this, hint, FontUtil.FontType.REGULAR, 16);
        // The string resource is parsed as HTML so its markup shows as styled text instead of
        // literal tags.
        hint.setText(Html.fromHtml(getResources().getString(R.string.info_page_title2)));
    }

    /**
     * Builds the three-page activity log help overlay in the same pattern as the status one,
     * except that its pages are looked up inside the overlay itself.
     */
    private void initInfoActivityLog(){
        layoutInfoActivityLog = (LinearLayout) findViewById(R.id.layout_info_activity_log);
        layoutInfoActivityLog.setVisibility(View.INVISIBLE);
        _scrollViewActivityLog = (CustomHorizontalScroll) layoutInfoActivityLog.findViewById(R.id.horizontal_scroll_info);
        _scrollViewActivityLog.setParent(layoutInfoActivityLog);
        _scrollViewActivityLog.generateIndicator();

        layoutInfoActivityLog1 = (LinearLayout) layoutInfoActivityLog.findViewById(R.id.layout_info_1);
        layoutInfoActivityLog2 = (LinearLayout) layoutInfoActivityLog.findViewById(R.id.layout_info_2);
        layoutInfoActivityLog3 = (LinearLayout) layoutInfoActivityLog.findViewById(R.id.layout_info_3);

        // change font on text views
        Button btnYesterday = (Button) layoutInfoActivityLog.findViewById(R.id.button_yesterday);
        // The yesterday button gets an extra colour argument that the today button does not, so
        // the two buttons are styled differently in the help picture.
        FontUtil.setFont(this, btnYesterday, FontUtil.FontType.REGULAR, 18, "#55FFFFFF");
        // Clears the button's text transformation, such as automatic capitals, so the label below
        // shows in the string's own case.
        btnYesterday.setTransformationMethod(null);
        btnYesterday.setText(getResources().getString(R.string.yesterday));

        Button btnToday = (Button) layoutInfoActivityLog.findViewById(R.id.button_today);
        FontUtil.setFont(this, btnToday, FontUtil.FontType.REGULAR, 18);
        btnToday.setTransformationMethod(null);
        btnToday.setText(getResources().getString(R.string.today));

        TextView nighttime = (TextView) layoutInfoActivityLog.findViewById(R.id.label_3);
        FontUtil.setFont(this, nighttime, FontUtil.FontType.REGULAR, 18);

        TextView hint = (TextView) layoutInfoActivityLog.findViewById(R.id.label_4);
        // Both arrow hints come from string resources holding HTML markup, rendered through
        // Html.fromHtml.
        hint.setText(Html.fromHtml(getResources().getString(R.string.info_move_arrow_pointer_activity2)));
        TextView hint2 = (TextView) layoutInfoActivityLog.findViewById(R.id.label_4b);
        hint2.setText(Html.fromHtml(getResources().getString(R.string.info_move_arrow_pointer_activity3)));

        TextView magnify = (TextView) layoutInfoActivityLog.findViewById(R.id.label_5);
        FontUtil.setFont(this, magnify, FontUtil.FontType.REGULAR, 18);

        TextView btnTimeRange = (TextView) layoutInfoActivityLog.findViewById(R.id.textView_time_range);
        FontUtil.setFont(this, btnTimeRange, FontUtil.FontType.REGULAR, 21);

        TextView hint3 = (TextView) layoutInfoActivityLog.findViewById(R.id.label_1b);
        FontUtil.setFont(this, hint3, FontUtil.FontType.REGULAR, 15);

        // Lookups here search within layoutInfoActivityLog, so they find this overlay's buttons
        // even though the other overlays use the same ids.
        ImageButton infoNext1 = (ImageButton) layoutInfoActivityLog.findViewById(R.id.btn_info_next_1);
        infoNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same one-page-visible rule as the status overlay: next 1 shows page 2, next 2
                // shows page 3.
                layoutInfoActivityLog1.setVisibility(View.INVISIBLE);
                layoutInfoActivityLog2.setVisibility(View.VISIBLE);
                layoutInfoActivityLog3.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton infoNext2 = (ImageButton) layoutInfoActivityLog.findViewById(R.id.btn_info_next_2);
        infoNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoActivityLog1.setVisibility(View.INVISIBLE);
                layoutInfoActivityLog2.setVisibility(View.INVISIBLE);
                layoutInfoActivityLog3.setVisibility(View.VISIBLE);
            }
        });

        ImageButton infoFinish = (ImageButton) layoutInfoActivityLog.findViewById(R.id.btn_info_finish);
        infoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoActivityLog.setVisibility(View.INVISIBLE);
            }
        });

        // Tied to this overlay; touches reach it only after showInfoActivityLog installs the touch
        // listener.
        detectorActivityLog = new GestureDetector(this, new GestureListener(layoutInfoActivityLog));
    }

    /**
     * Builds the two-page sleep quality help overlay and shows a quality chart image only for
     * Chinese locales.
     */
    private void initInfoSleepQuality(){
        layoutInfoSleepQuality = (LinearLayout) findViewById(R.id.layout_info_sleep_quality);
        layoutInfoSleepQuality.setVisibility(View.INVISIBLE);
        _scrollViewQuality = (CustomHorizontalScroll) layoutInfoSleepQuality.findViewById(R.id.horizontal_scroll_info);
        _scrollViewQuality.setParent(layoutInfoSleepQuality);
        _scrollViewQuality.generateIndicator();

        layoutInfoSleepQuality1 = (LinearLayout) layoutInfoSleepQuality.findViewById(R.id.layout_info_1);
        layoutInfoSleepQuality2 = (LinearLayout) layoutInfoSleepQuality.findViewById(R.id.layout_info_2);

        // showing quality chart for Chinese language only
        ImageView qualityChart = (ImageView) findViewById(R.id.image_quality_chart);
        // Reads the device's default language at the moment this runs; a later language change
        // does not re-run this check.
        String languageCode = Locale.getDefault().getLanguage();
        // Any language code containing "zh" makes the chart visible; for other languages the chart
        // keeps whatever visibility the layout gives it.
        if(languageCode.indexOf("zh") > -1) {
            qualityChart.setVisibility(View.VISIBLE);
        }

        // change font on text views
        TextView hint = (TextView) layoutInfoSleepQuality.findViewById(R.id.label_1);
        hint.setText(Html.fromHtml(getResources().getString(R.string.info_move_arrow_pointer_quality_date2)));

        TextView textInfo = (TextView) layoutInfoSleepQuality.findViewById(R.id.label_2);
        FontUtil.setFont(this, textInfo, FontUtil.FontType.REGULAR, 18);

        TextView btnTimeRange = (TextView) layoutInfoSleepQuality.findViewById(R.id.textView_time_range);
        FontUtil.setFont(this, btnTimeRange, FontUtil.FontType.REGULAR, 21);

        TextView hint3 = (TextView) layoutInfoSleepQuality.findViewById(R.id.label_1b);
        FontUtil.setFont(this, hint3, FontUtil.FontType.REGULAR, 15);

        // Only one next button: it swaps page 1 for page 2, and finish closes the overlay.
        ImageButton infoNext1 = (ImageButton) layoutInfoSleepQuality.findViewById(R.id.btn_info_next_1);
        infoNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoSleepQuality1.setVisibility(View.INVISIBLE);
                layoutInfoSleepQuality2.setVisibility(View.VISIBLE);
            }
        });

        ImageButton infoFinish = (ImageButton) layoutInfoSleepQuality.findViewById(R.id.btn_info_finish);
        infoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoSleepQuality.setVisibility(View.INVISIBLE);
            }
        });

        detectorSleepQuality = new GestureDetector(this, new GestureListener(layoutInfoSleepQuality));
    }

    /**
     * Builds the two-page songs help overlay, including pictures of the songs, albums and
     * recordings tab buttons.
     */
    private void initInfoSongs(){
        layoutInfoSongs = (LinearLayout) findViewById(R.id.layout_info_songs);
        layoutInfoSongs.setVisibility(View.INVISIBLE);
        _scrollViewSong = (CustomHorizontalScroll) layoutInfoSongs.findViewById(R.id.horizontal_scroll_info);
        _scrollViewSong.setParent(layoutInfoSongs);
        _scrollViewSong.generateIndicator();

        layoutInfoSongs1 = (LinearLayout) layoutInfoSongs.findViewById(R.id.layout_info_1);
        layoutInfoSongs2 = (LinearLayout) layoutInfoSongs.findViewById(R.id.layout_info_2);

        // change font on text views
        TextView tap = (TextView) layoutInfoSongs.findViewById(R.id.label_1);
        FontUtil.setFont(this, tap, FontUtil.FontType.REGULAR, 18);

        TextView hint3 = (TextView) layoutInfoSongs.findViewById(R.id.label_1b);
        FontUtil.setFont(this, hint3, FontUtil.FontType.REGULAR, 15);

        TextView tapScreen2 = (TextView) layoutInfoSongs.findViewById(R.id.label_2);
        FontUtil.setFont(this, tapScreen2, FontUtil.FontType.REGULAR, 18);

        TextView songTitle = (TextView) layoutInfoSongs.findViewById(R.id.textSongTitle);
        FontUtil.setFont(this, songTitle, FontUtil.FontType.REGULAR, 20);

        TextView duration = (TextView) layoutInfoSongs.findViewById(R.id.textSongDuration);
        FontUtil.setFont(this, duration, FontUtil.FontType.REGULAR, 14);

        Button btnSongs = (Button) layoutInfoSongs.findViewById(R.id.button_songs);
        FontUtil.setFont(this, btnSongs, FontUtil.FontType.REGULAR, 18);
        btnSongs.setTransformationMethod(null);
        btnSongs.setText(getResources().getString(R.string.songs));

        // Albums and recordings get the same extra colour argument as the yesterday button, while
        // songs does not, so the songs tab looks like the chosen one in the help picture.
        Button btnAlbums = (Button) layoutInfoSongs.findViewById(R.id.button_albums);
        FontUtil.setFont(this, btnAlbums, FontUtil.FontType.REGULAR, 18, "#55FFFFFF");
        btnAlbums.setTransformationMethod(null);
        btnAlbums.setText(getResources().getString(R.string.albums));

        Button btnRecord = (Button) layoutInfoSongs.findViewById(R.id.button_recordings);
        FontUtil.setFont(this, btnRecord, FontUtil.FontType.REGULAR, 18, "#55FFFFFF");
        btnRecord.setTransformationMethod(null);
        btnRecord.setText(getResources().getString(R.string.recordings));

        ImageButton infoNext1 = (ImageButton) layoutInfoSongs.findViewById(R.id.btn_info_next_1);
        infoNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoSongs1.setVisibility(View.INVISIBLE);
                layoutInfoSongs2.setVisibility(View.VISIBLE);
            }
        });

        ImageButton infoFinish = (ImageButton) layoutInfoSongs.findViewById(R.id.btn_info_finish);
        infoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoSongs.setVisibility(View.INVISIBLE);
            }
        });

        detectorSongs = new GestureDetector(this, new GestureListener(layoutInfoSongs));
    }

    /**
     * Albums help has a single page, so it has no scroller, no page fields and no next button;
     * finish is the only way to close it by button.
     */
    private void initInfoAlbums(){
        layoutInfoAlbums = (LinearLayout) findViewById(R.id.layout_info_albums);
        layoutInfoAlbums.setVisibility(View.INVISIBLE);

        // change font on text views
        TextView tap = (TextView) layoutInfoAlbums.findViewById(R.id.label_1);
        FontUtil.setFont(this, tap, FontUtil.FontType.REGULAR, 18);

        TextView songTitle = (TextView) layoutInfoAlbums.findViewById(R.id.textSongTitle);
        FontUtil.setFont(this, songTitle, FontUtil.FontType.REGULAR, 20);

        ImageButton infoFinish = (ImageButton) layoutInfoAlbums.findViewById(R.id.btn_info_finish);
        infoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoAlbums.setVisibility(View.INVISIBLE);
            }
        });

        detectorAlbums = new GestureDetector(this, new GestureListener(layoutInfoAlbums));
    }

    /**
     * Single-page help for a new recording, built the same way as the albums overlay.
     */
    private void initInfoNewRecording(){
        layoutInfoNewRecording = (LinearLayout) findViewById(R.id.layout_info_new_recording);
        layoutInfoNewRecording.setVisibility(View.INVISIBLE);

        // change font on text views
        TextView tap = (TextView) layoutInfoNewRecording.findViewById(R.id.label_1);
        FontUtil.setFont(this, tap, FontUtil.FontType.REGULAR, 18);

        Button btnEdit = (Button) layoutInfoNewRecording.findViewById(R.id.button_edit);
        FontUtil.setFont(this, btnEdit, FontUtil.FontType.REGULAR, 15);

        ImageButton infoFinish = (ImageButton) layoutInfoNewRecording.findViewById(R.id.btn_info_finish);
        infoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoNewRecording.setVisibility(View.INVISIBLE);
            }
        });

        detectorNewRecording = new GestureDetector(this, new GestureListener(layoutInfoNewRecording));
    }

    /**
     * Builds the two-page sleep timer help overlay, with fonts on the off, minute and hour labels
     * of the timer picture.
     */
    private void initInfoTimer(){
        layoutInfoTimer = (LinearLayout) findViewById(R.id.layout_info_timer);
        layoutInfoTimer.setVisibility(View.INVISIBLE);
        _scrollViewTimer = (CustomHorizontalScroll) layoutInfoTimer.findViewById(R.id.horizontal_scroll_info);
        _scrollViewTimer.setParent(layoutInfoTimer);
        _scrollViewTimer.generateIndicator();

        layoutInfoTimer1 = (LinearLayout) layoutInfoTimer.findViewById(R.id.layout_info_1);
        layoutInfoTimer2 = (LinearLayout) layoutInfoTimer.findViewById(R.id.layout_info_2);

        // change font on text views
        TextView textTimer = (TextView) layoutInfoTimer.findViewById(R.id.label_1);
        FontUtil.setFont(this, textTimer, FontUtil.FontType.REGULAR, 18);

        TextView labelOff = (TextView) layoutInfoTimer.findViewById(R.id.label_off);
        FontUtil.setFont(this, labelOff, FontUtil.FontType.REGULAR, 15);

        TextView label5 = (TextView) layoutInfoTimer.findViewById(R.id.label_5_min);
        FontUtil.setFont(this, label5, FontUtil.FontType.REGULAR, 15);

        TextView label15 = (TextView) layoutInfoTimer.findViewById(R.id.label_15_min);
        FontUtil.setFont(this, label15, FontUtil.FontType.REGULAR, 15);

        TextView label30 = (TextView) layoutInfoTimer.findViewById(R.id.label_30_min);
        FontUtil.setFont(this, label30, FontUtil.FontType.REGULAR, 15);

        TextView label1 = (TextView) layoutInfoTimer.findViewById(R.id.label_1_hour);
        FontUtil.setFont(this, label1, FontUtil.FontType.REGULAR, 15);

        TextView label2 = (TextView) layoutInfoTimer.findViewById(R.id.label_2_hours);
        FontUtil.setFont(this, label2, FontUtil.FontType.REGULAR, 15);

        TextView hint2 = (TextView) layoutInfoTimer.findViewById(R.id.label_2);
        FontUtil.setFont(this, hint2, FontUtil.FontType.REGULAR, 18);

        // Next swaps page 1 for page 2; there is no way back to page 1 except reopening through
        // showInfoTimer.
        ImageButton infoNext1 = (ImageButton) layoutInfoTimer.findViewById(R.id.btn_info_next_1);
        infoNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoTimer1.setVisibility(View.INVISIBLE);
                layoutInfoTimer2.setVisibility(View.VISIBLE);
            }
        });

        ImageButton infoFinish = (ImageButton) layoutInfoTimer.findViewById(R.id.btn_info_finish);
        infoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoTimer.setVisibility(View.INVISIBLE);
            }
        });

        detectorTimer = new GestureDetector(this, new GestureListener(layoutInfoTimer));
    }

    /**
     * Single-page help for editing a recording, with only a finish button.
     */
    private void initInfoEditRecording(){
        layoutInfoEditRecording = (LinearLayout) findViewById(R.id.layout_info_edit_recording);
        layoutInfoEditRecording.setVisibility(View.INVISIBLE);

        // change font on text views
        TextView tap = (TextView) layoutInfoEditRecording.findViewById(R.id.label_1);
        FontUtil.setFont(this, tap, FontUtil.FontType.REGULAR, 18);

        ImageButton infoFinish = (ImageButton) layoutInfoEditRecording.findViewById(R.id.btn_info_finish);
        infoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoEditRecording.setVisibility(View.INVISIBLE);
            }
        });

        detectorEditRecording = new GestureDetector(this, new GestureListener(layoutInfoEditRecording));
    }

    /**
     * Builds the seven-page music playing help overlay; it has the most pages of any overlay here.
     */
    private void initInfoMusicPlaying(){
        layoutInfoMusicPlaying = (LinearLayout) findViewById(R.id.layout_info_music_playing);
        layoutInfoMusicPlaying.setVisibility(View.INVISIBLE);
        _scrollViewMusicPlaying = (CustomHorizontalScroll) layoutInfoMusicPlaying.findViewById(R.id.horizontal_scroll_info);
        _scrollViewMusicPlaying.setParent(layoutInfoMusicPlaying);
        _scrollViewMusicPlaying.generateIndicator();

        layoutInfoMusicPlaying1 = (LinearLayout) layoutInfoMusicPlaying.findViewById(R.id.layout_info_1);
        layoutInfoMusicPlaying2 = (LinearLayout) layoutInfoMusicPlaying.findViewById(R.id.layout_info_2);
        layoutInfoMusicPlaying3 = (LinearLayout) layoutInfoMusicPlaying.findViewById(R.id.layout_info_3);
        layoutInfoMusicPlaying4 = (LinearLayout) layoutInfoMusicPlaying.findViewById(R.id.layout_info_4);
        layoutInfoMusicPlaying5 = (LinearLayout) layoutInfoMusicPlaying.findViewById(R.id.layout_info_5);
        layoutInfoMusicPlaying6 = (LinearLayout) layoutInfoMusicPlaying.findViewById(R.id.layout_info_6);
        layoutInfoMusicPlaying7 = (LinearLayout) layoutInfoMusicPlaying.findViewById(R.id.layout_info_7);

        // change font on text views
        TextView textTimer = (TextView) layoutInfoMusicPlaying.findViewById(R.id.label_1);
        FontUtil.setFont(this, textTimer, FontUtil.FontType.REGULAR, 18);

        TextView artistNowPlaying = (TextView) layoutInfoMusicPlaying.findViewById(R.id.text_artist_now_playing);
        FontUtil.setFont(this, artistNowPlaying, FontUtil.FontType.REGULAR, 20);

        TextView songNowPlaying = (TextView) layoutInfoMusicPlaying.findViewById(R.id.text_song_now_playing);
        FontUtil.setFont(this, songNowPlaying, FontUtil.FontType.REGULAR, 13);

        TextView label2 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.label_2);
        FontUtil.setFont(this, label2, FontUtil.FontType.REGULAR, 18);

        TextView label3 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.label_3);
        FontUtil.setFont(this, label3, FontUtil.FontType.REGULAR, 18);

        TextView artistNowPlaying3 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.text_artist_now_playing_3);
        FontUtil.setFont(this, artistNowPlaying3, FontUtil.FontType.REGULAR, 20);

        TextView songNowPlaying3 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.text_song_now_playing_3);
        FontUtil.setFont(this, songNowPlaying3, FontUtil.FontType.REGULAR, 13);

        TextView nowTime3 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.nowTime_3);
        FontUtil.setFont(this, nowTime3, FontUtil.FontType.REGULAR, 13);

        TextView allTime3 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.allTime_3);
        FontUtil.setFont(this, allTime3, FontUtil.FontType.REGULAR, 13);

        TextView label4 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.label_4);
        FontUtil.setFont(this, label4, FontUtil.FontType.REGULAR, 18);

        TextView nowTime4 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.nowTime_4);
        FontUtil.setFont(this, nowTime4, FontUtil.FontType.REGULAR, 13);

        TextView allTime4 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.allTime_4);
        FontUtil.setFont(this, allTime4, FontUtil.FontType.REGULAR, 13);

        TextView label5 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.label_5);
        FontUtil.setFont(this, label5, FontUtil.FontType.REGULAR, 18);

        TextView label6 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.label_6);
        FontUtil.setFont(this, label6, FontUtil.FontType.REGULAR, 18);

        TextView labelLow = (TextView) layoutInfoMusicPlaying.findViewById(R.id.label_low);
        FontUtil.setFont(this, labelLow, FontUtil.FontType.REGULAR, 13);

        TextView labelHigh = (TextView) layoutInfoMusicPlaying.findViewById(R.id.label_high);
        FontUtil.setFont(this, labelHigh, FontUtil.FontType.REGULAR, 13);

        TextView label7 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.label_7);
        FontUtil.setFont(this, label7, FontUtil.FontType.REGULAR, 18);

        TextView artistNowPlaying7 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.text_artist_now_playing_7);
        FontUtil.setFont(this, artistNowPlaying7, FontUtil.FontType.REGULAR, 20);

        TextView songNowPlaying7 = (TextView) layoutInfoMusicPlaying.findViewById(R.id.text_song_now_playing_7);
        FontUtil.setFont(this, songNowPlaying7, FontUtil.FontType.REGULAR, 13);

        // Each next button shows exactly one of the seven pages and hides the other six; for
        // example next 3 leaves only page 4 visible, and next 6 leads to the last page, from which
        // only finish remains.
        ImageButton infoNext1 = (ImageButton) layoutInfoMusicPlaying.findViewById(R.id.btn_info_next_1);
        infoNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoMusicPlaying1.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying2.setVisibility(View.VISIBLE);
                layoutInfoMusicPlaying3.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying4.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying5.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying6.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying7.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton infoNext2 = (ImageButton) layoutInfoMusicPlaying.findViewById(R.id.btn_info_next_2);
        infoNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoMusicPlaying1.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying2.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying3.setVisibility(View.VISIBLE);
                layoutInfoMusicPlaying4.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying5.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying6.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying7.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton infoNext3 = (ImageButton) layoutInfoMusicPlaying.findViewById(R.id.btn_info_next_3);
        infoNext3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoMusicPlaying1.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying2.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying3.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying4.setVisibility(View.VISIBLE);
                layoutInfoMusicPlaying5.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying6.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying7.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton infoNext4 = (ImageButton) layoutInfoMusicPlaying.findViewById(R.id.btn_info_next_4);
        infoNext4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoMusicPlaying1.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying2.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying3.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying4.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying5.setVisibility(View.VISIBLE);
                layoutInfoMusicPlaying6.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying7.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton infoNext5 = (ImageButton) layoutInfoMusicPlaying.findViewById(R.id.btn_info_next_5);
        infoNext5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoMusicPlaying1.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying2.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying3.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying4.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying5.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying6.setVisibility(View.VISIBLE);
                layoutInfoMusicPlaying7.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton infoNext6 = (ImageButton) layoutInfoMusicPlaying.findViewById(R.id.btn_info_next_6);
        infoNext6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoMusicPlaying1.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying2.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying3.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying4.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying5.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying6.setVisibility(View.INVISIBLE);
                layoutInfoMusicPlaying7.setVisibility(View.VISIBLE);
            }
        });

        // Finish hides the overlay; the page fields keep their last state until
        // showInfoMusicPlaying sets them all visible again.
        ImageButton infoFinish = (ImageButton) layoutInfoMusicPlaying.findViewById(R.id.btn_info_finish);
        infoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoMusicPlaying.setVisibility(View.INVISIBLE);
            }
        });

        // Tied to this overlay; it only gets touches once showInfoMusicPlaying installs the touch
        // listener.
        detectorMusicPlaying = new GestureDetector(this, new GestureListener(layoutInfoMusicPlaying));
    }

    /**
     * Sets up the accessory picker: a hidden window with a title, a cancel button and a list of
     * found Bluetooth devices, all opened later by showAccessoryWindow.
     */
    private void initAccessoryWindow(){
        layoutAccessoryWindow = (LinearLayout) findViewById(R.id.layout_accessory_window);
        layoutAccessoryWindow.setVisibility(View.INVISIBLE);
        TextView textSelectAccessory = (TextView) findViewById(R.id.text_select_accessory);
        FontUtil.setFont(this, textSelectAccessory, FontUtil.FontType.REGULAR, 20, "#000000");
        textSelectAccessory.setTransformationMethod(null);
        textSelectAccessory.setText(getResources().getString(R.string.select_an_accessory));

        // Cancel gets its own colour argument and keeps the string's own case by clearing the
        // transformation.
        Button btnCancel = (Button) findViewById(R.id.btn_cancel_accessory);
        FontUtil.setFont(this, btnCancel, FontUtil.FontType.REGULAR, 20, "#0000FF");
        btnCancel.setTransformationMethod(null);
        btnCancel.setText(getResources().getString(R.string.button_cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops device discovery before stopping the mat and only then hides the window,
                // so no search keeps running once the picker is gone.
                AppApplication.sleepMat.cancelDiscovery();
                AppApplication.sleepMat.stopSleepMat();
                layoutAccessoryWindow.setVisibility(View.INVISIBLE);
            }
        });

        // The adapter is created on the shared static deviceList, so later changes to that list
        // show up after notifyDataSetChanged.
        deviceAdapter = new DeviceAdapter(this, deviceList);
        listViewBluetoothList = (ListView) findViewById(R.id.listView_bluetooth_list);
        listViewBluetoothList.setAdapter(deviceAdapter);
        listViewBluetoothList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Marks the tapped row and redraws before connecting, so the selection shows even
                // while the connection attempt runs.
                deviceAdapter.setSelectedIndex(pos);
                deviceAdapter.notifyDataSetChanged();

                // Uses the click position as an index into deviceList, which relies on the list
                // shown having the same order as deviceList.
                BluetoothDevice device = deviceList.get(pos);
                AppApplication.sleepMat.connectDevice(device);
            }
        });
    }

    /**
     * Tab 1 records buttonState 1 and redraws the tabs; under the shorter package id it opens page
     * 1, which picks status or connect by mat state, and otherwise page 5, which always shows the
     * status page.
     */
    View.OnClickListener buttonStatusClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppApplication.buttonState = 1;
            buttonStateUpdate();

            // This check uses the application context's package name and compares it to the id
            // without the Access suffix, unlike the other checks in this class.
            if(getApplicationContext().getPackageName().equalsIgnoreCase("com.solnolix.osts200"))
                showFragment(1);
            else
                showFragment(5);
        }
    };

    /**
     * Tab 2 sets buttonState 2 before redrawing, because buttonStateUpdate reads the shared value
     * to decide which button looks active.
     */
    View.OnClickListener buttonActivityLogClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppApplication.buttonState = 2;
            buttonStateUpdate();

            showFragment(2);
        }
    };

    /**
     * Tab 3 follows the same order: record the state, redraw, then swap the fragment.
     */
    View.OnClickListener buttonSleepQualityClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppApplication.buttonState = 3;
            buttonStateUpdate();

            showFragment(3);
        }
    };

    /**
     * Tab 4 works the same way; under this activity's own package id its container is hidden, so
     * it cannot be tapped there.
     */
    View.OnClickListener buttonMusicClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppApplication.buttonState = 4;
            buttonStateUpdate();

            showFragment(4);
        }
    };

    // pages: 1 status/connect, 2 activity log, 3 sleep quality, 4 music, 5 status
    private void showFragment(int button) {
        // Recorded before the swap so onResume can bring back the same page; any int is stored,
        // even one that matches no branch below.
        AppApplication.previousPage = button;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Page 1 checks the mat's connection state at the moment of the call: CONNECTED gives the
        // status page, any other state gives the connect page.
        if (button == 1){
            if (AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED)
                transaction.replace(R.id.fragment, new StatusFragment(), "statusFragment");
            else
                transaction.replace(R.id.fragment, new ConnectFragment(), "connectFragment");
        }
        else if (button == 2) {
            transaction.replace(R.id.fragment, new ActivityLogFragment(), "activityLogFragment");
        }
        else if (button == 3){
            transaction.replace(R.id.fragment, new SleepQualityFragment(), "sleepQualityFragment");
        }
        else if (button == 4){
            transaction.replace(R.id.fragment, new MusicFragment(), "musicFragment");
        }
        else if (button == 5) {
            transaction.replace(R.id.fragment, new StatusFragment(), "statusFragment");
        }
        // A value outside 1 to 5 commits an empty transaction and leaves the current fragment in
        // place. Allowing state loss lets this commit go through even after the activity's state
        // has been saved, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows exactly one tab as active for buttonState 1 to 4; any other value leaves all four
     * backgrounds as they were.
     */
    private void buttonStateUpdate(){
        if (AppApplication.buttonState == 1) {
            buttonStatus.setBackgroundResource(R.drawable.image_status_active);
            buttonActivityLog.setBackgroundResource(R.drawable.image_activitylog_inactive);
            buttonSleepQuality.setBackgroundResource(R.drawable.image_sleepquality_inactive);
            buttonMusic.setBackgroundResource(R.drawable.image_music_inactive);
        } else if (AppApplication.buttonState == 2) {
            buttonStatus.setBackgroundResource(R.drawable.image_status_inactive);
            buttonActivityLog.setBackgroundResource(R.drawable.image_activitylog_active);
            buttonSleepQuality.setBackgroundResource(R.drawable.image_sleepquality_inactive);
            buttonMusic.setBackgroundResource(R.drawable.image_music_inactive);
        } else if (AppApplication.buttonState == 3) {
            buttonStatus.setBackgroundResource(R.drawable.image_status_inactive);
            buttonActivityLog.setBackgroundResource(R.drawable.image_activitylog_inactive);
            buttonSleepQuality.setBackgroundResource(R.drawable.image_sleepquality_active);
            buttonMusic.setBackgroundResource(R.drawable.image_music_inactive);
        } else if (AppApplication.buttonState == 4) {
            buttonStatus.setBackgroundResource(R.drawable.image_status_inactive);
            buttonActivityLog.setBackgroundResource(R.drawable.image_activitylog_inactive);
            buttonSleepQuality.setBackgroundResource(R.drawable.image_sleepquality_inactive);
            buttonMusic.setBackgroundResource(R.drawable.image_music_active);
        }
    }

    // back button is ignored on this screen
    @Override
    public void onBackPressed() {
    }

    // network connectivity broadcast
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Runs on every Wi-Fi state or connectivity change while the activity is resumed.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connection check result is only logged; the broadcast below is sent whether or
            // not a connection exists.
            boolean hasInternet = Util.isInternetConnected();
            Log.e("MA..", String.valueOf(hasInternet));
            Intent i = new Intent();
            // Sends an UPDATE_HEADER_CONNECT broadcast so other receivers can refresh their
            // connection display.
            i.setAction("UPDATE_HEADER_CONNECT");
            context.sendBroadcast(i);
        }
    };

    @Override
    protected void onResume() {
        // onResume runs after onCreate and after every return to the screen, so the theme,
        // receiver, cloud update and page restore all repeat each time.
        super.onResume();
        Log.e("TSU","=onResume");
        updateTheme();

        // Listens for both Wi-Fi state changes and general connectivity changes, so a single
        // network change may trigger more than one broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and removed in onPause; the pairing keeps one registration at a time,
        // since registering twice or removing an unregistered receiver would go wrong.
        registerReceiver(networkReceiver, intentFilter);

        // Runs only under the shorter package id and only while fromWizard is set, and it clears
        // the flag first so the branch fires once.
        if (fromWizard && getApplicationContext().getPackageName().equalsIgnoreCase("com.solnolix.osts200")) { // only come from wizard
            // start sleep mat
            fromWizard = false;
            // Starts the mat in classic mode when it is not connected or still connecting; when
            // connected it skips the start but still loads data.
            if (AppApplication.sleepMat.getConnectionState() == MatConnectionState.NOT_CONNECTED || AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTING)
                AppApplication.sleepMat.startSleepMat(MatConnectionMode.MAT_CLASSIC);
            Util.loadingData(this, AppApplication.sleepMat);
        }

        // update data on cloud
        long timeMillisecond = Util.convertBdayToMillisecond(app.getBabyBirthday());
        // Keys and values are paired by index, eight each; for example index 2 pairs
        // "babyBirthday" with the birthday converted to milliseconds.
        String[] key = new String[]{"babyName", "babyGender", "babyBirthday", "location", "locale", "dayTimeStart", "dayTimeEnd", "dayTimeHours"};
        String[] value = new String[]{app.getBabyName(), String.valueOf(app.getBabyGender()), String.valueOf(timeMillisecond), app.countryName, localeName, String.valueOf(app.getDayTimeStart()), String.valueOf(app.getDayTimeEnd()),String.valueOf(app.getDayTimeHours())};
        // Under this activity's own package id the access-account update is sent with empty key
        // and value arrays, so the profile arrays built above are only sent on the main-account
        // path.
        if (getPackageName().equalsIgnoreCase("com.solnolix.osts200Access"))
            cloud.accessUserPropertyUpdate(app.getAccessAccount(), app.getAccessPassword(), app.getMainAccountId(), new String[0], new String[0]);
        else
            cloud.mainUserPropertyUpdate(app.getMainAccount(), app.getMainPassword(), key, value);

        // A session opened from the menu starts on the configured initial page, which differs
        // between the two package ids, and the flag is cleared so later resumes restore the last
        // page instead.
        if (sessionFromMenu) {
            if(getPackageName().equalsIgnoreCase("com.solnolix.osts200Access"))
                showFragment(AppApplication.initPageAccess);
            else
                showFragment(AppApplication.initPage);
            sessionFromMenu = false;
        } else {
            // Restores the page saved by the last showFragment call and redraws the tab buttons to
            // match the stored buttonState.
            showFragment(AppApplication.previousPage);
            buttonStateUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the receiver registered in onResume so no network broadcasts are handled while
        // the activity is paused.
        unregisterReceiver(networkReceiver);
    }

    /**
     * Reapplies the page background theme each time the activity resumes.
     */
    private void updateTheme(){
        Util.updateThemePage(this, pageBackground);
    }

    /**
     * Opens the status help overlay; callable from anywhere, but only after onCreate has filled
     * the static fields.
     */
    public static void showInfoStatus(){
        // Pages 1 to 3 are set visible, while page 4 keeps whatever visibility it had when the
        // overlay was last closed.
        layoutInfo1.setVisibility(View.VISIBLE);
        layoutInfo2.setVisibility(View.VISIBLE);
        layoutInfo3.setVisibility(View.VISIBLE);
        layoutInfoStatus.setVisibility(View.VISIBLE);

        // A new touch listener is installed on each call, replacing the previous one, and it sends
        // the overlay's touches to its gesture detector.
        layoutInfoStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns the detector's result, so touches the detector does not handle are
                // passed on to other views.
                return detectorStatus.onTouchEvent(event);
            }
        });
    }

    /**
     * Resets all three activity log pages to visible before showing the overlay and routing its
     * touches to its detector.
     */
    public static void showInfoActivityLog(){
        layoutInfoActivityLog1.setVisibility(View.VISIBLE);
        layoutInfoActivityLog2.setVisibility(View.VISIBLE);
        layoutInfoActivityLog3.setVisibility(View.VISIBLE);
        layoutInfoActivityLog.setVisibility(View.VISIBLE);

        layoutInfoActivityLog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detectorActivityLog.onTouchEvent(event);
            }
        });
    }

    /**
     * Same pattern for the two sleep quality pages.
     */
    public static void showInfoSleepQuality(){
        layoutInfoSleepQuality1.setVisibility(View.VISIBLE);
        layoutInfoSleepQuality2.setVisibility(View.VISIBLE);
        layoutInfoSleepQuality.setVisibility(View.VISIBLE);

        layoutInfoSleepQuality.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detectorSleepQuality.onTouchEvent(event);
            }
        });
    }

    /**
     * Same pattern for the two songs pages.
     */
    public static void showInfoSongs(){
        layoutInfoSongs1.setVisibility(View.VISIBLE);
        layoutInfoSongs2.setVisibility(View.VISIBLE);
        layoutInfoSongs.setVisibility(View.VISIBLE);

        layoutInfoSongs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detectorSongs.onTouchEvent(event);
            }
        });
    }

    /**
     * Single-page overlay: it only needs the overlay shown and its touch listener set.
     */
    public static void showInfoAlbums(){
        layoutInfoAlbums.setVisibility(View.VISIBLE);

        layoutInfoAlbums.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detectorAlbums.onTouchEvent(event);
            }
        });
    }

    /**
     * Single-page overlay, shown and wired like albums.
     */
    public static void showInfoNewRecording(){
        layoutInfoNewRecording.setVisibility(View.VISIBLE);

        layoutInfoNewRecording.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detectorNewRecording.onTouchEvent(event);
            }
        });
    }

    /**
     * Resets both timer pages to visible, then shows the overlay with its detector.
     */
    public static void showInfoTimer(){
        layoutInfoTimer1.setVisibility(View.VISIBLE);
        layoutInfoTimer2.setVisibility(View.VISIBLE);
        layoutInfoTimer.setVisibility(View.VISIBLE);

        layoutInfoTimer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detectorTimer.onTouchEvent(event);
            }
        });
    }

    /**
     * Single-page overlay for editing a recording.
     */
    public static void showInfoEditRecording(){
        layoutInfoEditRecording.setVisibility(View.VISIBLE);

        layoutInfoEditRecording.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detectorEditRecording.onTouchEvent(event);
            }
        });
    }

    /**
     * Sets all seven pages visible, then the overlay itself, then routes touches to its detector.
     */
    public static void showInfoMusicPlaying(){
        layoutInfoMusicPlaying1.setVisibility(View.VISIBLE);
        layoutInfoMusicPlaying2.setVisibility(View.VISIBLE);
        layoutInfoMusicPlaying3.setVisibility(View.VISIBLE);
        layoutInfoMusicPlaying4.setVisibility(View.VISIBLE);
        layoutInfoMusicPlaying5.setVisibility(View.VISIBLE);
        layoutInfoMusicPlaying6.setVisibility(View.VISIBLE);
        layoutInfoMusicPlaying7.setVisibility(View.VISIBLE);
        layoutInfoMusicPlaying.setVisibility(View.VISIBLE);

        layoutInfoMusicPlaying.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detectorMusicPlaying.onTouchEvent(event);
            }
        });
    }

    /**
     * Opens the picker with an empty list and no row selected (index -1), so devices from an
     * earlier search do not show; new ones arrive through refreshDeviceList.
     */
    public static void showAccessoryWindow(){
        deviceList.clear();
        deviceAdapter.setSelectedIndex(-1);
        deviceAdapter.notifyDataSetChanged();
        layoutAccessoryWindow.setVisibility(View.VISIBLE);
        layoutAccessoryWindow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch that reaches the window itself, so taps on
                // its empty area do not pass to the screen behind it.
                return true;
            }
        });
    }

    /**
     * Adds a found device only if deviceList does not already contain an equal one, so a device
     * reported twice shows once; the list is redrawn either way.
     */
    public static void refreshDeviceList(BluetoothDevice device){
        if(!deviceList.contains(device))
            deviceList.add(device);

        deviceAdapter.notifyDataSetChanged();
    }
}
