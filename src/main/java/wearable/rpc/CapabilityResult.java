package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

public final class CapabilityResult extends k3.a_2 {
  public static final Parcelable.Creator<CapabilityResult> CREATOR = new CapabilityResultCreatorImpl();

  public final int code;
  public final CapabilityInfo capability;
  
  public CapabilityResult(int i, CapabilityInfo capabilityInfo) {
    this.code = i;
    this.capability = capabilityInfo;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
      int beginPos = k3.c_2.a(out);
      k3.c_2.m(out, 2, this.code);
      k3.c_2.r(out, 3, this.capability, flags, false);
      k3.c_2.b(out, beginPos);
  }
}
