package fenvevex.isenselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class OCRCardReaderTest {

    @Before
    public void loadOpenCvAndEnglish() throws Exception {
        nu.pattern.OpenCV.loadLocally();
        File tessdata = new File(Environment.getExternalStorageDirectory(), "Tess/tessdata");
        tessdata.mkdirs();
        File eng = new File(tessdata, "eng.traineddata");
        if (!eng.exists()) {
            Files.createSymbolicLink(eng.toPath(), Paths.get("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata"));
        }
    }

    /** A MyKad front as a phone photographs it: the IC number top left, the name lower down. */
    private static Bitmap drawCard(String ic, String name) {
        BufferedImage card = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(235, 240, 250));
        g.fillRect(0, 0, 800, 500);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        g.drawString(ic, 32, 140);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        g.drawString(name, 32, 350);
        g.dispose();
        int[] pixels = card.getRGB(0, 0, 800, 500, null, 0, 800);
        return Bitmap.createBitmap(pixels, 800, 500, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void readsTheIcNumberAndNameOfADrawnCard() {
        OCRCardDetails details = new OCRCardDetails();
        Result2 result = new OCRCardReader().getOCRCardDetails(
                drawCard("900101-14-5678", "ALI BIN ABU"), details, false, CardScanActivity.MODE_ONE);

        assertTrue(result.status);
        assertEquals("900101145678", result.ic);
        assertEquals("ALI BIN ABU", result.name.trim());
        assertEquals("MALAYSIA", result.nationality);
    }
}
