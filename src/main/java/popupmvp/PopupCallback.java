package popupmvp;

import android.webkit.WebView;

/**
 * The pop-up window screen as PopupPresenter drives it.
 */
public interface PopupCallback {
    void navigateBack(WebView webView);

    void closePopup();

    void injectCloseScript(WebView webView);
}
