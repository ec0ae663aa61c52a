package com.ixririx.ipjh.utils;

import android.app.Activity;

import com.ixririx.ipjh.entity.LoadingProgress;

/**
 * A screen's loading overlay, made on the activity it is shown over (entity.LoadingProgress).
 */
public class ProgressOverlay {
    private LoadingProgress loading;

    public void show(Activity activity) {
        dismiss();
        loading = new LoadingProgress(activity);
        loading.show();
    }

    public void dismiss() {
        if (loading != null) loading.dismiss();
    }
}
