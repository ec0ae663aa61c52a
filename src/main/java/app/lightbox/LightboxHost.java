/*
 * Receives what the lightbox produces: connection loss, load completion, SSL error handlers, HTML,
 * page loads and the final result.
 */
package app.lightbox;

import android.content.Intent;
import android.webkit.SslErrorHandler;

public interface LightboxHost {
    void onConnectionLost();

    void onComplete();

    void onSslErrorHandled(SslErrorHandler sslErrorHandler);

    void onResult(int resultCode, Intent data);

    void onHtmlLoaded(String html);

    void onPageLoaded();
}
