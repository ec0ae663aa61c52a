package fenvevex.isenselib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CardScanActivityTest {

    @Before
    public void loadOpenCvAndEnglish() throws Exception {
        nu.pattern.OpenCV.loadLocally();
        File tessdata = new File(Environment.getExternalStorageDirectory(), "Tess/tessdata");
        tessdata.mkdirs();
        // OCRCardReader loads eng, num, ocrb and tha; reading a MyKad front uses only eng, and the
        // card's own num and ocrb models can't be had: English data stands in for the others
        for (String language : new String[]{"eng", "num", "ocrb", "tha"}) {
            File data = new File(tessdata, language + ".traineddata");
            if (!data.exists()) {
                Files.createSymbolicLink(data.toPath(), Paths.get("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata"));
            }
        }
    }

    /** A photo of a MyKad front: the IC number top left, the name lower down. */
    private static File photographCard(String ic, String name) throws Exception {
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
        File photo = File.createTempFile("mykad", ".png");
        ImageIO.write(card, "png", photo);
        return photo;
    }

    @Test
    public void readsThePickedPhotoOfACard() throws Exception {
        File photo = photographCard("900101-14-5678", "ALI BIN ABU");
        CardScanActivity activity = Robolectric.buildActivity(CardScanActivity.class).create().get();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1024, pick.requestCode);

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertEquals("ALI BIN ABU\n900101145678\nMALAYSIA\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saysSoWhenThePickedImageHasNoFile() {
        CardScanActivity activity = Robolectric.buildActivity(CardScanActivity.class).create().get();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));

        assertEquals("Problem", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saysSoWhenThePickIsCancelled() {
        CardScanActivity activity = Robolectric.buildActivity(CardScanActivity.class).create().get();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());
    }
}
