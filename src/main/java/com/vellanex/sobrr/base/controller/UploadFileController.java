/*
 * Uploads one bitmap or file per request, reporting the outcome to an optional listener.
 * uploadImage and uploadFile store the payload and ask the backend for storage info. The shared
 * handler then reads the bucket and token for the current upload type from storage_info.qiniu and
 * uploads the payload through Qiniu. On success the listener receives a URL built from the bucket
 * and the returned key; any failure along the way calls onFailed. The bucket and the file name are
 * derived from uploadType when the response arrives, not when the request is made.
 */
package com.vellanex.sobrr.base.controller;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.services.s3.model.PutObjectResult;
import com.vellanex.sobrr.base.callback.UploadFileListener;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.UploadType;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileController {
    /**
     * May be null; every callback checks it first, so uploads without a listener still run.
     */
    private UploadFileListener uploadFileListener;
    private UploadType uploadType;

    /**
     * One handler is reused by every request, so overlapping uploads share the bucket, token and
     * payload fields.
     */
    private SobrrResponseHandler storageInfoHandler;
    /**
     * Overwritten by each storage-info response and read again when the Qiniu upload completes to
     * build the URL.
     */
    private String uploadBucket;
    private String uploadToken;

    //final to-be-uploaded data
    private Bitmap toBeUploadedBitmap;
    private File toBeUploadedFile;

    public UploadFileController(UploadType uploadType) {
        this.uploadType = uploadType;
        init();
    }

    public void setUploadType(UploadType uploadType) {
        this.uploadType = uploadType;
    }

    public void setUploadFileListener(UploadFileListener uploadFileListener) {
        this.uploadFileListener = uploadFileListener;
    }

    public void uploadImage(Bitmap bitmap) {
        // A null bitmap is ignored without any listener call.
        if (bitmap != null) {
            this.toBeUploadedBitmap = bitmap;
            NetworkUtil.getStorageInfo(storageInfoHandler);
        }
    }

    public void uploadFile(File file) {
        // A null or missing file is ignored without any listener call.
        if (file != null && file.exists()) {
            this.toBeUploadedBitmap = null;
            this.toBeUploadedFile = file;
            NetworkUtil.getStorageInfo(storageInfoHandler);
        }
    }

    private void init() {
        storageInfoHandler = new SobrrResponseHandler() {
            @Override
            public void handle(int statusCode, JSONArray rawJsonErrorArray, JSONObject rawJsonErrorObject) {
                // An error-free response goes on to parsing; a backend error shows the error and
                // then fails the listener; a transport failure runs the base handling and then
                // fails the listener.
                if (SobrrErrorUtil.isErrorFree(statusCode, rawJsonErrorArray, rawJsonErrorObject)) {
                    fetchInfoFromResponse(rawJsonErrorObject);
                } else {
                    SobrrErrorUtil.showNetworkOrBackendError(statusCode, rawJsonErrorArray, rawJsonErrorObject);
                    uploadListenerOnFailed();
                }
            }

            @Override
            public void handleFailure(int statusCode, JSONArray errorResponseArray, JSONObject errorResponseObject, String errorResponseString) {
                super.handleFailure(statusCode, errorResponseArray, errorResponseObject, errorResponseString);
                uploadListenerOnFailed();
            }
        };
    }

    private void fetchInfoFromResponse(JSONObject response) {
        JSONObject qiniuInfo = null;
        try {
            qiniuInfo = response.getJSONObject("storage_info").getJSONObject("qiniu");
        } catch (JSONException e) {
            e.printStackTrace();
            // The listener is told once; qiniuInfo stays null, so the block below is skipped and
            // nothing is uploaded.
            uploadListenerOnFailed();
        }
        String bucketName = getBucket();
        if (qiniuInfo != null) {
            try {
                // A missing key throws into the catch below, while an empty value goes to the else
                // branch; both show the image error banner and fail the listener.
                uploadBucket = qiniuInfo.getJSONObject("buckets").getString(bucketName);
                uploadToken = qiniuInfo.getJSONObject("tokens").getString(bucketName);
                if (!TextUtils.isEmpty(uploadBucket) && !TextUtils.isEmpty(uploadToken)) startUploadingToQiniu();
                else {
                    Log.e("post feed", "get qiniu token error");
                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.AWS_Image_Error);
                    uploadListenerOnFailed();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SobrrMessageBanner.showErrorBanner(SobrrErrorType.AWS_Image_Error);
                uploadListenerOnFailed();
            }
        }
    }

    private void startUploadingToQiniu() {
        // A bitmap takes precedence over a file. The bitmap is reset after a successful upload
        // and when a file upload is requested; the file is never reset.
        if (toBeUploadedBitmap != null) {
            uploadBitmapToQiniu();
        } else {
            uploadFileToQiniu();
        }
    }

    private void startUploadingToS3() {
        if (toBeUploadedBitmap != null) {
            uploadBitmapToS3();
        } else {
            uploadFileToS3();
        }
    }

    private void uploadBitmapToQiniu() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG at quality 100 is written into memory, so the whole encoded image is held as a byte
        // array.
        toBeUploadedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        uploadToQiniu(outputStream.toByteArray(), uploadToken, getFileName(), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // The returned key is the generated file name, and it is combined with the bucket
                // into the success URL.
                if (info.isOK()) uploadListenerOnSuccess(NetworkUtil.getQiniuUrl(uploadBucket, key));
                else {
                    // Bitmap failures show the banner here, while file failures fail the listener
                    // without one.
                    uploadListenerOnFailed();
                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.AWS_Image_Error);
                }
            }
        });
    }

    private void uploadBitmapToS3() {
        uploadToS3(toBeUploadedBitmap, uploadBucket, getFileName(), new SobrrResponseHandler() {
            @Override
            public void handleS3(PutObjectResult putObjectResult, String responseMsg) {
                // Succeeds only when both the put result and the message are present, and the
                // message is passed on as the path.
                if (putObjectResult != null && responseMsg != null
                        ) uploadListenerOnSuccess(responseMsg);
                else {
                    uploadListenerOnFailed();
                    SobrrMessageBanner.showErrorBanner(SobrrErrorType.AWS_Image_Error);
                }
            }
        });
    }

    private void uploadFileToQiniu() {
        uploadToQiniu(toBeUploadedFile, uploadToken, getFileName(), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) uploadListenerOnSuccess(NetworkUtil.getQiniuUrl(uploadBucket, key));
                else uploadListenerOnFailed();
            }
        });
    }

    private void uploadFileToS3() {
        uploadToS3(toBeUploadedFile, uploadBucket, getFileName(), new SobrrResponseHandler() {
            @Override
            public void handleS3(PutObjectResult putObjectResult, String responseMsg) {
                if (putObjectResult != null && responseMsg != null
                        ) uploadListenerOnSuccess(responseMsg);
                else uploadListenerOnFailed();
            }
        });
    }

    private void uploadToQiniu(byte[] bytes, String token, String key, UpCompletionHandler handler) {
        NetworkUtil.uploadToQiniu(bytes, token, key, handler);
    }

    private void uploadToQiniu(File file, String token, String key, UpCompletionHandler handler) {
        NetworkUtil.uploadToQiniu(file, token, key, handler);
    }

    private void uploadToS3(Bitmap bitmap, String uploadBucket, String fileName, SobrrResponseHandler handler) {
        NetworkUtil.uploadBitmapToS3(bitmap, uploadBucket, fileName, handler);
    }

    private void uploadToS3(File file, String uploadBucket, String fileName, SobrrResponseHandler handler) {
        NetworkUtil.uploadToS3(file, uploadBucket, fileName, handler);
    }

    /**
     * The bitmap reference is dropped only on success; after a failure it stays set and still
     * takes precedence over any file.
     */
    private void uploadListenerOnSuccess(String path) {
        //clean tmp memory
        if (toBeUploadedBitmap != null) toBeUploadedBitmap = null;
        if (uploadFileListener != null) uploadFileListener.onSuccess(path);
    }

    private void uploadListenerOnFailed() {
        if (uploadFileListener != null) uploadFileListener.onFailed();
    }

    private String getBucket() {
        // Vibe, Profile, Audio and Video each map to a fixed bucket name; any other type leaves it
        // empty, which fails the token lookup.
        String bucket = "";
        switch (uploadType) {
            case Vibe:
                bucket = "vibing";
                break;
            case Profile:
                bucket = "profpic";
                break;
            case Audio:
                bucket = "voice";
                break;
            case Video:
                bucket = "voice";
                break;
        }
        return bucket;
    }

    /**
     * Builds a fresh UUID name on every call: .m4a for Audio, .mp4 for Video, and .jpeg for
     * everything else, including file uploads of other types.
     */
    private String getFileName() {
        String fileName = "";
        if (uploadType == UploadType.Audio) {
            fileName = SobrrConstants.UUID() + ".m4a";
        } else if (uploadType == UploadType.Video) {
            fileName = SobrrConstants.UUID() + ".mp4";
        } else {
            fileName = SobrrConstants.UUID() + ".jpeg";
        }
        return fileName;
    }
}
