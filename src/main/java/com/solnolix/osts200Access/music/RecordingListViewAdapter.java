package com.solnolix.osts200Access.music;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.FontUtil.FontType;
import com.solnolix.osts200Access.R;

import java.util.List;

/**
 * Adapts a list of recordings, held as songs, to rows with title and duration, reusing rows the
 * list recycles. One static index marks the highlighted row; because it is static, setting it
 * affects every instance of this adapter.
 */
public class RecordingListViewAdapter extends BaseAdapter {
	
	public static final String TAG = "TAG";

	Activity activity;
	List<Song> data;
	Utilities utils;
	
	public RecordingListViewAdapter( Activity activity, List data ){
		this.activity = activity;
		this.data = data;
		utils = new Utilities();
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Starts at -1, which equals no position, so nothing is highlighted until setSelectedIndex is
	 * called.
	 */
	private static int selectedIndex = -1;
	public static void setSelectedIndex( int index ){
		selectedIndex = index;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		
		Song song = data.get(position);
		String title = song.getSongTitle();
		// Milliseconds are formatted as minutes and zero-padded seconds: 5000 becomes 0:05, and
		// 3723000 becomes 1:2:03.
		String duration = utils.milliSecondsToTimer(song.getSongDuration());
		
		// Inflates only when no recycled row is offered; otherwise every field below overwrites
		// the old row's content.
		if(rowView==null){
			LayoutInflater convertLayout = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = convertLayout.inflate(R.layout.musicview_list_item_song, null);
		}
		
		// The colour is set either way, as a reused row would otherwise keep its earlier
		// background.
		if( position == selectedIndex ){
			rowView.setBackgroundColor(activity.getResources().getColor(R.color.pressed));
		}else{
			rowView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
		}
		
		 TextView songTitle = (TextView) rowView.findViewById(R.id.textSongTitle);
		 FontUtil.setFont( activity, songTitle, FontType.REGULAR , 20);
		 songTitle.setText(title);
		 
		 TextView songDuration = (TextView) rowView.findViewById(R.id.textSongDuration);
		 FontUtil.setFont( activity, songDuration, FontType.REGULAR , 14);
		 songDuration.setText(duration);
		
		return rowView;
	}

}
