/*
 * Rebuilds a DiscoveryOptions from a safe-parcel stream. validateObjectHeader gives the position
 * where the object ends. The loop then reads one field header at a time, picks a typed reader by
 * field id and stores the value in a local, skipping any id it has no case for. After ensureAtEnd
 * checks that reading stopped at that position, the locals go to the DiscoveryOptions constructor
 * in field-id order. Nothing is kept between calls, so one creator can serve every read.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

public final class DiscoveryOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields absent from the parcel keep the defaults declared below. Flags 3, 4, 8, 9, 10,
        // 17, 19 and 20 default to true, so a missing field reads as true, not false.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Object-typed fields start as null, so an absent strategy, uuid, byte array or int array
        // reaches the constructor as null.
        Strategy strategy = null;
        byte[] bytes14 = null;
        int[] ints16 = null;
        ParcelUuid parcelUuid = null;
        // Numbers start at 0, so a parcel with none of ids 12, 13 or 15 yields 0, 0 and 0L for
        // them.
        long long15 = 0;
        int int12 = 0;
        int int13 = 0;
        boolean flag2 = false;
        boolean flag3 = true;
        boolean flag4 = true;
        boolean flag5 = false;
        boolean flag8 = true;
        boolean flag9 = true;
        boolean flag10 = true;
        boolean flag11 = false;
        boolean flag17 = true;
        boolean flag18 = false;
        boolean flag19 = true;
        boolean flag20 = true;
        // Fields are read in whatever order they appear until the end position. A repeated id
        // overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            // Every reader below gets this same header, which carries both the field id and what
            // the reader needs to consume exactly that field, leaving the position at the next
            // header.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    // The nested object is built by the creator passed in, reading only within
                    // this field.
                    strategy = (Strategy) SafeParcelReader.createParcelable(parcel, header, Strategy.CREATOR);
                    break;
                case 2:
                    flag2 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    flag3 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    flag4 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 5:
                    flag5 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 6:
                    parcelUuid = (ParcelUuid) SafeParcelReader.createParcelable(parcel, header, ParcelUuid.CREATOR);
                    break;
                case 8:
                    flag8 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 9:
                    flag9 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 10:
                    flag10 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 11:
                    flag11 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 12:
                    int12 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 13:
                    int13 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 14:
                    bytes14 = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 15:
                    long15 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 16:
                    ints16 = SafeParcelReader.createIntArray(parcel, header);
                    break;
                case 17:
                    flag17 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 18:
                    flag18 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 19:
                    flag19 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 20:
                    flag20 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                // Field id 7 and any id above 20 have no case and land here instead of being
                // assigned.
                default:
                    // Skipping moves past the unread field; without it the next readHeader would
                    // start inside this field's data.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails the whole read unless the position landed exactly on the end taken from the object
        // header, so a field read past its bounds is not accepted.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field ids 1 to 20 in order, with 7 left out. Keep this order in step
        // with the DiscoveryOptions constructor.
        return new DiscoveryOptions(strategy, flag2, flag3, flag4, flag5, parcelUuid, flag8, flag9, flag10, flag11,
                int12, int13, bytes14, long15, ints16, flag17, flag18, flag19, flag20);
    }

    @Override
    public final Object[] newArray(int size) {
        // Only allocates an array of the requested size; its elements start as null.
        return new DiscoveryOptions[size];
    }
}
