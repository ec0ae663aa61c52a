package stubs.ble;

import com.ixririx.ipjh.BLE_lift.BleEncryptUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for native.lob, the vendor's BLE cipher library behind BleEncryptUtils's native methods
 * (device-only, so they throw UnsatisfiedLinkError off a device): a Robolectric shadow, registered
 * in src/test/resources/robolectric.properties for the tests and the start command. Its cipher
 * leaves the two values as they are; initialize and generateSeed do nothing. The rest of the
 * packet code is the app's own.
 */
@Implements(BleEncryptUtils.class)
public class PlainCipher {

    @Implementation
    protected String encryptData(long randomHex, long command) {
        return randomHex + "," + command;
    }
}
