package com.ixririx.ipjh.fragment.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.calsanix.reader.myid.MyIDLibrary;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.fragment.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.imageio.ImageIO;

import myidsdk.CardInfo;
import usb.packet.CardReaderDevice;

/** The guard's visitor form reads the visitor's ID card into its fields. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EditVisitorCardTest {

    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
        screens.logIn("guard@example.com", SecurityHomeActivityBM.class);
    }

    @After
    public void tearDown() {
        MyIDLibrary.removeCard();
        screens.stop();
    }

    /** The reader the guard saved in the settings (1 MyKad USB, 2 smart-card USB, 3 Bluetooth), and a plugged USB device. */
    private void saveReader(int type) {
        screens.home.getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("saveReader", true).putInt("readerType", type).commit();
        UsbDevice reader = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(reader, "mName", "/dev/bus/usb/001/002");
        shadowOf(screens.home.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader, true);
    }

    /**
     * The visitor form, put in the home's frame as the old scanner puts it there. No tap reaches it here:
     * the app gives that scanner only to phones before Android 6, and the scanner's class loads ZBar's
     * native iconv library, which this host hasn't.
     */
    private EditVisitor1Fragment form() throws Exception {
        EditVisitor1Fragment form = new EditVisitor1Fragment();
        Bundle args = new Bundle();
        for (String key : new String[]{"VISITOR_ID", "VISITOR_NAME", "VISITOR_GENDER", "VISITOR_NATIONALITY", "VISITOR_MOBILE",
                "VISITOR_PHOTO", "VISITOR_ID_LICENSE", "VISITOR_PASSPORT", "VISITOR_IDENTITY_PHOTO", "VISITOR_PASS_NO", "VISITOR_TOKEN",
                "VISIT_PURPOSE", "CHECKIN_TYPE", "NO_OF_VISITOR", "WITHVEHICLE", "VEHICLE_TYPE", "VEHICLE_NO"}) args.putString(key, "");
        form.setArguments(args);
        return screens.open(form, "ScanQRcodeFragment");
    }

    @Test
    public void aMyKadInTheUsbReaderFillsTheForm() throws Exception {
        saveReader(1);
        EditVisitor1Fragment form = form();
        MyIDLibrary.insertCard(new CardInfo("ALI BIN ABU", "900101145678", "", "L"), null);
        screens.app.settle(2000);
        assertEquals("ALI BIN ABU", ((EditText) form.getView().findViewById(R.id.edt_name)).getText().toString());
        assertEquals("900101145678", ((EditText) form.getView().findViewById(R.id.edt_id_license)).getText().toString());
    }

    /** Read ID with the paired Bluetooth reader ("FT..."): the card's JPN file is read over the RFCOMM socket. */
    @Test
    public void readIdWithThePairedBluetoothReaderFillsTheForm() throws Exception {
        saveReader(3);
        shadowOf(screens.home.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName("FT301-BT");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(reader)));
        EditVisitor1Fragment form = form();
        screens.app.tap(form.getView().findViewById(R.id.btn_read_id));
        BluetoothSocket socket = null;
        for (int i = 0; i < 400 && socket == null; i++) {
            Thread.sleep(25);
            socket = ReflectionHelpers.getField(form, "btSocket");
        }
        CardReaderDevice device = new CardReaderDevice(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        device.insert(new byte[]{0x3B, 0x67, 0x00, 0x00, 0x29, 0x20, 0x00, 0x6F, 0x78, (byte) 0x90, 0x00}, jpn("ALI BIN ABU", "900101145678", "D1234567"));
        device.start();
        EditText name = form.getView().findViewById(R.id.edt_name);
        for (int i = 0; i < 200 && name.getText().length() == 0; i++) screens.app.settle(50);
        // The form keeps the card's padded fields as they come (the reader's status word included).
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("ALI BIN ABU"));
        String id = ((EditText) form.getView().findViewById(R.id.edt_id_license)).getText().toString();
        assertTrue(id, id.startsWith("D1234567")); // the driving licence number is shown when the card holds one
    }

    /** Read ID with the smart-card reader on USB: the app's CCID messages go over its bulk endpoints. */
    @Test
    @Config(shadows = UsbReader.class)
    public void anFtUsbReaderFillsTheForm() throws Exception {
        saveReader(2);
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbDevice plugged = screens.home.getSystemService(UsbManager.class).getDeviceList().values().iterator().next();
        ReflectionHelpers.setField(plugged, "mInterfaces", new UsbInterface[]{ccid});
        PipedInputStream deviceIn = new PipedInputStream(8192);
        UsbReader.replies = new PipedInputStream(8192);
        UsbReader.requests = new PipedOutputStream(deviceIn);
        CardReaderDevice device = new CardReaderDevice(deviceIn, new PipedOutputStream(UsbReader.replies));
        device.insert(new byte[]{0x3B, 0x67, 0x00, 0x00, 0x29, 0x20, 0x00, 0x6F, 0x78, (byte) 0x90, 0x00}, jpn("ALI BIN ABU", "900101145678", "D1234567"));
        device.start();
        EditVisitor1Fragment form = form();
        screens.app.tap(form.getView().findViewById(R.id.btn_read_id));
        EditText name = form.getView().findViewById(R.id.edt_name);
        for (int i = 0; i < 200 && name.getText().length() == 0; i++) screens.app.settle(50);
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("ALI BIN ABU"));
        String id = ((EditText) form.getView().findViewById(R.id.edt_id_license)).getText().toString();
        assertTrue(id, id.startsWith("D1234567"));
    }

    /** The USB connection to the card reader: bulk-out bytes go to the reader, bulk-in bytes are its replies. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbReader extends ShadowUsbDeviceConnection {
        static PipedInputStream replies;
        static PipedOutputStream requests;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return replies.read(buffer, offset, length);
                requests.write(buffer, offset, length);
                requests.flush();
                return length;
            } catch (IOException e) {
                return -1;
            }
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    /**
     * Set ID by photo: the guard picks IC and photographs the card inside the default card frame. The form
     * crops the frame out on a Canvas, which only Robolectric's native graphics paints (hence NATIVE).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotographedCardIsReadByTheOcrIntoTheForm() throws Exception {
        nu.pattern.OpenCV.loadLocally();
        shadowOf(screens.home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditVisitor1Fragment form = form();
        screens.app.tap(form.getView().findViewById(R.id.img_set_ld_license));
        ListView idTypes = ShadowAlertDialog.getLatestAlertDialog().getListView();
        StartFlow.tappable(idTypes);
        screens.app.tap(idTypes.getChildAt(0)); // IC
        BufferedImage photo = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(new Color(235, 240, 250));
        g.fillRect(134, 628, 854, 541); // the card fills the frame of the settings' defaults
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        g.drawString("900101-14-5678", 168, 777);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString("ALI BIN ABU", 168, 1002);
        ImageIO.write(photo, "jpg", new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
        shadowOf(screens.home).receiveResult(shadowOf(screens.home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        EditText name = form.getView().findViewById(R.id.edt_name);
        for (int i = 0; i < 200 && name.getText().length() == 0; i++) screens.app.settle(50);
        assertEquals("ALI BIN ABU", name.getText().toString());
        assertEquals("900101145678", ((EditText) form.getView().findViewById(R.id.edt_id_license)).getText().toString());
    }

    /** A MyKad's JPN-1-1 file with the name, licence and IC numbers where the card keeps them. */
    private static Map<Integer, byte[]> jpn(String name, String ic, String licence) {
        byte[] jpn11 = new byte[0x150];
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, jpn11, 0xE9, name.length());
        System.arraycopy(licence.getBytes(StandardCharsets.US_ASCII), 0, jpn11, 0x111, licence.length());
        jpn11[0x11E] = 'L';
        System.arraycopy(ic.getBytes(StandardCharsets.US_ASCII), 0, jpn11, 0x11F, ic.length());
        Map<Integer, byte[]> files = new HashMap<>();
        files.put(1, jpn11);
        return files;
    }
}
