/*
 * Shows the settings menu as a list whose rows depend on the app's package name and on whether a
 * main account is stored, and opens a screen for each tapped row. onCreate picks one of three
 * label arrays and binds it through SettingAdapter. onResume reads connectivity into the static
 * internetConnected, refreshes the list and registers a receiver that repeats this on wifi or
 * connectivity broadcasts, and onPause unregisters it. Row clicks are mapped by position, so each
 * switch must stay in step with the array order chosen in onCreate. An info overlay is prepared in
 * onCreate and shown by the info button.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.MenuActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

public class SettingsActivity extends Activity  {
    public static final String TAG = "SettingsActivity";

    LinearLayout pageBackground;
    LinearLayout titleBackground;

    /**
     * Static so that SettingAdapter can read it while binding rows; it is written only in onResume
     * and by networkReceiver.
     */
    public static boolean internetConnected;

    ListView listViewSettings;
    SettingAdapter adapter;

    GestureDetector gestureDetector;
    LinearLayout layoutInfoSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Util.makeWindowAlwaysActive(getWindow());

        // Set header text and style
        TextView textViewHeaderTitle = (TextView)findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(this, textViewHeaderTitle, getResources().getString(R.string.settings));

        // Must run before showInfo can be used, because it assigns layoutInfoSettings and
        // gestureDetector, which showInfo dereferences.
        initInfo();
        Button buttonInfo = (Button) findViewById(R.id.btn_info);
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {showInfo();}
        });

        Button buttonMenu = (Button) findViewById(R.id.button_menu);
        buttonMenu.setOnClickListener(buttonMenuClickListener);

        listViewSettings = (ListView) findViewById(R.id.listView_settings);
        listViewSettings.setOnItemClickListener(listViewSettingsItemClickListener);
        // Eight rows with no feedback or logout: position 6 is the cloud account row and position
        // 7 is reset.
        String arr_settings_with_no_cloud[] = {
                getResources().getString(R.string.alerts_c).toUpperCase(),
                getResources().getString(R.string.advanced_c).toUpperCase(),
                getResources().getString(R.string.baby_c).toUpperCase(),
                getResources().getString(R.string.general_c).toUpperCase(),
                getResources().getString(R.string.theme_c).toUpperCase(),
                getResources().getString(R.string.about_c).toUpperCase(),
                getResources().getString(R.string.cloud_account).toUpperCase(),
                getResources().getString(R.string.reset_c).toUpperCase()
        };
        // Ten rows: positions 6 to 9 are account, feedback, logout and reset, the layout that the
        // position-8 and position-9 cases rely on.
        String arr_settings_with_cloud[] = {
                getResources().getString(R.string.alerts_c).toUpperCase(),
                getResources().getString(R.string.advanced_c).toUpperCase(),
                getResources().getString(R.string.baby_c).toUpperCase(),
                getResources().getString(R.string.general_c).toUpperCase(),
                getResources().getString(R.string.theme_c).toUpperCase(),
                getResources().getString(R.string.about_c).toUpperCase(),
                getResources().getString(R.string.cloud_account).toUpperCase(),
                getResources().getString(R.string.cloud_feedback).toUpperCase(),
                getResources().getString(R.string.cloud_logout).toUpperCase(),
                getResources().getString(R.string.reset_c).toUpperCase()
        };
        // Eight rows with no account and no reset row: position 6 is feedback and position 7 is
        // logout, matching the second switch in the click listener.
        String arr_settings_access_alternate[] = {
                getResources().getString(R.string.alerts_c).toUpperCase(),
                getResources().getString(R.string.advanced_c).toUpperCase(),
                getResources().getString(R.string.baby_c).toUpperCase(),
                getResources().getString(R.string.general_c).toUpperCase(),
                getResources().getString(R.string.theme_c).toUpperCase(),
                getResources().getString(R.string.about_c).toUpperCase(),
                getResources().getString(R.string.cloud_feedback).toUpperCase(),
                getResources().getString(R.string.cloud_logout).toUpperCase()
        };

        String arr_settings[];
        // Only the base package gets the cloud-dependent lists; any other package name gets the
        // alternate list.
        if( getPackageName().equalsIgnoreCase("com.solnolix.osts200") ) {
            AppApplication app = AppApplication.getInstance();
            // An empty main account selects the list without feedback and logout, so for example
            // the list has 8 rows instead of 10.
            if(app.getMainAccount().length() == 0)
                arr_settings = arr_settings_with_no_cloud;
            else
                arr_settings = arr_settings_with_cloud;
        } else {
            arr_settings = arr_settings_access_alternate;
        }

        adapter = new SettingAdapter(this, arr_settings);
        listViewSettings.setAdapter(adapter);

        pageBackground = (LinearLayout)findViewById(R.id.page_background);
        titleBackground = (LinearLayout)findViewById(R.id.title_background);
    }

    /**
     * Called from onResume so that a theme changed on another screen is applied when the user
     * returns here.
     */
    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateTheme();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The flag is read before the list refresh so that rows bound on resume reflect the
        // current connection rather than a value left from earlier.
        internetConnected = Util.isInternetConnected();
        updateUI();
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in the foreground.
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must pair with the registration in onResume, since unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(networkReceiver);
    }

    /**
     * Back presses are ignored; this screen is left through the menu button or by opening one of
     * the rows.
     */
    @Override
    public void onBackPressed() { }

    View.OnClickListener btnLogoutNoListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.e("Listener", "NO");
        }
    };

    View.OnClickListener btnLogoutYesListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.e("Listener", "YES");
        }
    };

    /**
     * Maps the tapped position to a screen using the same package-name test as onCreate, so the
     * branch here always matches the list that was built.
     */
    AdapterView.OnItemClickListener listViewSettingsItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            String packageName = SettingsActivity.this.getPackageName();
            if(packageName.equalsIgnoreCase("com.solnolix.osts200")) {
                // Positions 0 to 6 open the same screen in both cloud lists, so only positions 7
                // and above need to know which list is shown.
                switch(position) {
                    case 0:
                        Intent intent1 = new Intent(SettingsActivity.this, AlertsActivity.class);
                        startActivity(intent1);
                        break;
                    case 1:
                        Intent intent2 = new Intent(SettingsActivity.this, AdvancedActivity.class);
                        startActivity(intent2);
                        break;
                    case 2:
                        Intent intent3 = new Intent(SettingsActivity.this, BabyInfoActivity.class);
                        startActivity(intent3);
                        break;
                    case 3:
                        Intent intent4 = new Intent(SettingsActivity.this, GeneralActivity.class);
                        startActivity(intent4);
                        break;
                    case 4:
                        Intent intent5 = new Intent(SettingsActivity.this, ThemeActivity.class);
                        startActivity(intent5);
                        break;
                    case 5:
                        Intent intent6 = new Intent(SettingsActivity.this, AboutActivity.class);
                        startActivity(intent6);
                        break;
                    case 6:
                        Intent cloudIntent = new Intent(SettingsActivity.this, CloudAccountActivity.class);
                        startActivity(cloudIntent);
                        break;
                    case 7:
                        // In the 10-row list shown this row is feedback, otherwise it is reset
                        if (parent.getCount() == 10) {
                            // Offline taps on feedback do nothing, matching the hidden button that
                            // SettingAdapter draws for this row.
                            if (internetConnected) {
                                Intent feedbackIntent = new Intent(SettingsActivity.this, FeedbackActivity.class);
                                startActivity(feedbackIntent);
                            }
                        } else {
                            // In the 8-row list position 7 is reset, opened only while the mat is
                            // connected, the same condition under which the adapter draws the row
                            // at full opacity.
                            if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                                Intent resetIntent = new Intent(SettingsActivity.this, ResetActivity.class);
                                startActivity(resetIntent);
                            }
                        }
                        break;
                    // Positions 8 and 9 exist only in the 10-row list, where they are logout and
                    // reset.
                    case 8:
                        Intent logoutIntent = new Intent(SettingsActivity.this, LogoutActivity.class);
                        startActivity(logoutIntent);
                        break;
                    case 9:
                        if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                            Intent resetIntent = new Intent(SettingsActivity.this, ResetActivity.class);
                            startActivity(resetIntent);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Follows the alternate array order; this list has no reset row, and alerts and
                // general open the access variants of those screens.
                switch(position) {
                    case 0:
                        Intent intent1 = new Intent(SettingsActivity.this, AlertsAccessActivity.class);
                        startActivity(intent1);
                        break;
                    case 1:
                        Intent intent2 = new Intent(SettingsActivity.this, AdvancedActivity.class);
                        startActivity(intent2);
                        break;
                    case 2:
                        Intent intent3 = new Intent(SettingsActivity.this, BabyInfoActivity.class);
                        startActivity(intent3);
                        break;
                    case 3:
                        Intent intent4 = new Intent(SettingsActivity.this, GeneralAccessActivity.class);
                        startActivity(intent4);
                        break;
                    case 4:
                        Intent intent5 = new Intent(SettingsActivity.this, ThemeActivity.class);
                        startActivity(intent5);
                        break;
                    case 5:
                        Intent intent6 = new Intent(SettingsActivity.this, AboutActivity.class);
                        startActivity(intent6);
                        break;
                    // Opens feedback without testing internetConnected, unlike the feedback row in
                    // the base package list.
                    case 6:
                        Intent feedbackIntent = new Intent(SettingsActivity.this, FeedbackActivity.class);
                        startActivity(feedbackIntent);
                        break;
                    case 7:
                        Intent logoutIntent = new Intent(SettingsActivity.this, LogoutActivity.class);
                        startActivity(logoutIntent);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    View.OnClickListener buttonMenuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(SettingsActivity.this, MenuActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Rebinds the visible rows so that each getView call reads the latest internetConnected and
     * mat state.
     */
    private void updateUI() {
        Log.e("internetConnected", internetConnected + "");
        adapter.notifyDataSetChanged();
    }

    /**
     * Both wifi-state and connectivity broadcasts lead to a fresh connectivity check rather than
     * reading details from the intent, so either action refreshes the list the same way.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            internetConnected = Util.isInternetConnected();
            updateUI();
        }
    };

    private void initInfo() {
        layoutInfoSettings = (LinearLayout) findViewById(R.id.layout_info_settings);
        // The overlay starts hidden and is shown only by the info button; the finish button below
        // hides it again.
        layoutInfoSettings.setVisibility(View.INVISIBLE);

        TextView label;
        label = (TextView) layoutInfoSettings.findViewById(R.id.label_1);
        FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 18.0F);
        label = (TextView) layoutInfoSettings.findViewById(R.id.label_1b);
        FontUtil.setFont(this, label, FontUtil.FontType.REGULAR, 15.0F);

        ImageButton buttonFinish;
        buttonFinish = (ImageButton) layoutInfoSettings.findViewById(R.id.btn_info_finish);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                layoutInfoSettings.setVisibility(View.INVISIBLE);
            }
        });

        // Passing the overlay to GestureListener lets the gesture handling act on the overlay
        // itself.
        gestureDetector = new GestureDetector(this, new GestureListener(layoutInfoSettings));
    }

    private void showInfo() {
        layoutInfoSettings.setVisibility(View.VISIBLE);
        // The touch listener is attached each time the overlay is shown, replacing any earlier
        // one, and returns the detector's result so that touches it does not consume are not
        // treated as handled.
        layoutInfoSettings.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
}
