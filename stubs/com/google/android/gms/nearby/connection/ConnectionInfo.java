// Stand-in for Google Nearby Connections' ConnectionInfo (play-services-nearby is not served): the
// other side's name and whether it asked for the connection.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {

    private final String endpointName;
    private final boolean incomingConnection;

    public ConnectionInfo(String endpointName, boolean incomingConnection) {
        this.endpointName = endpointName;
        this.incomingConnection = incomingConnection;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public boolean isIncomingConnection() {
        return incomingConnection;
    }
}
