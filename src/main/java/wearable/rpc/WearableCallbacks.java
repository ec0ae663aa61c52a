package wearable.rpc;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

import wearable.rpc.e_2;
import wearable.rpc.j1_2;
import wearable.rpc.m1_2;
import wearable.rpc.m2_2;
import wearable.rpc.p2_2;

public interface WearableCallbacks extends IInterface {
    void onEntity(m2_2 entity);

    void onNodes(List<m1_2> nodes);

    void onNodeAdded(m1_2 node);

    void onChannel(e_2 event);

    void onCapability(CapabilityInfo capabilityInfo);

    void onMessage(j1_2 message);

    void onData(DataHolder dataHolder);

    void onNodeRemoved(m1_2 node);

    void onNotification(p2_2 notification);
}
