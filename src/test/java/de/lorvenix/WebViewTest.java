/*
 * Tests the chat web page and the native features its scripts reach. openChat starts the app with
 * the settings book pointing at a fixed host, selects the Chat component and keeps its WebView.
 * The tests call the page's WebViewClient, WebChromeClient and the WebViewJavascriptInterface
 * instance directly. They then feed the matching activity results into the main screen and read
 * what the page got from the last loaded javascript: URL. The last two tests start their own
 * screens without the chat.
 */
package de.lorvenix;

import static de.lorvenix.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.PageLoadFinishedEvent;
import de.lorvenix.gba.WebViewJavascriptInterface;
import de.lorvenix.gba.component.chat.ChatFragment;
import de.lorvenix.gba.component.map.MapLinkActivity;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.gba.utils.CameraHelper;

import io.paperdb.Paper;

import java.io.File;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewTest {

    MainActivity3 main;
    WebView page;

    /** Starts the app with a trusted server and opens the chat. */
    void openChat() throws Exception {
        AppDriver.serve();
        // Written before start, so the chat loads from this host rather than from the local
        // server.
        Paper.book("settings").write("trusted_server", "http://trusted.invalid/");
        main = AppDriver.start(new Intent()).get();
        GbaApplication.getInstance().getEventBus().post(new SelectComponentEvent("Chat"));
        // The test waits until the content fragment has become the chat.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ChatFragment);
        page = ((ChatFragment) main.getFragmentManager().findFragmentById(R.id.content_frame)).getWebView();
    }

    void grant(String... permissions) {
        shadowOf(main.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void theChatPageIsConfigured() throws Exception {
        openChat();
        // Created after openChat, so it only sees events caused by this test's own calls.
        AppDriver.Recorder recorder = new AppDriver.Recorder();
        WebViewClient client = shadowOf(page).getWebViewClient();

        // The page URL is the configured host followed by chat/chat1.
        assertEquals("http://trusted.invalid/chat/chat1", shadowOf(page).getLastLoadedUrl());
        String deviceId = GbaApplication.getInstance().getDeviceUuid();
        // Each host gets its own cookies: the local server gets a connect token and the configured
        // host a web token, each with the app and device ids.
        assertEquals("appId=t; deviceId=" + deviceId + "; connectToken=ct", CookieManager.getInstance().getCookie(AppDriver.server.url()));
        assertEquals("deviceId=" + deviceId + "; appId=t; webToken=wt", CookieManager.getInstance().getCookie("http://trusted.invalid/"));
        WebSettings settings = page.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getBuiltInZoomControls());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(shadowOf(page).getJavascriptInterface("App") instanceof WebViewJavascriptInterface);

        // Requests for jQuery and jQuery Mobile files on a host that does not resolve are answered
        // locally, with the matching MIME type.
        WebResourceResponse jquery = client.shouldInterceptRequest(page, "https://cdn.invalid/js/jquery-2.2.0.min.js");
        assertEquals("application/javascript", jquery.getMimeType());
        assertTrue(IOUtils.toString(jquery.getData(), "UTF-8").contains("jQuery v2.2.0"));
        assertEquals("text/css", client.shouldInterceptRequest(page, "https://cdn.invalid/jquery.mobile-1.4.5.min.css").getMimeType());

        client.onPageFinished(page, "http://trusted.invalid/chat/chat1");
        // A finished page posts its URL in a PageLoadFinishedEvent.
        assertEquals("http://trusted.invalid/chat/chat1", recorder.last(PageLoadFinishedEvent.class).url);
        // A load error replaces the page with a bundled asset page.
        client.onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", "http://trusted.invalid/chat/chat1");
        assertEquals("file:///android_asset/Verbindungsprobleme.html", shadowOf(page).getLastLoadedUrl());

        assertFalse(client.shouldOverrideUrlLoading(page, "https://example.org/a"));
        assertTrue(client.shouldOverrideUrlLoading(page, "ext://https://example.org/b"));
        assertEquals(Uri.parse("https://example.org/b"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void backGoesBackInThePageFirst() throws Exception {
        openChat();
        // Two history entries let the page go back once.
        shadowOf(page).pushEntryToHistory("http://trusted.invalid/chat/chat1");
        shadowOf(page).pushEntryToHistory("http://trusted.invalid/chat/other");

        // The first back press is spent inside the page, so the chat stays on top of the back
        // stack.
        main.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals("chat1", MainScreenTest.topOfBackStack(main));
        // The second press leaves the chat, and the map component map1 comes back on top.
        main.onBackPressed();
        waitFor(() -> "map1".equals(MainScreenTest.topOfBackStack(main)));
    }

    @Test
    public void aPictureTakenForThePageReachesItWithItsId() throws Exception {
        openChat();
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The page asks for a photo for its element foto1; the camera is started for result, and
        // the target path is read from Paper under webview.
        WebViewJavascriptInterface.instance.takePicture("foto1");
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8111, camera.requestCode);
        // The test writes a 1800 by 1200 image as the camera's output.
        AppDriver.image(new File((String) Paper.get("webview")), 1800, 1200);
        main.onActivityResult(8111, Activity.RESULT_OK, null);

        String call = shadowOf(page).getLastLoadedUrl();
        assertTrue(call.startsWith("javascript:onImageResult('foto1', '"));
        // Splitting the call on single quotes gives "javascript:onImageResult(", "foto1", ", " and
        // then the Base64 data, so index 3 holds the JPEG.
        byte[] jpeg = android.util.Base64.decode(call.split("'")[3], 0);
        // The 1200-pixel height arrives as 600.
        assertEquals(600, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());

        // Clearing the last URL makes sure the next assertion sees a new call.
        page.loadUrl("about:blank");
        // Result 8112 with an empty intent also answers the page, still under the id foto1 from
        // the earlier request.
        main.onActivityResult(8112, Activity.RESULT_OK, new Intent());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:onImageResult('foto1', '"));
    }

    @Test
    public void aPickedImageIsCroppedForThePage() throws Exception {
        openChat();
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = AppDriver.image(new File(main.getCacheDir(), "picked.jpg"), 1800, 1200);

        WebViewJavascriptInterface.instance.openImagePicker("bild7");
        // The picker starts with request 200; its result is handed to a cropper started with 203.
        assertEquals(200, shadowOf(main).getNextStartedActivityForResult().requestCode);
        main.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        // The cropper really runs with the intent the app built, and its result intent goes back
        // to the main screen.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        main.onActivityResult(203, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        String call = shadowOf(page).getLastLoadedUrl();
        assertTrue(call.startsWith("javascript:onImageResult('bild7', '"));
        byte[] jpeg = android.util.Base64.decode(call.split("'")[3], 0);
        // The 1800-pixel width arrives as 900.
        assertEquals(900, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void scannedCodesAndChosenFilesReachThePage() throws Exception {
        openChat();
        // Activity checking is on only while the scanner is opened, and is turned off again before
        // the file chooser part.
        shadowOf(main.getApplication()).checkActivities(true);
        WebViewJavascriptInterface.instance.openCodeScanner();
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(main).getNextStartedActivity().getAction());
        // The scan result carries a format and a text, which reach onScanResult in that order.
        main.onActivityResult(49374, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", "Hallo").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        waitFor(() -> "javascript:onScanResult(\"QR_CODE\", \"Hallo\")".equals(shadowOf(page).getLastLoadedUrl()));
        shadowOf(main.getApplication()).checkActivities(false);

        Uri[][] chosen = new Uri[1][];
        // The chooser callback keeps whatever URIs the page would receive.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, null);
        assertEquals(2333, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // A single picked URI comes back as a one-element array.
        main.onActivityResult(2333, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, chosen[0]);

        WebViewJavascriptInterface.instance.openAttachmentPicker();
        // The attachment picker uses its own request code, 2334, next to the chooser's 2333.
        assertEquals(2334, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void geolocationIsAllowedOnceLocationIsGranted() throws Exception {
        openChat();
        boolean[] allowed = new boolean[2];

        // Without location access the prompt is not allowed yet, and a permission request with
        // 9865 is made.
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        assertEquals(9865, shadowOf(main).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The granted result answers the waiting prompt with allow true.
        main.onRequestPermissionsResult(9865, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);

        // Once the permission is held, a prompt for a new origin is allowed right away.
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://b", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[1]);
    }

    @Test
    public void aLinkOpensInItsOwnScreen() {
        // The link and title extras are all the screen is given.
        MapLinkActivity screen = Robolectric.buildActivity(MapLinkActivity.class,
                new Intent().putExtra("link", "https://example.org/p").putExtra("title", "Seite")).setup().get();

        assertEquals("Seite", screen.getTitle().toString());
        // The WebView is the content view's first child.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/p", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theMainScreensOwnCameraAndGalleryResultsAreScaled() throws Exception {
        main = AppDriver.start();
        // A 2400 by 1800 image at the camera file path ends up 1200 pixels wide when read back
        // from the path under the Paper key camera.
        AppDriver.image(CameraHelper.createImageFile("camera"), 2400, 1800);
        main.onActivityResult(CameraHelper.REQUEST_CODE_CAMERA, Activity.RESULT_OK, null);
        assertEquals(1200, BitmapFactory.decodeFile(Paper.get("camera")).getWidth());

        File picked = AppDriver.image(new File(main.getCacheDir(), "g.jpg"), 900, 1800);
        // A gallery pick of 900 by 1800 is stored under the same key and ends up 900 pixels high.
        main.onActivityResult(CameraHelper.REQUEST_CODE_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(900, BitmapFactory.decodeFile(Paper.get("camera")).getHeight());
    }
}
