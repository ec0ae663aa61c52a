package com.ixririx.ipjh.qrcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixririx.ipjh.utils.CommonUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class QRCodeEncoderTest {

    @Test
    public void residentPassReadsBackAsItsText() throws Exception {
        Bitmap bitmap = new QRCodeEncoder("R1024", null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 300).encodeAsBitmap();
        assertEquals(300, bitmap.getWidth());
        assertEquals("R1024", read(bitmap));
    }

    /** The unit QR on the profile carries a logo over its middle (as ProfileFragment draws it). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unitQrWithLogoOverItsMiddleReadsBack() throws Exception {
        Bitmap qr = new QRCodeEncoder("R1024-7", null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500).encodeAsBitmap();
        Bitmap logo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        assertEquals("R1024-7", read(CommonUtilities.overlayBitmaps(qr, logo)));
    }

    private static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        return new QRCodeReader().decode(image).getText();
    }
}
