package wearable.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.RemoteException;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.ParcelHelper;

@RunWith(RobolectricTestRunner.class)
public class WearableCallbacksStubTest {
    private CapabilityResult received;

    @Test
    public void capabilityResultIsReadAndHandedToItsCallback() throws RemoteException {
        WearableCallbacksAdapter callbacks = new WearableCallbacksAdapter() {
            @Override
            public void S(CapabilityResult capabilityResult) {
                received = capabilityResult;
            }
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.wearable.internal.IWearableCallbacks");
        ParcelHelper.writeParcelable(data, new CapabilityResult(0, new CapabilityInfo("door", Collections.emptyList())));
        data.setDataPosition(0);

        assertTrue(callbacks.transact(22, data, reply, 0));
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(0, received.code);
        assertEquals(new CapabilityInfo("door", Collections.emptyList()), received.capability);
        assertEquals("door", received.capability.getName());
        assertTrue(received.capability.getNodes().isEmpty());
        data.recycle();
        reply.recycle();
    }
}
