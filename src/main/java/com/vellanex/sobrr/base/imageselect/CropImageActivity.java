/*
 * Reads the source path, the output size and the output Uri from the intent, decodes the image
 * near the output size and hands it to CropImageLayout. The confirm button appears only once that
 * succeeds, and it calls saveCroppedImage, which crops, scales, writes the JPEG and finishes with
 * RESULT_OK. A failure while loading shows a banner and finishes cancelled, while a failure while
 * saving shows a banner and leaves the screen open so the user can try again.
 */
package com.vellanex.sobrr.base.imageselect;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.SobrrBasicActivity;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.imageselect.crop.CropImageLayout;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Square crop of the image at "image_path". On confirm, the part under the frame is scaled to
 * "outputX" x "outputY" and written as JPEG to the file Uri in MediaStore.EXTRA_OUTPUT; the result
 * is RESULT_OK with no data.
 */
public class CropImageActivity extends SobrrBasicActivity
{

    private CropImageLayout cropImageLayout;

    /**
     * Output size in pixels; both default to the device width, so without extras the result is a
     * device-wide square.
     */
    private int outputX;

    private int outputY;

    private Uri outputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        setActionBarTitle(SobrrConstants.getSobrrString(R.string.crop_image));

        String imagePath = getIntent().getStringExtra("image_path");
        outputX = getIntent().getIntExtra("outputX", SobrrConstants.getDeviceWidth());
        outputY = getIntent().getIntExtra("outputY", SobrrConstants.getDeviceWidth());
        outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        cropImageLayout = (CropImageLayout) findViewById(R.id.crop_image_layout);

        // The sample size is halved no further than the output allows, e.g. a 4000x3000 photo for
        // 1080x1080 decodes at 2000x1500, since a sample of 4 would give 1000 wide.
        Bitmap bitmap = imagePath == null ? null : ImageUtils.decodeFile(imagePath, outputX, outputY);
        // With no path, an undecodable file or no output Uri, the activity ends before the layout
        // gets a bitmap or the confirm button is shown.
        if (bitmap == null || outputUri == null)
        {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropImageLayout.setBitmap(bitmap);

        actionBarRightText.setVisibility(View.VISIBLE);
        actionBarRightText.setText(SobrrConstants.getSobrrString(R.string.confirm));
        actionBarRightText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveCroppedImage();
            }
        });
    }

    private void saveCroppedImage()
    {
        Bitmap cropped = cropImageLayout.crop();
        if (cropped == null)
        {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
            return;
        }
        // The crop may share pixels with the bitmap still on screen, so nothing is recycled here.
        Bitmap output = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);

        FileOutputStream outputStream = null;
        boolean saved = false;
        try
        {
            // The Uri's path is used as a plain file path, so the output Uri has to point to a
            // file.
            outputStream = new FileOutputStream(new File(outputUri.getPath()));
            // JPEG at quality 100; saved stays false if opening the file throws or compress
            // reports failure.
            saved = output.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed even when writing failed, before the result is decided.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Only a written file ends the activity; otherwise the banner shows and the crop stays on
        // screen.
        if (saved)
        {
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Read_Image_File_Error);
        }
    }
}
