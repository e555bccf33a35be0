package de.lorvenix.gba.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.WebView;

import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.WebViewJavascriptInterface;

import java.io.File;

/**
 * Links a page opens that the app does not load itself: "ext://" + URL opens the URL in another
 * app. Also hands images taken or cropped for a page back to that page.
 */
public class SpecialUrlHandler {

    static final String EXTERNAL = "ext://";

    /** What asked for the running QR scan, or null when the page did. */
    public static String lastQRActivator = null;

    public static boolean canHandle(String url) {
        // A null url is never handled.
        return url != null && url.startsWith(EXTERNAL);
    }

    /**
     * Opens the link; returns whether the page must be reloaded afterwards.
     */
    public static boolean handle(String url, String title, Activity activity, WebView view) {
        String target = StringUtils.removeStart(url, EXTERNAL);
        if (StringUtils.isNotEmpty(target)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        }
        // Never asks for a reload.
        return false;
    }

    /**
     * The image cropped after App.openImagePicker reaches the page as onImageResult(id, base64).
     */
    public static void processCameraResult(GbaApplication app, CropImage.ActivityResult result) {
        try {
            if (!result.isSuccessful()) {
                // A failed crop is rethrown so that it ends in the toast below.
                throw result.getError();
            }
            WebViewJavascriptInterface.instance.sendImageResult(new File(result.getUri().getPath()));
        } catch (Exception e) {
            // Any failure, including a missing page interface, shows only this toast.
            app.showToast(app, "Das Bild konnte nicht übernommen werden.", Gravity.CENTER);
        }
    }

    /**
     * A camera shot taken for a page reaches it like one from App.takePicture.
     */
    public static void processCameraResult(Intent data) {
        // The page's interface does the work, the same as for App.takePicture.
        WebViewJavascriptInterface.instance.processCameraResult(data);
    }
}
