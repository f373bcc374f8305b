/*
 * Runs the mat connection step of the setup wizard. It checks that Bluetooth is on, starts
 * classic-mode discovery, lists found mats in an overlay window and connects to the one tapped.
 * Results arrive as broadcasts (matConnected, deviceFound, noDeviceFound) handled by
 * connectReceiver, which is registered only between onResume and onPause. Layout A is the normal
 * page; layout B is the retry page, shown when Bluetooth is off, discovery finds nothing or the
 * user cancels. A successful connection moves on to WizardPage5Activity after a one-second delay.
 */
package com.solnolix.osts200Access.setupWizard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolix.osts200Access.AlarmActivity;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.DeviceAdapter;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.sleepmat.matConnection.MatConnectionMode;
import com.solnolix.sleepmat.matConnection.MatConnectionState;
import com.solnolix.sleepmat.matConnection.classic.BluetoothAppManager;

import java.util.ArrayList;
import java.util.List;

public class WizardPage4Activity extends Activity {
    /**
     * Static, so one dialog reference is shared by every instance of this page; here it is only
     * dismissed, each time after a null check.
     */
    static ProgressDialog progressDialog;

    private static final String TAG = "WizardPage4Activity";
    /**
     * Set to this in onCreate and read by showDisconnect before it starts the alarm page.
     */
    Activity that;
    LinearLayout layoutA;
    LinearLayout layoutB;
    LinearLayout layoutAccessoryWindow;
    ListView listViewBluetoothList;

    DeviceAdapter deviceAdapter;

    /**
     * Backing list for the accessory window, handed to DeviceAdapter; every change made to it here
     * is followed by notifyDataSetChanged so the list view redraws.
     */
    List<BluetoothDevice> deviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_page4);

        that = this;

        TextView labelTitle = findViewById(R.id.label_title);
        FontUtil.setFont(this, labelTitle, FontUtil.FontType.BOLD, 26);

        TextView label1 = findViewById(R.id.label_1);
        FontUtil.setFont(this, label1, FontUtil.FontType.REGULAR, 22);

        TextView labelTitleB = findViewById(R.id.label_title_b);
        FontUtil.setFont(this, labelTitleB, FontUtil.FontType.BOLD, 26);

        TextView label1b = findViewById(R.id.label_1b);
        FontUtil.setFont(this, label1b, FontUtil.FontType.REGULAR, 22);

        Button btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(btnNextClickListener);

        Button btnConnect = findViewById(R.id.btn_connect);
        btnConnect.setOnClickListener(btnConnectClickListener);
        FontUtil.setFont(this, btnConnect, FontUtil.FontType.REGULAR, 22);

        Button btnPrevB = findViewById(R.id.btn_prev_b);
        btnPrevB.setOnClickListener(btnPrevBClickListener);

        layoutA = findViewById(R.id.activity_wizard_page4);
        layoutB = findViewById(R.id.activity_wizard_page4b);

        layoutA.setVisibility(View.VISIBLE);
        layoutB.setVisibility(View.GONE);

        // Must run before the branch below, because connect() calls showAccessoryWindow, which
        // uses the window layout and adapter built here.
        initAccessoryWindow();

        // Three ways in. A ShowDisconnect extra goes to the link-lost alarm. A mat whose state is
        // neither NOT_CONNECTED nor CONNECTING skips straight to page 5. Anything else begins a
        // new search.
        if (getIntent().getBooleanExtra("ShowDisconnect",false))
        {
            showDisconnect();
        } else if (AppApplication.sleepMat.getConnectionState() != MatConnectionState.NOT_CONNECTED && AppApplication.sleepMat.getConnectionState() != MatConnectionState.CONNECTING) {
            Intent intent = new Intent(this, WizardPage5Activity.class);
            startActivity(intent);
        } else {
            connect();
        }
    }

    private void initAccessoryWindow() {
        layoutAccessoryWindow = findViewById(R.id.layout_accessory_window);
        layoutAccessoryWindow.setVisibility(View.INVISIBLE);

        TextView textSelectAccessory = findViewById(R.id.text_select_accessory);
        FontUtil.setFont(this, textSelectAccessory, FontUtil.FontType.REGULAR, 20, "#000000");
        textSelectAccessory.setTransformationMethod(null);
        textSelectAccessory.setText(getResources().getString(R.string.select_an_accessory));

        Button btnCancelAccessory = findViewById(R.id.btn_cancel_accessory);
        FontUtil.setFont(this, btnCancelAccessory, FontUtil.FontType.REGULAR, 20, "#0000FF");
        btnCancelAccessory.setTransformationMethod(null);
        btnCancelAccessory.setText(getResources().getString(R.string.button_cancel));
        btnCancelAccessory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling stops discovery and the mat session, then falls back to the retry
                // layout so btnConnect can start a fresh search.
                AlarmActivity.disconnectedAlarmCount = 10;
                AppApplication.sleepMat.cancelDiscovery();
                AppApplication.sleepMat.stopSleepMat();

                layoutAccessoryWindow.setVisibility(View.INVISIBLE);

                layoutA.setVisibility(View.INVISIBLE);
                layoutB.setVisibility(View.VISIBLE);
            }
        });

        deviceAdapter = new DeviceAdapter(this, deviceList);
        listViewBluetoothList = findViewById(R.id.listView_bluetooth_list);
        listViewBluetoothList.setAdapter(deviceAdapter);
        listViewBluetoothList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selected index is static on DeviceAdapter, so it is set through the class
                // and the redraw shows the highlight; the result of connectDevice arrives later as
                // a matConnected broadcast.
                DeviceAdapter.setSelectedIndex(position);
                deviceAdapter.notifyDataSetChanged();

                BluetoothDevice device = deviceList.get(position);
                AppApplication.sleepMat.connectDevice(device);
            }
        });
    }

    public void showAccessoryWindow() {
        // Each search starts from an empty list with no row selected (-1), so devices from an
        // earlier search do not linger.
        deviceList.clear();
        DeviceAdapter.setSelectedIndex(-1);
        deviceAdapter.notifyDataSetChanged();

        layoutAccessoryWindow.setVisibility(View.VISIBLE);

        // Swallow touches so views behind the window stay inactive
        layoutAccessoryWindow.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    View.OnClickListener btnNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(WizardPage4Activity.this, WizardPage4Activity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener btnConnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            connect();
        }
    };

    private void connect()
    {
        // With Bluetooth off nothing is started; the retry layout and a toast ask the user to turn
        // it on and press connect again.
        if(!BluetoothAppManager.getBluetoothManager(getApplicationContext()).isEnabled()) {
            layoutA.setVisibility(View.GONE);
            layoutB.setVisibility(View.VISIBLE);
            Toast.makeText(this, getResources().getString(R.string.msg_on_bluetooth), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The window is shown, which empties the list, before discovery starts, so each
            // deviceFound broadcast lands in a fresh list.
            AlarmActivity.disconnectedAlarmCount = -1;
            showAccessoryWindow();
            AppApplication.sleepMat.startSleepMat(MatConnectionMode.MAT_CLASSIC);
            AppApplication.sleepMat.startDiscovery();
        }
    }

    public void showDisconnect()
    {
        if (progressDialog != null)
            progressDialog.dismiss();

        layoutA.setVisibility(View.GONE);
        layoutB.setVisibility(View.VISIBLE);

        // The link-lost time is recorded before AlarmActivity opens. The mat is also sent an
        // alarm-clear request and disconnectedAlarmCount is reset to -1.
        AlarmActivity.linkLostAlarmTime = System.currentTimeMillis();

        Activity activity = that;
        if(activity != null)
        {
            AppApplication.sleepMat.requestSetAlarmClear();
            AlarmActivity.disconnectedAlarmCount = -1;
            Intent intent = new Intent(activity, AlarmActivity.class);
            intent.putExtra("alarm_type", "linkLostAlarm");
            startActivity(intent);
        }
    }

    View.OnClickListener btnPrevBClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(WizardPage4Activity.this, WizardPage3Activity.class);
            startActivity(intent);
        }
    };

    BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is tested in its own if, but an intent carries one action, so at most
            // one branch runs per broadcast.
            if(intent.getAction().equals("matConnected"))
            {
                if(progressDialog != null) progressDialog.dismiss();

                // On connect the mat receives the current date and time and an alarm configuration
                // with all four alarms (fever, bed exit, apnea, heart rate) enabled.
                AppApplication.sleepMat.requestSetCurrentDateTime();

                boolean fever = true, bedExit = true, apnea = true, heartRate = true;
                AppApplication.sleepMat.requestSetAlarmConfiguration(fever, bedExit, apnea, heartRate);
                Log.e("TEMPERATURE","AFTER MAT CONNECTED");

                // Page 5 opens 1000 ms later through a Handler on the main looper. This broadcast
                // therefore returns at once, and the two requests above are issued before the page
                // changes.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        Intent intent = new Intent(WizardPage4Activity.this, WizardPage5Activity.class);
                        startActivity(intent);
                    }
                }, 1000);

            }

            if(intent.getAction().equals("matDisconnected"))
            {
            }

            if(intent.getAction().equals("deviceFound"))
            {
                BluetoothDevice foundDevice = intent.getParcelableExtra("device");

                // Devices with no name, or whose name lacks the expected marker text, are dropped;
                // for example, an unnamed device reported during discovery never reaches the list.
                if(foundDevice.getName() == null || !foundDevice.getName().contains("SafeToSleep"))
                    return;

                refreshDeviceList(foundDevice);
            }

            if(intent.getAction().equals("noDeviceFound"))
            {
                // When discovery ends with nothing found, the page falls back to the retry layout;
                // the accessory window is left as it is.
                if(progressDialog != null) progressDialog.dismiss();
                layoutA.setVisibility(View.GONE);
                layoutB.setVisibility(View.VISIBLE);
            }
        }
    };

    public void refreshDeviceList(BluetoothDevice device) {
        // contains relies on BluetoothDevice.equals, which compares hardware addresses, so a mat
        // reported twice in one search appears once; the adapter is notified either way.
        if (!deviceList.contains(device)) {
            deviceList.add(device);
        }

        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only these three actions are delivered. Since onPause unregisters the receiver,
        // broadcasts sent while the page is not in front are not seen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("matConnected");
        filter.addAction("deviceFound");
        filter.addAction("noDeviceFound");
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(connectReceiver);
    }
}
