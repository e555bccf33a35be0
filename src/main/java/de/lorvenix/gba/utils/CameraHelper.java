package de.lorvenix.gba.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import de.lorvenix.gba.GbaApplication;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Images from camera and gallery: a new image file per shot, its path kept in Paper under the ref
 * it is for; images scaled down to fit a size and recompressed as JPEG. An instance does this for
 * the main screen's own camera and gallery requests (ref "camera").
 */
public class CameraHelper {

    /**
     * These codes tell the two results apart in onActivityResult.
     */
    public static final int REQUEST_CODE_CAMERA = 4711;
    public static final int REQUEST_CODE_GALLERY = 4712;

    static final String REF = "camera";
    /**
     * The bounding box that images are scaled down to fit; they are never scaled up.
     */
    static final int WIDTH = 1200;
    static final int HEIGHT = 900;
    static final int QUALITY = 90;

    private final Activity activity;

    public CameraHelper(Activity activity) {
        this.activity = activity;
    }

    public interface StreamProvider {
        InputStream getInputStream() throws Exception;
    }

    /**
     * A new file in the app's storage for the next image of ref; Paper.get(ref) names it from now on.
     */
    public static File createImageFile(String ref) {
        File dir = new File(GbaApplication.getInstance().getFilesDir(), "images");
        dir.mkdirs();
        // The timestamp gives each shot its own file name.
        File file = new File(dir, ref + "_" + System.currentTimeMillis() + ".jpg");
        // Overwrites the previous path, so only the newest file is found under ref.
        Paper.put(ref, file.getAbsolutePath());
        return file;
    }

    public static Intent createCameraIntent(String ref, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write to the uri and read it back.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent createGalleryIntent(String ref) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Scales the camera's image in the file down to fit width x height and recompresses it in place.
     */
    public static void processCameraResult(final File file, int width, int height, int quality) throws Exception {
        compressToFile(decodeSampledBitmapFromStream(() -> new FileInputStream(file), width, height), file, quality);
    }

    /**
     * Decodes the image, sampled down while it is at least twice the size, then scaled to fit
     * width x height.
     */
    public static Bitmap decodeSampledBitmapFromStream(StreamProvider provider, int width, int height) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = provider.getInputStream()) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sampleSize = 1;
        // For example, a 4000x3000 image with a 1200x900 box: 2000x1500 still fits twice, but
        // 1000x750 does not, so sampleSize is 2.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        // The first stream is used up, so the provider must return a fresh one on each call.
        try (InputStream in = provider.getInputStream()) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // Continuing the example: min(1200/2000, 900/1500) = 0.6, which gives 1200x900.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }

    public static void compressToFile(Bitmap bitmap, File file, int quality) throws Exception {
        // Truncates the file. This is safe for in-place use only because decoding has already
        // finished.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    public void processCameraResult(Intent data) {
        try {
            // The camera wrote to the path stored for REF by createImageFile, so the intent is not
            // used.
            processCameraResult(new File(Paper.get(REF, "")), WIDTH, HEIGHT, QUALITY);
        } catch (Exception e) {
            Log.e(CameraHelper.class.getSimpleName(), "camera image not processed", e);
        }
    }

    public void processGalleryResult(final Intent data) {
        try {
            // Each gallery pick gets a new file, and the stored path for REF moves to it.
            compressToFile(decodeSampledBitmapFromStream(() -> activity.getContentResolver().openInputStream(data.getData()), WIDTH, HEIGHT),
                    createImageFile(REF), QUALITY);
        } catch (Exception e) {
            Log.e(CameraHelper.class.getSimpleName(), "gallery image not processed", e);
        }
    }
}
