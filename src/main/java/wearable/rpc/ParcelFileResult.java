package wearable.rpc;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import wearable.rpc.d0_2;

public final class ParcelFileResult extends k3.a_2 {
  public static final Parcelable.Creator<ParcelFileResult> CREATOR = new d0_2();

  public final int code;
  public final ParcelFileDescriptor descriptor;

  public ParcelFileResult(int code, ParcelFileDescriptor parcelFileDescriptor) {
    this.code = code;
    this.descriptor = parcelFileDescriptor;
  }
  
  @Override
  public final void writeToParcel(Parcel out, int flags) {
      int beginPos = k3.c_2.a(out);
      k3.c_2.m(out, 2, this.code);
      k3.c_2.r(out, 3, this.descriptor, flags, false);
      k3.c_2.b(out, beginPos);
  }
}
