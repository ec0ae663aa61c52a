package popupmvp;

import android.webkit.WebView;

/**
 * Closes the pop-up when its page navigates to the eghl:close_pop scheme (where the injected
 * script sends window.close), and walks back through its history on Back.
 */
public class PopupPresenter {
    private final PopupCallback callback;

    public PopupPresenter(PopupCallback callback) {
        this.callback = callback;
    }

    public void onPageStarted(WebView webView, String url) {
        if (url != null && url.startsWith("eghl:close_pop")) {
            webView.stopLoading();
            callback.closePopup();
        }
    }

    public void onPageFinished(WebView webView) {
        callback.injectCloseScript(webView);
    }

    public void handleBack(WebView webView) {
        if (webView.canGoBack()) {
            callback.navigateBack(webView);
        } else {
            callback.closePopup();
        }
    }
}
