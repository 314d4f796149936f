/*
 * Exercises the IBluetoothGatt binder of GattService, with ShadowBluetoothGattService acting as
 * the stack and the remote device at PEER. The client tests register an app, open a link, search
 * for SVC, and then walk, read, write and subscribe to its attributes. Other tests cover the
 * observe broadcasts and manufacturer-data filter, the server path (register, create a service,
 * add attributes, answer requests, notify), failures when Bluetooth is off or the gatt service is
 * gone, the permission check, and BluetoothGattID equality and parceling. Every callback stub
 * records its event into events; calls are asynchronous, so Phone.idle runs before each check.
 */
package com.elberen.bt.service.gatt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Parcel;

import com.elberen.bt.app.system.GattService;
import com.elberen.bt.le.api.IBleCharacteristicDataCallback;
import com.elberen.bt.le.api.IBleClientCallback;
import com.elberen.bt.le.api.IBleProfileEventCallback;
import com.elberen.bt.le.api.IBleServiceCallback;
import com.elberen.bt.service.framework.BluetoothServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;
import standin.ShadowBluetoothGattService;

@RunWith(RobolectricTestRunner.class)
public class GattServiceTest {
    /**
     * PEER is the address the shadow reports for the remote device, so every address the callbacks
     * give back is compared with it.
     */
    static final String PEER = ShadowBluetoothGattService.REMOTE_ADDRESS;
    static final int NOT_FOUND = ShadowBluetoothGattService.STATUS_NOT_FOUND;
    /**
     * APP is a full 128-bit id, while SVC, CHAR and DESCR are built from 16-bit values.
     */
    static final BluetoothGattID APP = new BluetoothGattID(UUID.fromString("8a1c6d1e-2b7f-4f3a-9c55-0e4d2a7b9f10"));
    static final BluetoothGattID SVC = new BluetoothGattID(0x180F), CHAR = new BluetoothGattID(0x2A19);
    static final BluetoothGattID DESCR = new BluetoothGattID(0x2902);

    /**
     * Each entry holds the event name at index 0, then the arguments the stub chose, boxed: a byte
     * stays a Byte and an int an Integer, so asserts must cast expected numbers to match, as
     * (byte) 1 does.
     */
    final List<Object[]> events = new ArrayList<Object[]>();
    IBluetoothGatt gatt;

    void rec(Object... e) {
        events.add(e);
    }

    /** The last event of that name, its arguments from index 1. */
    Object[] ev(String name) {
        // Searching from the end makes the newest event of that name win when a call has repeated;
        // fail throws, so the null return is never reached.
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i)[0].equals(name)) return events.get(i);
        fail("no " + name + " in " + names());
        return null;
    }

    List<String> names() {
        List<String> n = new ArrayList<String>();
        for (Object[] e : events) n.add((String) e[0]);
        return n;
    }

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.bluetoothOn();
        gatt = IBluetoothGatt.Stub.asInterface(Phone.remote(Phone.bind(GattService.class)));
    }

    /**
     * Only the arguments kept in each record are visible to the asserts, and their positions
     * differ per event.
     */
    class Client extends IBleClientCallback.Stub {
        public void onAppRegistered(byte status, byte clientIf) { rec("appRegistered", status, clientIf); }
        public void onAppDeregistered(byte clientIf) { rec("appDeregistered", clientIf); }
        public void onConnected(String address, int connId) { rec("connected", address, connId); }
        public void onDisconnected(int connId, String address) { rec("disconnected", connId, address); }
        public void onSearchResult(int connId, BluetoothGattID srvcId) { rec("searchResult", connId, srvcId); }
        public void onSearchCompleted(int connId, int status) { rec("searchCompleted", connId, status); }
    }

    class Data extends IBleCharacteristicDataCallback.Stub {
        /**
         * The connection id c is dropped here, so for firstChar index 1 is the status, 2 the
         * service and 3 the characteristic.
         */
        public void onGetFirstCharacteristic(int c, int s, BluetoothGattID svc, BluetoothGattID ch) { rec("firstChar", s, svc, ch); }
        public void onGetNextCharacteristic(int c, int s, BluetoothGattID svc, BluetoothGattID ch) { rec("nextChar", s, svc, ch); }
        public void onGetFirstCharacteristicDescriptor(int c, int s, BluetoothGattID svc, BluetoothGattID ch, BluetoothGattID d) { rec("firstDescr", s, d); }
        public void onGetNextCharacteristicDescriptor(int c, int s, BluetoothGattID svc, BluetoothGattID ch, BluetoothGattID d) { rec("nextDescr", s, d); }
        public void onGetFirstIncludedService(int c, int s, BluetoothGattID svc, BluetoothGattID incl) { rec("firstIncl", s, incl); }
        public void onGetNextIncludedService(int c, int s, BluetoothGattID svc, BluetoothGattID incl) { rec("nextIncl", s, incl); }
        public void onReadCharacteristicValue(int c, int s, BluetoothGattID svc, BluetoothGattID ch, byte[] v) { rec("read", s, ch, v); }
        public void onReadCharDescriptorValue(int c, int s, BluetoothGattID svc, BluetoothGattID ch, BluetoothGattID d, byte[] v) { rec("readDescr", s, d, v); }
        public void onWriteCharValue(int c, int s, BluetoothGattID svc, BluetoothGattID ch) { rec("written", s, ch); }
        public void onWriteCharDescrValue(int c, int s, BluetoothGattID svc, BluetoothGattID ch, BluetoothGattID d) { rec("descrWritten", s, d); }
        public void onRegForNotifications(int c, int s, BluetoothGattID svc, BluetoothGattID ch) { rec("regNotify", s, ch); }
        public void onUnregisterNotifications(int c, int s, BluetoothGattID svc, BluetoothGattID ch) { rec("unregNotify", s, ch); }
        /**
         * Unlike the other data events, notify keeps the connection id and address so the test can
         * match them to the connection.
         */
        public void onNotify(int c, String a, BluetoothGattID svc, BluetoothGattID ch, boolean n, byte[] v) { rec("notify", c, a, ch, n, v); }
    }

    class Server extends IBleServiceCallback.Stub {
        public void onServiceRegistered(byte s, BluetoothGattID id) { rec("svcRegistered", s, id); }
        public void onServiceCreated(byte s, int h) { rec("svcCreated", s, h); }
        public void onIncludedServiceAdded(byte s, int h) { rec("inclAdded", s, h); }
        public void onCharacteristicAdded(byte s, BluetoothGattID id, int h) { rec("charAdded", s, id, h); }
        public void onCharacteristicDescrAdded(byte s, BluetoothGattID id, int h) { rec("descrAdded", s, id, h); }
        public void onServiceDeleted(byte s) { rec("svcDeleted", s); }
        public void onServiceStarted(byte s) { rec("svcStarted", s); }
        public void onServiceStopped(byte s) { rec("svcStopped", s); }
        public void onHandleValueIndicationCompleted(byte s, int h) { rec("indicated", s, h); }
        public void onHandleValueNotificationCompleted(byte s, int h) { rec("notified", s, h); }
        public void onResponseSendCompleted(byte s, int h) { rec("rspSent", s, h); }
        /**
         * readReq keeps address, connection id, transaction id and handle, the values a response
         * must be sent back with.
         */
        public void onAttributeRequestRead(String a, int c, int t, int h, int off, boolean l) { rec("readReq", a, c, t, h); }
        public void onAttributeRequestWrite(String a, int c, int t, int h, boolean p, int len, boolean r, int off, byte[] d) { rec("writeReq", c, t, h, d); }
        public void onAttributeExecWrite(String a, int c, int t, int x) { rec("execWrite", c, t, x); }
    }

    class Profile extends IBleProfileEventCallback.Stub {
        public void onAppRegisterCompleted(byte s, byte serverIf) { rec("serverRegistered", s, serverIf); }
        public void onClientConnected(int c, String a, boolean up) { rec("clientConnected", c, a, up); }
    }

    /** Registers a client, links to the peer, finds its service and registers a data callback. */
    int connect() throws Exception {
        // The client interface returned here must be 1, because open and registerForNotifications
        // below pass that value.
        gatt.registerApp(APP, new Client());
        Phone.idle();
        assertEquals((byte) 1, ev("appRegistered")[2]);
        gatt.open((byte) 1, PEER, true);
        Phone.idle();
        int connId = (Integer) ev("connected")[2];
        // The null search yields exactly one result, SVC, followed by a completion with status 0.
        gatt.searchService(connId, null);
        Phone.idle();
        // The exact list proves no other callback came before the data callback is registered.
        assertEquals(Arrays.asList("appRegistered", "connected", "searchResult", "searchCompleted"), names());
        assertEquals(SVC, ev("searchResult")[2]);
        assertEquals(0, ev("searchCompleted")[2]);
        // Registering the Data callback for SVC on PEER is what lets the later characteristic,
        // read, write and notify events reach the test.
        gatt.registerServiceDataCallback(connId, SVC, PEER, new Data());
        return connId;
    }

    @Test
    public void clientRegistersOpensSearchesAndCloses() throws Exception {
        int connId = connect();
        gatt.close((byte) 1, PEER, connId, true);
        Phone.idle();
        assertArrayEquals(new Object[] {"disconnected", connId, PEER}, ev("disconnected"));
    }

    @Test
    public void registeringWhileBluetoothIsOffReportsTheFailure() throws Exception {
        // Turning Bluetooth off first makes both registrations answer with STATUS_ERROR in the
        // status position.
        Phone.bluetoothOff(1);
        gatt.registerApp(APP, new Client());
        gatt.registerServerProfileCallback(APP, new Profile());
        Phone.idle();
        assertEquals((byte) ShadowBluetoothGattService.STATUS_ERROR, ev("appRegistered")[1]);
        assertEquals((byte) ShadowBluetoothGattService.STATUS_ERROR, ev("serverRegistered")[1]);
    }

    @Test
    public void withoutTheGattServiceServerCallsDoNothing() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(BluetoothServiceManager.class, "mBtServiceMap"))
                .remove("bluetooth_gatt");
        gatt = IBluetoothGatt.Stub.asInterface(Phone.remote(Phone.bind(GattService.class)));
        gatt.registerServerProfileCallback(APP, new Profile());
        gatt.GATTServer_CreateService((byte) 1, SVC, 4);
        Phone.idle();
        assertEquals(new ArrayList<String>(), names());
    }

    @Test
    public void bindingNeedsBluetoothPermission() throws Exception {
        // With BLUETOOTH denied, the first binder call throws SecurityException, so the check runs
        // on the call.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.BLUETOOTH);
        try {
            gatt.registerApp(APP, new Client());
            fail("no SecurityException");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void clientWalksCharacteristicsDescriptorsAndIncludedServicesToTheEnd() throws Exception {
        int connId = connect();
        gatt.getFirstChar(connId, SVC, null);
        Phone.idle();
        assertEquals(0, ev("firstChar")[1]);
        BluetoothGattCharID charId = new BluetoothGattCharID(SVC, (BluetoothGattID) ev("firstChar")[3]);
        assertEquals(CHAR, charId.getCharId());
        // Two requests are queued before one idle; ev then returns the newest event of each name.
        gatt.getNextChar(connId, charId, null);
        gatt.getFirstCharDescr(connId, charId, null);
        Phone.idle();
        // NOT_FOUND from getNextChar shows SVC holds a single characteristic, and the walk ends
        // there.
        assertEquals(NOT_FOUND, ev("nextChar")[1]);
        assertArrayEquals(new Object[] {"firstDescr", 0, DESCR}, ev("firstDescr"));
        // The descriptor id is rebuilt from the three ids; NOT_FOUND for the next one shows CHAR
        // has only DESCR.
        gatt.getNextCharDescr(connId, new BluetoothGattCharDescrID(SVC, CHAR, DESCR), null);
        gatt.getFirstIncludedService(connId, SVC, null);
        Phone.idle();
        assertEquals(NOT_FOUND, ev("nextDescr")[1]);
        BluetoothGattID incl = (BluetoothGattID) ev("firstIncl")[2];
        assertEquals(0, ev("firstIncl")[1]);
        // The included service's id keeps the UUID type and service type apart.
        assertEquals(2, incl.getUuidType());
        assertEquals(1, incl.getServiceType());
        assertEquals(0x180A, incl.getUuid16());
        gatt.getNextIncludedService(connId, new BluetoothGattInclSrvcID(SVC, incl), null);
        Phone.idle();
        assertEquals(NOT_FOUND, ev("nextIncl")[1]);
    }

    @Test
    public void clientWritesACharacteristicAndReadsTheSameBytesBack() throws Exception {
        int connId = connect();
        byte[] value = {0x11, 0x22, 0x33};
        // The written bytes are acknowledged with status 0 and the characteristic id, then read
        // back unchanged.
        gatt.writeCharValue(connId, new BluetoothGattCharID(SVC, CHAR), 2, (byte) 0, value);
        Phone.idle();
        assertArrayEquals(new Object[] {"written", 0, CHAR}, ev("written"));
        gatt.readChar(connId, new BluetoothGattCharID(SVC, CHAR), (byte) 0);
        Phone.idle();
        assertEquals(0, ev("read")[1]);
        assertArrayEquals(value, (byte[]) ev("read")[3]);
    }

    @Test
    public void clientRegistersForNotificationsAndReceivesOne() throws Exception {
        int connId = connect();
        // Only the registration is answered at once; the notification below comes when the shadow
        // plays one.
        gatt.registerForNotifications((byte) 1, PEER, new BluetoothGattCharID(SVC, CHAR));
        Phone.idle();
        assertArrayEquals(new Object[] {"regNotify", 0, CHAR}, ev("regNotify"));
        // The true passed here reaches the client as the boolean at index 4 of the notify record.
        ShadowBluetoothGattService.playNotification(new byte[] {42}, true);
        Phone.idle();
        Object[] n = ev("notify");
        // Indices 1 to 4 are connection id, address, characteristic and the flag, so the
        // notification is matched to the connection opened in connect.
        assertEquals(Arrays.asList(connId, PEER, CHAR, true), Arrays.asList(n).subList(1, 5));
        assertArrayEquals(new byte[] {42}, (byte[]) n[5]);
    }

    /** Observes; returns the result broadcast, null when none, and checks the count completed. */
    Intent observe() throws Exception {
        // Counting the broadcasts first lets the loop look only at those sent by this observe run.
        int from = shadowOf(Phone.app()).getBroadcastIntents().size();
        gatt.observe(true, 5);
        Phone.idle();
        List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
        Intent result = null, done = null;
        for (Intent i : sent.subList(from, sent.size())) {
            if ("com.elberen.bt.app.gatt.OBSERVE_RESULT".equals(i.getAction())) result = i;
            if ("com.elberen.bt.app.gatt.OBSERVE_COMPLETED".equals(i.getAction())) done = i;
        }
        // NUM_RESULTS must be 1 when a result came and 0 otherwise; with no completion broadcast,
        // done is null and the test fails with NullPointerException.
        assertEquals(result == null ? 0 : 1, done.getIntExtra("NUM_RESULTS", -1));
        return result;
    }

    @Test
    public void observeBroadcastsTheAdvertiserAndTheCompletion() throws Exception {
        Intent result = observe();
        assertEquals(PEER, result.getStringExtra("ADDRESS"));
        assertEquals(196, result.getIntExtra("RSSI", 0)); // -60 dBm read unsigned
    }

    @Test
    public void manufacturerDataFilterHonoursCompanyAddressAndMaskedData() throws Exception {
        byte[] none = {}, one = {0x01}, ff = {(byte) 0xFF}, low = {0x0F};
        // The address filter drops PEER's advertisement for any other address, while the same data
        // filter with PEER's address lets it through.
        gatt.filterManufacturerDataBDA(0x000F, one, ff, none, none, true, 0, "11:22:33:44:55:66");
        assertNull(observe());
        gatt.filterManufacturerDataBDA(0x000F, one, ff, none, none, true, 0, PEER);
        assertNotNull(observe());
        // With mask 0xFF, data 0x02 misses while 0x01 matched, so PEER's byte is 0x01; with mask
        // 0x0F, 0x21 matches as well, since 0x21 & 0x0F = 0x01.
        gatt.filterManufacturerData(0x000F, new byte[] {0x02}, ff, none, none);
        assertNull(observe());
        gatt.filterManufacturerData(0x000F, new byte[] {0x21}, low, none, none);
        assertNotNull(observe());
        // Company 0x0010 misses, so the company id must match too; clearing the filter lets the
        // advertisement through again.
        gatt.filterManufacturerData(0x0010, one, ff, none, none);
        assertNull(observe());
        gatt.clearManufacturerData();
        assertNotNull(observe());
    }

    /** Registers a server app and its service, created with room for numHandles handles. */
    int createService(int numHandles) throws Exception {
        // The server interface must come back as 1, because GATTServer_CreateService and
        // unregisterServerProfileCallback use that value.
        gatt.registerServerProfileCallback(APP, new Profile());
        gatt.registerServerServiceCallback(SVC, APP, new Server());
        Phone.idle();
        assertArrayEquals(new Object[] {"serverRegistered", (byte) 0, (byte) 1}, ev("serverRegistered"));
        assertArrayEquals(new Object[] {"svcRegistered", (byte) 0, SVC}, ev("svcRegistered"));
        gatt.GATTServer_CreateService((byte) 1, SVC, numHandles);
        Phone.idle();
        assertEquals((byte) 0, ev("svcCreated")[1]);
        // The service's handle from svcCreated is the base to which all attribute handles below
        // are relative.
        return (Integer) ev("svcCreated")[2];
    }

    @Test
    public void serverCreatesAndStartsAServiceAnswersAReadAndNotifies() throws Exception {
        int svc = createService(4);
        gatt.GATTServer_AddCharacteristic(svc, CHAR, 0x11, 0x1A, true, 1);
        gatt.GATTServer_AddCharDescriptor(svc, 0x11, DESCR);
        gatt.GATTServer_StartService(svc, (byte) 2);
        Phone.idle();
        // With room for 4 handles, the characteristic is reported at svc + 2 and its descriptor at
        // svc + 3.
        assertArrayEquals(new Object[] {"charAdded", (byte) 0, CHAR, svc + 2}, ev("charAdded"));
        assertArrayEquals(new Object[] {"descrAdded", (byte) 0, DESCR, svc + 3}, ev("descrAdded"));
        assertArrayEquals(new Object[] {"svcStarted", (byte) 0}, ev("svcStarted"));

        // playReadRequest returns the transaction id; a clientConnected event comes with it and
        // gives the connection id.
        int trans = ShadowBluetoothGattService.playReadRequest(svc + 2, 0, false);
        Phone.idle();
        int connId = (Integer) ev("clientConnected")[1];
        assertArrayEquals(new Object[] {"readReq", PEER, connId, trans, svc + 2}, ev("readReq"));
        // The response answers that transaction on handle svc + 2, and the shadow records the
        // value sent in lastRspValue.
        gatt.GATTServer_SendRsp(connId, trans, (byte) 0, svc + 2, 0, new byte[] {7}, (byte) 0, false);
        gatt.GATTServer_HandleValueNotification(connId, svc + 2, new byte[] {8});
        Phone.idle();
        assertArrayEquals(new Object[] {"rspSent", (byte) 0, svc + 2}, ev("rspSent"));
        assertArrayEquals(new byte[] {7}, ShadowBluetoothGattService.lastRspValue);
        assertArrayEquals(new Object[] {"notified", (byte) 0, svc + 2}, ev("notified"));
        assertArrayEquals(new byte[] {8}, ShadowBluetoothGattService.lastValue);
    }

    @Test
    public void aCharacteristicWaitsUntilTheDescriptorsOfTheOneBeforeAreAdded() throws Exception {
        int svc = createService(8);
        BluetoothGattID second = new BluetoothGattID(0x2A1A);
        gatt.GATTServer_AddCharacteristic(svc, CHAR, 0x11, 0x1A, true, 1);
        // The second characteristic is requested before the descriptor of the first, yet it is
        // reported after it.
        gatt.GATTServer_AddCharacteristic(svc, second, 0x01, 0x02, false, 0);
        gatt.GATTServer_AddCharDescriptor(svc, 0x11, DESCR);
        Phone.idle();
        // The descriptor takes the handle after its own characteristic; the second one comes after.
        assertEquals(Arrays.asList(svc + 2, svc + 3, svc + 5), Arrays.asList(
                events.get(events.size() - 3)[3], events.get(events.size() - 2)[3], events.get(events.size() - 1)[3]));
        assertEquals(Arrays.asList(CHAR, DESCR, second), Arrays.asList(
                events.get(events.size() - 3)[2], events.get(events.size() - 2)[2], events.get(events.size() - 1)[2]));
    }

    @Test
    public void unregisteringTheServerProfileStopsItsEvents() throws Exception {
        createService(4);
        // Events are cleared only after the idle, so only events caused by the played connection
        // could show up afterwards.
        gatt.unregisterServerProfileCallback(1);
        Phone.idle();
        events.clear();
        ShadowBluetoothGattService.playClientConnected();
        Phone.idle();
        assertEquals(new ArrayList<String>(), names());
    }

    @Test
    public void idsAreEqualOverAllFiveFieldsAndSurviveAParcel() {
        // Each of the five variants below differs from id in one field, so equals must compare all
        // five.
        BluetoothGattID id = new BluetoothGattID(1, 2, 0x180F, 0, 1);
        assertEquals(id, new BluetoothGattID(1, 2, 0x180F, 0, 1));
        assertEquals(id.hashCode(), new BluetoothGattID(1, 2, 0x180F, 0, 1).hashCode());
        for (BluetoothGattID other : new BluetoothGattID[] {new BluetoothGattID(0, 2, 0x180F, 0, 1),
                new BluetoothGattID(1, 16, 0x180F, 0, 1), new BluetoothGattID(1, 2, 0x180A, 0, 1),
                new BluetoothGattID(1, 2, 0x180F, 5, 1), new BluetoothGattID(1, 2, 0x180F, 0, 0)})
            assertNotEquals(other, id);
        // A 16-bit id holds its value in lsb and stands for the base UUID with it.
        assertEquals(new BluetoothGattID(0, 2, 0x180F, 0), SVC);
        assertEquals(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), SVC.getUuid());

        // Both objects go into one parcel and are read back from position 0 in the same order, so
        // each reader must take exactly what its writer put in.
        Parcel p = Parcel.obtain();
        new BluetoothGattCharDescrID(id, CHAR, DESCR).writeToParcel(p, 0);
        new BluetoothGattInclSrvcID(SVC, APP).writeToParcel(p, 0);
        p.setDataPosition(0);
        BluetoothGattCharDescrID d = BluetoothGattCharDescrID.CREATOR.createFromParcel(p);
        BluetoothGattInclSrvcID i = BluetoothGattInclSrvcID.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals(Arrays.asList(id, CHAR, DESCR), Arrays.asList(d.getSrvcId(), d.getCharId(), d.getDescrId()));
        assertEquals(Arrays.asList(SVC, APP), Arrays.asList(i.getSrvcId(), i.getInclSrvcId()));
        // The 128-bit APP id keeps its full UUID through the parcel, not only its equality.
        assertEquals(APP.getUuid(), i.getInclSrvcId().getUuid());
    }
}
