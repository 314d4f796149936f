// Stands in for the Bluetooth stack's GATT (LE) layer behind BluetoothGattService's natives, and
// for one remote LE device in range: it advertises, accepts client links, and holds the smallest
// GATT database (one primary service with one characteristic, its descriptor and one included
// secondary service). The stack's events come back on the main looper, as the stack's own thread
// would deliver them; the remote device's own actions are the public static play... methods.
package standin;

import android.os.Handler;
import android.os.Looper;

import com.elberen.bt.service.gatt.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BluetoothGattService.class)
public class ShadowBluetoothGattService {
    public static final int STATUS_OK = 0;
    /** ATT "attribute not found": no (more) attribute matches. */
    public static final int STATUS_NOT_FOUND = 0x0A;
    /** The stack's generic failure (no link, unknown id). */
    public static final int STATUS_ERROR = 0x85;
    /** The local database has no room left in the service. */
    public static final int STATUS_NO_RESOURCES = 0x80;

    // The remote LE device and its GATT database (16-bit UUIDs).
    public static final String REMOTE_ADDRESS = "00:1B:DC:0F:10:2A";
    public static final int REMOTE_SERVICE = 0x180F;      // primary, instance 0
    public static final int REMOTE_INCL_SERVICE = 0x180A; // secondary, included by REMOTE_SERVICE
    public static final int REMOTE_CHAR = 0x2A19;         // of REMOTE_SERVICE, instance 0
    public static final int REMOTE_CHAR_PROPERTIES = 0x1A; // read, write, notify
    public static final int REMOTE_DESCR = 0x2902;
    public static final byte REMOTE_RSSI = (byte) -60;
    public static final int REMOTE_COMPANY = 0x000F;
    /** Flags, the 16-bit service list and the manufacturer data the remote device advertises. */
    public static final byte[] REMOTE_ADV_DATA = {
        0x02, 0x01, 0x06, 0x03, 0x03, 0x0F, 0x18, 0x04, (byte) 0xFF, 0x0F, 0x00, 0x01
    };
    public static byte[] remoteCharValue;
    public static byte[] remoteDescrValue;

    // What the app sent
    public static boolean enabled;
    public static int scanInterval, scanWindow;
    public static boolean filterEnabled, filterUseAddress;
    public static String filterAddress;
    /** Company id of the manufacturer-data filter, -1 when cleared; its data, mask and address. */
    public static int filterCompany;
    public static byte[] filterData, filterMask;
    public static String filterManuAddress;
    public static String encryptionAddress;
    public static byte encryptionAction;
    public static int lastWriteType;
    public static int indicationConfirms;
    /** Prepared writes waiting for execute: offset and bytes. */
    public static List<byte[]> preparedWrites = new ArrayList<byte[]>();
    public static List<Integer> preparedOffsets = new ArrayList<Integer>();
    /** Client interfaces registered for the remote characteristic's notifications. */
    public static List<Integer> notificationClients = new ArrayList<Integer>();
    // What the remote device received from our server
    public static int lastValueHandle;
    public static byte[] lastValue;
    public static boolean lastValueIsIndication;
    public static int lastRspTransId, lastRspHandle;
    public static byte lastRspStatus;
    public static byte[] lastRspValue;

    // The stack's own state
    private static int nextClientIf, nextServerIf, nextConnId, nextTransId, nextHandle;
    /** Client interface to its connection id on the link to the remote device. */
    private static Map<Integer, Integer> clientLinks = new HashMap<Integer, Integer>();
    /** Connection id of the remote device as a client of our server, 0 when none. */
    public static int serverConnId;
    private static Map<Integer, LocalService> localServices = new TreeMap<Integer, LocalService>();
    private static BluetoothGattService service;

    private static class LocalService {
        int serverIf, handle, endHandle, nextAttr;
        boolean started;
    }

    @RealObject private BluetoothGattService realService;

    /** Calls the service's event method on the main looper, after the native has returned. */
    private static void event(final String name, final Object... args) {
        final BluetoothGattService svc = service;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ClassParameter<?>[] p = new ClassParameter<?>[args.length];
                for (int i = 0; i < args.length; i++) {
                    p[i] = ClassParameter.from(typeOf(args[i]), args[i]);
                }
                ReflectionHelpers.callInstanceMethod(svc, name, p);
            }
        });
    }

    private static Class<?> typeOf(Object o) {
        if (o instanceof Integer) return int.class;
        if (o instanceof Long) return long.class;
        if (o instanceof Byte) return byte.class;
        if (o instanceof Boolean) return boolean.class;
        return o.getClass();
    }

    private static UUID uuid(int type, long lsb, long msb) {
        if (type == 2)
            return new UUID(0x1000L | (lsb << 32), 0x800000805F9B34FBL);
        return new UUID(msb, lsb);
    }

    private static boolean is(int uuid16, int type, long lsb, long msb) {
        return uuid(2, uuid16, 0).equals(uuid(type, lsb, msb));
    }

    private static boolean isService(int inst, int srvcType, int type, long lsb, long msb) {
        return inst == 0 && srvcType == 0 && is(REMOTE_SERVICE, type, lsb, msb);
    }

    private static boolean isChar(int inst, int type, long lsb, long msb) {
        return inst == 0 && is(REMOTE_CHAR, type, lsb, msb);
    }

    private static boolean isInclService(int inst, int srvcType, int type, long lsb, long msb) {
        return inst == 0 && srvcType == 1 && is(REMOTE_INCL_SERVICE, type, lsb, msb);
    }

    private static boolean linked(int connId) {
        return clientLinks.containsValue(connId);
    }

    @Implementation
    protected static void classInitNative() {
    }

    /** The stack and the remote device start afresh. */
    @Implementation
    protected void initNative() {
        service = realService;
        enabled = false;
        scanInterval = scanWindow = 0;
        filterEnabled = filterUseAddress = false;
        filterAddress = encryptionAddress = null;
        filterCompany = -1;
        encryptionAction = 0;
        lastWriteType = indicationConfirms = 0;
        preparedWrites.clear();
        preparedOffsets.clear();
        notificationClients.clear();
        lastValueHandle = lastRspTransId = lastRspHandle = lastRspStatus = 0;
        lastValue = lastRspValue = null;
        lastValueIsIndication = false;
        nextClientIf = nextServerIf = nextConnId = nextTransId = nextHandle = 1;
        clientLinks.clear();
        serverConnId = 0;
        localServices.clear();
        remoteCharValue = new byte[] {100};
        remoteDescrValue = new byte[] {0, 0};
    }

    @Implementation
    protected void cleanupNative() {
    }

    @Implementation
    protected void enableNative() {
        enabled = true;
        event("onEnabled", STATUS_OK);
    }

    /** The Java side reports onDisabled itself; the links go down with the stack. */
    @Implementation
    protected void disableNative() {
        enabled = false;
        clientLinks.clear();
        notificationClients.clear();
        serverConnId = 0;
    }

    // ---- client ----

    /** The stack registers client and server apps only while it is enabled. */
    @Implementation
    protected void registerAppNative(int uuidtype, long uuidlsb, long muuidmsb) {
        event("onAppRegistered", (byte) (enabled ? STATUS_OK : STATUS_ERROR), uuidtype, uuidlsb,
                muuidmsb, (byte) (enabled ? nextClientIf++ : 0));
    }

    @Implementation
    protected void unregisterAppNative(byte clientIf) {
        clientLinks.remove((int) clientIf);
        notificationClients.remove(Integer.valueOf(clientIf));
        event("onAppDeregistered", clientIf);
    }

    /** A client already linked is told so (onOpened); a new link gets the next connection id. */
    @Implementation
    protected void openNative(byte clientif, String bdaddr, boolean isDirect) {
        if (!REMOTE_ADDRESS.equalsIgnoreCase(bdaddr)) {
            event("onOpened", clientif, (byte) STATUS_ERROR, bdaddr);
        } else if (clientLinks.containsKey((int) clientif)) {
            event("onOpened", clientif, (byte) STATUS_OK, bdaddr);
        } else {
            clientLinks.put((int) clientif, nextConnId);
            event("onConnected", clientif, nextConnId++, bdaddr);
        }
    }

    @Implementation
    protected void closeNative(byte clientif, String bdaddr, int connID, boolean isDirect) {
        Integer connId = clientLinks.get((int) clientif);
        if (connId != null && connId == connID) {
            clientLinks.remove((int) clientif);
            notificationClients.remove(Integer.valueOf(clientif));
            event("onDisconnected", clientif, connID, bdaddr);
        } else {
            event("onClosed", (byte) STATUS_ERROR, connID);
        }
    }

    @Implementation
    protected void setScanParametersNative(int interval, int window) {
        scanInterval = interval;
        scanWindow = window;
    }

    @Implementation
    protected void filterEnableNative(boolean enable, boolean useAddress, int type, String bda) {
        filterEnabled = enable;
        filterUseAddress = useAddress;
        filterAddress = bda;
    }

    @Implementation
    protected void filterManufacturerDataNative(int company, byte[] data, byte[] mask, byte[] data2,
            byte[] mask2, boolean useAddress, int type, String bda) {
        filterCompany = company;
        filterData = data;
        filterMask = mask;
        filterManuAddress = useAddress ? bda : null;
    }

    @Implementation
    protected void clearManufacturerDataNative() {
        filterCompany = -1;
    }

    /**
     * The remote device answers unless an enabled address filter or a set manufacturer-data filter
     * leaves it out; then the scan ends.
     */
    @Implementation
    protected void observeNative(boolean enable, int duration) {
        // Stopping a scan does nothing here, and duration is not used: the answer comes at once,
        // with at most one response and then the completion, where the stack's own scan goes on
        // over time.
        if (!enable) return;
        boolean passes = (!filterEnabled || !filterUseAddress || REMOTE_ADDRESS.equalsIgnoreCase(filterAddress))
                && (filterCompany < 0 || manufacturerDataPasses());
        if (passes)
            event("onObserveResponse", REMOTE_ADDRESS, (byte) 0, REMOTE_RSSI, REMOTE_ADV_DATA.clone());
        event("onObserveCompleted", passes ? 1 : 0);
    }

    /** The company, the address if given and, under the mask, the bytes after the company id. */
    private static boolean manufacturerDataPasses() {
        if (filterCompany != REMOTE_COMPANY
                || (filterManuAddress != null && !REMOTE_ADDRESS.equalsIgnoreCase(filterManuAddress)))
            return false;
        int at = 11; // REMOTE_ADV_DATA's manufacturer data, after its length, type and company id
        int n = filterData == null ? 0 : filterData.length;
        if (n > REMOTE_ADV_DATA.length - at) return false;
        for (int i = 0; i < n; i++) {
            int mask = filterMask != null && i < filterMask.length ? filterMask[i] : 0xFF;
            if (((REMOTE_ADV_DATA[at + i] ^ filterData[i]) & mask) != 0) return false;
        }
        return true;
    }

    @Implementation
    protected void setEncryptionNative(String bdaddr, byte encr) {
        encryptionAddress = bdaddr;
        encryptionAction = encr;
    }

    @Implementation
    protected void searchServiceNative(int connID, boolean find_all, int filter_uuid_type,
            long filter_uuid_lsb, long filter_uuid_msb) {
        if (!linked(connID)) {
            event("onSearchCompleted", connID, STATUS_ERROR);
            return;
        }
        if (find_all || is(REMOTE_SERVICE, filter_uuid_type, filter_uuid_lsb, filter_uuid_msb))
            event("onSearchResult", connID, 0, 0, 2, (long) REMOTE_SERVICE, 0L);
        event("onSearchCompleted", connID, STATUS_OK);
    }

    private static void charEvent(String name, int connID, boolean found, int inst, int srvcType,
            int type, long lsb, long msb, int charInst, int charType, long charLsb, long charMsb) {
        if (found)
            event(name, connID, STATUS_OK, REMOTE_CHAR_PROPERTIES, inst, srvcType, type, lsb, msb,
                    0, 2, (long) REMOTE_CHAR, 0L);
        else
            event(name, connID, STATUS_NOT_FOUND, 0, inst, srvcType, type, lsb, msb,
                    charInst, charType, charLsb, charMsb);
    }

    @Implementation
    protected void getFirstCharNative(int connID, int srvc_id_inst_id, int srvc_id_srvc_type,
            int srvc_id_uuid_type, long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            boolean find_first, int cond_char_uuid_type, long cond_char_uuid_lsb,
            long cond_char_uuid_msb) {
        boolean found = linked(connID)
                && isService(srvc_id_inst_id, srvc_id_srvc_type, srvc_id_uuid_type,
                        srvc_id_uuid_lsb, srvc_id_uuid_msb)
                && (find_first || is(REMOTE_CHAR, cond_char_uuid_type, cond_char_uuid_lsb,
                        cond_char_uuid_msb));
        charEvent("onGetFirstChar", connID, found, srvc_id_inst_id, srvc_id_srvc_type,
                srvc_id_uuid_type, srvc_id_uuid_lsb, srvc_id_uuid_msb, 0, 0, 0, 0);
    }

    /** The service has one characteristic: there is none after it. */
    @Implementation
    protected void getNextCharNative(int connID, int start_char_inc_inst_id,
            int start_char_inc_srvc_type, int start_char_inc_uuid_type,
            long start_char_inc_uuid_lsb, long start_char_inc_uuid_msb,
            int start_char_char_inst_id, int start_char_char_uuid_type,
            long start_char_char_uuid_lsb, long start_char_char_uuid_msb, boolean find_first,
            int cond_char_uuid_type, long cond_char_uuid_lsb, long cond_char_uuid_msb) {
        charEvent("onGetNextChar", connID, false, start_char_inc_inst_id, start_char_inc_srvc_type,
                start_char_inc_uuid_type, start_char_inc_uuid_lsb, start_char_inc_uuid_msb,
                start_char_char_inst_id, start_char_char_uuid_type, start_char_char_uuid_lsb,
                start_char_char_uuid_msb);
    }

    // The caller passes the service type before the service instance id (both descriptor calls);
    // the descriptor reported is the remote one, else the one asked about (uuid index 2).
    private static void descrEvent(String name, int connID, int srvcType, int srvcInst,
            int charInst, boolean found, int[] t, long[] u) {
        boolean ok = found && linked(connID) && isService(srvcInst, srvcType, t[0], u[0], u[1])
                && isChar(charInst, t[1], u[2], u[3]);
        event(name, connID, ok ? STATUS_OK : STATUS_NOT_FOUND, srvcInst, srvcType, t[0], u[0], u[1],
                charInst, t[1], u[2], u[3], ok ? 2 : t[2], ok ? (long) REMOTE_DESCR : u[4], ok ? 0L : u[5]);
    }

    @Implementation
    protected void getFirstCharDescrNative(int connID, int srvc_char_srvc_type,
            int srvc_char_id_inst_id, int srvc_char_char_inst_id, boolean find_first,
            int[] uuid_type, long[] uuid) {
        descrEvent("onGetFirstCharDescr", connID, srvc_char_srvc_type, srvc_char_id_inst_id,
                srvc_char_char_inst_id,
                find_first || is(REMOTE_DESCR, uuid_type[2], uuid[4], uuid[5]), uuid_type, uuid);
    }

    /** The characteristic has one descriptor: there is none after it. */
    @Implementation
    protected void getNextCharDescrNative(int connID, int srvc_type, int srvc_inst_id,
            int srvc_char_id_inst_id, boolean find_first, int[] uuid_type, long[] uuid) {
        descrEvent("onGetNextCharDescr", connID, srvc_type, srvc_inst_id, srvc_char_id_inst_id,
                false, uuid_type, uuid);
    }

    @Implementation
    protected void getFirstIncludedServiceNative(int connID, int srvc_id_inst_id,
            int srvc_id_srvc_type, int srvc_id_uuid_type, long srvc_id_uuid_lsb,
            long srvc_id_uuid_msb, boolean find_first, int cond_srvc_uuid_type,
            long cond_srvc_uuid_lsb, long cond_srvc_uuid_msb) {
        boolean found = linked(connID)
                && isService(srvc_id_inst_id, srvc_id_srvc_type, srvc_id_uuid_type,
                        srvc_id_uuid_lsb, srvc_id_uuid_msb)
                && (find_first || is(REMOTE_INCL_SERVICE, cond_srvc_uuid_type, cond_srvc_uuid_lsb,
                        cond_srvc_uuid_msb));
        event("onGetFirstIncludedService", connID, found ? STATUS_OK : STATUS_NOT_FOUND,
                srvc_id_inst_id, srvc_id_srvc_type, srvc_id_uuid_type, srvc_id_uuid_lsb,
                srvc_id_uuid_msb, 0, found ? 1 : 0, found ? 2 : 0,
                found ? (long) REMOTE_INCL_SERVICE : 0L, 0L);
    }

    /** Past the one included service there is none; an unknown start is not found either. */
    @Implementation
    protected void getNextIncludedServiceNative(int connID, int start_srvc_srvc_id_inst_id,
            int start_srvc_srvc_id_srvc_type, int start_srvc_srvc_id_uuid_type,
            long start_srvc_srvc_id_uuid_lsb, long start_srvc_srvc_id_uuid_msb,
            int start_srvc_incl_srvc_id_inst_id, int start_srvc_incl_srvc_id_srvc_type,
            int start_srvc_incl_srvc_id_uuid_type, long start_srvc_incl_srvc_id_uuid_lsb,
            long start_srvc_incl_srvc_id_uuid_msb, boolean find_first, int cond_srvc_uuid_type,
            long cond_srvc_uuid_lsb, long cond_srvc_uuid_msb) {
        boolean known = linked(connID)
                && isService(start_srvc_srvc_id_inst_id, start_srvc_srvc_id_srvc_type,
                        start_srvc_srvc_id_uuid_type, start_srvc_srvc_id_uuid_lsb,
                        start_srvc_srvc_id_uuid_msb)
                && isInclService(start_srvc_incl_srvc_id_inst_id,
                        start_srvc_incl_srvc_id_srvc_type, start_srvc_incl_srvc_id_uuid_type,
                        start_srvc_incl_srvc_id_uuid_lsb, start_srvc_incl_srvc_id_uuid_msb);
        event("onGetNextIncludedService", connID, known ? STATUS_NOT_FOUND : STATUS_ERROR,
                start_srvc_srvc_id_inst_id, start_srvc_srvc_id_srvc_type,
                start_srvc_srvc_id_uuid_type, start_srvc_srvc_id_uuid_lsb,
                start_srvc_srvc_id_uuid_msb, start_srvc_incl_srvc_id_inst_id,
                start_srvc_incl_srvc_id_srvc_type, start_srvc_incl_srvc_id_uuid_type,
                start_srvc_incl_srvc_id_uuid_lsb, start_srvc_incl_srvc_id_uuid_msb);
    }

    private static boolean isRemoteChar(int connID, int si, int st, int sut, long sl, long sm,
            int ci, int cut, long cl, long cm) {
        return linked(connID) && isService(si, st, sut, sl, sm) && isChar(ci, cut, cl, cm);
    }

    @Implementation
    protected void readCharNative(int connID, int srvc_id_inst_id, int srvc_id_srvc_type,
            int srvc_id_uuid_type, long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            int char_id_inst_id, int char_id_uuid_type, long char_id_uuid_lsb,
            long char_id_uuid_msb, byte auth_req) {
        boolean ok = isRemoteChar(connID, srvc_id_inst_id, srvc_id_srvc_type, srvc_id_uuid_type,
                srvc_id_uuid_lsb, srvc_id_uuid_msb, char_id_inst_id, char_id_uuid_type,
                char_id_uuid_lsb, char_id_uuid_msb);
        event("onReadCharValue", connID, ok ? STATUS_OK : STATUS_NOT_FOUND, srvc_id_inst_id,
                srvc_id_srvc_type, srvc_id_uuid_type, srvc_id_uuid_lsb, srvc_id_uuid_msb,
                char_id_inst_id, ok ? REMOTE_CHAR_PROPERTIES : 0, char_id_uuid_type,
                char_id_uuid_lsb, char_id_uuid_msb, ok ? remoteCharValue.clone() : new byte[0]);
    }

    @Implementation
    protected void readCharDescrNative(int connID, int srvc_id_inst_id, int srvc_id_srvc_type,
            int srvc_id_uuid_type, long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            int char_id_inst_id, int char_id_uuid_type, long char_id_uuid_lsb,
            long char_id_uuid_msb, int descr_id_uuid_type, long descr_id_uuid_lsb,
            long descr_id_uuid_msb, byte auth_req) {
        boolean ok = isRemoteChar(connID, srvc_id_inst_id, srvc_id_srvc_type, srvc_id_uuid_type,
                srvc_id_uuid_lsb, srvc_id_uuid_msb, char_id_inst_id, char_id_uuid_type,
                char_id_uuid_lsb, char_id_uuid_msb)
                && is(REMOTE_DESCR, descr_id_uuid_type, descr_id_uuid_lsb, descr_id_uuid_msb);
        event("onReadCharDescrValue", connID, ok ? STATUS_OK : STATUS_NOT_FOUND, srvc_id_inst_id,
                srvc_id_srvc_type, srvc_id_uuid_type, srvc_id_uuid_lsb, srvc_id_uuid_msb,
                char_id_inst_id, ok ? REMOTE_CHAR_PROPERTIES : 0, char_id_uuid_type,
                char_id_uuid_lsb, char_id_uuid_msb, descr_id_uuid_type, descr_id_uuid_lsb,
                descr_id_uuid_msb, ok ? remoteDescrValue.clone() : new byte[0]);
    }

    /** The remote device keeps the value: a later read returns it. */
    @Implementation
    protected void writeCharValueNative(int connID, int srvc_id_inst_id, int srvc_id_srvc_type,
            int srvc_id_uuid_type, long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            int char_id_inst_id, int char_id_uuid_type, long char_id_uuid_lsb,
            long char_id_uuid_msb, int write_type, byte auth_req, byte[] value) {
        boolean ok = isRemoteChar(connID, srvc_id_inst_id, srvc_id_srvc_type, srvc_id_uuid_type,
                srvc_id_uuid_lsb, srvc_id_uuid_msb, char_id_inst_id, char_id_uuid_type,
                char_id_uuid_lsb, char_id_uuid_msb);
        lastWriteType = write_type;
        if (ok) remoteCharValue = value.clone();
        event("onWriteChar", connID, ok ? STATUS_OK : STATUS_NOT_FOUND, srvc_id_inst_id,
                srvc_id_srvc_type, srvc_id_uuid_type, srvc_id_uuid_lsb, srvc_id_uuid_msb,
                char_id_inst_id, char_id_uuid_type, char_id_uuid_lsb, char_id_uuid_msb);
    }

    @Implementation
    protected void writeCharDescrValueNative(int connID, int srvc_id_inst_id,
            int srvc_id_srvc_type, int srvc_id_uuid_type, long srvc_id_uuid_lsb,
            long srvc_id_uuid_msb, int char_id_inst_id, int char_id_uuid_type,
            long char_id_uuid_lsb, long char_id_uuid_msb, int descr_id_uuid_type,
            long descr_id_uuid_lsb, long descr_id_uuid_msb, int write_type, byte auth_req,
            byte[] value) {
        boolean ok = isRemoteChar(connID, srvc_id_inst_id, srvc_id_srvc_type, srvc_id_uuid_type,
                srvc_id_uuid_lsb, srvc_id_uuid_msb, char_id_inst_id, char_id_uuid_type,
                char_id_uuid_lsb, char_id_uuid_msb)
                && is(REMOTE_DESCR, descr_id_uuid_type, descr_id_uuid_lsb, descr_id_uuid_msb);
        lastWriteType = write_type;
        if (ok) remoteDescrValue = value.clone();
        event("onWriteDescr", connID, ok ? STATUS_OK : STATUS_NOT_FOUND, srvc_id_inst_id,
                srvc_id_srvc_type, srvc_id_uuid_type, srvc_id_uuid_lsb, srvc_id_uuid_msb,
                char_id_inst_id, char_id_uuid_type, char_id_uuid_lsb, char_id_uuid_msb,
                descr_id_uuid_type, descr_id_uuid_lsb, descr_id_uuid_msb);
    }

    @Implementation
    protected void sendIndConfirmNative(int connID, int srvc_id_inst_id, int srvc_id_srvc_type,
            int srvc_id_uuid_type, long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            int char_id_inst_id, int char_id_uuid_type, long char_id_uuid_lsb,
            long char_id_uuid_msb) {
        if (isRemoteChar(connID, srvc_id_inst_id, srvc_id_srvc_type, srvc_id_uuid_type,
                srvc_id_uuid_lsb, srvc_id_uuid_msb, char_id_inst_id, char_id_uuid_type,
                char_id_uuid_lsb, char_id_uuid_msb))
            indicationConfirms++;
    }

    /** The remote device queues the part; the stack reports it like a write. */
    @Implementation
    protected void prepareWriteNative(int connID, int srvc_id_inst_id, int srvc_id_srvc_type,
            int srvc_id_uuid_type, long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            int char_id_inst_id, int char_id_uuid_type, long char_id_uuid_lsb,
            long char_id_uuid_msb, int offset, int length, byte[] value) {
        boolean ok = isRemoteChar(connID, srvc_id_inst_id, srvc_id_srvc_type, srvc_id_uuid_type,
                srvc_id_uuid_lsb, srvc_id_uuid_msb, char_id_inst_id, char_id_uuid_type,
                char_id_uuid_lsb, char_id_uuid_msb);
        if (ok) {
            preparedWrites.add(Arrays.copyOf(value, Math.min(length, value.length)));
            preparedOffsets.add(offset);
        }
        event("onWriteChar", connID, ok ? STATUS_OK : STATUS_NOT_FOUND, srvc_id_inst_id,
                srvc_id_srvc_type, srvc_id_uuid_type, srvc_id_uuid_lsb, srvc_id_uuid_msb,
                char_id_inst_id, char_id_uuid_type, char_id_uuid_lsb, char_id_uuid_msb);
    }

    /** Execute writes the queued parts into the value at their offsets; cancel drops them. */
    @Implementation
    protected void executeWriteNative(int connID, boolean execute) {
        if (!linked(connID)) return;
        for (int i = 0; execute && i < preparedWrites.size(); i++) {
            byte[] part = preparedWrites.get(i);
            int off = preparedOffsets.get(i);
            byte[] v = Arrays.copyOf(remoteCharValue, Math.max(remoteCharValue.length, off + part.length));
            System.arraycopy(part, 0, v, off, part.length);
            remoteCharValue = v;
        }
        preparedWrites.clear();
        preparedOffsets.clear();
    }

    private void notificationEvent(String name, boolean register, byte clientIf, String bdaddr,
            int si, int st, int sut, long sl, long sm, int ci, int cut, long cl, long cm) {
        Integer connId = clientLinks.get((int) clientIf);
        boolean ok = connId != null && REMOTE_ADDRESS.equalsIgnoreCase(bdaddr)
                && isRemoteChar(connId, si, st, sut, sl, sm, ci, cut, cl, cm);
        if (ok) {
            notificationClients.remove(Integer.valueOf(clientIf));
            if (register) notificationClients.add((int) clientIf);
        }
        event(name, connId == null ? 0 : connId, ok ? STATUS_OK : STATUS_ERROR, si, st, sut, sl, sm,
                ci, cut, cl, cm);
    }

    @Implementation
    protected void registerForNotificationsNative(byte clientIf, String bdaddr,
            int srvc_id_inst_id, int srvc_id_srvc_type, int srvc_id_uuid_type,
            long srvc_id_uuid_lsb, long srvc_id_uuid_msb, int char_id_inst_id,
            int char_id_uuid_type, long char_id_uuid_lsb, long char_id_uuid_msb) {
        notificationEvent("onRegForNotifications", true, clientIf, bdaddr, srvc_id_inst_id,
                srvc_id_srvc_type, srvc_id_uuid_type, srvc_id_uuid_lsb, srvc_id_uuid_msb,
                char_id_inst_id, char_id_uuid_type, char_id_uuid_lsb, char_id_uuid_msb);
    }

    @Implementation
    protected void deregisterForNotificationsNative(byte clientIf, String bdaddr,
            int srvc_id_inst_id, int srvc_id_srvc_type, int srvc_id_uuid_type,
            long srvc_id_uuid_lsb, long srvc_id_uuid_msb, int char_id_inst_id,
            int char_id_uuid_type, long char_id_uuid_lsb, long char_id_uuid_msb) {
        notificationEvent("onDeregForNotifications", false, clientIf, bdaddr, srvc_id_inst_id,
                srvc_id_srvc_type, srvc_id_uuid_type, srvc_id_uuid_lsb, srvc_id_uuid_msb,
                char_id_inst_id, char_id_uuid_type, char_id_uuid_lsb, char_id_uuid_msb);
    }

    // ---- server ----

    @Implementation
    protected void GATTServer_AppRegisterNative(int uuidType, long lsb, long msb) {
        event("onAppRegisterCompleted", (byte) (enabled ? STATUS_OK : STATUS_ERROR),
                (byte) (enabled ? nextServerIf++ : 0), uuidType, lsb, msb);
    }

    @Implementation
    protected void GATTServer_AppDeregisterNative(int serverIf) {
        event("onAppDeregisterCompleted", (byte) STATUS_OK, (byte) serverIf);
    }

    /** The service takes numHandles handles from the next free one; its own handle is the first. */
    @Implementation
    protected void GATTServer_CreateServiceNative(byte serverIf, int uuidType, long lsb, long msb,
            int svcInstId, int numHandles, boolean isPrimary) {
        // Handles are never checked against the ATT handle range, which ends at 0xFFFF, so a real
        // stack runs out where this one does not; numHandles is not checked either.
        LocalService s = new LocalService();
        s.serverIf = serverIf;
        s.handle = nextHandle;
        s.nextAttr = nextHandle + 1;
        s.endHandle = nextHandle + numHandles - 1;
        nextHandle += numHandles;
        localServices.put(s.handle, s);
        event("onServiceCreated", (byte) STATUS_OK, serverIf, svcInstId, isPrimary ? 0 : 1, uuidType,
                lsb, msb, s.handle);
    }

    /** Allocates count handles in the service and returns the last, or 0 when it is full. */
    private static int allocate(LocalService s, int count) {
        if (s == null || s.nextAttr + count - 1 > s.endHandle) return 0;
        s.nextAttr += count;
        return s.nextAttr - 1;
    }

    private static byte status(int handle) {
        return (byte) (handle == 0 ? STATUS_NO_RESOURCES : STATUS_OK);
    }

    @Implementation
    protected void GATTServer_AddIncludedServiceNative(int svcHandle, int incl_svc_handle) {
        LocalService s = localServices.get(svcHandle);
        int h = localServices.containsKey(incl_svc_handle) ? allocate(s, 1) : 0;
        event("onIncludedServiceAdded", status(h), (byte) (s == null ? 0 : s.serverIf), svcHandle, h);
    }

    /** Declaration and value take two handles; the value's is reported. */
    @Implementation
    protected void GATTServer_AddCharacteristicNative(int svcHandle, int uuidType, long lsb,
            long msb, int permissions, int chProperties) {
        // permissions and chProperties are not kept, so nothing here enforces them, while a GATT
        // server puts the properties in the characteristic's declaration.
        LocalService s = localServices.get(svcHandle);
        int h = allocate(s, 2);
        event("onCharacteristicAdded", status(h), (byte) (s == null ? 0 : s.serverIf), uuidType, lsb,
                msb, svcHandle, h);
    }

    @Implementation
    protected void GATTServer_AddCharDescriptorNative(int svcHandle, int uuidType, long lsb,
            long msb, int permissions) {
        LocalService s = localServices.get(svcHandle);
        // permissions are not kept, so no access to the descriptor is ever refused for them.
        int h = allocate(s, 1);
        event("onCharacteristicDescrAdded", status(h), (byte) (s == null ? 0 : s.serverIf), uuidType,
                lsb, msb, svcHandle, h);
    }

    private void serviceEvent(String name, int svcHandle, boolean remove, Boolean start) {
        LocalService s = remove ? localServices.remove(svcHandle) : localServices.get(svcHandle);
        if (s != null && start != null) s.started = start;
        event(name, (byte) (s == null ? STATUS_ERROR : STATUS_OK),
                (byte) (s == null ? 0 : s.serverIf), svcHandle);
    }

    @Implementation
    protected void GATTServer_DeleteServiceNative(int svcHandle) {
        serviceEvent("onServiceDeleted", svcHandle, true, null);
    }

    @Implementation
    protected void GATTServer_StartServiceNative(int svcHandle, byte supTransport) {
        serviceEvent("onServiceStarted", svcHandle, false, true);
    }

    @Implementation
    protected void GATTServer_StopServiceNative(int svcHandle) {
        serviceEvent("onServiceStopped", svcHandle, false, false);
    }

    /** Connects our server to the remote device, which then is its client. */
    @Implementation
    protected void GATTServer_OpenNative(byte serverIf, String bda, boolean isDirect) {
        boolean ok = REMOTE_ADDRESS.equalsIgnoreCase(bda);
        event("onOpenCompleted", ok ? STATUS_OK : STATUS_ERROR);
        if (ok && serverConnId == 0) playClientConnected();
    }

    @Implementation
    protected void GATTServer_CancelOpenNative(byte serverIf, String bda, boolean isDirect) {
        event("onOpenCancelCompleted", STATUS_OK);
    }

    @Implementation
    protected void GATTServer_CloseNative(int connId) {
        boolean ok = connId != 0 && connId == serverConnId;
        event("onCloseCompleted", ok ? STATUS_OK : STATUS_ERROR);
        if (ok) {
            serverConnId = 0;
            event("onClientConnected", REMOTE_ADDRESS, false, connId);
        }
    }

    /** The attribute's service, when the handle lies in a started one. */
    private static LocalService startedServiceOf(int handle) {
        for (LocalService s : localServices.values()) {
            if (s.started && handle > s.handle && handle < s.nextAttr) return s;
        }
        return null;
    }

    private static byte valueStatus(int connId, int attrHandle) {
        return (byte) (connId == serverConnId && connId != 0 && startedServiceOf(attrHandle) != null
                ? STATUS_OK : STATUS_ERROR);
    }

    /** The remote device receives the value (and confirms an indication). */
    @Implementation
    protected void GATTServer_HandleValueIndicationNative(int connId, int attrHandle, byte[] val) {
        byte status = valueStatus(connId, attrHandle);
        if (status == STATUS_OK) {
            lastValueHandle = attrHandle;
            lastValue = val.clone();
            lastValueIsIndication = true;
        }
        event("onHandleValueIndicationCompleted", status, attrHandle);
    }

    @Implementation
    protected void GATTServer_HandleValueNotificationNative(int connId, int attrHandle, byte[] val) {
        byte status = valueStatus(connId, attrHandle);
        if (status == STATUS_OK) {
            lastValueHandle = attrHandle;
            lastValue = val.clone();
            lastValueIsIndication = false;
        }
        event("onHandleValueNotificationCompleted", status, attrHandle);
    }

    /** The remote device receives the answer to its request. */
    @Implementation
    protected void GATTServer_SendRspNative(int connId, int transId, byte status, int handle,
            int offset, byte[] value, byte auth_req, boolean isLong) {
        boolean ok = connId != 0 && connId == serverConnId;
        if (ok) {
            lastRspTransId = transId;
            lastRspStatus = status;
            lastRspHandle = handle;
            lastRspValue = value == null ? null : value.clone();
        }
        event("onResponseSendCompleted", (byte) (ok ? STATUS_OK : STATUS_ERROR), handle);
    }

    // ---- the remote device's own actions ----

    /** The remote device notifies (or indicates) a new value to each client registered for it. */
    public static void playNotification(byte[] value, boolean isNotify) {
        remoteCharValue = value.clone();
        for (int clientIf : notificationClients) {
            event("onNotify", clientLinks.get(clientIf), REMOTE_ADDRESS, 0, 0, 2, (long) REMOTE_SERVICE,
                    0L, 0, 2, (long) REMOTE_CHAR, 0L, isNotify, value.clone());
        }
    }

    /** The remote device connects to our server as a client; returns the connection id. */
    public static int playClientConnected() {
        if (serverConnId == 0) {
            serverConnId = nextConnId++;
            event("onClientConnected", REMOTE_ADDRESS, true, serverConnId);
        }
        return serverConnId;
    }

    /** The remote device reads one of our attributes; returns the transaction id, or 0 when the
     * handle is in no started service (the stack answers the error itself). */
    public static int playReadRequest(int attrHandle, int offset, boolean isLong) {
        if (startedServiceOf(attrHandle) == null) return 0;
        int connId = playClientConnected();
        int transId = nextTransId++;
        event("onAttributeRequestRead", REMOTE_ADDRESS, connId, transId, new String[] {
            String.valueOf(attrHandle), isLong ? "1" : "0", String.valueOf(offset)});
        return transId;
    }

    /** The remote device writes (or prepares a write to) one of our attributes. */
    public static int playWriteRequest(int attrHandle, byte[] data, boolean isPrep,
            boolean needRsp, int offset) {
        if (startedServiceOf(attrHandle) == null) return 0;
        int connId = playClientConnected();
        int transId = nextTransId++;
        event("onAttributeRequestWrite", REMOTE_ADDRESS, connId, transId, new String[] {
            String.valueOf(attrHandle), isPrep ? "1" : "0", String.valueOf(data.length),
            needRsp ? "1" : "0", String.valueOf(offset)}, data.clone());
        return transId;
    }

    /** The remote device executes (1) or cancels (0) its prepared writes to our server. */
    public static int playExecuteWrite(int action) {
        int connId = playClientConnected();
        int transId = nextTransId++;
        event("onAttributeExecWrite", REMOTE_ADDRESS, connId, transId, action);
        return transId;
    }

    /** The link to the remote device is lost: its clients and our server are told. */
    public static void playLinkLoss() {
        for (Map.Entry<Integer, Integer> e : clientLinks.entrySet()) {
            event("onDisconnected", (byte) (int) e.getKey(), e.getValue(), REMOTE_ADDRESS);
        }
        clientLinks.clear();
        notificationClients.clear();
        if (serverConnId != 0) {
            event("onClientConnected", REMOTE_ADDRESS, false, serverConnId);
            serverConnId = 0;
        }
    }
}
