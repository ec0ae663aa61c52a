package app.lightbox;

import android.content.Intent;
import android.webkit.SslErrorHandler;

/**
 * Receives the lightbox state changes and final results from LightboxController.
 */
public interface LightboxHost {
    void onConnectionLost();

    void onComplete();

    void onSslErrorHandled(SslErrorHandler sslErrorHandler);

    void onResult(int i, Intent intent);

    void onHtmlLoaded(String str);

    void onPageLoaded();
}
