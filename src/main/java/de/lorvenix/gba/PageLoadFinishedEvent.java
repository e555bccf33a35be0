package de.lorvenix.gba;

import android.webkit.WebView;

/**
 * A web view finished loading a page.
 */
public class PageLoadFinishedEvent {

    public WebView webView;
    public String url;

    /**
     * Posted on the event bus from onPageFinished in WebViewConfigurer.
     */
    public PageLoadFinishedEvent(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }
}
