// Stand-in for Google Nearby Connections' ConnectionOptions (play-services-nearby is not served).
package com.google.android.gms.nearby.connection;

/**
 * Keeps only low-power, which this stub's requestConnection ignores.
 */
public final class ConnectionOptions {

    final boolean lowPower;

    private ConnectionOptions(boolean lowPower) {
        this.lowPower = lowPower;
    }

    public static final class Builder {
        private boolean lowPower;

        public Builder setLowPower(boolean lowPower) {
            this.lowPower = lowPower;
            return this;
        }

        public ConnectionOptions build() {
            return new ConnectionOptions(lowPower);
        }
    }
}
