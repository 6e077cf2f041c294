/*
 * Fragment that shows a square live camera preview and turns a taken or picked photo into an
 * edited square bitmap for an ImageListener. The camera is opened in onResume and released in
 * onPause. The shutter passes JPEG data to a CaptureCallback, and deliverBitmap hands a bitmap to
 * saveAndEdit, which opens the FeatherActivity editor (request 2). The selector starts a picker
 * (request 1), then a square crop (request 4) written to the capture file, which loadImageFile
 * scales and passes to saveAndEdit. The edited result is scaled to cropSize and delivered by
 * onBitmapReady, while awaitingResult and isActive decide whether a pause counts as a cancel.
 */
package com.vellanex.sobrr.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.SobrrApp;
import com.vellanex.sobrr.imageselect.CropImageActivity;
import com.vellanex.sobrr.imageselect.ImageSelectActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.ApiClient;
import unnamed.AppState;
import unnamed.BitmapUtils;
import unnamed.CaptureCallback;
import unnamed.ErrorMessage;
import unnamed.FontManager;
import unnamed.ImageCategory;
import unnamed.ImageDecoder;
import unnamed.ImageListener;
import unnamed.ImagePaths;
import unnamed.RecommendedCallback;
import unnamed.ResourceUtils;
import unnamed.ToastUtils;

/**
 * As a sensor listener it only turns accelerometer readings into the public isLevel and isTilted
 * flags.
 */
public class SobrrCamera extends Fragment implements SensorEventListener{
    @InjectView(R.id.camera_preview_frame) FrameLayout previewFrame;
    @InjectView(R.id.camera_shutter) Button cameraShutter;
    @InjectView(R.id.camera_switch_button) ImageButton cameraSwitch;
    @InjectView(R.id.photo_selector) Button photoSelector;

    /**
     * The open camera or null; startPreview opens it and stopPreview releases it and sets it back
     * to null.
     */
    Camera camera;
    /**
     * A new preview view is added to previewFrame on each start and removed on each stop.
     */
    SobrrPreview preview;
    String imagePath;
    /**
     * Side length of the square the crop screen produces and loadImageFile scales to.
     */
    public int outputSize=1080;
    /**
     * File Uri of the capture path, used as the crop output and as both editor input and output
     * when saveAndEdit gets a null bitmap.
     */
    private Uri outputUri;
    SensorManager sensorManager;

    /**
     * Side length of the delivered bitmap after editing, for example 1080 by 1080 edited becomes
     * 640 by 640.
     */
    int cropSize = 640;
    public int cameraId;
    /**
     * Static, so every instance of this fragment shares it; the shutter only calls takePicture
     * while it is true, and it turns true only after a preview has been added.
     */
    public static boolean cameraReady = false;
    /**
     * Cleared once a bitmap is delivered or the capture is cancelled, so later pauses report no
     * cancel.
     */
    boolean isActive = true;
    /**
     * True while a picker, crop or edit screen started by this fragment is open, so that the
     * pause it causes is not reported as a cancel.
     */
    boolean awaitingResult = false;
    int cameraCount;
    /**
     * Values under 1.5 make onCreateView tighten the shutter and selector margins.
     */
    float screenAspect =ResourceUtils.getScreenAspect();
    /**
     * With isTilted, set from the accelerometer x value; both are false when x is above 4.
     */
    public boolean isLevel = false;
    ImageListener listener;
    public boolean isTilted = false;
    /**
     * Read only in onCreateView, so setShowRecommended must be called before the view is created.
     */
    private boolean showRecommended = false;
    SpannableString titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Without this the fragment gets no onPrepareOptionsMenu or onOptionsItemSelected calls.
         setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sobrr_camera, container, false);
        ButterKnife.inject(this,view);
        sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);

        // Makes the preview frame square, with each side equal to the screen width.
        RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams)previewFrame.getLayoutParams();
        previewParams.width = ResourceUtils.getScreenWidth();
        previewParams.height = previewParams.width;

        previewFrame.setLayoutParams(previewParams);
        cameraShutter = (Button)view.findViewById(R.id.camera_shutter);
        photoSelector = (Button)view.findViewById(R.id.photo_selector);
        if(showRecommended){
            loadRecommendedImages();
        }
        if(screenAspect<1.5){
            adjustControlMargins();
        }
        // cameraId restarts at 0 on every view creation, whichever camera was active before.
        cameraCount=Camera.getNumberOfCameras();
        cameraId = 0;
        outputUri = createOutputUri();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The drawer stays locked from onStart until the matching unlock in onStop.
        if (this.getActivity() instanceof MainActivity) {
            ((MainActivity)this.getActivity()).lockDrawer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.getActivity() instanceof MainActivity) {
            ((MainActivity)this.getActivity()).unlockDrawer();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so no readings arrive while the fragment is
        // paused.
        Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL);

        // The camera is reopened on every resume because onPause releases it; Camera.open fails
        // while another holder keeps it.
        startPreview();

        if (AppState.currentActivity instanceof MainActivity) {
            ((MainActivity) AppState.currentActivity).backEnabled = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera is released before the cancel check runs.
        stopPreview();

        // Reports a cancel only if no bitmap was delivered, the capture was not already
        // cancelled, and no picker, crop or edit screen is open.
        if (listener!=null && isActive && !awaitingResult) {
            listener.onCaptureCancelled();
        }

        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Called when sensor value have changed
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Example: x of 2.0 means level, x of -6.0 means tilted, and x of 5.0 leaves both flags
        // false.
        if( x <= 4.0 && x >= -4.0){
            isLevel = true;
            isTilted = false;

        }
        else if(x < -4.0){
            isTilted = true;
            isLevel = false;
        }
        else{
            isTilted = false;
            isLevel = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Called when sensor accuracy have changed
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home cancels the capture; other items return false so the host can handle them.
        switch(item.getItemId()){
            case android.R.id.home:
                cancelCapture();
                return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu keeps any other items off the camera screen.
        menu.clear();

        // A null activity or action bar raises a NullPointerException here, and the catch logs
        // which one was null.
        try{
            getActivity().getActionBar().setTitle(titleText);
        } catch (NullPointerException e)
        {
            if (getActivity() == null)
                Log.e("action bar set title","Sobrr camera getActivity() is null");
            else
                if (getActivity().getActionBar() == null)
                    Log.e("action bar set title","Sobrr camera getActionBar() is null");
        }

        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Always the same capture file, so the crop step writes to it and onBitmapReady deletes it.
     */
    private Uri createOutputUri(){
        File file = new File(ImagePaths.CAPTURE_PATH);
        return Uri.fromFile(file);
    }

    /**
     * Sets a 10 pixel top margin on both the shutter and the selector.
     */
    private void adjustControlMargins() {
        RelativeLayout.LayoutParams shutterParams = (RelativeLayout.LayoutParams)cameraShutter.getLayoutParams();
        shutterParams.topMargin = 10;
        cameraShutter.setLayoutParams(shutterParams);
        RelativeLayout.LayoutParams selectParams = (RelativeLayout.LayoutParams)photoSelector.getLayoutParams();
        selectParams.topMargin = 10;
        photoSelector.setLayoutParams(selectParams);
    }

    public void setListener(ImageListener listener){
        this.listener=listener;
    }

    /**
     * Every activity this fragment starts for a result sets the flag, so the pause it causes is
     * not treated as a cancel; onActivityResult clears it again.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        awaitingResult = true;
    }

    /**
     * Stores the title and wraps it in a span using the app font over its whole length; an empty
     * title gets no span.
     */
    public void setTitle2(String title)
    {
        imagePath=title;
        titleText = new SpannableString(imagePath);
        if (titleText.length()>0) {
            titleText.setSpan(new CustomTypefaceSpan("", FontManager.getTypeface()), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    public void setShowRecommended(boolean flag) {

        showRecommended=flag;

    }

    /**
     * The camera is released before the picker opens, and onResume reopens it on return.
     */
    @OnClick(R.id.photo_selector)
    public void startPhotoSelector(Button selector) {
        stopPreview();
        Intent intent = new Intent();
        intent.setClass(getActivity(), ImageSelectActivity.class);
        // request code 1: pick image
        startActivityForResult(intent,1);
    }

    /**
     * A non-null bitmap is saved as a JPEG at top quality to the save path and the editor opens on
     * that file; a null bitmap opens the editor on the capture file instead. If the save file
     * cannot be opened a toast is shown and no editor starts.
     */
    private void saveAndEdit(final Bitmap bitmap) {
        if (bitmap!=null) {
            File output = new File(ImagePaths.SAVE_PATH);
            FileOutputStream fout = null;
            boolean saved=true;
            try {
                fout= new FileOutputStream(output);
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,fout);
            } catch (FileNotFoundException e) {
                ToastUtils.show(ErrorMessage.Read_Image_File_Error);
                saved=false;
            }

            // The stream is closed whether or not the compression finished.
            if(fout!=null){
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(saved){
                Intent intent = new Intent(SobrrApp.getContext(),FeatherActivity.class);
                Uri uri = Uri.parse(output.getAbsolutePath());
                intent.setData(uri);

                intent.putExtra("extra-api-key-secret", ResourceUtils.getString(R.string.aviary_secret_key));
                // Limits the editor to these six tool groups.
                intent.putExtra("tools-list", new String[]{ "EFFECTS", "DRAW", "ENHANCE", "FOCUS" , "LIGHTING","ORIENTATION"});
                intent.putExtra("tools-vibration-disabled", "disable");
                intent.putExtra("output", Uri.parse(output.getAbsolutePath()));

                // request code 2: edit image
                startActivityForResult(intent,2);
                AppState.needsRefresh = true;
            }

        }else{
            Intent intent = new Intent(SobrrApp.getContext(),FeatherActivity.class);
            intent.setData(outputUri);

            intent.putExtra("extra-api-key-secret", ResourceUtils.getString(R.string.aviary_secret_key));
            intent.putExtra("tools-list", new String[]{ "EFFECTS", "DRAW", "ENHANCE", "FOCUS" , "LIGHTING","ORIENTATION"});
            intent.putExtra("tools-vibration-disabled", "disable");
            intent.putExtra("output", outputUri);

            // request code 2: edit image
            startActivityForResult(intent,2);
            AppState.needsRefresh = true;
        }
    }

    /**
     * Asks for a 1:1 crop scaled to outputSize on both sides; with return-data false the result is
     * written to outputUri rather than returned in the intent.
     */
    private void startCropActivity(String imagePath ){

        Intent intent = new Intent(getActivity(),CropImageActivity.class);
        intent.putExtra("image_path",imagePath);
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("scale",	true);

        intent.putExtra("return-data",false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        // request code 4: crop image
        startActivityForResult(intent,4);
    }

    /**
     * Fetches the recommended category through ApiClient, and RecommendedCallback handles the
     * reply.
     */
    private void loadRecommendedImages() {
        StringBuilder sb = new StringBuilder();

        ApiClient.fetchImages(ImageCategory.Recommended, new RecommendedCallback(this, sb));
    }

    /**
     * Decodes the file within screen bounds, normalizes it, scales it to an exact outputSize
     * square and passes it to saveAndEdit; any exception only shows a toast. createScaledBitmap
     * sets exact sizes, so a non-square decode is stretched to 1080 by 1080.
     */
    private void loadImageFile(String imagePath){
        Bitmap bitmap;
        try {
            bitmap = ImageDecoder.decodeFile(imagePath, ResourceUtils.getScreenWidth(), ResourceUtils.getScreenHeight());
            bitmap = BitmapUtils.normalize(bitmap, false);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, outputSize, outputSize, true);
            // createScaledBitmap can return the source itself when the size already matches, and
            // recycling it then would destroy the result.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }

            saveAndEdit(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(ErrorMessage.Read_Image_File_Error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every result, cancels included.
        awaitingResult = false;

        AppState.needsRefresh = true;
        String filepath;
        // A result other than OK only resets the flags, and the preview comes back through
        // onResume.
        if(resultCode== FragmentActivity.RESULT_OK){
            switch(requestCode){
                case 1: // pick image
                    filepath = data.getStringExtra("image_path");
                    // If the crop screen cannot start, the picked file is loaded directly and the
                    // crop step is skipped.
                    try {
                        startCropActivity(filepath);
                    }catch (Exception e){
                        e.printStackTrace();
                        loadImageFile(filepath);
                    }
                    break;

                case 4: // crop image
                    if(resultCode== FragmentActivity.RESULT_OK){
                        // The crop step wrote its output to outputUri, which points at this
                        // capture path.
                        String imagePath = ImagePaths.CAPTURE_PATH;
                        loadImageFile(imagePath);
                    }
                    break;
                case 2: // edit image
                    Uri uri = data.getData();
                    try {
                        // Reads the edited image from a file Uri rebuilt out of the returned Uri's
                        // path.
                        Bitmap editedBitmap = MediaStore.Images.Media.getBitmap(SobrrApp.getContext().getContentResolver(),Uri.parse("file://"+uri.getPath()));
                        // Example: a 1080 by 1080 edit becomes 640 by 640, and the original is
                        // recycled only when a new bitmap was made.
                        Bitmap scaled = Bitmap.createScaledBitmap(editedBitmap,cropSize,cropSize,true);
                        if (scaled != editedBitmap){
                            editedBitmap.recycle();
                            editedBitmap = scaled;
                        }

                        onBitmapReady(editedBitmap);

                    } catch (IOException e) {
                        e.printStackTrace();
                        ToastUtils.show(ErrorMessage.Read_Image_File_Error);
                    }
                    break;
                default:
            }
        }

    }

    @OnClick(R.id.camera_switch_button)
    public void switchButtonClicked(ImageButton button){
        switchCamera();
    }


    /**
     * Returns null when opening or rotating fails, for example when the camera is busy, and the
     * exception is only printed.
     */
    private Camera openCamera(){
        Camera camera=null;
        try{
            camera = Camera.open(cameraId);
            // Any orientation other than landscape rotates the preview 90 degrees.
            if(getActivity().getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE){
                camera.setDisplayOrientation(90);
            }else{
                camera.setDisplayOrientation(0);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return camera;
    }

    private void switchCamera(){
            // Alternates cameraId between 0 and 1.
            if(cameraId==0){
                cameraId=1;
            }else{
                cameraId=0;
            }

            // openCamera already catches its own errors, so this catch covers the rest of the
            // restart and refreshes the host on failure.
            try{
                stopPreview();
                startPreview();
            }catch(Exception e){
                e.printStackTrace();
                refreshHost();
            }
    }

    @OnClick(R.id.camera_shutter)
    public void cameraShutterClicked(Button button){
        // Disabled at once to block repeat taps; if the camera is not ready the shutter stays
        // disabled until the next startPreview.
        cameraShutter.setEnabled(false);
        CaptureCallback callback = new CaptureCallback(this);

        if(cameraReady)
        {
            // The third argument of takePicture is the callback that receives the JPEG data.
            camera.takePicture(null, null, callback);
        }
    }

    /**
     * Ends the capture: stops the camera, gives the bitmap to the listener if one is set, and
     * marks the fragment inactive so onPause reports no cancel. It then deletes the temporary
     * capture file.
     */
    private void onBitmapReady(Bitmap bitmap){
        stopPreview();
        if (listener!=null){
            listener.onBitmapReady(bitmap);
        }

        isActive = false;

        File file = new File(ImagePaths.CAPTURE_PATH);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Static entry that lets callers outside this class reach the private saveAndEdit; a null
     * bitmap makes the editor open on the capture file.
     */
    public static void deliverBitmap(SobrrCamera fragment, Bitmap bitmap) {
        fragment.saveAndEdit(bitmap);
    }

    /**
     * If openCamera returns null, no preview is added, cameraReady stays false and the shutter
     * stays disabled.
     */
    private void startPreview(){
        camera = openCamera();
        if(camera!=null){
            preview = new SobrrPreview(getActivity(),camera);

            // The preview view is laid out at full screen width by full screen height inside the
            // square frame.
            FrameLayout.LayoutParams previewParam = new FrameLayout.LayoutParams(ResourceUtils.getScreenWidth(),ResourceUtils.getScreenHeight());
            previewParam.topMargin = 0;
            previewFrame.addView(preview,previewParam);

            // Moves the switch button to the front of its parent's drawing order after the new
            // preview is added.
            cameraSwitch.bringToFront();
            cameraReady=true;
            cameraShutter.setEnabled(true);

        }
    }

    private void stopPreview(){
        // The shutter and the flag are cleared before release so a tap cannot reach a released
        // camera; camera is set to null only if release did not throw.
        cameraShutter.setEnabled(false);
        cameraReady=false;
        if(camera!=null){
            try{
                camera.stopPreview();
                camera.release();
                camera=null;
            }catch(Exception e){
                e.printStackTrace();
            }
        }


        // The preview view is dropped on every stop, and startPreview builds a new one.
        previewFrame.removeView(preview);
        preview=null;
    }

    private void cancelCapture(){
        if(this.listener!=null){
            this.listener.onCaptureCancelled();
        }

        // Marked inactive so the pause that follows does not report a second cancel.
        isActive=false;
        stopPreview();
        refreshHost();
    }

    /**
     * Refreshes the main controller when hosted in MainActivity and the other controller
     * otherwise; a missing controller is skipped.
     */
    private void refreshHost(){
        if (getActivity() instanceof MainActivity) {
            if (AppState.getMainController() != null){
                AppState.getMainController().refresh();
            }
        } else {
            if (AppState.getOtherController() != null){
                AppState.getOtherController().refresh();
            }
        }
    }
}
