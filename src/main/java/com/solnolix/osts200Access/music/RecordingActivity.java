/*
 * Records audio from the microphone to a time-stamped file in external storage, draws its loudness
 * live, then lets the user rename, keep or delete the file. Recording starts once the visualizer
 * view has been laid out, or after the audio permission is granted. A handler then polls the
 * recorder's amplitude every 40 ms while isRecording holds. Pressing stop ends recording and swaps
 * the action panel for a name field. OK renames the file and has it media-scanned before returning
 * a result, and Delete removes it and closes. The recorder is held in a static field, and onStop
 * releases it.
 */
package com.solnolix.osts200Access.music;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.FontUtil.FontType;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordingActivity extends Activity{
	public static final String TAG = RecordingActivity.class.getSimpleName();
	
	/**
	 * Delay in milliseconds between amplitude samples, about 25 per second.
	 */
	public static final int REPEAT_INTERVAL = 40;
	
	/**
	 * path is the current recording file; OK changes it to the renamed file, and Delete and the
	 * media scan use whatever it holds at that moment.
	 */
	String defaultFileName = "", path="";
	
	static long recordingTime;
	
	boolean isRecording;
	Date startTime;
	
    Context that = null;
    /**
     * Static, so it outlives this activity instance; start creates a recorder only when this is
     * null, and every stop or failure path sets it back to null.
     */
    public static MediaRecorder mediaRecorder = null;
    
	Button buttonStopRecording, buttonOk, buttonDelete;
	LinearLayout layoutRecordingAction, layoutSaveRecording;
	EditText textFileName;
	
	AudioVisualWave wave;
    
    InputMethodManager mIMEMgr;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recording);
		
		Util.makeWindowAlwaysActive(this.getWindow());
		
		that = RecordingActivity.this;
		
		buttonStopRecording = (Button) findViewById(R.id.button_stop_recording);
		buttonStopRecording.setOnClickListener(buttonStopRecordingClickListener);
		layoutRecordingAction = (LinearLayout) findViewById(R.id.layout_recording_action);
		// The screen opens in recording mode: the stop button is visible and the save panel stays
		// hidden until stop is pressed.
		layoutRecordingAction.setVisibility(View.VISIBLE);
		layoutSaveRecording = (LinearLayout) findViewById(R.id.layout_save_recording);
		layoutSaveRecording.setVisibility(View.GONE);
		
		TextView labelRecording = (TextView) findViewById(R.id.label_recording);
		FontUtil.setFont( this, labelRecording , FontType.BOLD , 26, "#000000" );
		
		TextView labelFileName = (TextView) findViewById(R.id.label_name_recording);
		FontUtil.setFont( this, labelFileName , FontType.REGULAR , 21, "#000000" );
		
		textFileName = (EditText) findViewById(R.id.text_file_name);
		FontUtil.setFont( this, textFileName , FontType.REGULAR , 20, "#000000" );
		
		buttonOk = (Button) findViewById(R.id.button_ok);
		FontUtil.setFont( this, buttonOk , FontType.REGULAR , 20 );
		buttonOk.setOnClickListener(buttonOkClickListener);
		
		buttonDelete = (Button) findViewById(R.id.button_delete);
		FontUtil.setFont( this, buttonDelete , FontType.REGULAR , 20 );
		buttonDelete.setOnClickListener(buttonDeleteClickListener);
		
		wave = (AudioVisualWave) findViewById(R.id.visualizer);
		
		// Recording is started from here, indirectly, once the first layout pass has run.
		setupVisualizer();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		updateTheme();
	}
	
	private void updateTheme(){
		Util.updateThemePopup((LinearLayout)findViewById(R.id.layout_round_corner), (LinearLayout)findViewById(R.id.layout_rectangle_corner));
	}

	private void setupVisualizer(){
        wave = (AudioVisualWave) findViewById(R.id.visualizer); 
        ViewTreeObserver vto = wave.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed first so later layout passes do not call the start again.
                wave.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                
                try {
					// An IOException means storage is not mounted or the folder could not be made;
					// a missing permission returns without throwing and retries from
					// onRequestPermissionsResult.
					prvAudioRecordStart();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(that, "Storage is not available for recording.", Toast.LENGTH_SHORT).show();
				}
                
            }
        });

        // This runs before the layout callback fires, so the start posts the visualizer loop to
        // this handler.
        handler = new Handler();
    }

    
    Handler handler = new Handler();
    Runnable updateVisualizer = new Runnable() {
        @Override
        public void run() {
            // Checked first so the loop ends on its own once stop clears the flag, before the
            // recorder is set to null.
            if (!isRecording)
                return;
            
            // Returns the peak amplitude since the previous call, so each sample covers one 40 ms
            // interval.
            int amplitude = mediaRecorder.getMaxAmplitude();
            wave.addAmplitude(amplitude);
            wave.invalidate();
            handler.postDelayed(this, REPEAT_INTERVAL);
        }
    };
    
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the RECORD_AUDIO request below. The start is retried only when
		// the permission was granted.
		if(requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			try {
				prvAudioRecordStart();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void prvAudioRecordStart() throws IOException {

        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = that.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Returns at once; the user's answer arrives in onRequestPermissionsResult with
                // request code 1.
                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
                return;
            }
        }

       
        // The name follows the year-month-day_hourminutesecond pattern of the current local time,
        // so two starts in the same second give the same name.
        defaultFileName = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date( System.currentTimeMillis()))+".amr";
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/BabyMat/files/stories/"+defaultFileName;
        
        String state = android.os.Environment.getExternalStorageState();
        // Checked before any file work so the caller's toast reports missing storage rather than a
        // recorder failure.
        if(!state.equals(android.os.Environment.MEDIA_MOUNTED))  {
            throw new IOException("SD Card is not mounted.  It is " + state + ".");
        }

        // make sure the directory we plan to store the recording in exists
        File directory = new File(path).getParentFile();
        // mkdirs creates every missing parent; the exists check keeps an existing folder from
        // counting as a failure, since mkdirs returns false then.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created.");
        }
        
        
		// When a recorder is still held from before, no new recording starts and isRecording stays
		// as it was.
		if(mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
            mediaRecorder.reset();

            // MediaRecorder requires this order: source, then format, then encoder and output
            // file, then prepare, then start; calls made out of order throw IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setOutputFile(path);
			
			try {
				
	            mediaRecorder.prepare();
	            mediaRecorder.start();
			}catch(Exception e){
				e.printStackTrace();
				
				Toast.makeText(that, "Error with the recording. Please choose another recording.", Toast.LENGTH_SHORT).show();
				
				// Released and cleared so the next start can build a fresh recorder.
				if(mediaRecorder != null) {
					mediaRecorder.release();
					mediaRecorder = null;
				}
				
				return;
			}

			startTime = new Date();

	        isRecording = true;
	        // Starts the amplitude loop at once; each run posts itself again.
	        handler.post(updateVisualizer);
		}
	}
	
	private boolean prvAudioRecordStop() {
		
		try{
	        // Cleared first so the visualizer loop stops before the recorder becomes null.
	        isRecording = false;
			mediaRecorder.stop();
	        mediaRecorder.reset();
	        mediaRecorder.release();
	        mediaRecorder = null;
	        
	        wave.clear();
		}catch(Exception e){
			e.printStackTrace();
			if(mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}
		
		// True in every case, failure included.
		return true;
	}
	
	View.OnClickListener buttonStopRecordingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
        	
        	prvAudioRecordStop();
        	
        	layoutSaveRecording.setVisibility(View.VISIBLE);
        	layoutRecordingAction.setVisibility(View.GONE);

    		// Focus and the soft keyboard go straight to the name field so the user can type a
    		// name.
    		textFileName.requestFocus();
    		mIMEMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		mIMEMgr.showSoftInput( textFileName, 0);
    		
    		textFileName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    		textFileName.setImeActionLabel("DONE", KeyEvent.KEYCODE_ENTER);
        	textFileName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    			// Any editor action, not only DONE, just hides the keyboard; saving still needs
    			// the OK button.
    			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                    mIMEMgr.hideSoftInputFromWindow(textFileName.getWindowToken(), 0);
                    return true;
                }
    		});
        	
        }
    };
    
	View.OnClickListener buttonOkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
        	
    		mIMEMgr.hideSoftInputFromWindow(textFileName.getWindowToken(), 0);
    		
    		String fileName = textFileName.getText().toString();
    		
    		// A blank or spaces-only name counts as empty and keeps the time-stamped default name.
    		if(fileName.trim().length() > 0){
    			
        		File oldFile = new File(path);
        		// If the recorded file is missing, nothing happens and the screen stays open.
        		if(oldFile.exists()){
        			String absPath = oldFile.getAbsolutePath();
        			// Replaces the file name within the absolute path: with input talk,
        			// .../stories/X.amr becomes .../stories/talk.amr.
        			String newFilePath = absPath.replace(oldFile.getName(), ""+fileName+".amr");
        			
        			File newFile = new File(newFilePath);
        			// An existing file of that name is never overwritten; the field is cleared and
        			// the user must pick another name.
        			if(!newFile.exists()){
        				
        				if(!oldFile.renameTo(newFile)) {
        					Toast.makeText(RecordingActivity .this, "File could not be renamed. Please change the file name.", Toast.LENGTH_LONG ).show();
        					return;
        				}
        				
        				// path now points at the renamed file, so the media scan below indexes the
        				// new name.
        				path = newFile.getAbsolutePath();
        				
        				saveAudioRecording();
                    	backToRecordingList();
        				
        			}else{
        				Toast.makeText(RecordingActivity .this, "File with same name already exist. Please change the file name.", Toast.LENGTH_LONG ).show();
        				textFileName.setText(null);
        			}
        		}
    		}else{
    			AlertDialog.Builder builder = new AlertDialog.Builder(RecordingActivity.this);
    			builder.setMessage("File name is empty, so file will be saved with default name : "+defaultFileName)
    		           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		               public void onClick(DialogInterface dialog, int id) {
    		            	   	// OK keeps the recording under its default name; Cancel only
    		            	   	// closes the dialog and leaves the save panel open.
    		            	   	saveAudioRecording();
    		            	   	backToRecordingList();
    		               }
    		           })
    		           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		               public void onClick(DialogInterface dialog, int id) {
    		               }
    		           });
    			builder.create();
    			builder.show();
    		}
    		
        	
        }
    };
    
	View.OnClickListener buttonDeleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
        	
    		mIMEMgr.hideSoftInputFromWindow(textFileName.getWindowToken(), 0);
        	
    		// Deletes whatever path holds and finishes without setting a result, so the caller
    		// receives RESULT_CANCELED.
    		new File(path).delete();
    		RecordingActivity.this.finish();
        }
    };
    
    protected void saveAudioRecording() {     // let the media scanner index the saved recording
    	
    	if(path == null ) {
    		return;
    	}
    	File recording = new File(path);
        // The scan broadcast asks the system to add the file at this URI to the media store.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(recording);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);

    }
    
    @Override
    public void onBackPressed()
    {
    	// back is ignored on this screen
    }

    private void backToRecordingList()
    {
		final ProgressDialog progressDialog = new ProgressDialog(this,R.style.ProgressBar );
		
		// Not cancellable, so the dialog stays up for the full 500 ms delay before the result is
		// set and the activity finishes.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Saving Recording");
		progressDialog.show();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
                // The intent only carries the result; RESULT_OK tells the caller a recording was
                // kept.
                Intent resultIntent = new Intent(RecordingActivity.this, MusicFragment.class);
				setResult(Activity.RESULT_OK, resultIntent);
				progressDialog.dismiss();
				finish();
			}
		}, 500);
    }

    @Override
	protected void onPause() {
	    super.onPause();
	}
    
	@Override
	protected void onStop() {
	    super.onStop();
		// Stops and releases the recorder whenever the screen is no longer visible; after stop was
		// pressed, this second call finds no recorder and its exception is caught.
		prvAudioRecordStop();
	}
}
