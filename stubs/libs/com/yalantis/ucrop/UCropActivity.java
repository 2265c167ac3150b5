// Stand-in for uCrop's UCropActivity: crops the input image around its centre to the aspect ratio, scales it down to the maximum size and writes it to the output Uri.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        new Thread(() -> {
            Intent result = new Intent();
            int code;
            try {
                Uri output = crop(intent);
                // Only the output Uri is returned here, while uCrop's result also carries the
                // crop's aspect ratio, size and offset.
                result.putExtra(UCrop.EXTRA_OUTPUT_URI, output);
                code = RESULT_OK;
            } catch (Throwable e) {
                result.putExtra(UCrop.EXTRA_ERROR, e);
                code = UCrop.RESULT_ERROR;
            }
            final int resultCode = code;
            runOnUiThread(() -> {
                setResult(resultCode, result);
                finish();
            });
        }).start();
    }

    // File Uris are read and written as files, others through the content resolver.
    private InputStream open(Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri);
    }

    private Uri crop(Intent intent) throws IOException {
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        if (input == null || output == null) throw new IllegalArgumentException("input or output Uri is missing");
        Bitmap source;
        try (InputStream in = open(input)) {
            // The image is decoded as stored and is not turned by its EXIF orientation, while
            // uCrop applies that orientation before it crops.
            source = BitmapFactory.decodeStream(in);
        }
        if (source == null) throw new IOException("cannot decode " + input);
        int w = source.getWidth(), h = source.getHeight();
        float ax = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f), ay = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
        int cw = w, ch = h;
        // Without an aspect ratio the whole image is kept, while uCrop lets the user choose the
        // crop freely.
        if (ax > 0 && ay > 0) {
            if (w * ay > h * ax) cw = Math.round(h * ax / ay); else ch = Math.round(w * ay / ax);
        }
        int maxX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), maxY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        float scale = 1f;
        if (maxX > 0 && maxY > 0) scale = Math.min(1f, Math.min(maxX / (float) cw, maxY / (float) ch));
        Bitmap cropped = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cw * scale)), Math.max(1, Math.round(ch * scale)), true);
        String format = intent.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT_NAME);
        try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            scaled.compress(format != null ? Bitmap.CompressFormat.valueOf(format) : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return output;
    }
}
