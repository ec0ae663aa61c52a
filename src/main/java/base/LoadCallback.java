package base;

import web.WebCallback;

/**
 * A WebCallback that is also told which URL to load.
 */
public interface LoadCallback extends WebCallback {
    void loadUrl(String url);
}
