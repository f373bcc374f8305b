/*
 * Runs the connection screen. It shows a status header with baby info and a connect button. If
 * Bluetooth is on, the button opens the device list and starts a classic-mode mat session and
 * discovery. Results come back as broadcasts to connectReceiver. It dismisses the shared progress
 * dialog on connect, disconnect or an empty scan, starts data loading after a connection, and
 * passes matching discovered devices to MainActivity's list. Both receivers are registered in
 * onResume and unregistered in onPause, so they act only while the fragment is resumed.
 */
package com.solnolix.osts200Access;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolix.sleepmat.matConnection.MatConnectionMode;
import com.solnolix.sleepmat.matConnection.classic.BluetoothAppManager;

public class ConnectFragment extends SleepmatFragment {

    private final static String TAG = "ConnectFragment";

    /**
     * Static, so the dialog is shared by every instance. This file only dismisses it, which is why
     * each receiver branch checks it for null first.
     */
    static ProgressDialog progressDialog;

    View rootView;

    TextView textViewHeaderTitle;
    TextView textViewConnectInstruction;

    Button buttonConnect;

    LinearLayout headerTitleBackground;
    TextView textStatusAndDuration, textTemperature;

    /**
     * Nothing starts unless the Bluetooth adapter is enabled; otherwise the user only sees a toast
     * asking to turn Bluetooth on.
     */
    View.OnClickListener buttonConnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(BluetoothAppManager.getBluetoothManager(getActivity().getApplicationContext()).isEnabled()) {


                // The accessory window is shown, then the mat is started in classic Bluetooth
                // mode, then discovery runs. Found devices come back to connectReceiver as
                // deviceFound broadcasts.
                MainActivity.showAccessoryWindow();

                AppApplication.sleepMat.startSleepMat(MatConnectionMode.MAT_CLASSIC);
                AppApplication.sleepMat.startDiscovery();

            } else {

                Toast.makeText(getActivity(), getResources().getString(R.string.msg_on_bluetooth), Toast.LENGTH_SHORT).show();
            }

        }
    };



    /**
     * Handles the four actions registered in onResume. The checks are separate ifs, but an intent
     * carries one action, so only one branch matches.
     */
    BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {

            if(i.getAction().equals("matConnected")) {

                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Once connected, loading the mat's data is handed to Util with the receiving
                // context.
                Util.loadingData(c, AppApplication.sleepMat);
            }

            if(i.getAction().equals("matDisconnected")) {

                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            if(i.getAction().equals("deviceFound")) {

                // The found device arrives in the "device" extra. Its name is checked for null
                // before contains(), since contains on a null name would throw. Only names
                // containing the fixed marker string reach the device list.
                BluetoothDevice device = i.getParcelableExtra("device");

                if(device.getName() != null) {
                    if(device.getName().contains("SafeToSleep")) {
                        MainActivity.refreshDeviceList(device);
                    }
                }
            }

            if(i.getAction().equals("noDeviceFound")) {

                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    };




    /**
     * Refreshes the header's internet connection label each time an UPDATE_HEADER_CONNECT
     * broadcast arrives.
     */
    BroadcastReceiver headerConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {

            Util.headerInternetConnectionLabel(rootView);
        }
    };







    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs with the host activity before any view exists.
        initSleepmatFragment(getActivity());
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_connect, container, false);

        init(rootView);


        return rootView;
    }



    /**
     * Looks up and styles the header, baby info, info and menu buttons and the connect controls.
     * It also stores headerTitleBackground, which updateTheme needs in onResume.
     */
    private void init(View view) {


        textViewHeaderTitle = (TextView) view.findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(getActivity(), textViewHeaderTitle, getResources().getString(R.string.status));

        textStatusAndDuration = (TextView)view.findViewById(R.id.text_status_and_duration);
        textTemperature = (TextView)view.findViewById(R.id.text_temperature);

        // Fills the status/duration and temperature fields from the database and the current mat.
        Util.showHeaderBabyInfo(getActivity(), view, AppApplication.db, AppApplication.sleepMat, textStatusAndDuration, textTemperature);
        Button btn_info = (Button)view.findViewById(R.id.btn_info);
        btn_info.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                MainActivity.showInfoStatus();
            }
        });

        buttonConnect = (Button)view.findViewById(R.id.button_connect);
        buttonConnect.setOnClickListener(buttonConnectClickListener);
        FontUtil.setFont(getActivity(), buttonConnect, FontUtil.FontType.REGULAR, 25f, "#000000");

        textViewConnectInstruction = (TextView)view.findViewById(R.id.textView_connect_instruction);
        FontUtil.setFont(getActivity(), textViewConnectInstruction, FontUtil.FontType.REGULAR, 21f, "#ffffff");

        // The connect button and instructions are made visible every time the view is built.
        buttonConnect.setVisibility(View.VISIBLE);
        textViewConnectInstruction.setVisibility(View.VISIBLE);

        Button buttonMenu = (Button) view.findViewById(R.id.button_menu);
        Util.setMenuButton(getActivity(), buttonMenu);

        headerTitleBackground = (LinearLayout) view.findViewById(R.id.header_title_background);
    }







    @Override
    public void onResume() {
        super.onResume();

        // The theme is reapplied on each resume, so a theme change made on another screen shows
        // when the user returns.
        updateTheme();

        // Registered before the label update is requested, so an UPDATE_HEADER_CONNECT broadcast
        // sent by that update is not missed.
        getActivity().registerReceiver(headerConnectReceiver, new IntentFilter("UPDATE_HEADER_CONNECT"));
        Util.headerInternetConnectionLabelUpdate();

        IntentFilter ci = new IntentFilter();
        ci.addAction("matConnected");
        ci.addAction("matDisconnected");
        ci.addAction("deviceFound");
        ci.addAction("noDeviceFound");
        getActivity().registerReceiver(connectReceiver, ci);

    }





    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(headerConnectReceiver);
        // Each unregister must match a registration made in onResume, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(connectReceiver);

    }





    private void updateTheme() {

        Util.updateThemeHeaderTitle(getActivity(), headerTitleBackground);
    }



}
