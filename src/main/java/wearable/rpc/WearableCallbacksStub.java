/*
 * Binder-side dispatcher for the Wearable callbacks interface. zza maps each incoming transaction
 * code to one handler method and unparcels that method's single typed argument with
 * ParcelHelper.createTypedObject and the matching CREATOR. It then calls the handler and writes a
 * no-exception header to reply. The handlers come from WearableServiceCallbacks and, through
 * WearableCallbacksAdapter, throw by default. Codes with no case return false without touching
 * reply.
 */
package wearable.rpc;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.zzb;
import com.google.android.gms.wearable.internal.zzbx;
import com.google.android.gms.wearable.internal.zzbz;
import com.google.android.gms.wearable.internal.zzcd;
import com.google.android.gms.wearable.internal.zzdn;
import com.google.android.gms.wearable.internal.zzdr;
import com.google.android.gms.wearable.internal.zzdz;
import com.google.android.gms.wearable.internal.zzee;
import com.google.android.gms.wearable.internal.zzeg;
import com.google.android.gms.wearable.internal.zzei;
import com.google.android.gms.wearable.internal.zzel;
import com.google.android.gms.wearable.internal.zzen;
import com.google.android.gms.wearable.internal.zzep;
import com.google.android.gms.wearable.internal.zzer;
import com.google.android.gms.wearable.internal.zzez;
import com.google.android.gms.wearable.internal.zzfb;
import com.google.android.gms.wearable.internal.zzh;
import com.google.android.gms.wearable.internal.zzhg;
import com.google.android.gms.wearable.internal.zzhm;
import com.google.android.gms.wearable.internal.zzhq;
import com.google.android.gms.wearable.internal.zzhw;
import com.google.android.gms.wearable.internal.zzia;

import platform.ParcelHelper;

public abstract class WearableCallbacksStub extends zzb implements WearableServiceCallbacks {
    public WearableCallbacksStub() {
        // The descriptor passed up names the remote interface these transaction codes belong to.
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }
    
    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) {
        // The case numbers and their argument types form the wire contract, so renumbering a case
        // or changing its CREATOR breaks every sender.
        switch (code) {
            case 2:
                I1(ParcelHelper.createTypedObject(data, zzel.CREATOR));
                break;
            case 3:
                x(ParcelHelper.createTypedObject(data, zzhm.CREATOR));
                break;
            case 4:
                H0(ParcelHelper.createTypedObject(data, zzer.CREATOR));
                break;
            case 5:
                f1(ParcelHelper.createTypedObject(data, DataHolder.CREATOR));
                break;
            case 6:
                a0(ParcelHelper.createTypedObject(data, zzdn.CREATOR));
                break;
            case 7:
                S0(ParcelHelper.createTypedObject(data, zzhw.CREATOR));
                break;
            case 8:
                D(ParcelHelper.createTypedObject(data, zzez.CREATOR));
                break;
            case 9:
                A0(ParcelHelper.createTypedObject(data, zzfb.CREATOR));
                break;
            case 10:
                J(ParcelHelper.createTypedObject(data, zzep.CREATOR));
                break;
            case 11:
                r(ParcelHelper.createTypedObject(data, Status.CREATOR));
                break;
            case 12:
                // Code 12 goes to F0, which WearableCallbacksAdapter makes final and throwing.
                F0(ParcelHelper.createTypedObject(data, zzia.CREATOR));
                break;
            case 13:
                r0(ParcelHelper.createTypedObject(data, zzen.CREATOR));
                break;
            case 14:
                F(ParcelHelper.createTypedObject(data, zzhg.CREATOR));
                break;
            case 15:
                // Codes 15 and 16 carry the same zzcd type but go to h1 and M1 respectively.
                h1(ParcelHelper.createTypedObject(data, zzcd.CREATOR));
                break;
            case 16:
                M1(ParcelHelper.createTypedObject(data, zzcd.CREATOR));
                break;
            case 17:
                U0(ParcelHelper.createTypedObject(data, ParcelFileResult.CREATOR));
                break;
            case 18:
                I(ParcelHelper.createTypedObject(data, zzdz.CREATOR));
                break;
            case 19:
                c0(ParcelHelper.createTypedObject(data, zzbx.CREATOR));
                break;
            case 20:
                r1(ParcelHelper.createTypedObject(data, zzbz.CREATOR));
                break;
            case 22:
                // Codes 22 and 17 read this package's own CapabilityResult and ParcelFileResult
                // through their CREATOR fields.
                S(ParcelHelper.createTypedObject(data, CapabilityResult.CREATOR));
                break;
            case 23:
                b1(ParcelHelper.createTypedObject(data, zzdr.CREATOR));
                break;
            case 26:
                z0(ParcelHelper.createTypedObject(data, zzh.CREATOR));
                break;
            case 27:
                H1(ParcelHelper.createTypedObject(data, zzhq.CREATOR));
                break;
            case 28:
                o1(ParcelHelper.createTypedObject(data, zzee.CREATOR));
                break;
            case 29:
                g1(ParcelHelper.createTypedObject(data, zzei.CREATOR));
                break;
            case 30:
                i0(ParcelHelper.createTypedObject(data, zzeg.CREATOR));
                break;
            // Unhandled codes, including 1, 21, 24, 25 and anything above 30, end here.
            default:
                return false;
        }
        // Reached only after the handler returns normally; a thrown exception, such as the
        // adapter's UnsupportedOperationException, skips this write and leaves zza.
        reply.writeNoException();
        // true marks the transaction as handled.
        return true;
    }
}
