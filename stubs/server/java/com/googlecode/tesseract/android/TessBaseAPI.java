package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Stand-in, on the test class path, for tess-two's TessBaseAPI, whose natives are Android-only:
 * hands on to tess4j, which runs the machine's Tesseract (Debian's libtesseract5) with the
 * traineddata under the given path's tessdata folder.
 */
public class TessBaseAPI {
    private final Tesseract engine = new Tesseract();
    private BufferedImage image;
    private boolean ready;

    /** @return false when the language's traineddata is not there, as tess-two's init */
    public boolean init(String datapath, String language) {
        File tessdata = new File(datapath, "tessdata");
        if (!new File(tessdata, language + ".traineddata").isFile()) return false;
        engine.setDatapath(tessdata.getPath());
        engine.setLanguage(language);
        ready = true;
        return true;
    }

    public void setPageSegMode(int mode) {
        engine.setPageSegMode(mode);
    }

    public boolean setVariable(String name, String value) {
        // tess-two 9.1 is Tesseract 3.05, whose whitelist never dropped the spaces between words;
        // Tesseract 5's LSTM engine drops them unless the whitelist holds a space
        engine.setVariable(name, "tessedit_char_whitelist".equals(name) ? value + " " : value);
        return true;
    }

    public void setImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
    }

    public String getUTF8Text() {
        if (!ready || image == null) throw new IllegalStateException("no language or no image");
        try {
            // as tess-two: without the line breaks Tesseract ends its text with
            return engine.doOCR(image).trim();
        } catch (TesseractException e) {
            throw new IllegalStateException(e);
        }
    }

    public void clear() {
        image = null;
    }
}
