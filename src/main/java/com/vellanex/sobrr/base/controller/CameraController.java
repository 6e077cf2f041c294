/*
 * Starts photo capture and carries the picture through to the Aviary editor, picking one of two
 * paths from the device brand. Most devices open the app's own CameraActivity, while devices whose
 * brand string contains "HTC One" use the system image-capture intent. On that path the returned
 * bitmap is squared, scaled, written to the raw image file and opened in the editor. The host
 * activity must pass its own onActivityResult calls to onActivityResult here, which dispatches on
 * the request code. The photoSavedUri and title fields carry state between these round trips.
 */
package com.vellanex.sobrr.base.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.CameraActivity;
import com.vellanex.sobrr.base.callback.StartCameraResultListener;
import com.vellanex.sobrr.base.constants.IntentUsedConstants;
import com.vellanex.sobrr.base.constants.SobrrCameraUsedConstants;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.util.BitmapUtil;
import com.vellanex.sobrr.base.util.DeviceUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraController {

    /**
     * Launches every intent and supplies the content resolver; the launch helpers skip starting
     * intents when it is null.
     */
    private final Activity activity;
    private final StartCameraResultListener listener;
    private String title;
    /**
     * Set to the raw image file before the system capture and overwritten by successful results;
     * the editor gets it as both input data and EXTRA_OUTPUT, so edits are written back to the
     * same location.
     */
    private Uri photoSavedUri;

    public CameraController(Activity activity, StartCameraResultListener listener){
        this.activity = activity;
        this.listener = listener;
    }

    public void startCamera(String title){
        // Substring match, so any brand string containing "HTC One" (for example "HTC One M8")
        // takes the system-camera path; title is stored only on the other path.
        if(DeviceUtil.getDeviceBrand().contains("HTC One")){
            takePictureWithHtcCamera();
        }
        else{
            this.title = title;
            startCameraActivity();
        }
    }

    /**
     * Request codes not listed below fall through to the default case and are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // result of the built-in camera activity
            case SobrrCameraUsedConstants.TAKE_PHOTO_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    listener.onResultOk(data);
                    photoSavedUri = data.getData();
                }
                break;

            // result of the HTC camera
            case SobrrCameraUsedConstants.TAKE_PHOTO_WITH_HTC_CAMERA:
                // Proceeds whenever result data is present, without consulting resultCode.
                if (activity != null && data != null) {
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), data.getData());
                        Bitmap squareBitmap = BitmapUtil.cropBitMapToSquare(bitmap, true);
                        // createScaledBitmap can hand back its input when the size already
                        // matches, so the square bitmap is recycled only when a distinct scaled
                        // copy was made.
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(squareBitmap, 1080, 1080, true);
                        if(resizedBitmap != squareBitmap) {
                            squareBitmap.recycle();
                        }
                        // An IOException from decoding is only logged, so no editor opens and the
                        // listener is not called.
                        switchToAviaryActivity(resizedBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // result of the Aviary editor
            case SobrrCameraUsedConstants.PHOTO_AVIARY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    listener.onResultOk(data);
                    photoSavedUri = data.getData();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the editor restarts capture with the remembered title.
                    startCamera(title);
                }
                break;

            // back from composing a vibe
            case SobrrCameraUsedConstants.COMPOSE_VIBING_REQUEST_CODE:
                // Backing out of vibe composition reopens the editor on the last saved photo, but
                // only when Aviary is flagged available.
                if (resultCode == Activity.RESULT_CANCELED && SobrrConstants.AVIARY_AVAILABLE) {
                    backToAviaryFromComposeVibe();
                }
                break;

            default:
                break;
        }
    }

    private void startCameraActivity(){
        if(activity != null) {
            Intent intent = new Intent();
            intent.setClass(activity,CameraActivity.class);
            intent.putExtra("startCameraTitle",title);
            intent.putExtra("get_hash_tag", true);
            activity.startActivityForResult(intent, SobrrCameraUsedConstants.TAKE_PHOTO_REQUEST_CODE);
        }
    }

    private void takePictureWithHtcCamera() {
        Intent startCameraIntent = new Intent();
        startCameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        startCameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The capture intent carries no EXTRA_OUTPUT, so the photo comes back through the result
        // data; this URI is instead kept for the editor, whose input file switchToAviaryActivity
        // writes.
        File rawFileToBeSaved = new File(SobrrCameraUsedConstants.RAW_IMAGE_FILE_ABSOLUTE_NAME);
        photoSavedUri = Uri.fromFile(rawFileToBeSaved);

        if (activity != null) {
            activity.startActivityForResult(startCameraIntent, SobrrCameraUsedConstants.TAKE_PHOTO_WITH_HTC_CAMERA);
        }
    }


    // temporarily save the photo and then switch to Aviary
    private void switchToAviaryActivity(Bitmap bitmap) {
        // Stays false if the file cannot be opened, which shows an error banner and keeps the
        // editor from launching on a missing file.
        boolean isSaveCroppedPhotoToFileDone = false;
        File rawPicfile = new File(SobrrCameraUsedConstants.RAW_IMAGE_FILE_ABSOLUTE_NAME);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(rawPicfile);
            // Quality 100 keeps JPEG loss to a minimum before editing.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            isSaveCroppedPhotoToFileDone = true;

        } catch (FileNotFoundException e) {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
        }

        // The stream is closed on both the success and failure paths.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if( isSaveCroppedPhotoToFileDone && activity != null) {
            Intent newIntent = new Intent(activity, FeatherActivity.class);
            newIntent.setData(photoSavedUri);
            newIntent.putExtra("extra-api-key-secret", SobrrConstants.getSobrrString(R.string.aviary_secret_key));
            newIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoSavedUri);
            newIntent.putExtra("tools-list", IntentUsedConstants.AVIARY_TOOL_LIST);
            newIntent.putExtra("tools-vibration-disabled","disable");

            activity.startActivityForResult(newIntent, SobrrCameraUsedConstants.PHOTO_AVIARY_REQUEST_CODE);
        }
    }


    private void backToAviaryFromComposeVibe(){
        // Builds the same editor intent as switchToAviaryActivity without re-saving, so it relies
        // on the file already written at photoSavedUri.
        Intent newIntent = new Intent(activity, FeatherActivity.class);
        newIntent.setData(photoSavedUri);
        newIntent.putExtra("extra-api-key-secret", SobrrConstants.getSobrrString(R.string.aviary_secret_key));
        newIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoSavedUri);
        newIntent.putExtra("tools-list", IntentUsedConstants.AVIARY_TOOL_LIST);
        newIntent.putExtra("tools-vibration-disabled","disable");
        activity.startActivityForResult(newIntent, SobrrCameraUsedConstants.PHOTO_AVIARY_REQUEST_CODE);
    }

}
