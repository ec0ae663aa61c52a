package wearable.rpc;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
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

/**
 * The wearable service's answers to a client, one method a transaction code (see
 * WearableCallbacksStub).
 */
public interface WearableServiceCallbacks extends IInterface {
    void I1(zzel response);

    void x(zzhm response);

    void H0(zzer response);

    void f1(DataHolder dataHolder);

    void a0(zzdn response);

    void S0(zzhw response);

    void D(zzez response);

    void A0(zzfb response);

    void J(zzep response);

    void r(Status status);

    void F0(zzia response);

    void r0(zzen response);

    void F(zzhg response);

    void h1(zzcd response);

    void M1(zzcd response);

    void U0(ParcelFileResult fileResult);

    void I(zzdz response);

    void c0(zzbx response);

    void r1(zzbz response);

    void S(CapabilityResult capabilityResult);

    void b1(zzdr response);

    void z0(zzh response);

    void H1(zzhq response);

    void o1(zzee response);

    void g1(zzei response);

    void i0(zzeg response);
}
