/*
 * Shows the chat page for this fragment's component ref. The page is loaded into a WebView held in
 * a FrameLayout and configured by WebViewConfigurer.
 */
package de.lorvenix.gba.component.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import de.lorvenix.gba.WebViewConfigurer;
import de.lorvenix.gba.component.WebViewContainer;

/**
 * The chat: its component's page from the trusted server (else the app's server), in the
 * configured web view.
 */
public class ChatFragment extends WebViewContainer {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        webView = new WebView(getActivity());
        frame.addView(webView);
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Configures the view before loading, so the first request already uses that
        // configuration.
        WebViewConfigurer.configureWebViewWithDefaults(getActivity(), this);
        // The trusted server wins when set. Either URL is joined directly with "chat/" and the
        // ref, so it must end in a slash.
        String server = application.getTrustedServer() != null ? application.getTrustedServer() : application.getServerUrl();
        webView.loadUrl(server + "chat/" + componentRef);
    }
}
