/*
 * Bridges the page's JavaScript, bound as "App", to native pickers, the camera and the code
 * scanner. One shared instance lives in a static field; getInstance repoints it at the latest
 * activity and WebView and registers it once on the app's event bus. The methods marked
 * @JavascriptInterface start activities for a result, and the process methods take the returned
 * Intent. They answer the page by loading a javascript: URL that calls onImageResult or
 * onScanResult, or through the WebView's stored file callback.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.SpecialUrlHandler;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewJavascriptInterface {

    /**
     * Request codes passed to startActivityForResult, so a returned result can be matched to the
     * method that started it.
     */
    public static final int FILE_CHOOSER_RESULT = 2333;
    public static final int FILE_ATTACHMENT_PICKER_RESULT = 2334;
    public static final int CAMERA_RESULT = 8111;
    // Singleton
    public static WebViewJavascriptInterface instance;
    private Activity activity;
    private WebView caller;
    private GbaApplication application;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Id from the page's last image request, echoed back in onImageResult; a new request
     * overwrites it, so only one image request is tracked at a time.
     */
    private String lastImageId;
    /**
     * Target file of the last camera capture, read back by processCameraResult.
     */
    private File lastfile;

    public static WebViewJavascriptInterface getInstance(GbaApplication app, Activity activity, WebView caller) {
        if (instance == null) {
            instance = new WebViewJavascriptInterface();
        }
        instance.setContext(app, activity, caller);

        return instance;
    }

    public void setContext(GbaApplication app, Activity activity, WebView caller) {
        this.activity = activity;
        this.caller = caller;
        this.application = app;

        // setContext runs on every getInstance call, so the check keeps the instance from being
        // registered twice and getting each event twice.
        if (!app.getEventBus().isRegistered(this)) app.getEventBus().register(this);
    }

    @JavascriptInterface
    public void takePicture(String imageId) {
        // The id is stored before the permission check; when permission is missing, only the
        // request is made and the camera is not started, so the page has to call again.
        lastImageId = imageId;
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            lastfile = CameraHelper.createImageFile("webview");

            // The camera app writes into lastfile through a FileProvider URI whose authority is
            // the package name plus .fileprovider, which has to match the provider declared for
            // the app.
            Uri uri = FileProvider.getUriForFile(activity, application.getPackageName() + ".fileprovider", lastfile);
            Intent resultIntent = CameraHelper.createCameraIntent("webview", uri);
            application.setActivityStarted(true);
            activity.startActivityForResult(resultIntent, CAMERA_RESULT);
        } else {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale), ResourceUploadFragment.CAMERA_PERMISSION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

    }

    @JavascriptInterface
    public void openImagePicker() {
        // Without an id, the picked image is reported to the page as "chat".
        openImagePicker("chat");
    }

    @JavascriptInterface
    public void openImagePicker(String imageId) {
        lastImageId = imageId;
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            application.setActivityStarted(true);
            CropImage.startPickImageActivity(activity);
        } else {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale), ResourceUploadFragment.CAMERA_PERMISSION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @JavascriptInterface
    public void openAttachmentPicker() {
        Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFileIntent.setType("*/*");
        activity.startActivityForResult(chooseFileIntent, FILE_ATTACHMENT_PICKER_RESULT);
    }

    public void processAttachmentPickerResult(Intent data) {
        try {
            // Opens and immediately closes the picked content; nothing is sent to the page, and a
            // failure is only logged.
            application.getContentResolver().openInputStream(data.getData()).close();
        } catch (Throwable t) {
            Log.e("Fehler", t.getMessage());
        }

    }

    @JavascriptInterface
    public void openCodeScanner() {
        IntentIntegrator qrScanner = new IntentIntegrator(activity);
        qrScanner.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        qrScanner.setPrompt("");
        qrScanner.setBeepEnabled(true);
        SpecialUrlHandler.lastQRActivator = null;
        qrScanner.initiateScan();
    }

    /**
     * Event bus handler for posted IntentResult objects; String.valueOf turns a null format or
     * content into "null" before quoting.
     */
    public void onEventMainThread(IntentResult scanResult) {
        // Scan values are quoted as JS string literals so their content cannot break out of the call
        caller.loadUrl("javascript:onScanResult(" + JSONObject.quote(String.valueOf(scanResult.getFormatName())) + ", "
                + JSONObject.quote(String.valueOf(scanResult.getContents())) + ")");
    }

    public void processCameraResult(Intent data) {
        try {
            // The photo is processed with the values 900, 600 and 90 before sending; if processing
            // or reading fails, no result reaches the page.
            CameraHelper.processCameraResult(lastfile, 900, 600, 90);
            sendImageResult(lastfile);
        } catch (Exception exception) {
        }
    }

    /**
     * Hands the image to the page as onImageResult(id, base64) with the id the page asked for.
     */
    public void sendImageResult(File image) throws IOException {
        // The whole file is read into memory, and Base64 makes it about a third larger, e.g. 300
        // KB becomes roughly 400 KB in the URL.
        byte[] bytes = FileUtils.readFileToByteArray(image);
        String base64EncodedData = Base64.encodeToString(bytes, Base64.DEFAULT);
        caller.loadUrl("javascript:onImageResult('" + lastImageId + "', '" + base64EncodedData + "')");
    }

    public void showFileChooser(ValueCallback<Uri[]> filePathCallback) {
        // Keeps the WebView's callback until processFileChooserResult hands it the picked URI; a
        // second chooser call before the result replaces it.
        this.filePathCallback = filePathCallback;
        Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFileIntent.setType("*/*");
        activity.startActivityForResult(chooseFileIntent, FILE_CHOOSER_RESULT);
    }

    public void processFileChooserResult(Intent data) {
        // Exactly one URI, the Intent's data, is passed back to the page.
        Uri[] dataUris = new Uri[]{data.getData()};

        filePathCallback.onReceiveValue(dataUris);
    }
}
