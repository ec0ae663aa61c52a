/*
 * Supplies a default for every callback of WearableCallbacksStub: each method throws
 * UnsupportedOperationException, so a subclass overrides only the callbacks it expects, as
 * StatusCallbackAdapter does for r. Six methods, F0, I1, g1, i0, o1 and r0, are final, so no
 * subclass can handle their codes. The exception is raised inside the stub's dispatch, before the
 * reply is marked free of exceptions.
 */
package wearable.rpc;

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

public class WearableCallbacksAdapter extends WearableCallbacksStub {

    @Override
    public void A0(zzfb response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void D(zzez response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void F(zzhg response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Handles code 12 with a zzia; because it is final, that code always throws here.
     */
    @Override
    public final void F0(zzia response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void H0(zzer response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Code 27 delivers a zzhq.
     */
    @Override
    public void H1(zzhq response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void I(zzdz response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Handles code 2, the lowest code the stub dispatches; it is final, so it always throws.
     */
    @Override
    public final void I1(zzel response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void J(zzep response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Code 16 carries the same zzcd type as code 15, which goes to h1, so only the method tells
     * the two apart.
     */
    @Override
    public void M1(zzcd response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Code 11 delivers a Status here; StatusCallbackAdapter replaces this with a no-op.
     */
    @Override
    public void r(Status status) {
        throw new UnsupportedOperationException();
    }

    /**
     * Code 22 delivers a CapabilityResult, whose capability may be null.
     */
    @Override
    public void S(CapabilityResult capabilityResult) {
        throw new UnsupportedOperationException();
    }

    /**
     * Code 7 delivers a zzhw.
     */
    @Override
    public void S0(zzhw response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Code 17 delivers a ParcelFileResult carrying a file descriptor.
     */
    @Override
    public void U0(ParcelFileResult fileResult) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a0(zzdn response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void b1(zzdr response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void c0(zzbx response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Code 5 delivers a DataHolder.
     */
    @Override
    public void f1(DataHolder dataHolder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void g1(zzei response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void h1(zzcd response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void i0(zzeg response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Code 28; it is marked deprecated and final, so it always throws.
     */
    @Deprecated
    @Override
    public final void o1(zzee response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void r0(zzen response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void r1(zzbz response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void x(zzhm response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Code 26 delivers a zzh.
     */
    @Override
    public void z0(zzh response) {
        throw new UnsupportedOperationException();
    }
}
