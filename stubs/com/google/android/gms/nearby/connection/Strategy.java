// Stand-in for Google Nearby Connections' Strategy (play-services-nearby is not served): a safe
// parcelable of two ints (fields 3 and 4), read back by StrategyCreator.
package com.google.android.gms.nearby.connection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class Strategy extends AbstractSafeParcelable {

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<Strategy> CREATOR = new StrategyCreator();

    public static final Strategy P2P_CLUSTER = new Strategy(1, 3);

    final int field3;
    final int field4;

    Strategy(int field3, int field4) {
        this.field3 = field3;
        this.field4 = field4;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 3, field3);
        SafeParcelWriter.writeInt(dest, 4, field4);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
