/*
 * Shows one image, read from a file path given in the intent, and sends it when the action bar's
 * right-hand text is tapped. onCreate decodes the bitmap first. It builds the layout and the click
 * handler only when decoding succeeds, so initContentView and initEvent can rely on imageBitmap
 * being set. Sending copies the file into the download directory under a time-stamped name and
 * posts a ChatImageEvent for the copy on the default EventBus.
 */
package com.vellanex.sobrr.base.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.emdir.EMConstant;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.ChatImageEvent;
import com.vellanex.sobrr.base.util.FileUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class ChatPhotoPreviewActivity extends SobrrBasicActivity {

    private ImageView imageContentView;
    private Bitmap imageBitmap;

    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an image_path extra there is nothing to show, so the activity closes before any
        // layout is set.
        imagePath = getIntent().getStringExtra("image_path");
        if (imagePath == null) {
            finish();
        } else {
            try {
                // The path is turned into a file URI for the content resolver to decode. A read
                // failure shows an error banner, closes the activity and returns early, so no
                // layout is built.
                imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse("file://" + imagePath));
            } catch (IOException e) {
                e.printStackTrace();
                SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
                finish();
                return;
            }
            setContentView(R.layout.activity_chat_photo_preview);
            initContentView();
            initEvent();
        }
    }

    private void initContentView() {
        imageContentView = (ImageView) findViewById(R.id.activity_chat_photo_preview_image);

        imageContentView.setImageBitmap(imageBitmap);

        // The inherited right-hand action bar text is reused as the send control.
        actionBarRightText.setVisibility(View.VISIBLE);
        actionBarRightText.setText(getString(R.string.send));
    }

    private void initEvent() {
        actionBarRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(imagePath)) {
                    File file = new File(imagePath);
                    // The extension is taken from the last dot of the source name, so photo.jpg
                    // becomes ChatSendImage followed by the current milliseconds and then .jpg.
                    File saveFile = new File(EMConstant.DOWNLOAD_FILE_PATH, "ChatSendImage" + System.currentTimeMillis() + file.getName().substring(file.getName().lastIndexOf(".")));

                    boolean isSaved = FileUtil.copyFile(file, saveFile);
                    // The event carries the copy's absolute path and an empty second argument. On
                    // a failed copy nothing is posted and any partial copy is removed.
                    if (isSaved) {
                        EventBus.getDefault().post(new ChatImageEvent(saveFile.getAbsolutePath(), ""));
                    } else {
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                    }

                    // RESULT_OK is set whether or not the copy succeeded.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

}
