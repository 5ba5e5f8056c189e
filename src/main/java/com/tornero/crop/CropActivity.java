/*
 * A short-lived screen that launches a content picker when it is first created. When the pick
 * comes back it decodes the picture, crops it and writes it as a JPEG, then finishes with one of
 * three results: RESULT_OK with the file's Uri, RESULT_CANCELED, or the error code with the
 * exception. The caller chooses which background file is written through the extra that
 * CropUtils.start sets.
 */
package com.tornero.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.tornero.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks for a picture, crops it about its centre to the screen's aspect ratio and saves it as the
 * call or PIN-screen background file.
 */
public class CropActivity extends Activity {
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker is launched only on first creation. After a recreation the picker was already
        // started, and its result still arrives in onActivityResult.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no Uri, ends the screen without writing any
        // file.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
        } else {
            boolean forCall = getIntent().getBooleanExtra(CropUtils.EXTRA_FOR_CALL, false);
            File file = forCall ? AppUtils.getCallBgFile(this) : AppUtils.getPwdBgFile(this);
            try {
                saveCropped(data.getData(), file);
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            } catch (IOException e) {
                // The IOException itself travels as a serializable extra, and
                // CropUtils.getActivityResult casts it back to an Exception.
                setResult(CropUtils.CROP_ERROR_RESULT_CODE, new Intent().putExtra(CropUtils.EXTRA_ERROR, e));
            }
        }
        finish();
    }

    private void saveCropped(Uri source, File file) throws IOException {
        Bitmap picture;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            picture = BitmapFactory.decodeStream(in);
        }
        // decodeStream gives null for data that is not an image. That null becomes the IOException
        // that is reported back as the error result.
        if (picture == null) {
            throw new IOException("The picture can't be read: " + source);
        }
        DisplayMetrics screen = getResources().getDisplayMetrics();
        int width = picture.getWidth();
        int height = picture.getHeight();
        // The side that is too long for the screen's shape is trimmed evenly at both ends.
        if ((long) width * screen.heightPixels > (long) height * screen.widthPixels) {
            // Example: a 900x300 picture on a 1080x1920 screen is wider than the screen's shape,
            // so width becomes 300*1080/1920 = 168 and height stays 300. The long casts keep the
            // products from overflowing int.
            width = (int) ((long) height * screen.widthPixels / screen.heightPixels);
        } else {
            height = (int) ((long) width * screen.heightPixels / screen.widthPixels);
        }
        // The offsets centre the window; in the example, x = (900-168)/2 = 366 and y = 0. Math.max
        // keeps a very thin picture from giving a zero-length side, which createBitmap rejects.
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                (picture.getHeight() - height) / 2, Math.max(width, 1), Math.max(height, 1));
        try (OutputStream out = new FileOutputStream(file)) {
            // The JPEG is written at quality 90, and the FileOutputStream replaces any earlier
            // background in the same file.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
