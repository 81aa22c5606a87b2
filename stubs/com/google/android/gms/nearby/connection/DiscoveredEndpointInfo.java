// Stand-in for Google Nearby Connections' DiscoveredEndpointInfo (play-services-nearby is not
// served): the name a found endpoint advertises.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {

    private final String endpointName;

    public DiscoveredEndpointInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
