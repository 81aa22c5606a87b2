// Stand-in for Google Nearby Connections' DiscoveryOptions (play-services-nearby is not served):
// the fields that DiscoveryOptionsCreator reads, kept as given. The builder's lowPower goes in
// field 2, and the other fields take DiscoveryOptionsCreator's defaults.
package com.google.android.gms.nearby.connection;

import android.os.ParcelUuid;
import android.os.Parcelable;

/**
 * The builder sets only strategy and low-power and fixes every other field, and this stub's
 * startDiscovery ignores the options, unlike Nearby, where the discoverer's strategy must match
 * the advertiser's.
 */
public final class DiscoveryOptions {

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<DiscoveryOptions> CREATOR = new DiscoveryOptionsCreator();

    final Strategy strategy;
    final boolean flag2, flag3, flag4, flag5;
    final ParcelUuid parcelUuid;
    final boolean flag8, flag9, flag10, flag11;
    final int int12, int13;
    final byte[] bytes14;
    final long long15;
    final int[] ints16;
    final boolean flag17, flag18, flag19, flag20;

    DiscoveryOptions(Strategy strategy, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
                     ParcelUuid parcelUuid, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
                     int int12, int int13, byte[] bytes14, long long15, int[] ints16,
                     boolean flag17, boolean flag18, boolean flag19, boolean flag20) {
        this.strategy = strategy;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.flag4 = flag4;
        this.flag5 = flag5;
        this.parcelUuid = parcelUuid;
        this.flag8 = flag8;
        this.flag9 = flag9;
        this.flag10 = flag10;
        this.flag11 = flag11;
        this.int12 = int12;
        this.int13 = int13;
        this.bytes14 = bytes14;
        this.long15 = long15;
        this.ints16 = ints16;
        this.flag17 = flag17;
        this.flag18 = flag18;
        this.flag19 = flag19;
        this.flag20 = flag20;
    }

    public static final class Builder {
        private Strategy strategy;
        private boolean lowPower;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setLowPower(boolean lowPower) {
            this.lowPower = lowPower;
            return this;
        }

        public DiscoveryOptions build() {
            return new DiscoveryOptions(strategy, lowPower, true, true, false, null, true, true, true,
                    false, 0, 0, null, 0L, null, true, false, true, true);
        }
    }
}
