/*
 * Downloads an image from the first URL argument on a background thread, saves it with
 * FileUtil.savePhoto and shows it in the given ImageView back on the UI thread. When the download
 * or decode fails, the result is null and the view loads baby_photo.png from the photo directory
 * instead, if that file exists.
 */
package com.solnolix.osts200Access.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.solnolix.osts200Access.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class DownloadPhotoAsyncTask extends AsyncTask<String, Void, Bitmap> {
	public static final String TAG = "DownloadPhotoAsyncTask";
	ImageView bmImage;
	Context context;
	public static boolean isDownloaded = false;
	public static final String DOWNLOAD_PHOTO = "DOWNLOAD_PHOTO";

	public DownloadPhotoAsyncTask(Context context, ImageView bmImage) {
		this.context = context;
		this.bmImage = bmImage;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		String urldisplay = urls[0];
		Bitmap mIcon11 = null;
		// The stream closes on both success and failure, and any exception leaves the result null,
		// which sends onPostExecute to the fallback.
		try (InputStream in = new URL(urldisplay).openStream()) {
			mIcon11 = BitmapFactory.decodeStream(in);
			if (mIcon11 != null) {
				FileUtil.savePhoto(context, mIcon11, false);
			}
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
		return mIcon11;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		Log.e(TAG, "onPostExecute");
		if (result != null) {
			Log.e("REG", "REFRESsdf");
			bmImage.setImageBitmap(null);
			bmImage.setImageBitmap(result);
			bmImage.invalidate();
		} else {
			useExistingPhoto();
		}
	}

	private void useExistingPhoto() {
		File file = new File(FileUtil.getPhotoFileDirectory(), "baby_photo.png");
		if (file.exists()) {
			Drawable photo = Drawable.createFromPath(file.toString());
			bmImage.setImageDrawable(photo);
		}
	}

}
