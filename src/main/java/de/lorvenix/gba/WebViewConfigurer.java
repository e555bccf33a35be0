/*
 * Sets up a WebView for the app's pages. configureWebViewWithDefaults looks up the active network
 * and calls configureWebView with zoom and wide viewport off. configureWebView first writes
 * session cookies for the server URL and, if one is set, the trusted server, then applies the
 * WebSettings. It also installs a WebChromeClient for geolocation, file choosers and full-screen
 * views, and a WebViewClient that routes special URLs, serves bundled library files from assets
 * and reacts to load errors. It then binds the shared WebViewJavascriptInterface as "App" and
 * picks the final cache mode from the network state.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lorvenix.gba.component.ResourceUploadFragment;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewConfigurer {

    /**
     * File names matched against the end of each requested URL in shouldInterceptRequest; a match
     * is answered from the APK assets under the same name, so each entry has to exist there as an
     * asset.
     */
    static List<String> embeddedAssets = Arrays.asList("jquery.mobile-1.4.5.min.css", "jquery.mobile-1.4.5.min.js", "jquery.ui.touch-punch.min.js", "jquery-2.2.0.min.js");

    /**
     * Konfiguriert die Webansicht mit standard Einstellungen (ohne Zoom, ohne wideviewport)
     *
     * @param mainActivity
     * @param webViewContainer der Container mit der WebView
     * @return Settings zum beliebigen Aufplustern
     */
    public static WebSettings configureWebViewWithDefaults(Activity mainActivity, WebViewContainer webViewContainer) {
        // getActiveNetworkInfo can return null when no network is active; configureWebView then
        // takes its cache-first branch at the end.
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // The cast only works when the app's Application class is GbaApplication; zoom controls
        // and wide viewport are both passed as off here.
        configureWebView(activeNetwork, (GbaApplication) mainActivity.getApplicationContext(), mainActivity, webViewContainer, false, false);
        // The settings are returned so a caller can change single values after the defaults have
        // been applied.
        return webViewContainer.getWebView().getSettings();
    }

    /**
     * Konfiguriert die Webansicht mit den relevanten Einstellungen AKTIV
     *
     * @param activeNetwork       Aktive Netzwerk Info, bestimmt den Cache-Modus
     * @param mainActivity        Die Hauptaktivität in der die View steckt
     * @param webViewContainer    der Container mit der WebView
     * @param buildInZoomControls Mit Zoomlinse
     * @param useWideViewPort     Für Seiten deren Struktur nicht auf die Breite der WebView passt
     */
    public static void configureWebView(NetworkInfo activeNetwork, GbaApplication app, Activity mainActivity, WebViewContainer webViewContainer, boolean buildInZoomControls, boolean useWideViewPort) {
        WebView webView = webViewContainer.getWebView();
        // Read with a null default, so a fresh install without a stored specification skips all
        // cookie setup below but still gets the settings and both clients.
        ProjectSpecification projectSpecification = Paper.book("global").read(ProjectSpecification.class.getSimpleName(), null);

        // Cookies aufbauen (und globalen Manager setzen)
        if (projectSpecification != null) {
            try {
                // A MalformedURLException here or at the trusted-server URL drops into the catch,
                // so every cookie not yet written at that point is skipped.
                URL url = new URL(app.getServerUrl());

                // App cookie backen
                Date expiresDate = new Date(System.currentTimeMillis() + 1000 * 60 * 30); // 30 minuten
                String deviceId = app.getDeviceUuid();
                String cookieString1 = "appId=" + projectSpecification.getName() + "; domain=" + url.getHost() + "; path=/";
                String cookieString2 = "deviceId=" + deviceId + "; domain=" + url.getHost() + "; path=/";

                // CookieSyncManager has to be created before
                // CookieSyncManager.getInstance().sync() further down, which throws otherwise.
                CookieSyncManager.createInstance(webView.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookie acceptance only exists from Lollipop on, hence the
                    // version check.
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                String cookieDomainAndPort = url.toString();
                cookieManager.setCookie(cookieDomainAndPort, cookieString1);
                cookieManager.setCookie(cookieDomainAndPort, cookieString2);
                // Read from the default Paper book, unlike the specification; a missing record or
                // token just leaves out the connectToken cookie.
                DeviceInfo deviceInfo = Paper.book().read("deviceInfo");
                if (deviceInfo != null && deviceInfo.getConnectToken() != null) {
                    String cookieString4 = "connectToken=" + deviceInfo.getConnectToken() + "; domain=" + url.getHost() + "; path=/";
                    cookieManager.setCookie(cookieDomainAndPort, cookieString4);
                }

                // The trusted server gets its own deviceId and appId cookies with its own host as
                // domain, so both origins receive the same device identity.
                if (app.getTrustedServer() != null) {
                    URL url2 = new URL(app.getTrustedServer());
                    String cookieString3 = "deviceId=" + deviceId + "; domain=" + url2.getHost() + "; path=/";
                    String cookieDomainAndPort2 = app.getTrustedServer();
                    cookieManager.setCookie(cookieDomainAndPort2, cookieString3);
                    String cookieString1_trusted = "appId=" + projectSpecification.getName() + "; domain=" + url2.getHost() + "; path=/";
                    cookieManager.setCookie(cookieDomainAndPort2, cookieString1_trusted);

                    // The webToken cookie goes only to the trusted server, while the connectToken
                    // cookie goes only to the main server.
                    if (deviceInfo != null && deviceInfo.getWebToken() != null) {
                        String cookieString4_trusted = "webToken=" + deviceInfo.getWebToken().getTokenValue() + "; domain=" + url2.getHost() + "; path=/";
                        cookieManager.setCookie(cookieDomainAndPort2, cookieString4_trusted);
                    }

                }

                // Each extra cookie from the container gets the main server's domain and path
                // appended before it is set.
                if (webViewContainer.getContextCookies() != null) {
                    for (String aCookie : webViewContainer.getContextCookies()) {
                        aCookie += "; domain=" + url.getHost() + "; path=/";
                        cookieManager.setCookie(cookieDomainAndPort, aCookie);
                    }
                }
                // Flushes the cookies written above to persistent storage.
                CookieSyncManager.getInstance().sync();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(buildInZoomControls);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(app.getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // This choice is replaced by the network check at the end of the method, which sets the
        // cache mode last.
        if (!app.weAreOnline()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setUseWideViewPort(useWideViewPort);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDatabaseEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //Für ältere APIs gibt es die Mixed Modes noch nicht.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // With location already granted, the origin is allowed and remembered (third
                // argument true); otherwise the callback and origin are stored in static fields of
                // MainActivity3 before the runtime permission request, and the prompt is left
                // unanswered here.
                if (EasyPermissions.hasPermissions(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    callback.invoke(origin, true, true);
                } else {

                    MainActivity3.activeLocationPermissionsCallback = callback;
                    MainActivity3.activeLocationOrigin = origin;
                    EasyPermissions.requestPermissions(mainActivity, "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt", ResourceUploadFragment.LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            // Returning true tells the WebView the chooser is handled;
            // WebViewJavascriptInterface.instance is created by getInstance further down in this
            // method, so it exists once configuration has finished.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                WebViewJavascriptInterface.instance.showFileChooser(filePathCallback);
                app.setActivityStarted(true);
                return true;
            }

            // Full-screen content is handed to the container, which also receives the matching
            // hide event.
            public void onShowCustomView(View view, CustomViewCallback callback) {
                webViewContainer.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                webViewContainer.onHideCustomView();
            }
        });

        // Debugging über Chrome zwecks Javascript an der Webseite, nur in debugfähigen Builds
        WebView.setWebContentsDebuggingEnabled((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished load hides the global progress indicator and posts a
                // PageLoadFinishedEvent on the app's event bus.
                app.showGlobalProgress(false);
                app.getEventBus().post(new PageLoadFinishedEvent(view, url));
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                webViewContainer.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the URL itself; only URLs that
                // SpecialUrlHandler claims are taken over, and the page is reloaded when handle
                // reports that a refresh is needed.
                boolean specialUrlInterpretationTaken = SpecialUrlHandler.canHandle(url);
                if (specialUrlInterpretationTaken) {
                    boolean needsRefresh = SpecialUrlHandler.handle(url, view.getTitle(), mainActivity, view);
                    if (needsRefresh) {
                        view.reload();
                    }
                }
                return specialUrlInterpretationTaken;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Matching is by URL suffix, so any host serving .../jquery-2.2.0.min.js is
                // answered from the bundled file, while a URL with a query string after the name
                // does not match; returning null lets the WebView fetch normally.
                Log.d("WebView", "checking if url is known: " + url);
                try {
                    for (String embeddedUrl : WebViewConfigurer.embeddedAssets) {
                        if (url.endsWith(embeddedUrl)) {
                            Log.d("WebView", "using embedded version: " + embeddedUrl);
                            String mimeType = embeddedUrl.endsWith("css") ? "text/css" : "application/javascript";
                            return new WebResourceResponse(mimeType, "utf-8", app.getAssets().open(embeddedUrl));
                        }
                    }
                } catch (Exception exception) {
                    // If opening the asset fails, the error is logged and the null return falls
                    // back to the network.
                    Log.e("WebView", "problem loading embedded resource", exception);
                }
                return null;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A cleartext refusal only shows a toast and leaves the page as it is; every other
                // error replaces the page with the bundled Verbindungsprobleme.html.
                if (description != null && description.startsWith("net::ERR_CLEARTEXT_NOT_PERMITTED")) {
                    Toast toast = Toast.makeText(mainActivity, "HTTP Verbindungen sind in dieser Android Version nicht mehr zulässig!", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    view.loadUrl("file:///android_asset/" + "Verbindungsprobleme.html");
                }
            }
        });

        // Removing first keeps a single "App" binding when the same WebView is configured again;
        // getInstance also repoints the shared instance at this activity and WebView.
        webView.removeJavascriptInterface("App");
        webView.addJavascriptInterface(WebViewJavascriptInterface.getInstance(app, mainActivity, webView), "App");

        // Runs last, so it decides the final cache mode: a connected network always fetches fresh
        // with an app cache limit of 1024*1024*8 = 8,388,608 bytes, while no network or a
        // disconnected one reads the cache first.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

}
