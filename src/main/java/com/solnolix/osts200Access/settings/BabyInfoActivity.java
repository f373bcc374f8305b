/*
 * Shows the baby's photo and a three-row list of name, gender and birthday, with the values read
 * from AppApplication, and each row opens its own editor activity for a result. Tapping the photo
 * starts GalleryUtil. The returned path is decoded, scaled so its longer side is 600 pixels,
 * shown, and saved through savePhoto, which also uploads when the package is com.solnolix.osts200.
 * A bitmap returned under request code RESULT_CROP is shown and saved the same way. After every
 * result, onCreate runs again so the screen reloads its values. A two-page help overlay is
 * prepared by initInfo and opened by the info button through showInfo.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FileUtil;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.UploadPhotoAsyncTask;
import com.solnolix.osts200Access.customUI.CustomHorizontalScroll;
import com.solnolix.osts200Access.database.DbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Baby settings screen: a photo plus name, gender and birthday rows, each opening its own editor.
 * In the com.solnolix.osts200Access package the screen is read-only.
 */
public class BabyInfoActivity extends Activity {
    
    public final static String TAG = "BabyInfoActivity";
    
    /**
     * Request code for the gallery picker; onActivityResult only decodes a picture path when the
     * result carries this code.
     */
    private final int GALLERY_ACTIVITY_CODE = 200;
    /**
     * Request code used by performCrop, so onActivityResult reads the cropped bitmap from the
     * "data" extra only for this code.
     */
    private final int RESULT_CROP = 400;    
    DbHelper db = DbHelper.getInstance(this);
    /**
     * Built in initInfo; it only receives touches after showInfo installs the overlay's touch
     * listener.
     */
    GestureDetector gestureDetector;
    ImageView imgViewBabyPhoto;
    ListView listViewInfo;
    LinearLayout pageBackground;    
    LinearLayout titleBackground;
    
    /**
     * Help overlay; layoutInfo1 and layoutInfo2 are its two pages, and both stay null until
     * initInfo runs.
     */
    LinearLayout layoutInfoBaby;
    LinearLayout layoutInfo1;
    LinearLayout layoutInfo2;
    CustomHorizontalScroll _scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby);
        Util.makeWindowAlwaysActive(getWindow());

        // Initialize UI
        Util.setHeaderTextStyle(this, ((TextView) findViewById(R.id.textView_header_title)), getResources().getString(R.string.baby_s));
        Util.setBackButton(this, (Button) findViewById(R.id.btn_back));   
        
        // Must run before showInfo can be used, because showInfo reads layoutInfo1, layoutInfo2
        // and gestureDetector, which initInfo assigns.
        initInfo();        
        Button btnInfo = (Button) findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInfo();
            } 
        });
        
        // The Access app hides the info button
        if (getPackageName().equals("com.solnolix.osts200Access") ) {
        	btnInfo.setVisibility(View.INVISIBLE);
        }
        
        imgViewBabyPhoto = (ImageView) findViewById(R.id.baby_photo);
        imgViewBabyPhoto.setClickable(true);
        imgViewBabyPhoto.setOnClickListener(babyPhotoClickListener);

        // if there is a preloaded photo, load saved photo onto imgViewBabyPhoto
        File destinationFile = new File(FileUtil.getPhotoFileDirectory(), "baby_photo.png");
        // When no saved photo exists, the image from the layout stays in place.
        if(destinationFile.exists()) {
         Drawable d = Drawable.createFromPath(destinationFile.toString());
         imgViewBabyPhoto.setImageDrawable(d);
        }
            
        // A LinkedHashMap keeps insertion order, so list positions 0, 1 and 2 are name, gender and
        // birthday, which is the order the switch in listViewInfoItemClickListener relies on.
        Map<String, String> babyInfo = new LinkedHashMap<String, String>();
        AppApplication app = AppApplication.getInstance();
        String name = app.getBabyName();
        // The stored gender is a string parsed with Integer.valueOf, which throws
        // NumberFormatException if the value is not numeric.
        String gender = Util.getStringGender(Integer
                .valueOf(app.getBabyGender()));
        String birthday = Util.getFormattedBirthday(app.getBabyBirthday());
        babyInfo.put(getResources().getString(R.string.name), name);
        babyInfo.put(getResources().getString(R.string.gender), gender);
        babyInfo.put(getResources().getString(R.string.birthday), birthday);

        listViewInfo = (ListView) findViewById(R.id.listView_info);
        BabyAdapter adapter = new BabyAdapter(this, babyInfo);
        listViewInfo.setAdapter(adapter);
        listViewInfo.setOnItemClickListener(listViewInfoItemClickListener);
        
        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);
        
        // The Access app shows the info read-only
        if (getPackageName().equals("com.solnolix.osts200Access") ) {
        	Log.e(TAG, "DISABLE FIELDS, COS THIS IS ACCESS APP");
        
            // Disabling the list blocks its item clicks, so none of the three editors can be
            // opened in the Access package.
            imgViewBabyPhoto.setEnabled(false);
        	listViewInfo.setEnabled(false);
        }
    }
    
    /**
     * The photo is always written locally; the upload task runs only in the com.solnolix.osts200
     * package.
     */
    private void savePhoto(Bitmap bitmap) {
        FileUtil.savePhoto(this, bitmap, true);

        // Execute only in STS200
        if (getPackageName().equals("com.solnolix.osts200") ) {
        	Log.e(TAG, "Package is STS200, execute uploadPhotoAsyncTask");
            
            new UploadPhotoAsyncTask().execute();
        }
    }
    
    /**
     * The position selects the editor, and the request code equals the position. onActivityResult
     * handles only GALLERY_ACTIVITY_CODE and RESULT_CROP, so for these codes it only rebuilds the
     * screen.
     */
    AdapterView.OnItemClickListener listViewInfoItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            switch (position) {
            case 0:
                Intent nameIntent = new Intent(BabyInfoActivity.this,
                        BabyNameActivity.class);
                startActivityForResult(nameIntent, 0);
                break;

            case 1:
                Intent genderIntent = new Intent(BabyInfoActivity.this,
                        BabyGenderActivity.class);
                startActivityForResult(genderIntent, 1);
                break;

            case 2:
                Intent birthdayIntent = new Intent(BabyInfoActivity.this,
                        BabyBirthdayActivity.class);
                startActivityForResult(birthdayIntent, 2);
                break;
            }
        }
    };
    
    View.OnClickListener babyPhotoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // GalleryUtil is expected to return the chosen file under the "picturePath" extra,
            // which onActivityResult reads.
            Intent intent = new Intent(getApplicationContext(), GalleryUtil.class); // Go to Gallery
            startActivityForResult(intent, GALLERY_ACTIVITY_CODE);

        }
    };
    

    /**
     * Handles gallery and crop results. Any failure while reading or decoding the picture lands in
     * the catch, which shows a toast. The screen is rebuilt afterwards in every case, including a
     * cancelled picker.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GALLERY_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) { // Get from Gallery

            // If the path is missing, new File(null) throws NullPointerException, and the catch
            // below turns it into the "unable to read image" toast.
            String picturePath = data.getStringExtra("picturePath");

            try {
                File imgFile = new  File(picturePath);
                File fullPhotoFile = new File(imgFile.getAbsolutePath());
                byte [] b = new byte[(int) fullPhotoFile.length()];

                // The whole file is read into memory before decoding. decodeByteArray returns null
                // for data it cannot decode, and the following getWidth call then throws into the
                // catch.
                byte[] bytes = FileUtils.readFileToByteArray(fullPhotoFile);
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                
                // scale the image to prevent OutOfMemory exception
                // reduce the image size to MAX_IMAGE_SIZE
                final int MAX_IMAGE_SIZE = 600;
                int width = bmp.getWidth();
                int height = bmp.getHeight();

                int newWidth, newHeight;
                // Integer math, with multiplication before division. A 1200x800 landscape image
                // gives newHeight = 800*600/1200 = 400 with newWidth 600. An 800x1200 portrait
                // image gives 400x600. Images smaller than 600 pixels are scaled up.
                if( width > height ) { // landscape
                    newHeight = height * MAX_IMAGE_SIZE / width;
                    newWidth = MAX_IMAGE_SIZE;
                } else { // portrait or square
                    newWidth = width * MAX_IMAGE_SIZE / height;
                    newHeight = MAX_IMAGE_SIZE;
                }
                Bitmap thumbImage = bmp;
                // Filtering is off, so pixels are sampled without smoothing.
                thumbImage = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
                
                if (thumbImage != null) {
                    imgViewBabyPhoto.setImageBitmap(thumbImage);
                    imgViewBabyPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                    // save photo to internal storage
                    savePhoto(thumbImage);
                } else {
                	Toast.makeText(this, getResources().getString(R.string.photo_not_exist), Toast.LENGTH_LONG).show();
                }
                    
            } catch (Exception e) {
                Toast.makeText(this, "unable to read image", Toast.LENGTH_LONG).show();
            }

        }
    	
        // The cropper returns the bitmap inline because performCrop sets "return-data" to true.
        if (requestCode == RESULT_CROP && resultCode == Activity.RESULT_OK) {

            Bundle extras = data.getExtras();
            // get the cropped bitmap
            if (extras != null) {
                // The Bundle is read as a Bitmap. A value stored under another Parcelable type
                // would throw ClassCastException, and this branch has no catch.
                Bitmap thumbnail = extras.getParcelable("data");
                if (thumbnail != null) {
                    // set recropped photo on baby's photo
                    imgViewBabyPhoto.setImageBitmap(thumbnail);
                    imgViewBabyPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                    // save photo to internal storage
                    savePhoto(thumbnail);
                } else {
                	Toast.makeText(this, getResources().getString(R.string.photo_not_exist), Toast.LENGTH_LONG).show();
                }
            } else {
                Log.e(TAG, "extras is nulll");
                Toast.makeText(this, getResources().getString(R.string.photo_not_exist), Toast.LENGTH_LONG).show();
            }
        }

        // Rebuild the screen so it shows the current baby info
        onCreate(null);
    }

    /**
     * Asks a crop handler for a 1:1 crop of the file, with 280x280 output returned inline. It
     * builds one intent per installed handler, skipping three listed packages. The first kept
     * intent becomes the chooser's target and the rest become extra options. If no handler is
     * kept, the generic intent is started. If nothing can handle it, ActivityNotFoundException
     * shows a toast.
     */
    private void performCrop(String picUri) {
        try {
            //Start Crop Activity

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            File f = new File(picUri);
            Uri contentUri = Uri.fromFile(f);
            cropIntent.setDataAndType(contentUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y

            cropIntent.putExtra("outputX", 280);
            cropIntent.putExtra("outputY", 280);

            // retrieve data on return
            cropIntent.putExtra("return-data", true);

            List<Intent> cropOptions = new ArrayList<Intent>();
            // Flag 0 queries every activity that declares it can handle this crop intent for the
            // given data and type.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(cropIntent, 0);

            for (ResolveInfo res : list) {
                final String packageName = res.activityInfo.packageName;
                if (!packageName.equals("com.google.android.apps.photos")
                  && !packageName.equals("com.google.android.apps.plus")
                  && !packageName.equals("com.android.documentsui")) {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setType("image/*");

                    File file = new File(picUri);
                    Uri photoUri = Uri.fromFile(file);

                    // indicate image type and Uri
                    intent.setDataAndType(photoUri, "image/*");
                    // set crop properties
                    intent.putExtra("crop", "true");
                    // indicate aspect of desired crop
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    // indicate output X and Y

                    intent.putExtra("outputX", 280);
                    intent.putExtra("outputY", 280);

                    // retrieve data on return
                    intent.putExtra("return-data", true);

                    // Pinning the package makes each chooser entry open only that handler.
                    intent.setPackage(packageName);

                    cropOptions.add(intent);

                }

            }
            // check if options for crops
            if (cropOptions.size() > 0) {
                // pick the first one
                Intent i = cropOptions.remove(0);
                Intent chooser = Intent.createChooser(i, "Select Picture");
                // Extra options are passed as an array of Parcelable, as EXTRA_INITIAL_INTENTS
                // requires.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cropOptions.toArray(new Parcelable[cropOptions.size()]));

                startActivityForResult(chooser, RESULT_CROP);
            } else {
                // No handler was kept after filtering, so the system resolves the generic intent
                // itself.
                startActivityForResult(cropIntent, RESULT_CROP);
            }

        } catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Without a call to super, the hardware back key never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        //Disable Hardware back button
    }

    /**
     * Adapts the ordered map to rows that show a label and a value. The keys array is copied once
     * in the constructor, so the map must not change afterwards, or the keys and values would fall
     * out of step.
     */
    class BabyAdapter extends BaseAdapter {

        Activity activity;
        Map<String, String> data;
        String[] keys;

        BabyAdapter(Activity activity, Map<String, String> data) {
            this.activity = activity;
            this.data = data;
            this.keys = new String[data.size()];

            int i = 0;
            for (String key : data.keySet()) {
                keys[i] = key;
                i++;
            }
        }

        public int getCount() {
            return this.data.size();
        }

        public String getItem(int position) {
            // Looks the value up by the key stored at that position; for position 0 this is the
            // name.
            return this.data.get(keys[position]);
        }

        public long getItemId(int position) {
            // Every row reports id 0; the item click listener uses position instead.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            String key = keys[position];
            String value = getItem(position);

            // A recycled row is reused as-is, and only its texts, fonts and visibility are set
            // again below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_baby, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.text_baby_info);
            FontUtil.setFont(activity, textView, FontUtil.FontType.REGULAR, 21);
            TextView keyTextView = (TextView) convertView.findViewById(R.id.label_baby_info);
            FontUtil.setFont(activity, keyTextView, FontUtil.FontType.REGULAR, 15);
            textView.setText(value);
            keyTextView.setText(key);
            
            View dividerLine= (View) convertView.findViewById(R.id.divider_line);

            // Birthday is the last row, so it has no divider beneath it.
            if (key.equalsIgnoreCase(activity.getResources().getString(
                    R.string.birthday))) {
                dividerLine.setVisibility(View.INVISIBLE);
            } 
            
            // The Access app hides the "more" buttons
            if (getPackageName().equals("com.solnolix.osts200Access") ) {
            	    // In the Access package the per-row button is hidden, in line with the
            	    // disabled list.
            	    Button moreButton= (Button) convertView.findViewById(R.id.btn_more);
            	    moreButton.setVisibility(View.INVISIBLE);
            	
            }
            
            return convertView;
        }

    }
    
    /**
     * Applies the theme through Util to the page and header backgrounds that onCreate found.
     */
    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
    }
    
    @Override
    protected void onResume() {
        // The theme is applied on every resume, so a change made elsewhere shows up when the user
        // returns here.
        super.onResume();
        
        updateTheme();
    }
    
    /**
     * The overlay starts hidden. The next button switches from page 1 to page 2, and the finish
     * button hides the whole overlay.
     */
    private void initInfo() {
        layoutInfoBaby = (LinearLayout) findViewById(R.id.layout_info_baby);
        layoutInfoBaby.setVisibility(View.INVISIBLE);
        layoutInfo1 = (LinearLayout) layoutInfoBaby.findViewById(R.id.layout_info_1);
        layoutInfo2 = (LinearLayout) layoutInfoBaby.findViewById(R.id.layout_info_2);
        
        FontUtil.setFont(this, (TextView)layoutInfoBaby.findViewById(R.id.label_1), FontUtil.FontType.REGULAR, 18);
        FontUtil.setFont(this, (TextView)layoutInfoBaby.findViewById(R.id.label_2), FontUtil.FontType.REGULAR, 18);
        
        ImageButton page1Next = (ImageButton) layoutInfoBaby.findViewById(R.id.btn_info_next_1);
        page1Next.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.VISIBLE);
            }
        });
        
        
        ImageButton page2finish = (ImageButton) layoutInfoBaby.findViewById(R.id.btn_info_finish);
        page2finish.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                layoutInfoBaby.setVisibility(View.INVISIBLE);
            }
        });
        
        // The listener is built around the overlay and is fed touches only after showInfo runs.
        gestureDetector = new GestureDetector(this, new GestureListener(layoutInfoBaby));
        
        
        _scrollView = (CustomHorizontalScroll) layoutInfoBaby.findViewById(R.id.horizontal_scroll_info);
        _scrollView.setParent(layoutInfoBaby);
        _scrollView.generateIndicator();
    }
    
    private void showInfo() {
        // Both pages are made visible each time the overlay opens, which undoes the hiding of page
        // 1 by the next button.
        layoutInfo1.setVisibility(View.VISIBLE);
        layoutInfo2.setVisibility(View.VISIBLE);
        layoutInfoBaby.setVisibility(View.VISIBLE);
        
        layoutInfoBaby.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's return value decides whether the overlay consumes the touch.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
    
}
