package measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasurementParcelTest {
    @Test
    public void appMetadataComesBackThroughItsCreator() {
        AppMetadata sent = new AppMetadata("com.example", "app-1", "2.0", "store", 7L, 8L, "health", false, true, 42L, "instance", 100L, 200L, 3, false, true, true);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AppMetadata read = AppMetadata.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("com.example", read.packageName);
        assertEquals("app-1", read.appId);
        assertEquals("2.0", read.appVersion);
        assertEquals("store", read.installerName);
        assertEquals(7L, read.sdkVersion);
        assertEquals(8L, read.certificateHash);
        assertEquals("health", read.healthData);
        assertFalse(read.measurementEnabled);
        assertTrue(read.firstOpen);
        assertEquals(42L, read.versionCode);
        assertEquals("instance", read.instanceId);
        assertEquals(100L, read.installTime);
        assertEquals(200L, read.updateTime);
        assertEquals(3, read.appType);
        assertFalse(read.adIdEnabled);
        assertTrue(read.ssaidEnabled);
        assertTrue(read.deferredAnalytics);
    }
}
