/*
 * Scales the image down to fit the requested size, saves it as a JPEG in the cache and finishes at
 * once, with no crop window, unlike the library's screen.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * STAND-IN for the cropper library's crop screen (see CropImage): scales the source image to fit
 * the requested size, writes it as JPEG into the cache and returns it as the ActivityResult.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra(CropImage.EXTRA_TITLE)) {
            setTitle(intent.getCharSequenceExtra(CropImage.EXTRA_TITLE));
        }
        CropImage.ActivityResult result;
        try (InputStream in = getContentResolver().openInputStream((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int width = intent.getIntExtra(CropImage.EXTRA_WIDTH, bitmap.getWidth());
            int height = intent.getIntExtra(CropImage.EXTRA_HEIGHT, bitmap.getHeight());
            float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            result = new CropImage.ActivityResult(Uri.fromFile(out), null);
        } catch (Exception e) {
            result = new CropImage.ActivityResult(null, e);
        }
        // Failures also return RESULT_OK, whereas the library returns its own error result code.
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, result));
        finish();
    }
}
