/*
 * A one-shot activity with no layout. onCreate opens the system image picker, and onActivityResult
 * copies the chosen image into the app's cache folder and finishes with the outcome, so each
 * launch gives the caller exactly one result.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Lets the user pick an image from the gallery, copies it to a file in the cache folder and
 * returns RESULT_OK with that file's path in the "picturePath" extra. A cancel or a failure
 * returns RESULT_CANCELED.
 */
public class GalleryUtil extends Activity {

    private static final String TAG = "GalleryUtil";
    private static final int PICK_IMAGE_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; after recreation the picker is already open, and its result
        // arrives without a second one being launched.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pick, PICK_IMAGE_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_IMAGE_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // A fixed name, so every pick overwrites the previous copy; callers need to use
                // the file before starting another pick.
                File picture = new File(getCacheDir(), "gallery_picture");
                // Opens the picked item through the content resolver, so content URIs work without
                // a file path.
                InputStream in = getContentResolver().openInputStream(data.getData());
                try {
                    FileUtils.copyInputStreamToFile(in, picture);
                } finally {
                    // Closes the stream even when the copy throws.
                    in.close();
                }
                Intent result = new Intent();
                result.putExtra("picturePath", picture.getAbsolutePath());
                setResult(RESULT_OK, result);
            } catch (Exception e) {
                Log.e(TAG, "unable to read the picked image: " + e.getMessage());
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        // Reached on every branch, so the activity always closes after a single answer.
        finish();
    }
}
