/*
 * Collects the baby's name, gender, birthday and photo on one summary screen, and moves on to
 * cloud login once all four are filled. Each label reads its value from AppApplication, falls back
 * to a placeholder string when empty, and opens its own editor activity for a result. Tapping the
 * photo opens GalleryUtil; the returned path is decoded, scaled so its longer side is 600 pixels,
 * shown and saved. After any result, onCreate runs again so that labels and photo reload from
 * storage. The next button compares each field with its placeholder and checks babyPhotoStatus,
 * then either shows an alert layout or marks the wizard complete and opens cloud login.
 */
package com.solnolix.osts200Access.setupWizard;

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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FileUtil;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.settings.GalleryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class WizardBabyInfoActivity extends Activity {

    public static final String TAG = "WizardBabyInfoActivity";
    /**
     * Each of these three label texts holds its placeholder resource string when nothing is
     * stored, and the next button treats the placeholder as missing.
     */
    String name;
    String gender;
    String birthday;
    /**
     * Loaded from AppApplication in onCreate; only the value 1 passes the completeness check on
     * next.
     */
    int babyPhotoStatus;
    ImageView imgCamera, imgViewBabyPhoto;
    LinearLayout layoutAlert;

    /**
     * Request codes for the gallery and crop flows. The three editor screens use 0, 1 and 2, so
     * none of the codes overlap.
     */
    private final int GALLERY_ACTIVITY_CODE = 200;
    private final int RESULT_CROP = 400;

    View.OnClickListener babyPhotoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // GalleryUtil is expected to return the chosen file path in the picturePath extra,
            // which onActivityResult reads.
            Intent gallery = new Intent(getApplicationContext(), GalleryUtil.class);
            startActivityForResult(gallery, GALLERY_ACTIVITY_CODE);

        }
    };

    View.OnClickListener textNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(WizardBabyInfoActivity.this, WizardBabyNameActivity.class);
            // The editor's result code is never checked; onActivityResult reloads every label
            // whatever the editor returns.
            startActivityForResult(intent, 0);
        }
    };

    View.OnClickListener textGenderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(WizardBabyInfoActivity.this, WizardBabyGenderActivity.class);
            startActivityForResult(intent, 1);
        }
    };

    View.OnClickListener textBirthdayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(WizardBabyInfoActivity.this, WizardBabyBirthdayActivity.class);
            startActivityForResult(intent, 2);
        }
    };

    View.OnClickListener btnNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All four checks must pass: any label still showing its placeholder, or a photo
            // status other than 1, shows the alert instead.
            if (name.equals(getResources().getString(R.string.name_c)) || gender.equals(getResources().getString(R.string.gender_c)) || birthday.equals(getResources().getString(R.string.birthday_c)) || babyPhotoStatus != 1) {
                layoutAlert.setVisibility(View.VISIBLE);
            } else {
                Intent intent = new Intent(WizardBabyInfoActivity.this, CloudLoginActivity.class);
                // Wizard completion is stored before the login screen is started.
                AppApplication.db.setWizardComplete(1);
                startActivity(intent);
            }
        }
    };

    View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Steps back by starting the daytime-complete screen as a new activity rather than
            // finishing this one.
            Intent intent = new Intent(WizardBabyInfoActivity.this, WizardDaytimeCompleteActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate is also re-entered from onActivityResult with a null bundle. Each run repeats
        // every view lookup, font, listener and label text from the stored values.
        setContentView(R.layout.activity_wizard_info);

        //labels
        final TextView labelTitle = findViewById(R.id.label_title);
        FontUtil.setFont(this, labelTitle, FontUtil.FontType.BOLD, 26);

        TextView labelName = findViewById(R.id.text_name);
        FontUtil.setFont(this, labelName, FontUtil.FontType.REGULAR, 22);
        AppApplication app = AppApplication.getInstance();
        name = app.getBabyName();
        // A null or empty stored name is replaced by the placeholder, which the next button then
        // rejects.
        name = (name == null || name.isEmpty()) ? getResources().getString(R.string.name_c) : name;
        labelName.setText(name);
        labelName.setOnClickListener(textNameClickListener);

        TextView labelGender = findViewById(R.id.text_gender);
        FontUtil.setFont(this, labelGender, FontUtil.FontType.REGULAR, 22);
        // The stored gender is turned into an integer and mapped to display text by
        // Util.getStringGender.
        gender = Util.getStringGender(Integer.valueOf(app.getBabyGender()));
        gender = (gender == null || gender.isEmpty()) ? getResources().getString(R.string.gender_c) : gender;
        labelGender.setText(gender);
        labelGender.setOnClickListener(textGenderClickListener);

        TextView labelBirthday = findViewById(R.id.text_birthday);
        FontUtil.setFont(this, labelBirthday, FontUtil.FontType.REGULAR, 22);
        // Util.getFormattedBirthday converts the stored "year/month/day" string into the text
        // shown on the label.
        birthday = Util.getFormattedBirthday(app.getBabyBirthday());
        birthday = (birthday == null || birthday.isEmpty()) ? getResources().getString(R.string.birthday_c) : birthday;
        labelBirthday.setText(birthday);
        labelBirthday.setOnClickListener(textBirthdayClickListener);

        TextView labelTapToEdit = findViewById(R.id.label_tap_to_edit);
        FontUtil.setFont(this, labelTapToEdit, FontUtil.FontType.REGULAR, 18);

        final Button btnPrev = findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(btnPrevClickListener);

        final Button btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(btnNextClickListener);

        imgCamera = findViewById(R.id.img_camera);
        imgViewBabyPhoto = findViewById(R.id.baby_photo);
        imgViewBabyPhoto.setClickable(true);
        imgViewBabyPhoto.setOnClickListener(babyPhotoClickListener);

        // The stored image is shown only when the status is 1 and baby_photo.png also exists in
        // the photo directory. Otherwise the camera icon stays visible.
        babyPhotoStatus = app.getBabyPhoto();
        if (babyPhotoStatus == 1) {
            File file = new File(FileUtil.getPhotoFileDirectory(), "baby_photo.png");
            if (file.exists()) {
                Drawable d = Drawable.createFromPath(file.toString());
                imgViewBabyPhoto.setImageDrawable(d);
                imgCamera.setVisibility(View.INVISIBLE);
            }
        }
        // The alert layout carries the incomplete-information message and is made visible by the
        // next button.
        layoutAlert = Util.initializeAlertLayoutForWizardSetup(WizardBabyInfoActivity.this, getResources().getString(R.string.msg_information_incomplete));
        Log.e("TEMPERATURE", "baby info, temp format:" + AppApplication.getInstance().getTemperatureFormat());
    }

    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both result branches below fall through to the onCreate(null) call at the end. That call
        // reloads labels, photo and babyPhotoStatus from storage for every request code, including
        // the editor codes 0, 1 and 2.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GALLERY_ACTIVITY_CODE && resultCode == RESULT_OK) {
            String picturePath = data.getStringExtra("picturePath");

            Log.e(TAG, "picturePath: " + picturePath);
            File imgFile = new File(picturePath);
            try {
                File file = new File(imgFile.getAbsolutePath());
                byte[] bFile = new byte[(int) file.length()];
                byte[] targetArray;
                // The whole file is read and decoded. If the bytes are not an image,
                // decodeByteArray returns null and the getWidth call throws into the catch, which
                // shows the read error toast.
                targetArray = FileUtils.readFileToByteArray(file);
                //convert array of bytes into bitmap
                Bitmap myBitmap = BitmapFactory.decodeByteArray(targetArray, 0, targetArray.length);
                int width = myBitmap.getWidth();
                int height = myBitmap.getHeight();
                int scaleWidth = 600;
                int scaleHeight = 600;

                // The longer side becomes 600 and the other keeps the ratio, truncated by integer
                // division. A 1200x800 image gives 600x400, 800x1200 gives 400x600, and a square
                // gives 600x600. Smaller images such as 300x200 are enlarged to 600x400.
                if (width > height) {
                    scaleHeight = height * 600 / width;
                } else {
                    scaleWidth = width * 600 / height;
                }

                Bitmap mScaledBitmap = Bitmap.createScaledBitmap(myBitmap, scaleWidth, scaleHeight, false);
                if (mScaledBitmap != null) {
                    //set bitmap in file to the source
                    imgViewBabyPhoto.setImageBitmap(mScaledBitmap);
                    //make camera icon invisible
                    imgCamera.setVisibility(View.INVISIBLE);
                    //save scaled photo as baby photo
                    if (FileUtil.savePhoto(WizardBabyInfoActivity.this, mScaledBitmap, true)) {
                        // Status follows the save result. The onCreate call at the end then
                        // reloads babyPhotoStatus from AppApplication, so the stored value is what
                        // the next button finally checks.
                        babyPhotoStatus = 1;
                    } else {
                        babyPhotoStatus = 0;
                    }
                } else {
                    Toast.makeText(WizardBabyInfoActivity.this, getResources().getString(R.string.photo_not_exist), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(WizardBabyInfoActivity.this, "unable to read image", Toast.LENGTH_LONG).show();
            }
        }

        // Crop results come back from performCrop, with the bitmap in the data extra because
        // return-data was requested.
        if (requestCode == RESULT_CROP && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            //Get cropped bitmap from the file and set it into drawable backgound
            Bitmap selectedBitmap = null;
            Log.e(TAG, "extras: " + extras);
            if (extras != null) {
                selectedBitmap = extras.getParcelable("data");
                Log.e(TAG, "selectedBitmap: " + selectedBitmap);
                if (selectedBitmap != null) {
                    //set bitmap in file to the source
                    imgViewBabyPhoto.setImageBitmap(selectedBitmap);
                    //make camera icon invisible
                    imgCamera.setVisibility(View.INVISIBLE);
                    //save cropped photo as baby photo
                    if (FileUtil.savePhoto(WizardBabyInfoActivity.this, selectedBitmap, true)) {
                        babyPhotoStatus = 1;
                    } else {
                        babyPhotoStatus = 0;
                    }
                } else {
                    Toast.makeText(WizardBabyInfoActivity.this, getResources().getString(R.string.photo_not_exist), Toast.LENGTH_LONG).show();
                }
            } else {
                Log.e(TAG, "extras is nulll");
                Toast.makeText(WizardBabyInfoActivity.this, getResources().getString(R.string.photo_not_exist), Toast.LENGTH_LONG).show();
            }
        }

        //update view on any request code
        onCreate(null);
    }

    /**
     * Builds a square 280x280 crop request for the file at picUri and lets the user choose among
     * crop-capable apps. The result arrives in onActivityResult under RESULT_CROP.
     */
    private void performCrop(String picUri) {
        try {
            //Start Crop Activity
            Intent cropIntent = new Intent("com.android.camera.action.CROP");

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

            // Every matching activity, apart from the three packages named below, gets its own
            // copy of the crop settings, pinned to that package with setPackage.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(cropIntent, 0);
            List<Intent> cropOptions = new ArrayList<Intent>();

            String filterPackage = "com.google.android.apps.photos";
            String filterPackage1 = "com.google.android.apps.plus";
            String filterPackage2 = "com.android.documentsui";

            for (ResolveInfo res : resInfoList) {
                String packageName = res.activityInfo.packageName;
                Log.e("packageName", ".." + packageName);
                if (packageName.equals(filterPackage) || packageName.equals(filterPackage1) || packageName.equals(filterPackage2)) {
                    continue;
                }
                Log.e("packageName", "add.." + packageName);
                Intent i = new Intent("com.android.camera.action.CROP");
                i.setType("image/*");
                i.setDataAndType(contentUri, "image/*");

                // set crop properties
                i.putExtra("crop", "true");
                // indicate aspect of desired crop
                i.putExtra("aspectX", 1);
                i.putExtra("aspectY", 1);
                // indicate output X and Y
                i.putExtra("outputX", 280);
                i.putExtra("outputY", 280);
                // retrieve data on return
                i.putExtra("return-data", true);
                i.setPackage(packageName);
                cropOptions.add(i);
            }
            // The first option becomes the chooser's main target and the rest go in
            // EXTRA_INITIAL_INTENTS. With no options, the generic crop intent is started directly,
            // and if nothing can handle it the catch shows a toast.
            if (cropOptions.size() > 0) {
                //Create a chooser from the list of app which can handle the action.

                Intent chooser = Intent.createChooser(cropOptions.remove(0), "Select Picture");

                // If you have intent(s) for specific app(s), add them to extra intents
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cropOptions.toArray(new Parcelable[cropOptions.size()]));

                // Start the activity - we handle returning in onActivityResult
                startActivityForResult(chooser, RESULT_CROP);
            } else {

                // start the activity - we handle returning in onActivityResult
                startActivityForResult(cropIntent, RESULT_CROP);
            }
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is reapplied on every resume, so returning from an editor or the gallery picks
        // up any theme change.
        updateTheme();
    }

    // update theme on theme set
    private void updateTheme() {
        // Hands the rounded-corner and rectangular-corner containers of this layout to
        // Util.updateThemePopup.
        Util.updateThemePopup((LinearLayout) findViewById(R.id.layout_round_corner), (LinearLayout) findViewById(R.id.layout_rectangle_corner));
    }
}
