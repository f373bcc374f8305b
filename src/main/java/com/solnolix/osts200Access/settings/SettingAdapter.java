/*
 * Renders each settings row as a label and a button, dimming the reset row while the mat is not
 * connected and hiding the button on cloud rows while offline. Rows are identified by comparing
 * their text to string resources ignoring case, because the activity supplies upper-cased labels.
 * Connection state is read each time a row is bound, from AppApplication.sleepMat and
 * SettingsActivity.internetConnected, so rows only change when notifyDataSetChanged is called.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

class SettingAdapter extends BaseAdapter {
    Activity activity;
    String[] data;

    SettingAdapter(Activity activity, String[] data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so click handling has to work from the row position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = (String) getItem(position);

        View rowView = convertView;
        // Recycled rows keep the previous row's alpha and button visibility, which is why both
        // branches below set them explicitly.
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_setting, null);
        }

        TextView textViewLabel = (TextView) rowView.findViewById(R.id.text_setting);
        FontUtil.setFont(activity, textViewLabel, FontUtil.FontType.REGULAR, 22.0F);
        textViewLabel.setText(item);

        Button buttonSetting = (Button) rowView.findViewById(R.id.button_setting);
        View viewRowDivider = rowView.findViewById(R.id.divider_line);

        // The reset row is at full opacity only while sleepMat exists and reports CONNECTED,
        // otherwise it is drawn at half opacity; the click listener applies the same test before
        // opening the reset screen.
        if(item.equalsIgnoreCase(activity.getResources().getString(R.string.reset_c))) {
            if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                textViewLabel.setAlpha((float) 1.0);
                buttonSetting.setAlpha((float) 1.0);
            } else {
                textViewLabel.setAlpha((float) 0.5);
                buttonSetting.setAlpha((float) 0.5);
            }
        } else {
            textViewLabel.setAlpha((float)1.0);
            buttonSetting.setAlpha((float)1.0);
        }

        // INVISIBLE hides the button on the account and feedback rows but keeps its space, so the
        // labels stay aligned with the other rows.
        if( item.equalsIgnoreCase( activity.getResources().getString(R.string.cloud_account) ) ||
            item.equalsIgnoreCase( activity.getResources().getString(R.string.cloud_feedback) ) ) {
            if(SettingsActivity.internetConnected)
                buttonSetting.setVisibility(View.VISIBLE);
            else
                buttonSetting.setVisibility(View.INVISIBLE);
        } else {
            buttonSetting.setVisibility(View.VISIBLE);
        }

        return rowView;
    }
}
