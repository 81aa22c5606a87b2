/*
 * Round-trips hand-written safe parcels through the three creators under Robolectric, which
 * supplies a working Parcel. The parcel helper frames the fields a caller writes as one object.
 * Each test then checks which ids are assigned, which are skipped and which absent fields keep
 * their defaults.
 */
package com.google.android.gms.nearby.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.ParcelUuid;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ParcelsTest {

    /**
     * Writes the fields of one object; the helper calls it between opening and closing the object
     * header.
     */
    private interface Fields {
        void write(Parcel parcel);
    }

    /** A safe parcel holding the given fields, ready to be read from its start. */
    private static Parcel parcel(Fields fields) {
        Parcel parcel = Parcel.obtain();
        // beginObjectHeader returns the position that finishObjectHeader later needs in order to
        // record the object's size.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        fields.write(parcel);
        // Id 40 has no case in any of the creators, so every parcel built here also makes the
        // reader skip an unknown field before it reaches the end.
        SafeParcelWriter.writeInt(parcel, 40, 123);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        // Rewinds to the start, because writing left the position at the end and the reader begins
        // with the object header.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void discoveryOptionsReadBackWithDefaultsForAbsentFields() {
        UUID uuid = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        DiscoveryOptions options = DiscoveryOptions.CREATOR.createFromParcel(parcel(p -> {
            SafeParcelWriter.writeParcelable(p, 1, new Strategy(2, 4), 0, false);
            SafeParcelWriter.writeBoolean(p, 2, true);
            SafeParcelWriter.writeBoolean(p, 3, false);
            SafeParcelWriter.writeParcelable(p, 6, new ParcelUuid(uuid), 0, false);
            // Id 7 is written but has no case, so its 5 is skipped and no field takes it; int12
            // stays 0 below.
            SafeParcelWriter.writeInt(p, 7, 5);
            SafeParcelWriter.writeInt(p, 13, 9);
            SafeParcelWriter.writeByteArray(p, 14, new byte[] {1, 2}, false);
            SafeParcelWriter.writeLong(p, 15, 99L);
            SafeParcelWriter.writeIntArray(p, 16, new int[] {7, 8}, false);
            SafeParcelWriter.writeBoolean(p, 20, false);
        }));
        assertEquals(2, options.strategy.field3);
        assertEquals(4, options.strategy.field4);
        assertTrue(options.flag2);
        assertFalse(options.flag3);
        assertEquals(uuid, options.parcelUuid.getUuid());
        assertEquals(0, options.int12);
        assertEquals(9, options.int13);
        assertArrayEquals(new byte[] {1, 2}, options.bytes14);
        assertEquals(99L, options.long15);
        assertArrayEquals(new int[] {7, 8}, options.ints16);
        assertFalse(options.flag20);
        // Absent flags keep their declared defaults: these six default to true and the next three
        // to false.
        assertTrue(options.flag4 && options.flag8 && options.flag9 && options.flag10 && options.flag17 && options.flag19);
        assertFalse(options.flag5 || options.flag11 || options.flag18);

        // An object holding only the unknown id 40 yields every default: a null strategy, flag3
        // true and flag2 false.
        DiscoveryOptions empty = DiscoveryOptions.CREATOR.createFromParcel(parcel(p -> {}));
        assertNull(empty.strategy);
        assertTrue(empty.flag3);
        assertFalse(empty.flag2);
    }

    @Test
    public void payloadTransferUpdateAndStrategyReadBack() {
        PayloadTransferUpdate update = PayloadTransferUpdate.CREATOR.createFromParcel(parcel(p -> {
            SafeParcelWriter.writeLong(p, 1, 11L);
            SafeParcelWriter.writeInt(p, 2, 3);
            SafeParcelWriter.writeLong(p, 3, 4096L);
            SafeParcelWriter.writeLong(p, 4, 1024L);
        }));
        assertEquals(11L, update.field1);
        assertEquals(3, update.field2);
        assertEquals(4096L, update.field3);
        assertEquals(1024L, update.field4);

        Strategy strategy = Strategy.CREATOR.createFromParcel(parcel(p -> {
            // StrategyCreator does not read id 1, so its 77 is dropped; field3 stays 0 while
            // field4 takes 6.
            SafeParcelWriter.writeInt(p, 1, 77);
            SafeParcelWriter.writeInt(p, 4, 6);
        }));
        assertEquals(0, strategy.field3);
        assertEquals(6, strategy.field4);
    }
}
