/*
 * Displays a QR card, built as a MyQRCodeView centred in the background layout, and lets the
 * action bar's right icon save it to the device gallery. Saving renders the view to a bitmap and
 * inserts it into MediaStore under a fresh UUID title. It then shows a banner and asks the media
 * scanner to pick up external storage. finish turns off the exit animation and calls finish on the
 * QR view.
 */
package com.vellanex.sobrr.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.BitmapUtil;
import com.vellanex.sobrr.base.util.DeviceUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.widget.MyQRCodeView;

public class MyQRCodeActivity extends SobrrBasicActivity {

    private RelativeLayout backgroundLayout;

    private MyQRCodeView qrCodeView;

    private ProgressBar saveProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(SobrrConstants.getSobrrString(R.string.my_qrcode_title));
        initContentView();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animation ids turns off the exit transition.
        overridePendingTransition(0, 0);
        if (qrCodeView != null) {
            qrCodeView.finish();
        }
    }

    private void initContentView() {
        setContentView(R.layout.my_qrcode_layout);
        saveProgress = (ProgressBar) findViewById(R.id.save_progress);
        backgroundLayout = (RelativeLayout) findViewById(R.id.qrcode_background);
        qrCodeView = new MyQRCodeView(this, true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The card keeps its wrapped size and sits in the centre of the background layout.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        backgroundLayout.addView(qrCodeView, params);
        actionBarRightIcon.setVisibility(View.VISIBLE);
        actionBarRightIcon.setImageResource(R.drawable.save_or_download);
        actionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQRCodeCard();
            }
        });
    }

    private void saveQRCodeCard() {
        if (qrCodeView != null) {
            Bitmap bitmap = BitmapUtil.convertViewToBitmap(qrCodeView);
            // A new UUID for each save gives every stored image a distinct title.
            MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, SobrrConstants.UUID(), "sobrr");
            SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.save_qrcode_done));
            // From KitKat on, apps may not broadcast ACTION_MEDIA_MOUNTED, so a scan request for
            // the storage root is sent instead. Older versions use the mount broadcast to trigger
            // a rescan.
            if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                Uri contentUri = Uri.fromFile(Environment.getExternalStorageDirectory());
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        }
    }

}
