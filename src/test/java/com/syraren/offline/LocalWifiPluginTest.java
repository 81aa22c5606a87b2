/*
 * Runs two Pages, host and guest, against the LocalWifi plugin under Robolectric. Real loopback
 * TCP sockets carry the data, while shadows play the part of NSD, BLE scanning and advertising,
 * and connectivity. Tests act as nearby phones by calling the discovery listener or scan callback
 * that the plugin registered, then read plugin events from listen queues. await polls for up to
 * five seconds for listeners that appear asynchronously. Each test's host server uses the free
 * port found in setup, and teardown calls stopAll on both pages.
 */
package com.syraren.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class LocalWifiPluginTest {

    /**
     * The NSD service type used both by the registered room and by the discovery listeners.
     */
    private static final String TYPE = "_syraren._tcp.";

    private Page host;
    private Page guest;
    /**
     * A free port, picked by binding to port 0 and closing the socket again before the server is
     * started on it.
     */
    private int port;

    @Before
    public void start() throws IOException {
        host = new Page();
        guest = new Page();
        // Robolectric gives both pages one application, so this grant and the enabled adapter also
        // cover the guest's scanning.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
    }

    @After
    public void stop() {
        // Results are not awaited here; the pages are closed right after.
        host.call("LocalWifi", "stopAll", "{}");
        guest.call("LocalWifi", "stopAll", "{}");
        host.close();
        guest.close();
    }

    private BluetoothAdapter adapter() {
        return host.activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Returns the first non-null value, polling every 10 ms; after 5 s a null fails the test
     * through assertNotNull.
     */
    private static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 5000;
        T v = value.get();
        while (v == null && System.currentTimeMillis() < end) {
            Page.sleep(10);
            v = value.get();
        }
        assertNotNull(v);
        return v;
    }

    private void startServer(boolean open) throws Exception {
        host.call("LocalWifi", "startServer", "{\"roomCode\":\"123456\",\"nickname\":\"host\","
                + "\"roomType\":\"broadcast\",\"roomName\":\"Hall\",\"isOpen\":" + open + ",\"port\":" + port + "}").next();
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        return info;
    }

    private static NsdManager nsd(Page page) {
        return page.activity.getSystemService(NsdManager.class);
    }

    /** What a nearby phone announces: its service found, then resolved to loopback with the room name. */
    private static void announce(Page page, NsdManager.DiscoveryListener listener, String name, int port) {
        // The plugin sees the service found first. Only if it then asked to resolve it does it see
        // the resolved address, so a name it ignores leaves no resolver and the announcement stops
        // there.
        NsdServiceInfo found = service(name);
        listener.onServiceFound(found);
        List<NsdManager.ResolveListener> resolvers = shadowOf(nsd(page)).getResolveListeners(found);
        if (resolvers == null || resolvers.isEmpty()) return;
        NsdServiceInfo resolved = service(name);
        // Resolution points at loopback and the test port, with the room name in attribute n, so
        // the guest connects to the host server in the same process.
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        resolved.setAttribute("n", "Hall");
        resolvers.get(0).onServiceResolved(resolved);
    }

    private NsdManager.DiscoveryListener discoveryOf(Page page) {
        return await(() -> {
            // Null until the plugin has registered a discovery listener for TYPE, which is what
            // lets await wait for it.
            List<NsdManager.DiscoveryListener> all = shadowOf(nsd(page)).getDiscoveryListeners(TYPE);
            return all == null || all.isEmpty() ? null : all.get(0);
        });
    }

    /** A BLE advertisement of a room, in the manufacturer-data layout the plugin writes. */
    private ScanResult advertisement(byte magic, String code, int[] ip, int port, int flags) {
        byte[] codeBytes = code.getBytes(StandardCharsets.UTF_8);
        // The manufacturer data holds two magic bytes, the code length and the code, four IPv4
        // bytes, the port with its high byte first and one flags byte; code 123456 makes 3 + 6 + 7
        // = 16 bytes.
        byte[] mfg = new byte[3 + codeBytes.length + 7];
        mfg[0] = 0x53;
        mfg[1] = magic;
        mfg[2] = (byte) codeBytes.length;
        System.arraycopy(codeBytes, 0, mfg, 3, codeBytes.length);
        int off = 3 + codeBytes.length;
        for (int i = 0; i < 4; i++) mfg[off + i] = (byte) ip[i];
        mfg[off + 4] = (byte) (port >> 8);
        mfg[off + 5] = (byte) port;
        mfg[off + 6] = (byte) flags;
        byte[] raw = new byte[4 + mfg.length];
        // The raw record is one advertising structure: a length that counts the type byte, both id
        // bytes and the data; type 0xFF for manufacturer-specific data; and the id with its low
        // byte first, which gives the 0x5A7 key that the server test reads.
        raw[0] = (byte) (3 + mfg.length);
        raw[1] = (byte) 0xFF;
        raw[2] = (byte) 0xA7;
        raw[3] = 0x05;
        System.arraycopy(mfg, 0, raw, 4, mfg.length);
        return new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(raw), -50, 0L);
    }

    private ScanCallback scanCallback() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        // The shared adapter's scanner holds the callback of whichever page started scanning.
        return await(() -> shadowOf(scanner).getScanCallbacks().stream().findFirst().orElse(null));
    }

    private static void frame(DataOutputStream out, int type, byte[] data) throws IOException {
        // A frame is a type byte, a 4-byte big-endian length and the body, flushed so the host
        // sees it at once.
        out.writeByte(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    @Test
    public void serverAnnouncesTheRoomAndServesClients() throws Exception {
        Page.Results connected = host.listen("LocalWifi", "connectionResult");
        Page.Results received = host.listen("LocalWifi", "payloadReceived");
        Page.Results dropped = host.listen("LocalWifi", "disconnected");
        startServer(true);
        // The plugin's private nsdRegListener is read by reflection to look up the service it
        // registered.
        Field registration = LocalWifiPlugin.class.getDeclaredField("nsdRegListener");
        registration.setAccessible(true);
        Object listener = registration.get(host.activity.getBridge().getPlugin("LocalWifi"));
        NsdServiceInfo registered = shadowOf(nsd(host)).getRegisteredServiceInfo((NsdManager.RegistrationListener) listener);
        // A broadcast, open room with code 123456 is expected under this name, with its room name
        // in attribute n.
        assertEquals("syraren_123456_bo", registered.getServiceName());
        assertEquals(port, registered.getPort());
        assertArrayEquals("Hall".getBytes(StandardCharsets.UTF_8), registered.getAttributes().get("n"));
        String ip = host.call("LocalWifi", "getLocalIp", "{}").next().getString("ip");
        // The BLE advertisement is checked only when getLocalIp returns an address, because its
        // bytes must match that address.
        if (!ip.isEmpty()) {
            byte[] mfg = shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData()
                    .getManufacturerSpecificData().get(0x5A7);
            // Under key 0x5A7 the data begins with the two magic bytes, code length 6 and the six
            // code bytes, then the IPv4 address, the port with its high byte first, and flags 3
            // for this open broadcast room.
            assertArrayEquals(new byte[] {'S', 'W', 6, '1', '2', '3', '4', '5', '6'}, java.util.Arrays.copyOf(mfg, 9));
            assertEquals(InetAddress.getByName(ip), InetAddress.getByAddress(java.util.Arrays.copyOfRange(mfg, 9, 13)));
            assertEquals(port, ((mfg[13] & 0xFF) << 8) | (mfg[14] & 0xFF));
            assertEquals(3, mfg[15]);
        }

        try (Socket phone = new Socket(InetAddress.getLoopbackAddress(), port)) {
            JSObject client = connected.next();
            assertTrue(client.getString("endpointId").startsWith("client-127.0.0.1-"));
            DataOutputStream out = new DataOutputStream(phone.getOutputStream());
            frame(out, 2, "{\"hi\":1}".getBytes(StandardCharsets.UTF_8));
            assertEquals("{\"hi\":1}", received.next().getString("data"));
            // A type-2 header claiming 70,000 bytes, with no body sent, is expected to drop the
            // client with a disconnected event for the same endpoint.
            out.writeByte(2);
            out.writeInt(70_000);
            out.flush();
            assertEquals(client.getString("endpointId"), dropped.next().getString("endpointId"));
        }
        // A second startServer while one is running fails with a startServer failed: message.
        assertTrue(host.call("LocalWifi", "startServer", "{\"roomCode\":\"123456\",\"port\":" + port + "}")
                .error().startsWith("startServer failed: "));

        try (Socket staying = new Socket(InetAddress.getLoopbackAddress(), port)) {
            connected.next();
            // The 5 s read timeout turns a socket left open into a test failure instead of a hang.
            staying.setSoTimeout(5000);
            host.call("LocalWifi", "stopServer", "{}").next();
            // stopServer is expected to close client sockets, so the read sees end of stream.
            assertEquals(-1, staying.getInputStream().read());
        }
        // Stopping also unregisters the NSD service and clears nsdRegListener.
        assertNull(shadowOf(nsd(host)).getRegisteredServiceInfo((NsdManager.RegistrationListener) listener));
        assertNull(registration.get(host.activity.getBridge().getPlugin("LocalWifi")));
    }

    @Test
    public void clientFindsTheRoomOverNsdAndTheyTalk() throws Exception {
        Page.Results hostConnected = host.listen("LocalWifi", "connectionResult");
        Page.Results hostReceived = host.listen("LocalWifi", "payloadReceived");
        Page.Results hostDropped = host.listen("LocalWifi", "disconnected");
        Page.Results guestConnected = guest.listen("LocalWifi", "connectionResult");
        Page.Results guestReceived = guest.listen("LocalWifi", "payloadReceived");
        Page.Results guestDropped = guest.listen("LocalWifi", "disconnected");
        BlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();
        // The room is started closed, yet a guest asking for its code still joins.
        startServer(false);
        guest.call("LocalWifi", "connectToServer", "{\"roomCode\":\"123456\",\"nickname\":\"ann\"}").next();

        NsdManager.DiscoveryListener discovery = discoveryOf(guest);
        announce(guest, discovery, "syraren_654321_bo", port);
        // A service for another code draws no connection within 200 ms.
        assertNull(guestConnected.next(200));
        // The matching name ends in c, like the closed room the browse test ignores, and the guest
        // still joins it.
        announce(guest, discovery, "syraren_123456_bc", port);
        JSObject joined = guestConnected.next();
        assertEquals("wifi-master", joined.getString("endpointId"));
        assertEquals("broadcast", joined.getString("roomType"));
        assertEquals("Hall", joined.getString("roomName"));
        // The host's id for the guest, kept for the addressed send and the disconnect below.
        String client = hostConnected.next().getString("endpointId");

        // Payloads are JSON strings, and the guest addresses the host as wifi-master.
        guest.call("LocalWifi", "sendPayload", "{\"endpointId\":\"wifi-master\",\"data\":\"{\\\"m\\\":1}\"}").next();
        assertEquals("{\"m\":1}", hostReceived.next().getString("data"));
        host.call("LocalWifi", "broadcastPayload", "{\"data\":\"all\"}").next();
        assertEquals("all", guestReceived.next().getString("data"));
        host.call("LocalWifi", "sendPayload", "{\"endpointId\":\"" + client + "\",\"data\":\"you\"}").next();
        JSObject direct = guestReceived.next();
        assertEquals("you", direct.getString("data"));
        // A payload sent to the client id arrives on the guest marked as coming from wifi-master.
        assertEquals("wifi-master", direct.getString("endpointId"));

        // AudioRouter is used through static calls, so with both pages in one process the test
        // only checks that bytes sent come back to the receiver within 5 s.
        AudioRouter.setReceiver((bytes, sender) -> heard.add(bytes));
        AudioRouter.send(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, heard.poll(5, TimeUnit.SECONDS));

        // Disconnecting one client on the host emits disconnected on both ends, each naming the
        // other side.
        host.call("LocalWifi", "disconnect", "{\"endpointId\":\"" + client + "\"}").next();
        assertEquals("wifi-master", guestDropped.next().getString("endpointId"));
        assertEquals(client, hostDropped.next().getString("endpointId"));
    }

    @Test
    public void clientFindsTheRoomOverBleUntilStopAll() throws Exception {
        Page.Results guestConnected = guest.listen("LocalWifi", "connectionResult");
        Page.Results guestDropped = guest.listen("LocalWifi", "disconnected");
        Page.Results hostConnected = host.listen("LocalWifi", "connectionResult");
        startServer(true);
        guest.call("LocalWifi", "connectToServer", "{\"roomCode\":\"123456\",\"nickname\":\"ann\"}").next();
        ScanCallback scan = scanCallback();
        // A different code, and then the right code with magic byte 0x58 instead of 0x57, draw no
        // connection within 200 ms.
        scan.onScanResult(0, advertisement((byte) 0x57, "654321", new int[] {127, 0, 0, 1}, port, 2));
        scan.onScanResult(0, advertisement((byte) 0x58, "123456", new int[] {127, 0, 0, 1}, port, 2));
        assertNull(guestConnected.next(200));
        scan.onScanResult(0, advertisement((byte) 0x57, "123456", new int[] {127, 0, 0, 1}, port, 2));
        JSObject joined = guestConnected.next();
        // Flags 2 gives room type walkie, and joining stops the BLE scan.
        assertTrue(joined.getBoolean("success"));
        assertEquals("walkie", joined.getString("roomType"));
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        hostConnected.next();
        // stopAll on the host drops the connected guest.
        host.call("LocalWifi", "stopAll", "{}").next();
        assertEquals("wifi-master", guestDropped.next().getString("endpointId"));
    }

    @Test
    public void browsingReportsOpenRoomsAndTheirLoss() throws Exception {
        Page.Results found = guest.listen("LocalWifi", "roomFound");
        Page.Results lost = guest.listen("LocalWifi", "roomLost");
        guest.call("LocalWifi", "startBrowse", "{}").next();
        NsdManager.DiscoveryListener discovery = discoveryOf(guest);
        // Of these three names only the open broadcast room with the expected prefix is reported;
        // the name ending in wc and the one with another prefix are not.
        announce(guest, discovery, "syraren_222222_wc", port);
        announce(guest, discovery, "speakmic_333333_wo", port);
        announce(guest, discovery, "syraren_123456_bo", port);
        JSObject room = found.next();
        // A room id is the source followed by the service name, or by the code for BLE.
        assertEquals("nsd:syraren_123456_bo", room.getString("id"));
        assertEquals("123456", room.getString("roomCode"));
        assertEquals("broadcast", room.getString("roomType"));
        assertEquals("Hall", room.getString("roomName"));
        assertNull(found.next(100));
        discovery.onServiceLost(service("syraren_123456_bo"));
        assertEquals("nsd:syraren_123456_bo", lost.next().getString("id"));

        ScanCallback scan = scanCallback();
        int[] ip = {127, 0, 0, 1};
        // Flags 1, a five-digit code and a repeated advertisement produce no further roomFound, so
        // each room is reported once.
        scan.onScanResult(0, advertisement((byte) 0x57, "777777", ip, port, 1));
        scan.onScanResult(0, advertisement((byte) 0x57, "12345", ip, port, 3));
        scan.onScanResult(0, advertisement((byte) 0x57, "654321", ip, port, 3));
        scan.onScanResult(0, advertisement((byte) 0x57, "654321", ip, port, 3));
        JSObject ble = found.next();
        assertEquals("ble:654321", ble.getString("id"));
        assertEquals("broadcast", ble.getString("roomType"));
        assertNull(found.next(100));
        // After 10.1 s of real time, main-looper tasks due in the next 12 s run, and only then is
        // the unseen BLE room expected to be reported lost.
        Page.sleep(10_100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals("ble:654321", lost.next().getString("id"));

        // stopBrowse removes both the NSD discovery listener and the scan callback.
        guest.call("LocalWifi", "stopBrowse", "{}").next();
        List<NsdManager.DiscoveryListener> left = shadowOf(nsd(guest)).getDiscoveryListeners(TYPE);
        assertTrue(left == null || left.isEmpty());
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void networkInfo() throws Exception {
        String ip = host.call("LocalWifi", "getLocalIp", "{}").next().getString("ip");
        // The local address is either empty or dotted IPv4, and it does not start with 127.
        assertTrue(ip, ip.isEmpty() || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertFalse(ip.startsWith("127."));
        ConnectivityManager cm = host.activity.getSystemService(ConnectivityManager.class);
        // isWifiConnected follows the transport of the active network's capabilities: Wi-Fi gives
        // true and cellular gives false.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        assertTrue(host.call("LocalWifi", "isWifiConnected", "{}").next().getBoolean("connected"));
        NetworkCapabilities cell = ShadowNetworkCapabilities.newInstance();
        shadowOf(cell).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cell);
        assertFalse(host.call("LocalWifi", "isWifiConnected", "{}").next().getBoolean("connected"));
    }
}
