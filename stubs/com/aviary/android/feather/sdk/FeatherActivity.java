// Stand-in for the Aviary photo editor screen (com.aviary.android.feather.sdk.FeatherActivity).
// It edits nothing: the image given as the intent data is copied to the Uri in MediaStore.EXTRA_OUTPUT
// and handed back with RESULT_OK, the output Uri as the result data and "aviary_available" true.
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

    private static final String TAG = "FeatherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri input = getIntent().getData();
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) {
            output = input;
        }
        if (input == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            if (!input.equals(output)) {
                copy(input, output);
            }
        } catch (IOException e) {
            Log.e(TAG, "could not copy the image to the output", e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.setData(output);
        result.putExtra("aviary_available", true);
        setResult(RESULT_OK, result);
        finish();
    }

    private void copy(Uri from, Uri to) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = isFile(from) ? new FileInputStream(new File(from.getPath())) : getContentResolver().openInputStream(from);
            out = isFile(to) ? new FileOutputStream(new File(to.getPath())) : getContentResolver().openOutputStream(to);
            if (in == null || out == null) {
                throw new IOException("cannot open " + (in == null ? from : to));
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /** The callers pass both file Uris and bare paths (Uri.parse of an absolute path). */
    private static boolean isFile(Uri uri) {
        return uri.getScheme() == null || "file".equals(uri.getScheme());
    }
}
