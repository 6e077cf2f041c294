/*
 * Wraps one MediaRecorder for camera video capture. Calls must go in this order: init configures
 * the recorder, startRecord prepares and starts it, stopRecord stops it, and releaseRecord frees
 * it.
 */
package com.vellanex.sobrr.base.util;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public class MediaRecorderHelper {
    private enum MediaRecorderStatus {
        STATUS_INITIAL, STATUS_INITIALIZED, DataSourceConfigured, Prepared, Recording, Released, Error
    }

    /**
     * Null before init and again after releaseRecord, so every other method needs init to have run
     * first.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Guards against starting twice or stopping a recorder that never started.
     */
    public boolean isRecording = false;

    /**
     * The platform requires the setters in this order: sources before the output format, the
     * format before the encoders, and the output file before prepare. The camera is unlocked
     * before being handed over so the recorder can use it. The method returns true whenever it
     * completes.
     */
    public boolean init(File outputFile, Surface previewSurface, Camera camera) {
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }

        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();

        if(camera != null) {
            camera.unlock();
            mediaRecorder.setCamera(camera);
        }

        mediaRecorder.setPreviewDisplay(previewSurface);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setVideoFrameRate(20);
        // 8 * 1024 * 1024 = 8388608 bits per second.
        mediaRecorder.setVideoEncodingBitRate(8 * 1024 * 1024);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        return true;
    }

    public void setCamera(Camera camera) {
        mediaRecorder.setCamera(camera);
    }

    /**
     * If prepare throws IOException, the stack trace is printed and isRecording stays false, so a
     * later call tries again.
     */
    public void startRecord() {
        if (!isRecording) {
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                isRecording = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopRecord() {
        if (isRecording){
            mediaRecorder.stop();
            isRecording = false;
        }
    }

    /**
     * After this, any call other than init dereferences a null recorder.
     */
    public void releaseRecord() {
        mediaRecorder.release();
        mediaRecorder = null;
    }
}
