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

    /** Checks the data as tess-two does: an IllegalArgumentException when a file is missing. */
    public boolean init(String datapath, String language) {
        if (datapath == null) throw new IllegalArgumentException("Data path must not be null!");
        if (!new File(datapath).exists()) throw new IllegalArgumentException("Data path does not exist!");
        File tessdata = new File(datapath, "tessdata");
        if (!tessdata.isDirectory()) throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        for (String code : language.split("\\+")) {
            File data = new File(tessdata, code + ".traineddata");
            if (!code.startsWith("~") && !data.exists()) throw new IllegalArgumentException("Data file not found at " + data);
        }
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

    /** @return null before init or setImage, as Tesseract gives no text then */
    public String getUTF8Text() {
        if (!ready || image == null) return null;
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
