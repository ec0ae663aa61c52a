/*
 * Parcelable pair of a result code and a ParcelFileDescriptor, written as SafeParcel fields 2 and
 * 3.
 */
package wearable.rpc;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ParcelFileResult extends AbstractSafeParcelable {
  public static final Parcelable.Creator<ParcelFileResult> CREATOR = new ParcelFileResultCreator();

  public final int code;
  public final ParcelFileDescriptor descriptor;

  public ParcelFileResult(int code, ParcelFileDescriptor parcelFileDescriptor) {
    this.code = code;
    this.descriptor = parcelFileDescriptor;
  }
  
  @Override
  public final void writeToParcel(Parcel out, int flags) {
      int beginPos = SafeParcelWriter.beginObjectHeader(out);
      SafeParcelWriter.writeInt(out, 2, this.code);
      // flags is passed on, so with PARCELABLE_WRITE_RETURN_VALUE the descriptor closes its own
      // file after being written; a null descriptor writes no field.
      SafeParcelWriter.writeParcelable(out, 3, this.descriptor, flags, false);
      SafeParcelWriter.finishObjectHeader(out, beginPos);
  }
}
