/*
 * Adapts a list of Bluetooth devices into rows that show each device's name. The row whose
 * position equals a static selected index also shows a progress spinner. The list is kept by
 * reference, so changes to it appear once the adapter is notified.
 */
package com.solnolix.osts200Access;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    public static final String TAG = "DeviceAdapter";

    /**
     * Defaults to -1, so no row shows the spinner. Being static, it is shared by every adapter
     * instance.
     */
    private static int selectedIndex = -1;

    Activity activity;
	List<BluetoothDevice> data;

	public DeviceAdapter(Activity a, List<BluetoothDevice> d) {

		activity = a;
		data = d;

	}

	@Override
	public int getCount() {

        return data.size();
	}

	
	
	@Override
	public BluetoothDevice getItem(int index) {

        return data.get(index);
	}
	

	
	@Override
	public long getItemId(int arg0) {

        return 0;
	}


    public static void setSelectedIndex(int ind) {
        selectedIndex = ind;
    }


	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BluetoothDevice device = getItem(position);
		// Concatenating with "" turns a null name into the text "null" instead of throwing.
		String name = "" + device.getName();
		String macId = "" + device.getAddress();


		if (convertView == null) {

			// A row is inflated only when no recycled view is passed in.
			convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_accessory_window, null);

		}


		TextView textName = (TextView)convertView.findViewById(R.id.text_bluetooth_name);

		textName.setText(name);

        ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
        // The spinner is hidden first and then shown only for the selected position. A recycled
        // row may still show a spinner from the position it was last used for.
        progressBar.setVisibility(View.INVISIBLE);

        if(selectedIndex == position) {
            progressBar.setVisibility(View.VISIBLE);
        }


		return convertView;

	}


	
}
