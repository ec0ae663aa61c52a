/*
 * Parcelable pair of a result code and a CapabilityInfo, written as SafeParcel fields 2 and 3,
 * which CapabilityResultCreatorImpl reads back.
 */
package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class CapabilityResult extends AbstractSafeParcelable {
  public static final Parcelable.Creator<CapabilityResult> CREATOR = new CapabilityResultCreatorImpl();

  public final int code;
  public final CapabilityInfo capability;
  
  public CapabilityResult(int code, CapabilityInfo capability) {
    this.code = code;
    this.capability = capability;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
      int beginPos = SafeParcelWriter.beginObjectHeader(out);
      SafeParcelWriter.writeInt(out, 2, this.code);
      // With writeNull false, a null capability writes no field, so the reader keeps its default
      // of null.
      SafeParcelWriter.writeParcelable(out, 3, this.capability, flags, false);
      SafeParcelWriter.finishObjectHeader(out, beginPos);
  }
}
