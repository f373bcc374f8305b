/*
 * Uploads the locally stored photo to cloud object storage under a key taken from the main account
 * id. doInBackground builds the file path from FileUtil's photo directory and a fixed file name,
 * and builds a put request with a PNG content type. It hands the request to the shared
 * CloudUtil.oss client to run asynchronously. Because the upload is only queued, doInBackground
 * returns null at once, so onPostExecute runs before the transfer finishes and receives no result.
 * Progress, success and failure are only logged, and the lifecycle overrides only log and call
 * super.
 */
package com.solnolix.osts200Access.cloud;

import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FileUtil;

import java.io.File;

public class UploadPhotoAsyncTask extends AsyncTask<String, Void, String> {

    public static final String TAG = "UploadPhotoAsync";

    public UploadPhotoAsyncTask() {
        super();
    }

    @Override
    protected String doInBackground(String... urls) {

        try {
            Log.e(TAG, "doInBackgroud - upload photo to cloud");

            // The path is built whether or not the file exists.
            String fullname = "baby_photo.png";
            File dir = FileUtil.getPhotoFileDirectory();
            File file = new File(dir, fullname);
            String filepath = file.getAbsolutePath();

            String account_id = AppApplication.getInstance().getMainAccountId();
            // The object key is the account id plus ".png", so "abc" gives "abc.png". A null id is
            // concatenated as "null.png".
            PutObjectRequest put = new PutObjectRequest("safetosleep", account_id+ ".png", filepath);

            // 传入metadata信息
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType("image/png");

            put.setMetadata(metadata);

            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                }
            });
            // asyncPutObject queues the upload and returns. The catch below therefore sees only
            // exceptions thrown while building or submitting the request, and transfer failures
            // arrive in onFailure instead.
            CloudUtil.oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    Log.d("PutObject", "UploadSuccess");
                }

                // Either exception may be null. The client exception covers local problems such as
                // the network, and the service exception carries the server's error code, request
                // id and host id.
                @Override
                public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // 请求异常
                    if (clientExcepion != null) {
                        // 本地异常如网络异常等
                        clientExcepion.printStackTrace();
                    }

                    if (serviceException != null) {
                        // 服务异常
                        Log.e("ErrorCode", serviceException.getErrorCode());
                        Log.e("RequestId", serviceException.getRequestId());
                        Log.e("HostId", serviceException.getHostId());
                        Log.e("RawMessage", serviceException.getRawMessage());
                    }
                }
            });

        } catch (Exception e)
        {
            Log.e(TAG, "exception from upload photo");
            e.printStackTrace();
        }

        // Always null, whatever the upload's outcome.
        return null;
    }

    @Override
    protected void onCancelled() {
        Log.e(TAG, "onCancelled");
        super.onCancelled();
    }

    /**
     * The default AsyncTask.onCancelled(Result) calls onCancelled(), so a cancelled task logs both
     * cancel messages.
     */
    @Override
    protected void onCancelled(String s) {
        Log.e(TAG, "onCancelled(String s)");
        super.onCancelled(s);
    }

    @Override
    protected void onPostExecute(String s) {
        Log.e(TAG, "onPostExecute(String s)");
        super.onPostExecute(s);
    }

    @Override
    protected void onPreExecute() {
        Log.e(TAG, "onPreExecute()");
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        Log.e(TAG, "onProgressUpdate(Void... values)");
        super.onProgressUpdate(values);
    }
}
