package com.calsanix.reader.myid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import myidsdk.CardInfo;
import myidsdk.ReaderException;

@RunWith(RobolectricTestRunner.class)
public class MyIDTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = app.getSystemService(UsbManager.class);
    private final List<String> states = new ArrayList<>();
    private final List<UsbDevice> permissionAsked = new ArrayList<>();
    private MyID myId;
    private UsbDevice reader;

    @Before
    public void setUp() {
        MyIDLibrary.removeCard();
        reader = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(reader, "mName", "/dev/bus/usb/001/002");
        myId = new MyID();
        myId.setStateListener((name, state) -> states.add(name + " " + state));
        myId.setPermissionListener(permissionAsked::add);
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 10, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, reader));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheCardPutInAPluggedReader() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        myId.initialize(app, true);
        CardInfo card = new CardInfo("ALI BIN ABU", "900101145678", "", "L");
        MyIDLibrary.insertCard(card, jpeg());

        assertEquals("[MyKad Reader 0 8194, MyKad Reader 0 8195]", states.toString());
        assertTrue(myId.connect("MyKad Reader 0"));
        assertSame(card, myId.readIdCard());
        assertNotNull(myId.readPhoto());
        myId.close();
    }

    @Test
    public void addsAReaderOnlyOnceItsPermissionIsGranted() throws Exception {
        myId.initialize(app, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(1, permissionAsked.size());
        assertEquals("[]", states.toString());

        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        broadcast("com.android.example.USB_PERMISSION");
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertEquals("[MyKad Reader 0 8194, MyKad Reader 0 8193]", states.toString());
        try {
            myId.connect("MyKad Reader 0");
            fail();
        } catch (ReaderException expected) {
        }
    }

    @Test
    public void refusesToReadWithoutACardPoweredOn() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        myId.initialize(app, false);
        try {
            myId.connect("MyKad Reader 0");
            fail();
        } catch (ReaderException noCard) {
            assertTrue(noCard.getMessage().startsWith("Unable to power on card"));
        }
        try {
            myId.readIdCard();
            fail();
        } catch (ReaderException noReader) {
            assertTrue(noReader.getMessage().startsWith("Invalid reader"));
        }
    }
}
