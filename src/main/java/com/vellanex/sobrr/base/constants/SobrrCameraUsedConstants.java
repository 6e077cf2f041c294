/*
 * Holds activity request codes, file paths and bitmap sizes for photo capture, selection, cropping
 * and editing. The three path constants are built from the application instance when the class
 * loads, so that instance must exist before this class is first used.
 */
package com.vellanex.sobrr.base.constants;

import com.vellanex.sobrr.base.util.SobrrActionUtil;

public class SobrrCameraUsedConstants {

    /**
     * The request codes here run from 1 to 9 with no value repeated, so a returning result can be
     * matched to its flow. Keep any new code distinct from these.
     */
    public static final int PHOTO_SELECTOR_REQUEST_CODE = 1;

    public static final int PHOTO_AVIARY_REQUEST_CODE = 2;

    public static final int TAKE_PHOTO_WITH_HTC_CAMERA = 3;

    public static final int CROP_PICTURE = 4;

    public static final int COMPOSE_VIBING_REQUEST_CODE = 6;

    public static final int PHOTO_SELECTOR_PREVIEW_REQUEST_CODE = 8;

    public static final int TAKE_PHOTO_WITH_NEXUS_CAMERA = 9;

    public final static int VIDEO_SELECTOR_REQUEST_CODE = 7;

    /**
     * This is the intent action string for the camera app's crop activity.
     */
    public final static String CROP_INTENT_ACTION = "com.android.camera.action.CROP";

    public final static int TAKE_PHOTO_REQUEST_CODE = 5;

    public final static String GET_HASH_TAG = "get_hash_tag";

    public static final String RAW_IMAGE_FILE_ABSOLUTE_NAME = SobrrActionUtil.getSobrrAppInstance()
            .getFilesDir()
            .getAbsolutePath()
            + "/raw.jpeg";

    public static final String INPUT_IMAGE_FILE_ABSOLUTE_NAME = SobrrActionUtil.getSobrrAppInstance()
            .getFilesDir()
            .getAbsolutePath()
            + "/output.jpeg";

    /**
     * Unlike the two paths above, this one sits under the external files directory.
     */
    public static final String PHOTO_CROPPED_IMAGE_FILE_ABSOLUTE_NAME = SobrrActionUtil.getSobrrAppInstance()
            .getExternalFilesDir(null) + "/photo_cropped.jpeg";

    /**
     * This is the longest edge in pixels: 1080 for raw bitmaps and 960 for saved ones.
     */
    public static final int RAW_BITMAP_HEIGHT_OR_WIDTH = 1080;

    public static final int SAVED_BITMAP_HEIGHT_OR_WIDTH = 960;

}
