/*
 * Binder-side dispatcher for the older listener interface: zza turns codes 1 to 9 into calls on
 * WearableCallbacks, each with one argument read from data. Unlike WearableCallbacksStub, it
 * writes nothing to reply on success, and unmatched codes return false.
 */
package wearable.rpc;

import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.zzb;
import com.google.android.gms.wearable.internal.zzbg;
import com.google.android.gms.wearable.internal.zzgn;
import com.google.android.gms.wearable.internal.zzhe;
import com.google.android.gms.wearable.internal.zzj;
import com.google.android.gms.wearable.internal.zzl;

import platform.ParcelHelper;

public abstract class WearableCallbacksStubV1 extends zzb
    implements WearableCallbacks {

  @Override
  protected final boolean zza(int code, Parcel data,
  	Parcel reply, int flags) {
    switch (code) {
      case 1: {
        onData(ParcelHelper.createTypedObject(data, DataHolder.CREATOR));
        break;
      }
      case 2: {
        onMessage(ParcelHelper.createTypedObject(data, zzgn.CREATOR));
        break;
      }
      case 3: {
        // Codes 3 and 4 both carry one zzhe, and only the code tells an added node from a removed
        // one.
        onNodeAdded(ParcelHelper.createTypedObject(data, zzhe.CREATOR));
        break;
      }
      case 4: {
        onNodeRemoved(ParcelHelper.createTypedObject(data, zzhe.CREATOR));
        break;
      }
      case 5: {
        // Code 5 reads a list straight from the Parcel with createTypedArrayList rather than
        // through ParcelHelper.
        onNodes(data.createTypedArrayList(zzhe.CREATOR));
        break;
      }
      case 6: {
        onNotification(ParcelHelper.createTypedObject(data, zzl.CREATOR));
        break;
      }
      case 7: {
        onChannel(ParcelHelper.createTypedObject(data, zzbg.CREATOR));
        break;
      }
      case 8: {
        onCapability(ParcelHelper.createTypedObject(data, CapabilityInfo.CREATOR));
        break;
      }
      case 9: {
        onEntity(ParcelHelper.createTypedObject(data, zzj.CREATOR));
        break;
      }
      default:
        return false;
    }
    // Reached only if the handler returns normally.
    return true;
  }

  protected WearableCallbacksStubV1() {
    // Passes the listener descriptor to the base class.
    super("com.google.android.gms.wearable.internal.IWearableListener");
  }
}
