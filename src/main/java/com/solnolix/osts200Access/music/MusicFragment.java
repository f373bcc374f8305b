/*
 * Lists the device's audio from MediaStore as songs, albums or recordings (files whose path
 * contains RECORDINGS_FILE_PATH), plays a chosen item through one static MediaPlayer, and runs a
 * sleep timer that pauses playback. onCreateView inflates the layout, initMusic wires every view
 * and listener, then maintainPlayingState restores the play button and re-clicks the last tab,
 * which reloads that tab's list from MediaStore. The item click listeners copy the chosen Song
 * into the static playing* fields and call musicOnPlayPause(true), which resets, prepares and
 * starts the player; playerOnPlay and playerOnPause keep isPlaying and the connected mat's speaker
 * in step. Playback, selection and timer state are static, so they outlive any one fragment
 * instance in the process, while mHandler polls the player to drive the seek bar and time labels.
 * The edit view collects checked recording ids in deletedSet and deletes both the file and its
 * MediaStore row.
 */
package com.solnolix.osts200Access.music;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.FontUtil.FontType;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.SleepmatFragment;
import com.solnolix.osts200Access.Util;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicFragment extends SleepmatFragment implements OnCompletionListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Value of infoType while the edit-recording panel is shown, so the info button opens the
	 * matching help screen.
	 */
	static public final String EDIT_RECORDING = "edit_recording";

	/**
	 * Values stored in selectedButton, infoType and typeAudioSelected; most checks compare them
	 * ignoring case, but the info button uses equals.
	 */
	public static final String SONG = "song";
	public static final String ALBUM = "album";
	public static final String RECORDING = "recording";
	public static final String TIMER = "timer";

	public static final String CATEGORY = "Music";
	public static final String TAG = "MusicFragment";
	public static final String MUSIC_PLAYING = "music_playing";
	/**
	 * Path fragment matched with SQL LIKE against the _data column; rows containing it count as
	 * recordings, all other music rows as songs, so the two lists never share a row.
	 */
	public static final String RECORDINGS_FILE_PATH = "/Music/BabyMat/files/stories/";

	/**
	 * Fallback length used by turnOnSleepTimer: 30 * 60 * 1000 = 1,800,000 ms.
	 */
	public static final int MUSIC_SLEEP_TIMEOUT_DEFAULT = 30; // Minutes

	/**
	 * True while a sleepTimerRunnable is pending; it picks the active or inactive timer drawable
	 * each time the tabs are redrawn.
	 */
	static public boolean isSleepTimer = false;
	Button buttonSongs,buttonAlbums,buttonRecordings,buttonTimer,buttonNewRecording; 
	LinearLayout layoutRecording,layoutEditRecording,layoutContent, layoutTimer,layoutSeekbar,layoutVolumeBar;
	public static LinearLayout layoutAudioPlayer;
	ListView listViewRecordingList,listViewSongList,listViewEditRecording;

	public static RecordingListViewAdapter recordingListAdapter;
	public static ExpandableListViewLazyAdapter expandableListViewAdapter;
	public static MusicListViewAdapter songListAdapter;

	EditRecordingAdapter editRecordingAdapter;
	/**
	 * Ids of recordings ticked for deletion and the 0/1 tick state per id; both are replaced with
	 * new empty collections by each new EditRecordingAdapter.
	 */
	Set<Long> deletedSet;
	Map<Long, Integer> statusMap;

	public String musicSleepTimeOffStr;
	ExpandableListView expandableListView;

	public static Spinner spinnerTimer;
	public static ArrayAdapter<CharSequence> spinnerAdapter;
	public static int spinnerPosition;
	AudioManager audioManager;
	SeekBar seekbarVolume, seekbarPlayer;
	TextView textViewMusicTitle,textSongOnPlaying,textArtistOnPlaying, textTimer;

	Button buttonVolume,buttonDelete,buttonEdit,buttonCancel;
	public static Button buttonPlayPause;
	int currentVolume;
	LinearLayout headerDetailsBackground;

	/**
	 * selectedButton decides which tab maintainPlayingState re-clicks, infoType which help screen
	 * the info button opens, and typeAudioSelected which list musicOnPlayPause treats as
	 * audioList.
	 */
	public static String selectedButton = "recording";
	public static String infoType = "recording";
	public static String typeAudioSelected = "recording";

	/**
	 * Delay of the pending sleep timer in milliseconds, as computed by turnOnSleepTimer.
	 */
	public static long musicTimeOutMilliSeconds;

	/**
	 * Set when the timer fires and cleared when a new timer starts.
	 */
	static public boolean isMusicSleepTimeOut = false;
	/**
	 * isPlaying tracks playback started or paused through playerOnPlay and playerOnPause;
	 * isPlayAudio makes later tab switches keep the player panel visible once anything has been
	 * chosen.
	 */
	static public boolean isPlaying = false;
	static public boolean isPlayAudio = false;
	/**
	 * Index of the playing item in songList for the song and album tabs, or in recordingList for
	 * recordings.
	 */
	static public int queueSongIndex;
	static public String playingSongPath;
	static public long playingSongId;
	static public String playingSongTitle;
	static public String playingSongArtist;
	static public Song playingSong = new Song();
	/**
	 * Assigned by musicOnPlayPause to point at songList or recordingList itself, not to a copy.
	 */
	public static List<Song> audioList = new ArrayList<Song>();
	/**
	 * songList is shared by the song and album tabs; getAlbumListData refills it in album order,
	 * and albumTierIndex holds positions into that ordering.
	 */
	public static List<Song> songList = new ArrayList<Song>();
	public static List<Song> recordingList = new ArrayList<Song>();
	public static List<String> albumTitleList = new ArrayList<String>();
	/**
	 * Album title to its songs; the LinkedHashMap keeps insertion order, matching albumTitleList,
	 * whose positions are the expandable list's group numbers.
	 */
	Map<String, List<Song>> albumSongMap = new LinkedHashMap<String, List<Song>>();
	/**
	 * Maps a "group,child" string such as "1,0" to the song's index in songList, read by the album
	 * child click listener.
	 */
	Map<String, Integer> albumTierIndex = new HashMap<String, Integer>();

	/**
	 * One player for every instance of this fragment; onStopPlay releases and nulls it, and
	 * maintainPlayingState creates a new one when it is null.
	 */
	public static MediaPlayer mediaPlayer;
	/**
	 * Posts mUpdateTimeTask on the thread that created the fragment, so the task can update views
	 * directly.
	 */
	Handler mHandler = new Handler();
	TextView nowTime = null;
	TextView allTime = null;


	/**
	 * Created once in onCreate and kept static, so a later instance can still remove a
	 * sleepTimerRunnable posted by an earlier one.
	 */
	static public Handler handler;
	static public Runnable sleepTimerRunnable;

	/**
	 * Skip length in milliseconds for the backward and forward buttons: 5 seconds.
	 */
	public static final int backwardForwardTime = 5000; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initSleepmatFragment(getActivity());

		// Only the first instance creates the handler; later ones reuse it together with any timer
		// already posted on it.
		if (handler == null)
			handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false; the returned view is attached to the container by the fragment
		// framework.
		View view = inflater.inflate(R.layout.fragment_music, container, false);	

		// initMusic must run first, since maintainPlayingState reads the buttons it assigns and
		// calls their click listeners.
		initMusic(view);

		this.maintainPlayingState();

		return view;
	}

	/**
	 * On first use creates the player; otherwise playback may still be running, so progress
	 * polling restarts and the play/pause image follows isPlaying.
	 */
	private void maintainPlayingState() {
		if(mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		else{
			this.updateProgressBar();
			if(isPlaying)
				buttonPlayPause.setBackgroundResource(R.drawable.image_pause);
			else
				buttonPlayPause.setBackgroundResource(R.drawable.image_play);
		}
		// Re-registered on each view creation so that onCompletion is delivered to the current
		// fragment instance.
		mediaPlayer.setOnCompletionListener(this); 


		Log.i(TAG,"================isSLeepTimer=================");
		Log.i(TAG,String.valueOf(isSleepTimer));
		Log.i(TAG,String.valueOf(buttonTimer.getAlpha()));
		Log.i(TAG,String.valueOf(buttonTimer.getTextColors()));

		if(isSleepTimer)
			buttonTimer.setBackgroundResource(R.drawable.image_timer_active);

		// callOnClick runs the tab's listener at once, which refreshes that tab's list; any value
		// other than song, album or recording falls through to the timer tab.
		if(selectedButton.equalsIgnoreCase("song"))
			buttonSongs.callOnClick();
		else if(selectedButton.equalsIgnoreCase("album"))
			buttonAlbums.callOnClick();
		else if(selectedButton.equalsIgnoreCase("recording"))
			buttonRecordings.callOnClick();
		else
			buttonTimer.callOnClick();
	}

	private void initMusic(View view)
	{
		// Text of the spinner entry that means no timer; the spinner listener and onSleepTimeout
		// compare or look up entries by this string.
		musicSleepTimeOffStr = getString(R.string.off_c);

		buttonSongs = (Button) view.findViewById(R.id.button_songs);
		FontUtil.setFont(getActivity(), buttonSongs, FontType.REGULAR, 18);
		buttonSongs.setTransformationMethod(null);
		buttonSongs.setText(getResources().getString(R.string.songs));
		buttonSongs.setOnClickListener(buttonSongsClickListener);

		buttonAlbums = (Button) view.findViewById(R.id.button_albums);
		FontUtil.setFont(getActivity(), buttonAlbums, FontType.REGULAR, 18);
		buttonAlbums.setTransformationMethod(null);
		buttonAlbums.setText(getResources().getString(R.string.albums));
		buttonAlbums.setOnClickListener(buttonAlbumsClickListener);

		buttonRecordings = (Button) view.findViewById(R.id.button_recordings);
		FontUtil.setFont(getActivity(), buttonRecordings, FontType.REGULAR, 18);
		buttonRecordings.setTransformationMethod(null);
		buttonRecordings.setText(getResources().getString(R.string.recordings));
		buttonRecordings.setOnClickListener(buttonRecordingsClickListener);

		buttonTimer = (Button) view.findViewById(R.id.button_timer);
		FontUtil.setFont(getActivity(), buttonTimer, FontType.REGULAR, 18);
		buttonTimer.setOnClickListener(buttonTimerClickListener);

		buttonPlayPause = (Button) view.findViewById(R.id.button_play_pause);
		buttonPlayPause.setOnClickListener(buttonPlayPauseListener);

		textSongOnPlaying = (TextView) view.findViewById(R.id.text_song_now_playing);
		FontUtil.setFont(getActivity(), textSongOnPlaying, FontType.REGULAR, 20);
		textSongOnPlaying.setText(playingSongTitle);
		textSongOnPlaying.setOnClickListener(textArtistOnPlayingClickListener);
		
		textArtistOnPlaying = (TextView) view.findViewById(R.id.text_artist_now_playing);
		FontUtil.setFont(getActivity(), textArtistOnPlaying, FontType.REGULAR, 13);
		textArtistOnPlaying.setText(playingSongArtist);
		textArtistOnPlaying.setOnClickListener(textArtistOnPlayingClickListener);

		seekbarPlayer = (SeekBar)view.findViewById(R.id.seekBar_player); 
		seekbarPlayer.setOnSeekBarChangeListener(this); 

		nowTime = (TextView) view.findViewById(R.id.nowTime);
		FontUtil.setFont(getActivity(), nowTime, FontType.REGULAR, 13);
		allTime = (TextView) view.findViewById(R.id.allTime);
		FontUtil.setFont(getActivity(), allTime, FontType.REGULAR, 13);

		buttonVolume = (Button) view.findViewById(R.id.button_volume);
		buttonVolume.setOnClickListener(buttonVolumeClickListener);

		buttonNewRecording = (Button) view.findViewById(R.id.button_new_recording);
		FontUtil.setFont(getActivity(), buttonNewRecording, FontType.REGULAR, 18);
		buttonNewRecording.setTransformationMethod(null);
		buttonNewRecording.setText(getResources().getString(R.string.new_recording));
		buttonNewRecording.setOnClickListener(buttonNewRecordingClickListener);

		buttonEdit = (Button) view.findViewById(R.id.button_edit);
		FontUtil.setFont(getActivity(), buttonEdit, FontType.REGULAR, 15);
		buttonEdit.setTransformationMethod(null);
		buttonEdit.setText(getResources().getString(R.string.button_edit));
		buttonEdit.setOnClickListener(buttonEditClickListener);

		buttonCancel = (Button) view.findViewById(R.id.btn_cancel);
		FontUtil.setFont(getActivity(), buttonCancel, FontType.REGULAR, 18);
		buttonCancel.setTransformationMethod(null);
		buttonCancel.setText(getResources().getString(R.string.button_cancel));
		buttonCancel.setOnClickListener(buttonCancelClickListener);

		buttonDelete = (Button) view.findViewById(R.id.btn_delete);
		FontUtil.setFont(getActivity(), buttonDelete, FontType.REGULAR, 18);
		buttonDelete.setTransformationMethod(null);
		buttonDelete.setText(getResources().getString(R.string.button_delete));
		buttonDelete.setOnClickListener(buttonDeleteClickListener);

		// The volume seek bar is bounded by the stream's maximum index, so its progress equals a
		// music stream volume index one to one.
		audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Local variable that hides the currentVolume field; it only seeds the volume seek bar.
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		seekbarVolume = (SeekBar)view.findViewById(R.id.seekBar_volume); 
		seekbarVolume.setOnSeekBarChangeListener(seekbarVolumeChangeListener);
		seekbarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// The listener is already attached, so this setProgress calls setStreamVolume with the
		// volume just read.
		seekbarVolume.setProgress(currentVolume);

		listViewSongList = (ListView)view.findViewById(R.id.listView_song_list);
		listViewSongList.setOnItemClickListener(listViewSongItemClickListener);

		expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
		expandableListView.setOnChildClickListener(expendableListViewChildClickListener);

		// Indicator spans from 50 dp to 10 dp left of the screen's right edge; for a 1080 px wide
		// screen at density 3 that is 930 px to 1050 px.
		int width = 0;
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels; 

		// Place the group indicator at the right edge
		if (Build.VERSION.SDK_INT < 18)
			expandableListView.setIndicatorBounds(width-getPixelFromDips(50), width-getPixelFromDips(10));
		else
		{
			// From API 18 the bounds are given as start and end, which follow the layout
			// direction.
			expandableListView.setIndicatorBoundsRelative(width-getPixelFromDips(50), width-getPixelFromDips(10));
		}

		// All panels except layoutContent start hidden; the tab listener re-clicked by
		// maintainPlayingState shows the ones it needs.
		listViewRecordingList = (ListView)view.findViewById(R.id.listView_recording_list);
		listViewRecordingList.setOnItemClickListener(listViewRecordingItemClickListener);
		layoutRecording = (LinearLayout)view.findViewById(R.id.layout_recording);
		layoutRecording.setVisibility(View.GONE);

		layoutEditRecording = (LinearLayout)view.findViewById(R.id.layout_edit_recording);
		layoutEditRecording.setVisibility(View.GONE);

		layoutTimer = (LinearLayout)view.findViewById(R.id.layout_timer);
		layoutTimer.setVisibility(View.GONE);
		layoutAudioPlayer = (LinearLayout)view.findViewById(R.id.layout_audio_player);
		layoutAudioPlayer.setVisibility(View.GONE);
		layoutSeekbar = (LinearLayout)view.findViewById(R.id.layout_seekbar);
		layoutSeekbar.setVisibility(View.GONE);
		layoutVolumeBar = (LinearLayout)view.findViewById(R.id.layout_volume_bar);
		layoutVolumeBar.setVisibility(View.GONE);
		layoutContent = (LinearLayout)view.findViewById(R.id.layout_content);
		layoutContent.setVisibility(View.VISIBLE);

		// Backward button
		Button btnBackward = (Button) view
				.findViewById(R.id.btn_backward);
		btnBackward.setOnClickListener(btnBackwardClickListener);

		// Forward button
		Button btnForward = (Button) view
				.findViewById(R.id.btn_forward);
		btnForward.setOnClickListener(btnForwardClickListener);

		// Volume down button
		Button btnVolumeDown = (Button) view
				.findViewById(R.id.btn_volume_down);
		btnVolumeDown.setOnClickListener(btnVolumeDownClickListener);
		// Volume up button
		Button btnVolumeUp = (Button) view
				.findViewById(R.id.btn_volume_up);
		btnVolumeUp.setOnClickListener(btnVolumeUpClickListener);
		
		// label low/high
		TextView labelLow = (TextView) view.findViewById(R.id.label_low);
		FontUtil.setFont(getActivity(), labelLow, FontType.REGULAR, 13);
		TextView labelHigh = (TextView) view.findViewById(R.id.label_high);
		FontUtil.setFont(getActivity(), labelHigh, FontType.REGULAR, 13);		

		// The timer choices come from sleeptimer_array; turnOnSleepTimer reads the minutes at the
		// same position in var_sleeptimer_array_value, so both arrays must stay in the same order.
		spinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.sleeptimer_array, R.layout.timer_spinner_item);
		spinnerAdapter.setDropDownViewResource(R.layout.timer_dropdown_item);
		spinnerTimer = (Spinner) view.findViewById(R.id.spinner_timer);
		spinnerTimer.setAdapter(spinnerAdapter);
		spinnerTimer.setOnItemSelectedListener(spinnerTimerListener);
		// Restores the static spinnerPosition; the resulting onItemSelected is skipped by the
		// listener when it names the timer already running.
		spinnerTimer.setSelection(spinnerPosition);

		Util.setMenuButton(getActivity(),(Button) view.findViewById(R.id.button_menu));

		textViewMusicTitle = (TextView)view.findViewById(R.id.textView_music_title);		

		Util.setHeaderTextStyle(getActivity(),textViewMusicTitle,getResources().getString(R.string.music));

		textTimer = (TextView) view.findViewById(R.id.text_timer);
		FontUtil.setFont(getActivity(), textTimer, FontType.REGULAR, 20);


		listViewEditRecording = (ListView)view.findViewById(R.id.listView_edit_recording);

		headerDetailsBackground = (LinearLayout)view.findViewById(R.id.title_background);

		// Opens the help screen matching infoType through static MainActivity methods; a value
		// outside the listed ones does nothing.
		Button buttonInfo = (Button)view.findViewById(R.id.btn_info);
		buttonInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (infoType.equals(SONG))
					MainActivity.showInfoSongs();
				else if(infoType.equals(ALBUM))
					MainActivity.showInfoAlbums();
				else if(infoType.equals(RECORDING))
					MainActivity.showInfoNewRecording();
				else if(infoType.equals(TIMER))
					MainActivity.showInfoTimer();
				else if(infoType.equals(EDIT_RECORDING))
					MainActivity.showInfoEditRecording();
				else if(infoType.equals(MUSIC_PLAYING))
					MainActivity.showInfoMusicPlaying();

			}
		});
	}

	/**
	 * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation; 50 dp at density
	 * 2.75 gives 137.5 + 0.5 = 138 px.
	 */
	public int getPixelFromDips(float pixels) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);
	}
	
	// ** setting the listview adapter
	private void populateSongListView() {
		// Each call reloads songList from MediaStore and builds a new adapter over it.
		this.getSongListData();
		songListAdapter = new MusicListViewAdapter(getActivity(),songList);		
		listViewSongList.setAdapter(songListAdapter);
	}

	// ** setting the listview adapter
	private void populateRecordingListView() {
		// Reloads recordingList and binds a new adapter over it on each tab click.
		this.getRecordingListData();
		recordingListAdapter = new RecordingListViewAdapter(getActivity(),recordingList);		
		listViewRecordingList.setAdapter(recordingListAdapter);
	}

	// ** setting the listview adapter
	private void populateExpandableListView() {
		// Fills songList, albumTitleList and albumSongMap in album order before building the
		// expandable adapter from them.
		this.getAlbumListData();
		expandableListViewAdapter = new ExpandableListViewLazyAdapter(getActivity(), albumTitleList, albumSongMap);
		expandableListView.setAdapter(expandableListViewAdapter);     
	}

	/**
	 * Clears songList, then queries external audio for music rows whose path lacks the recordings
	 * folder, sorted by title; on a query exception or null cursor the list is left empty.
	 */
	private void getSongListData() {
		if(songList!= null)
			songList.clear();

		Cursor cursor;
		ContentResolver contentResolver; 
		Uri uri;

		try {
			contentResolver = getActivity().getContentResolver();
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// The LIKE argument wraps the folder in % wildcards so it matches anywhere in the
			// path.
			cursor = contentResolver.query(uri, projectionMusic, "is_music !=0 AND _data NOT LIKE ?", new String[]{"%"+RECORDINGS_FILE_PATH+"%"} , "title ASC");
		}
		catch(Exception e)
		{
			return;
		}

		if (cursor == null) {
			// query failed
			return;
		}

		// Column numbers follow projectionMusic; columns 4 and 7 are not read here, and rows
		// without a path or title are skipped.
		if ((cursor != null) && (cursor.getCount() > 0)) {
			while (cursor.moveToNext()) {

				Song song = new Song();
				song.setSongId(cursor.getLong(0));
				song.setSongArtist(cursor.getString(1));
				song.setSongTitle(cursor.getString(2));
				song.setSongPath(cursor.getString(3));
				song.setSongDuration(cursor.getInt(5));
				song.setAlbumId(cursor.getLong(6));
				song.setSongAlbum(null);
				if(song.getSongPath() != null && song.getSongTitle() != null) 
				{
					if (songList == null) {
						songList = new ArrayList<Song>();
					}
					songList.add(song);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Same query with LIKE instead of NOT LIKE, so only recordings are returned; the list is
	 * cleared and refilled as the same static object rather than replaced.
	 */
	private void getRecordingListData() {
		if(recordingList!= null)
			recordingList.clear();

		Cursor cursor;
		ContentResolver contentResolver; 
		Uri uri;

		try {
			contentResolver = getActivity().getContentResolver();
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			cursor = contentResolver.query(uri, projectionMusic, "is_music !=0 AND _data LIKE ?", new String[]{"%"+RECORDINGS_FILE_PATH+"%"} , "title ASC");
		}
		catch(Exception e)
		{
			Log.e(TAG,"can't fetch recording info: "+e.toString());
			return;
		}

		if (cursor == null) {
			// query failed
			return;
		}

		if ((cursor != null) && (cursor.getCount() > 0)) {
			while (cursor.moveToNext()) {

				Song song = new Song();
				song.setSongId(cursor.getLong(0));
				song.setSongArtist(cursor.getString(1));
				song.setSongTitle(cursor.getString(2));
				song.setSongPath(cursor.getString(3));
				song.setSongDuration(cursor.getInt(5));
				song.setAlbumId(cursor.getLong(6));
				song.setSongAlbum(null);
				if(song.getSongPath() != null && song.getSongTitle() != null) 
				{
					if (recordingList == null) {
						recordingList = new ArrayList<Song>();
					}
					recordingList.add(song);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Refills the shared songList, now sorted by album, so after the album tab its order differs
	 * from the title order the song tab loads.
	 */
	private void getAlbumListData() {
		if(songList!= null)
			songList.clear();

		Cursor cursor;
		ContentResolver contentResolver; 
		Uri uri;

		try {
			contentResolver = getActivity().getContentResolver();
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			cursor = contentResolver.query(uri, projectionMusic, "is_music !=0 AND _data NOT LIKE ?", new String[]{"%"+RECORDINGS_FILE_PATH+"%"} , "album ASC");
		}
		catch(Exception e)
		{
			return;
		}

		if (cursor == null) {
			// query failed
			return;
		}

		if ((cursor != null) && (cursor.getCount() > 0)) {
			prepareMapData(cursor);

		}
		cursor.close();
	}

	/**
	 * Walks a cursor sorted by album and groups consecutive rows with equal album titles. For rows
	 * A, A, B it yields albumTitleList [A, B], A to [s0, s1], B to [s2], and albumTierIndex "0,0"
	 * to 0, "0,1" to 1, "1,0" to 2. Each index is songList.size() taken before the row is
	 * appended, i.e. the slot the row takes if addSongToFlatList accepts it.
	 */
	private void prepareMapData(Cursor cursor) {
		int albumTierIndexKey = 0;
		List<Song> songTierList = new ArrayList<Song>();
		if(albumTitleList != null)
			albumTitleList.clear();
		if(albumSongMap != null)
			albumSongMap.clear();
		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			String previousAlbumTitle = cursor.getString(7);
			albumTitleList.add(previousAlbumTitle);
			Song song = createSongObjectFromCursor(cursor);
			songTierList.add(song);
			addSongToFlatList(song);
			// The first group's first child gets index 0 because getAlbumListData has just cleared
			// songList.
			albumTierIndex.put(albumTierIndexKey+","+0, 0);

			String currentAlbumTitle;
			String songTitleKey = "";
			int childCount = 0;
			// Rows with the same title add a child to the open group; a new title closes the group
			// into albumSongMap and opens group albumTierIndexKey + 1 at child 0.
			while (cursor.moveToNext()) {
				currentAlbumTitle = cursor.getString(7);
				song = createSongObjectFromCursor(cursor);
				if(previousAlbumTitle.equals(currentAlbumTitle))
				{
					songTierList.add(song);
					childCount++;
					songTitleKey = albumTierIndexKey+","+childCount;
					albumTierIndex.put(songTitleKey, songList.size());
				}
				else
				{
					albumSongMap.put(previousAlbumTitle, songTierList);
					previousAlbumTitle = currentAlbumTitle;
					albumTitleList.add(previousAlbumTitle);
					songTierList = new ArrayList<Song>();
					songTierList.add(song);
					songTitleKey = ++albumTierIndexKey+",0";
					albumTierIndex.put(songTitleKey, songList.size());
					childCount = 0;
				}
				this.addSongToFlatList(song);
			}
			// The last group is only stored here, after the loop, since no following title change
			// closes it.
			albumSongMap.put(previousAlbumTitle, songTierList);
		}
	}

	/**
	 * Shows or hides the player panel, then restores whichever of the seek bar or volume bar the
	 * static showSeekbarOrVolume records; with 0 both keep their current visibility.
	 */
	private void showHideAudioPlayer(boolean isShow)
	{
		if(isShow)
			layoutAudioPlayer.setVisibility(View.VISIBLE);
		else
			layoutAudioPlayer.setVisibility(View.GONE);

		if(showSeekbarOrVolume == 0)
		{
			;// Do nothing
		}
		else if(showSeekbarOrVolume == 1)
		{
			layoutSeekbar.setVisibility(View.VISIBLE);
			layoutVolumeBar.setVisibility(View.GONE);
		}
		else if(showSeekbarOrVolume == 2)
		{
			layoutSeekbar.setVisibility(View.GONE);
			layoutVolumeBar.setVisibility(View.VISIBLE);
		}
	}

	// ************************************************************
	// ** Sleep timeout Handlers
	// ************************************************************	

	private void turnOnSleepTimer(String spinnerString) 
	{
		// Starts at the default, then uses the minutes at the selected entry's position in
		// var_sleeptimer_array_value; for example an entry whose value is 15 gives 15 * 60 * 1000
		// = 900,000 ms, while position 0 or an out-of-range position keeps 1,800,000 ms.
		musicTimeOutMilliSeconds = (MUSIC_SLEEP_TIMEOUT_DEFAULT /*minutes*/) * 60 * 1000; // Default 30 minutes

		if (spinnerString != null) {

			int[] timerArray = getResources().getIntArray(R.array.var_sleeptimer_array_value);
			if (timerArray != null) {
				// Also records the position statically so the spinner can be restored after the
				// view is rebuilt.
				spinnerPosition = spinnerAdapter.getPosition(spinnerString);
				if (spinnerPosition > 0 && spinnerPosition < timerArray.length)
					musicTimeOutMilliSeconds = timerArray[spinnerPosition] * 60 * 1000;
			}
		}

		// Set new sleep timer
		handler.removeCallbacks(sleepTimerRunnable);

		// A new runnable each time; it is stored statically so turnOffSleepTimer can remove
		// exactly this one.
		sleepTimerRunnable = new Runnable() {

			@Override
			public void run() {
				onSleepTimeout();
			}
		};
		handler.postDelayed(sleepTimerRunnable, musicTimeOutMilliSeconds);

		isMusicSleepTimeOut = false;
		isSleepTimer = true;
		buttonTimer.setBackgroundResource(R.drawable.image_timer_active);
	}


	/**
	 * Runs when the delay elapses: pauses playback if the timer was still on, marks the timeout,
	 * and moves the spinner to the Off entry; the onItemSelected this triggers finds isSleepTimer
	 * already false, so turnOffSleepTimer does nothing.
	 */
	protected void onSleepTimeout() {

		if (isSleepTimer) {
			onMessageSleepTimeout();
			isSleepTimer = false;
		}

		isMusicSleepTimeOut = true;
		buttonTimer.setBackgroundResource(R.drawable.image_timer_inactive);

		if (spinnerTimer != null) {
			int position = spinnerAdapter.getPosition(musicSleepTimeOffStr);
			spinnerTimer.setSelection(position);
			spinnerTimer.invalidate();
			spinnerPosition = position;
		}
	}

	/* Pause playback on sleep timeout */
	public void onMessageSleepTimeout() {

		// musicOnPlayPause(false) toggles; with the player running it pauses it.
		if (isPlaying) // Stop playing just before sleeping..
			musicOnPlayPause(false);

	}

	/**
	 * Only acts when a timer is flagged, so calling it with no timer running leaves the button
	 * image unchanged.
	 */
	private void turnOffSleepTimer() {
		if (isSleepTimer) // Turn off the old Timer
		{
			handler.removeCallbacks(sleepTimerRunnable);
			isSleepTimer = false;
			buttonTimer.setBackgroundResource(R.drawable.image_timer_inactive);
		}
	}

	/**
	 * Same column mapping as the inline loops in getSongListData and getRecordingListData; the
	 * album name in column 7 is not copied into the Song.
	 */
	private Song createSongObjectFromCursor(Cursor cursor)
	{
		Song song = new Song();
		song.setSongId(cursor.getLong(0));
		song.setSongArtist(cursor.getString(1));
		song.setSongTitle(cursor.getString(2));
		song.setSongPath(cursor.getString(3));
		song.setSongDuration(cursor.getInt(5));
		song.setAlbumId(cursor.getLong(6));
		song.setSongAlbum(null);

		return song;
	}

	/**
	 * Accepts only songs with both a path and a title, recreating songList if it is null.
	 */
	private void addSongToFlatList(Song song){
		if(song.getSongPath() != null && song.getSongTitle() != null) 
		{
			if (songList == null) {
				songList = new ArrayList<Song>();
			}
			songList.add(song);
		}
	}

	/**
	 * With false, toggles the current player between pause and resume; with true, plays the item
	 * in playingSongPath from the start. audioList is first pointed at the list matching
	 * typeAudioSelected.
	 */
	private void musicOnPlayPause(boolean isPlayNew)
	{
		if(typeAudioSelected.equalsIgnoreCase(SONG) || typeAudioSelected.equalsIgnoreCase(ALBUM))
			audioList = songList;

		if(typeAudioSelected.equalsIgnoreCase(RECORDING))
			audioList = recordingList;

		if(!isPlayNew)
		{
			if(mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
				playerOnPause();
			}
			else
			{
				mediaPlayer.start();				
				playerOnPlay();
			}
		}
		else
		{
			if(isPlaying)
				synchronized (this) {
					isPlaying = false;
				}
			// reset returns the player to its idle state, which setDataSource requires.
			mediaPlayer.reset();

			// With no path there is nothing to play, so the player is released and the UI shown as
			// paused.
			if(playingSongPath == null)
			{	
				onStopPlay();
				return;
			}

			try {
				// Drops the text after the last dot, so "lullaby.mp3" becomes "lullaby" and
				// "a.b.c" becomes "a.b"; the trimmed title is stored back so a rebuilt view shows
				// it too.
				int index = playingSongTitle.lastIndexOf(".");
				String title = playingSongTitle;
				if(index != -1)
				{
					title = playingSongTitle.substring(0, index);
					playingSongTitle = title;
				}
				textSongOnPlaying.setText(title);
				textArtistOnPlaying.setText(playingSongArtist);
				
				mediaPlayer.setDataSource(playingSongPath);
				// prepare is synchronous and blocks the calling thread until the source is ready.
				mediaPlayer.prepare(); 
			} 
			catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "Error with the song. Please choose another song.",
						Toast.LENGTH_SHORT).show();
				if(mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				return;
			}
			mediaPlayer.start();
			playerOnPlay();
			// The seek bar works in percent (0 to 100); updateProgressBar starts polling the new
			// track.
			seekbarPlayer.setProgress(0);
			seekbarPlayer.setMax(100);
			updateProgressBar();
		}
	}	

	/**
	 * Releases and nulls the player so maintainPlayingState creates a fresh one, then stops
	 * progress polling.
	 */
	public void onStopPlay()	
	{
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		playerOnPause();
		mHandler.removeCallbacks(mUpdateTimeTask);
		mUpdateTimeTask = null;
	}

	/**
	 * Marks playback under this fragment's lock, switches to the pause image and asks a connected
	 * mat to route audio to its speaker.
	 */
	private void playerOnPlay() {
		synchronized (this) {
			if(!isPlaying)
				isPlaying = true;
		}
		buttonPlayPause.setBackgroundResource(R.drawable.image_pause);
		setSpeakerOn();	
	}

	/**
	 * Mirror of playerOnPlay: clears the flag, shows the play image and mutes the mat's speaker.
	 */
	private void playerOnPause() {
		synchronized (this) {
			if(isPlaying)
				isPlaying = false;
		}
		buttonPlayPause.setBackgroundResource(R.drawable.image_play);
		setSpeakerOff();
	}

	// ** Listeners
	private OnClickListener buttonPlayPauseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles the current item; it never switches tracks.
			musicOnPlayPause(false);
		}
	};

	/**
	 * Song tab: records the choice, shows only the song list and reloads it; the player panel
	 * stays visible once something has been played.
	 */
	OnClickListener buttonSongsClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			infoType = SONG;
			selectedButton = SONG;

			setColorOfActiveButton(selectedButton);

			textViewMusicTitle.setText(R.string.music);
			expandableListView.setVisibility(View.GONE);
			layoutRecording.setVisibility(View.GONE);
			layoutEditRecording.setVisibility(View.GONE);
			layoutContent.setVisibility(View.VISIBLE);
			listViewSongList.setVisibility(View.VISIBLE);
			showHideAudioPlayer(isPlayAudio);
			populateSongListView();
		}
	};

	/**
	 * Album tab: shows the expandable list and rebuilds its groups, which also reorders songList
	 * by album.
	 */
	OnClickListener buttonAlbumsClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			infoType = ALBUM;
			selectedButton = ALBUM;

			setColorOfActiveButton(selectedButton);
			textViewMusicTitle.setText(R.string.music);
			listViewSongList.setVisibility(View.GONE);
			layoutRecording.setVisibility(View.GONE);
			layoutEditRecording.setVisibility(View.GONE);
			layoutContent.setVisibility(View.VISIBLE);
			expandableListView.setVisibility(View.VISIBLE);
			showHideAudioPlayer(isPlayAudio);
			populateExpandableListView();
		}
	};

	/**
	 * Recordings tab: shows the recording panel with its list and edit controls and reloads
	 * recordings.
	 */
	OnClickListener buttonRecordingsClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			infoType = RECORDING;
			selectedButton = RECORDING;

			setColorOfActiveButton(selectedButton);
			textViewMusicTitle.setText(R.string.music);
			expandableListView.setVisibility(View.GONE);
			listViewSongList.setVisibility(View.GONE);
			layoutEditRecording.setVisibility(View.GONE);
			layoutContent.setVisibility(View.VISIBLE);
			layoutRecording.setVisibility(View.VISIBLE);
			showHideAudioPlayer(isPlayAudio);
			populateRecordingListView();
		}
	};

	/**
	 * Timer tab: hides every list and the player panel and shows the spinner panel.
	 */
	OnClickListener buttonTimerClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			infoType = TIMER;
			selectedButton = TIMER;

			setColorOfActiveButton(selectedButton);
			textViewMusicTitle.setText(R.string.sleep_timer);
			listViewSongList.setVisibility(View.GONE);
			expandableListView.setVisibility(View.GONE);
			layoutRecording.setVisibility(View.GONE);
			layoutAudioPlayer.setVisibility(View.GONE);
			layoutEditRecording.setVisibility(View.GONE);
			layoutContent.setVisibility(View.VISIBLE);
			layoutTimer.setVisibility(View.VISIBLE);

			Log.i(TAG,String.valueOf(isSleepTimer));
			if(isSleepTimer)
				buttonTimer.setBackgroundResource(R.drawable.image_timer_active);
			else
				buttonTimer.setBackgroundResource(R.drawable.image_timer_inactive);
		}
	};

	private OnItemSelectedListener spinnerTimerListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// The entry's text is compared with musicSleepTimeOffStr and passed to
			// turnOnSleepTimer, which looks it up again in the adapter.
			String spinnerString = parent.getItemAtPosition(position).toString();
			if (spinnerString == null)
				return;

			// Any entry other than Off cancels the running timer and starts a new one from the
			// full length, unless it is the entry of the timer already running, as when
			// setSelection in initMusic restores the saved spinnerPosition.
			if (spinnerString.equalsIgnoreCase(musicSleepTimeOffStr)) // time off
				turnOffSleepTimer();
			else if (!(isSleepTimer && position == spinnerPosition))
			{
				turnOffSleepTimer();
				turnOnSleepTimer(spinnerString);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Plays the tapped row; position indexes songList directly, and the other adapters' highlights
	 * are cleared with -1.
	 */
	private OnItemClickListener listViewSongItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			typeAudioSelected = SONG;
			infoType = MUSIC_PLAYING;
			isPlayAudio = true;
			queueSongIndex = position;

			songListAdapter.setSelectedIndex(position);
			songListAdapter.notifyDataSetChanged();

			if(recordingListAdapter != null) {
				recordingListAdapter.setSelectedIndex(-1);
				recordingListAdapter.notifyDataSetChanged();
			}			

			if(expandableListViewAdapter != null) {
				expandableListViewAdapter.setGroupSelectedIndex(-1);
				expandableListViewAdapter.setChildSelectedIndex(-1);
				expandableListViewAdapter.notifyDataSetChanged();
			}	

			// Copies the chosen song into the static playing* fields that musicOnPlayPause and the
			// now-playing labels read.
			playingSong = songList.get(queueSongIndex);
			if(playingSong != null)
			{
				playingSongPath = playingSong.getSongPath();
				playingSongId = playingSong.getSongId();
				playingSongTitle = playingSong.getSongTitle();
				playingSongArtist = playingSong.getSongArtist();
			}

			showHideAudioPlayer(true);
			musicOnPlayPause(true);
		}
	};


	/**
	 * Plays a song from the album list by turning the group and child positions into a key, for
	 * example group 2 child 3 gives "2,3", and looking up its index in songList.
	 */
	ExpandableListView.OnChildClickListener expendableListViewChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			typeAudioSelected = ALBUM;
			infoType = MUSIC_PLAYING;

			String groupIndex = groupPosition+",";
			String childIndex = groupIndex+childPosition;
			int index = albumTierIndex.get(childIndex);

			// An index outside songList is ignored; returning true still marks the click as
			// handled.
			if(index < 0 || index >= songList.size())
				return true;

			isPlayAudio = true;
			queueSongIndex = index;
			playingSong = songList.get(queueSongIndex);
			if(playingSong != null)
			{
				playingSongPath = playingSong.getSongPath();
				playingSongId = playingSong.getSongId();
				playingSongTitle = playingSong.getSongTitle();
				playingSongArtist = playingSong.getSongArtist();
			}

			if(songListAdapter != null) {
				songListAdapter.setSelectedIndex(-1);
				songListAdapter.notifyDataSetChanged();
			}
			if(recordingListAdapter != null) {
				recordingListAdapter.setSelectedIndex(-1);
				recordingListAdapter.notifyDataSetChanged();
			}
			expandableListViewAdapter.setGroupSelectedIndex(groupPosition);
			expandableListViewAdapter.setChildSelectedIndex(childPosition);
			expandableListViewAdapter.notifyDataSetChanged();

			showHideAudioPlayer(true);
			musicOnPlayPause(true);

			return true;
		}
	};

	/**
	 * Plays a tapped recording from recordingList; the artist label shows the fixed word
	 * "Recordings".
	 */
	private OnItemClickListener listViewRecordingItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			typeAudioSelected = RECORDING;
			infoType = MUSIC_PLAYING;
			isPlayAudio = true;
			queueSongIndex = position;

			if(songListAdapter!= null)
			{
				songListAdapter.setSelectedIndex(-1);
				songListAdapter.notifyDataSetChanged();
			}
			recordingListAdapter.setSelectedIndex(position);
			recordingListAdapter.notifyDataSetChanged();

			if(expandableListViewAdapter != null) {
				expandableListViewAdapter.setGroupSelectedIndex(-1);
				expandableListViewAdapter.setChildSelectedIndex(-1);
				expandableListViewAdapter.notifyDataSetChanged();
			}	

			playingSong = recordingList.get(queueSongIndex);
			if(playingSong != null)
			{
				playingSongPath = playingSong.getSongPath();
				playingSongId = playingSong.getSongId();
				playingSongTitle = playingSong.getSongTitle();
				playingSongArtist = "Recordings";
			}

			showHideAudioPlayer(true);
			musicOnPlayPause(true);
		}	
	};

	/**
	 * Dims the three text tabs to white at alpha 0x55 (about a third opaque), then brightens the
	 * chosen one; the timer tab shows its state through its drawable.
	 */
	private void setColorOfActiveButton(String selectedButton) {
		buttonSongs.setTextColor(Color.parseColor("#55FFFFFF"));
		buttonRecordings.setTextColor(Color.parseColor("#55FFFFFF"));
		buttonAlbums.setTextColor(Color.parseColor("#55FFFFFF"));
		if(isSleepTimer)
			buttonTimer.setBackgroundResource(R.drawable.image_timer_active);
		else
			buttonTimer.setBackgroundResource(R.drawable.image_timer_inactive);

		if(selectedButton.equalsIgnoreCase(SONG))
			buttonSongs.setTextColor(Color.WHITE);
		else if(selectedButton.equalsIgnoreCase(RECORDING))
			buttonRecordings.setTextColor(Color.WHITE);
		else if(selectedButton.equalsIgnoreCase(ALBUM))
			buttonAlbums.setTextColor(Color.WHITE);
		else if(selectedButton.equalsIgnoreCase(TIMER))
		{
			;
		}
	}

	OnClickListener buttonNewRecordingClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Pauses playback before the recorder opens, using the toggle path.
			if(isPlaying)
				musicOnPlayPause(false);
			Intent newRecordingIntent = new Intent(getActivity(),RecordingActivity.class);
			startActivityForResult(newRecordingIntent,0);
		}
	};

	/**
	 * On RESULT_OK reloads recordings into the same list object and tells the recordings adapter
	 * its data changed; the request code is not checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(getActivity().RESULT_OK == resultCode)
		{
			getRecordingListData();
			recordingListAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Update timer on seekbar 
	 * */
	public void updateProgressBar() {
		// The first refresh runs after 100 ms; mUpdateTimeTask then reposts itself every 500 ms
		// until removed.
		mHandler.postDelayed(mUpdateTimeTask, 100);        
	}	

	/**
	 * Runnable that refreshes the playback times and progress
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Refreshes both time labels and the seek bar; returning without reposting ends the
		// polling once the player has been released.
		public void run() {   
			if(mediaPlayer == null)
				return;
			long totalDuration = mediaPlayer.getDuration();
			long currentDuration = mediaPlayer.getCurrentPosition();

			// Displaying Total Duration time
			allTime.setText(""+milliSecondsToTimer(totalDuration));
			// Displaying time completed playing
			nowTime.setText(""+milliSecondsToTimer(currentDuration));

			// Updating progress bar
			int progress = (int)(getProgressPercentage(currentDuration, totalDuration));
			seekbarPlayer.setProgress(progress);

			// Running this again after 500 milliseconds
			mHandler.postDelayed(this, 500);
		}
	};

	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * */
	public String milliSecondsToTimer(long milliseconds){
		// Formats as [h:]m:ss with only seconds padded: 185,000 ms gives "3:05", and 3,725,000 ms
		// gives hours 1, minutes 2, seconds 5, so "1:2:05".
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)( milliseconds / (1000*60*60));
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){ 
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}

	/**
	 * 
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration){
		// Works in whole seconds: 45,500 ms of 180,000 ms is 45 / 180 = 25. The division is on
		// doubles, so a total under one second does not throw; equal durations always give 100.
		Double percentage = (double) 0;

		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;

		if(currentDuration == totalDuration)
			percentage = (double) 100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * @param progress - progress percentage
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		// Inverse of getProgressPercentage in whole seconds: progress 25 of 180,500 ms gives 180
		// s, then 45 s, then 45,000 ms.
		totalDuration = totalDuration/1000;
		int currentDuration = 0;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	/**
	 * Left empty: seeking is applied only when the thumb is released.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops polling so it does not move the thumb while the user drags it.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Converts the released percent to a position, seeks there, then restarts polling.
		mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = mediaPlayer.getDuration();
		int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);

		// forward or backward to certain seconds
		mediaPlayer.seekTo(currentPosition);

		// update timer progress again
		updateProgressBar();
	}	

	/**
	 * When a track ends while flagged as playing, musicOnPlayPause(true) restarts the same
	 * playingSongPath, so the current item repeats.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null && isPlaying)
			musicOnPlayPause(true);
	}	

	/**
	 * Order defines the column numbers used by every cursor read above; changing it breaks those
	 * reads.
	 */
	String[] projectionMusic = new String[] {
		MediaStore.Audio.AudioColumns._ID, // 0
		MediaStore.Audio.AudioColumns.ARTIST, // 1
		MediaStore.Audio.AudioColumns.TITLE, // 2
		MediaStore.Audio.AudioColumns.DATA, // 3
		MediaStore.Audio.AudioColumns.DISPLAY_NAME, // 4
		MediaStore.Audio.AudioColumns.DURATION, // 5    
		MediaStore.Audio.AudioColumns.ALBUM_ID, // 6 
		MediaStore.Audio.AudioColumns.ALBUM // 7
	};

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the header theme on each resume.
		this.updateTheme();
	}

	@Override
	public void onDestroyView() {
		// Stops polling before the views it writes to are released; the static player keeps
		// playing.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onDestroyView();
	}

	private void updateTheme() {
		Util.updateThemeHeaderDetails(getActivity(),headerDetailsBackground);
	}

	/**
	 * Opens the edit panel over freshly loaded recordings; the new adapter resets the tick states
	 * and the set of ids to delete.
	 */
	OnClickListener buttonEditClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			layoutContent.setVisibility(View.GONE);
			layoutTimer.setVisibility(View.GONE);
			layoutRecording.setVisibility(View.GONE);
			layoutEditRecording.setVisibility(View.VISIBLE);
			getRecordingListData();
			editRecordingAdapter = new EditRecordingAdapter(getActivity(), recordingList);
			listViewEditRecording.setAdapter(editRecordingAdapter);

			infoType = EDIT_RECORDING;
		}
	};

	OnClickListener buttonCancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Returns to the recordings view without deleting; ticks are kept only until the next
			// edit adapter is built.
			layoutTimer.setVisibility(View.GONE);
			layoutEditRecording.setVisibility(View.GONE);
			layoutContent.setVisibility(View.VISIBLE);
			layoutRecording.setVisibility(View.VISIBLE);
		}
	};

	OnClickListener buttonDeleteClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Check if the ID is currently playing

			if(deletedSet.contains(playingSongId))
			{
				Toast.makeText(getActivity(), getResources().getString(R.string.recording_being_played), Toast.LENGTH_SHORT).show();
				return;
			}

			// Deletes each ticked recording's file, then its MediaStore row; it.remove and
			// statusMap.remove keep both collections in step with what remains.
			Iterator<Long> it  = deletedSet.iterator();
			while(it.hasNext()) {
				long id = it.next();
				ContentResolver cpr = getActivity().getContentResolver();
				// Builds the item URI by appending "/" and the id to the external audio URI, so
				// the path lookup reads one row.
				Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);

				// 1. delete the actual file
				String strFileFullPath = getFilePathFromContentUri(uri, cpr);
				File file = new File(strFileFullPath); // set file path
				if(file.exists()) file.delete();

				// 2. delete the information of the file (in the database)
				cpr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID+"=?", new String[]{id+""});
				it.remove();
				statusMap.remove(id);
			}
			 
			// Reloads recordingList in place, then notifies both adapters that display it.
			getRecordingListData();
			editRecordingAdapter.notifyDataSetChanged();
			recordingListAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Row adapter for the edit panel; each row shows a recording title and a tick button whose
	 * state lives in the outer statusMap (0 unticked, 1 ticked).
	 */
	class EditRecordingAdapter extends BaseAdapter {

		Activity activity;
		List<Song> data;

		public static final String TAG = "MusicFragment";

		public EditRecordingAdapter(Activity a, List<Song> list) {
			activity = a;
			data = list;
			// Resets the fragment's shared deletion state whenever a new edit adapter is built, so
			// ticks from an earlier edit are dropped.
			deletedSet = new HashSet<Long>();
			statusMap = new HashMap<Long, Integer>();

			for(Song s : list) {
				statusMap.put(s.getSongId(), 0);
			}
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
			// Row ids are not used; rows are identified by position and song id.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final Song song = data.get(position);

			// Reuses the recycled row view when the list supplies one, inflating only for new
			// rows.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.row_edit_recording, null);
			}

			TextView titleView = (TextView) view.findViewById(R.id.text_recording_title);
			FontUtil.setFont(activity, titleView, FontType.REGULAR, 20);
			titleView.setText(song.getSongTitle());

			final Button btnEditRecording = (Button) view.findViewById(R.id.btn_edit_recording);

			// Redraws the tick from statusMap on every bind, because recycled rows keep the
			// previous row's image.
			int status = statusMap.get(song.getSongId());
			if(status == 1) 
				btnEditRecording.setBackgroundResource(R.drawable.image_alerton); 
			else 
				btnEditRecording.setBackgroundResource(R.drawable.image_alertoff);

			// A fresh listener per bind reads the song at click time; Util.changeCheckboxStatus
			// returns the new state, which is stored and mirrored into deletedSet.
			btnEditRecording.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Song data = EditRecordingAdapter.this.data.get(position);

					long songId = data.getSongId();
					int result = Util.changeCheckboxStatus(btnEditRecording, statusMap.get(songId));
					statusMap.put(songId, result);

					if(result == 1) { // checked
						deletedSet.add(songId);
					} else {
						deletedSet.remove(songId);
					}
				}
			});

			return view;
		}
	}

	/**
	 * Reads the DATA column of the single row the URI names and returns it as the file path.
	 */
	private String getFilePathFromContentUri(Uri selectedVideoUri, ContentResolver contentResolver) {
		String filePath;
		String[] filePathColumn = {MediaStore.Audio.Media.DATA};

		Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		filePath = cursor.getString(columnIndex);
		cursor.close();
		return filePath;
	}
	
	/**
	 * Only acts when the mat is connected: requests A2DP, unmutes its speaker and sets the app's
	 * stored volume level.
	 */
	public void setSpeakerOn() { 
		Log.d(TAG, "setSpeaker");
		if ( (AppApplication.sleepMat != null) && (AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) ) 
		{
			AppApplication.sleepMat.requestA2DP(true);
			AppApplication.sleepMat.requestSetSpeakerMute(false);
			
			Log.e(TAG, "setSpeaker - volume:"+AppApplication.getInstance().getVolumeLevel());
			AppApplication.sleepMat.requestSetSpeakerVolume(AppApplication.getInstance().getVolumeLevel());
		}
	}	

	/**
	 * Only acts when the mat is connected: drops A2DP and mutes its speaker.
	 */
	public void setSpeakerOff() {
		Log.d(TAG, "setSpeaker");
		if ( (AppApplication.sleepMat != null) && (AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) ) 
		{
			AppApplication.sleepMat.requestA2DP(false);
			AppApplication.sleepMat.requestSetSpeakerMute(true);
		}
	}
	
	// **Listener for new buttons
	
	// 0: nothing shown, 1: seekbar shown, 2: volume bar shown
	public static int showSeekbarOrVolume = 0;
	/**
	 * Toggles the seek bar panel from the now-playing labels, hiding the volume bar, and records
	 * the choice for showHideAudioPlayer.
	 */
	OnClickListener textArtistOnPlayingClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (layoutSeekbar.getVisibility() == View.GONE) {
				layoutSeekbar.setVisibility(View.VISIBLE);
				layoutVolumeBar.setVisibility(View.GONE);
				showSeekbarOrVolume = 1;
			}
			else {
				layoutSeekbar.setVisibility(View.GONE);
				showSeekbarOrVolume = 0;
			}
		}
	};
	
	// ** Listeners for new buttons
	// Backward button
	OnClickListener btnBackwardClickListener = new OnClickListener() {

		// Seeks back 5 s, stopping at the start: from 12,000 ms it goes to 7,000 ms, from 3,000 ms
		// to 0.
		@Override
		public void onClick(View v) {
			// get current song position  
			int currentPosition = mediaPlayer.getCurrentPosition();  
			// check if seekBackward time is greater than 0 sec  
			if(currentPosition - backwardForwardTime >= 0){  
				// backward song  
				mediaPlayer.seekTo(currentPosition - backwardForwardTime);  
			}else{  
				// backward to starting position  
				mediaPlayer.seekTo(0);  
			} 
		}
	};
	
	// Forward button
	OnClickListener btnForwardClickListener = new OnClickListener() {

		// Seeks ahead 5 s, stopping at the track's duration.
		@Override
		public void onClick(View v) {
			// get current song position  
			int currentPosition = mediaPlayer.getCurrentPosition();  
			// check if seekForward time is lesser than song duration  
			if(currentPosition + backwardForwardTime <= mediaPlayer.getDuration()){  
				// forward song  
				mediaPlayer.seekTo(currentPosition + backwardForwardTime);  
			}else{  
				// forward to end position  
				mediaPlayer.seekTo(mediaPlayer.getDuration());  
			}  
		}
	};
	
	// Volume down button
	OnClickListener btnVolumeDownClickListener = new OnClickListener() {

		// Lowers the music stream by one index with no system UI (flags 0); setProgress then calls
		// the volume seek bar listener, which writes the same value again.
		@Override
		public void onClick(View v) {
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --currentVolume, 0);
			seekbarVolume.setProgress(currentVolume);
		}
	};
	
	// Volume up button
	OnClickListener btnVolumeUpClickListener = new OnClickListener() {

		// Raises the music stream by one index; the seek bar follows and its listener writes the
		// value once more.
		@Override
		public void onClick(View v) {
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++currentVolume , 0);
			seekbarVolume.setProgress(currentVolume);
		}
	};
	
	// Volume seekbar
	SeekBar.OnSeekBarChangeListener seekbarVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		// Writes every progress change, user-made or not, straight to the music stream volume,
		// whose range initMusic set as the bar's maximum.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress , 0);
		}
	};
	
	/**
	 * Toggles the volume bar, hiding the seek bar, and records the choice in showSeekbarOrVolume.
	 */
	OnClickListener buttonVolumeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (layoutVolumeBar.getVisibility() == View.GONE) {
				layoutVolumeBar.setVisibility(View.VISIBLE);
				layoutSeekbar.setVisibility(View.GONE);
				showSeekbarOrVolume = 2;
			}
			else {
				layoutVolumeBar.setVisibility(View.GONE);
				showSeekbarOrVolume = 0;
			}
		}
	};

}
