package com.ixririx.ipjh.qrcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the picture of a Mobile Vision camera source, whose detector reads the QR codes; stop()
 * halts the preview shown last (the screen went to the background).
 */
public class CameraPreview2 extends SurfaceView implements SurfaceHolder.Callback {
    private static CameraSource current;
    private final CameraSource cameraSource;

    public CameraPreview2(Context context, CameraSource cameraSource) {
        super(context);
        this.cameraSource = cameraSource;
        current = cameraSource;
        getHolder().addCallback(this);
    }

    public static void stop() {
        if (current != null) current.stop();
    }

    /** The caller shows the preview only once the camera permission is granted. */
    @SuppressLint("MissingPermission")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            cameraSource.start(holder);
        } catch (IOException | RuntimeException e) {
            cameraSource.stop();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraSource.stop();
    }
}
