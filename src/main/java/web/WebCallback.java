package web;

/**
 * What a page interactor reports back about loading its page.
 */
public interface WebCallback {
    void onNoConnection();

    void onLoadFinished();
}
