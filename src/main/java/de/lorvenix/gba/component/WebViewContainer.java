package de.lorvenix.gba.component;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.lorvenix.gba.GbaFragment;

import java.util.List;

/**
 * A component screen showing a web page in the WebView that WebViewConfigurer configures: full
 * screen video, login prompts, and back going back in the page history.
 */
public abstract class WebViewContainer extends GbaFragment {

    /**
     * Set by the subclass when it builds its view; null until then.
     */
    protected WebView webView;
    /**
     * Non-null only while a video is full screen.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public WebView getWebView() {
        return webView;
    }

    /**
     * Cookies ("name=value") the page gets besides the device's, or null.
     */
    public List<String> getContextCookies() {
        // By default no extra cookies are added.
        return null;
    }

    /**
     * A video goes full screen: its view covers the page until onHideCustomView.
     */
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;
        ((ViewGroup) webView.getParent()).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.GONE);
    }

    public void onHideCustomView() {
        // Without this guard, a hide with no show before it would act on null.
        if (customView != null) {
            ((ViewGroup) customView.getParent()).removeView(customView);
            customView = null;
            // Tells the WebView that its full-screen view is gone.
            customViewCallback.onCustomViewHidden();
        }
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for user and password; cancelling cancels the page's request.
     */
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
        final EditText user = new EditText(getActivity());
        user.setHint("Benutzer");
        final EditText password = new EditText(getActivity());
        password.setHint("Passwort");
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(user);
        form.addView(password);
        new AlertDialog.Builder(getActivity())
                .setTitle(host)
                .setView(form)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> handler.proceed(user.getText().toString(), password.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> handler.cancel())
                .show();
    }

    /**
     * Goes back in the page history; false when there is nothing to go back to.
     */
    public boolean handleBackPressed() {
        // webView is null until the view is created; back is not handled then.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
