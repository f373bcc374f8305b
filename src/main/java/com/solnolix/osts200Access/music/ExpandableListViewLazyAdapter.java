/*
 * Supplies an expandable list with group rows named by strings and child rows for songs, each
 * group's song list looked up in a map by the group's name. Group and child views are inflated
 * once and then reused, and each bind resets the row's background, font and text. Which row looks
 * highlighted comes from two static indices set through the static setters. Because they are
 * static, the setting is shared by every instance of the adapter.
 */
package com.solnolix.osts200Access.music;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.FontUtil.FontType;
import com.solnolix.osts200Access.R;

import java.util.List;
import java.util.Map;

public class ExpandableListViewLazyAdapter extends BaseExpandableListAdapter {
	
	public static String TAG = ExpandableListViewLazyAdapter.class.getSimpleName();
	private Activity activity;
	private List<String> groupList;
	/**
	 * Keyed by the strings in groupList; every group name must map to a non-null list, or the
	 * child lookups below throw.
	 */
	private Map<String,List<Song>> songMap;
	Utilities utils;
	/**
	 * -1 matches no position, so nothing is highlighted until a setter is called; views read these
	 * only when rebound, so a change shows after the list redraws.
	 */
	private static int groupSelectedIndex = -1, childSelectedIndex = -1;
	
	public ExpandableListViewLazyAdapter(Activity activity, List groupList, Map songMap) {
		this.activity = activity;
		this.groupList = groupList;
		this.songMap = songMap;
		utils = new Utilities();
	}
	
	@Override 
	public int getGroupCount() {
	 return groupList.size();
	}
	
	@Override  
	public int getChildrenCount(int groupPosition) {
	 // Two lookups: the group position gives the name, and the name gives the song list whose size
	 // is returned.
	 return songMap.get(groupList.get(groupPosition)).size();
	 }

	@Override  
	public Object getGroup(int groupPosition) {
	 return groupList.get(groupPosition);
	}
	
	@Override  
	public Object getChild(int groupPosition, int childPosition) {
	 return songMap.get(groupList.get(groupPosition)).get(childPosition);
	}
	
	public static void setGroupSelectedIndex(int index){
		groupSelectedIndex = index;
	}
	
	public static void setChildSelectedIndex(int index){
		childSelectedIndex = index;
	}
	
	@Override  
	public long getGroupId(int groupPosition) {
	 return groupPosition;
	}
	
	@Override  
	public long getChildId(int groupPosition, int childPosition) {
	 return childPosition;
	}

	@Override  
	public boolean hasStableIds() {
	 return true;
	}

	@Override  
	public View getGroupView(int groupPosition, boolean isLastChild,
	 View convertView, ViewGroup parent) {
	  
	 String groupName = (String) getGroup(groupPosition);
	 
	 if (convertView == null) {
	  LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  convertView = inf.inflate(R.layout.musicview_list_group, null);
	}
	 // Both branches set a colour because a reused view keeps the colour of the row it showed
	 // before.
	 if( groupPosition == groupSelectedIndex ){
		 convertView.setBackgroundColor(activity.getResources().getColor(R.color.pressed));
	 }else{
		 convertView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
	 }
	 
	 TextView text = (TextView) convertView.findViewById(R.id.item_text);
	 FontUtil.setFont( activity, text, FontType.REGULAR , 20);
	 text.setText(groupName);
	 
	 convertView.setVisibility(View.VISIBLE);
	 
	 return convertView;
	}
	
	@Override  
	public boolean isChildSelectable(int arg0, int arg1) {
	 return true;
	}
	
	@Override  
	public View getChildView(int groupPosition, final int childPosition,
	 boolean isLastChild, View convertView, ViewGroup parent) {
	 
	 Song song = (Song) getChild(groupPosition, childPosition);
	 String childText = song.getSongTitle();
	 String duration = utils.milliSecondsToTimer(song.getSongDuration());
	 
	 if (convertView == null) {
	  LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  convertView = inf.inflate(R.layout.musicview_list_item_song, null);
	}
	 // A child is highlighted only when both indices match; with group 1 and child 0 selected,
	 // child 0 of group 2 stays transparent.
	 if( groupPosition == groupSelectedIndex && childPosition == childSelectedIndex ){
		 convertView.setBackgroundColor(activity.getResources().getColor(R.color.pressed));
	 }else{
		 convertView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
	 }
	 
	 TextView songTitle = (TextView) convertView.findViewById(R.id.textSongTitle);
	 FontUtil.setFont( activity, songTitle, FontType.REGULAR , 18);
	 songTitle.setText(childText);
	 
	 TextView songDuration = (TextView) convertView.findViewById(R.id.textSongDuration);
	 FontUtil.setFont( activity, songDuration, FontType.REGULAR , 13);
	 songDuration.setText(duration);
	 
	 return convertView;
	}
}
