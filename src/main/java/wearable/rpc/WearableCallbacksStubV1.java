package wearable.rpc;

import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;

import wearable.rpc.e_2;
import wearable.rpc.j1_2;
import wearable.rpc.m1_2;
import wearable.rpc.m2_2;
import wearable.rpc.p2_2;

public abstract class WearableCallbacksStubV1 extends e4.b_2
    implements WearableCallbacks {

  @Override
  protected final boolean d1(int code, Parcel data,
  	Parcel reply, int flags) {
    switch (code) {
      case 1: {
        onData(e4.c_2.a(data, DataHolder.CREATOR));
        break;
      }
      case 2: {
        onMessage(e4.c_2.a(data, j1_2.CREATOR));
        break;
      }
      case 3: {
        onNodeAdded(e4.c_2.a(data, m1_2.CREATOR));
        break;
      }
      case 4: {
        onNodeRemoved(e4.c_2.a(data, m1_2.CREATOR));
        break;
      }
      case 5: {
        onNodes(data.createTypedArrayList(m1_2.CREATOR));
        break;
      }
      case 6: {
        onNotification(e4.c_2.a(data, p2_2.CREATOR));
        break;
      }
      case 7: {
        onChannel(e4.c_2.a(data, e_2.CREATOR));
        break;
      }
      case 8: {
        onCapability(e4.c_2.a(data, CapabilityInfo.CREATOR));
        break;
      }
      case 9: {
        onEntity(e4.c_2.a(data, m2_2.CREATOR));
        break;
      }
      default:
        return false;
    }
    return true;
  }

  protected WearableCallbacksStubV1() {
    super(null);
  }
}
