/*
 * Web callback that also receives the built lightbox HTML and the final result.
 */
package app.lightbox;

import android.content.Intent;

import web.WebCallback;

public interface LightboxCallback extends WebCallback {
    void onHtmlLoaded(String html);

    void onResult(int resultCode, Intent data);
}
