// Stand-in for Google Nearby Connections' AdvertisingOptions (play-services-nearby is not served).
package com.google.android.gms.nearby.connection;

/**
 * Keeps only strategy and low-power, which this stub's startAdvertising ignores, unlike Nearby,
 * where both shape advertising.
 */
public final class AdvertisingOptions {

    final Strategy strategy;
    final boolean lowPower;

    private AdvertisingOptions(Strategy strategy, boolean lowPower) {
        this.strategy = strategy;
        this.lowPower = lowPower;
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

        public AdvertisingOptions build() {
            return new AdvertisingOptions(strategy, lowPower);
        }
    }
}
