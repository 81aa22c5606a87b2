package com.google.android.gms.nearby.connection;

import Y.b_2;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzz implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Only ids 3 and 4 are read, and both default to 0. Ids 1, 2 and any others go to the
        // innermost else.
        int end = b_2.u(parcel);
        int field4 = 0;
        int field3 = 0;
        while (parcel.dataPosition() < end) {
            int header = b_2.o(parcel);
            int fieldId = b_2.k(header);
            if (fieldId != 3) {
                if (fieldId != 4) {
                    b_2.t(parcel, header);
                } else {
                    field4 = b_2.q(parcel, header);
                }
            } else {
                field3 = b_2.q(parcel, header);
            }
        }
        b_2.j(parcel, end);
        // Field 3 is the first constructor argument and field 4 the second.
        return new Strategy(field3, field4);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Strategy[size];
    }
}
