/*
 * Listener for nine kinds of event; WearableCallbacksStubV1 decodes incoming transaction codes 1
 * to 9 and calls one of these methods with the unparcelled argument.
 */
package wearable.rpc;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzbg;
import com.google.android.gms.wearable.internal.zzgn;
import com.google.android.gms.wearable.internal.zzhe;
import com.google.android.gms.wearable.internal.zzj;
import com.google.android.gms.wearable.internal.zzl;

import java.util.List;

public interface WearableCallbacks extends IInterface {
    void onEntity(zzj entity);

    /**
     * Code 5 delivers a whole list, read with createTypedArrayList.
     */
    void onNodes(List<zzhe> nodes);

    void onNodeAdded(zzhe node);

    void onChannel(zzbg event);

    void onCapability(CapabilityInfo capabilityInfo);

    void onMessage(zzgn message);

    void onData(DataHolder dataHolder);

    void onNodeRemoved(zzhe node);

    void onNotification(zzl notification);
}
