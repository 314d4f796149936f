/*
 * Bridges application GATT requests to native methods and routes native callbacks back to
 * registered listeners, working both as a GATT client and as a GATT server. Client apps are kept
 * as GattClientContext objects in one list and are found by app ID, client interface, connection
 * ID or peer address; per-service data callbacks hang off each context. On the server side, a
 * profile callback is keyed by app UUID, a service context moves from a pending list into a map
 * keyed by service handle once native creates the service, and attribute handles map back to
 * service handles. init must run before any other call, because it creates all of these
 * collections.
 */
package com.elberen.bt.service.gatt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elberen.bt.le.api.CharacteristicContext;
import com.elberen.bt.le.api.GattClientContext;
import com.elberen.bt.le.api.GattServerContext;
import com.elberen.bt.le.api.IBleCharacteristicDataCallback;
import com.elberen.bt.le.api.IBleClientCallback;
import com.elberen.bt.le.api.IBleProfileEventCallback;
import com.elberen.bt.le.api.IBleServiceCallback;
import com.elberen.bt.service.framework.BaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Extends BaseService, which supplies mContext, mIsFinish and onStateChangeEvent used below; start
 * and stop map onto enable and disable, while init and finish create and release the native state.
 */
public final class BluetoothGattService extends BaseService {
    private static final String TAG = "BluetoothGattService";
    private static final boolean D = true;
    /**
     * V gates the verbose logging in the server callbacks; as a compile-time constant set to true,
     * those blocks always run.
     */
    private static final boolean V = true;

    /**
     * Lets enable and disable make their native call once per transition; both methods are
     * synchronized on this, so the flag and the native call change together.
     */
    private boolean mEnabled = false;
    /**
     * Attribute handle to service handle, filled as characteristics and descriptors are added.
     * Server requests and completions carry only an attribute handle, so they go through this map
     * and then through mServerCallbackMap to reach the owning service context.
     */
    private HashMap<Integer, Integer> mAttrConvMap;
    /**
     * Service handle to the context of a created service; onServiceCreated moves entries in from
     * mServerInitialCallbackList, and onServiceDeleted or unregisterServerServiceCallback drops
     * them.
     */
    private HashMap<Integer, GattServerContext> mServerCallbackMap;

    /**
     * Static, so every instance shares the same connection records and init does not reset them;
     * onConnected adds one entry per new connId/address pair and onDisconnected removes it.
     */
    private static ArrayList<BLEConnectedDevice> mBLEConnectionCache = new ArrayList<BLEConnectedDevice>();

    /**
     * Service contexts still waiting for native creation; onServiceCreated matches each one by app
     * UUID and service ID and moves it into mServerCallbackMap.
     */
    private ArrayList<GattServerContext> mServerInitialCallbackList;
    /**
     * App UUID to profile callback; onAppRegisterCompleted looks entries up with a BluetoothGattID
     * rebuilt from native values, so the lookup relies on that ID equalling the registered key.
     */
    private HashMap<BluetoothGattID, IBleProfileEventCallback> mServerProfileCallbackMap;
    /**
     * Server interface to app UUID, added only when app registration succeeds and removed only on
     * successful deregistration; onServiceCreated and unregisterServerProfileCallback use it to
     * get from an interface back to the app.
     */
    private HashMap<Integer, BluetoothGattID> mserIftoUuidMap;

    /**
     * Every client context, whether registered or still waiting for its interface; the list is
     * also the lock object for all the client lookups below.
     */
    private ArrayList<GattClientContext> mClientInitialCallbackList;
    /**
     * Only the head of this queue is ever outstanding in native; the characteristic and descriptor
     * added callbacks pop the head and send the next entry.
     */
    private ArrayList<CharacteristicContext> mDirtyList;//Queue of characteristics waiting to be added to the stack
    private HashMap<BluetoothGattID, Integer> mSvcInstanceIdMap;

    static {
        // Runs once when the class loads, before any instance reaches initNative.
        classInitNative();
    }

    @Override
    public String getName() {
        return "bluetooth_gatt";
    }

    public BluetoothGattService(Context context) {
        super(context);
    }

    /**
     * Must run before any other method: it calls initNative and then creates every collection, so
     * a second call drops all registered clients, services and queued characteristics, though not
     * the static connection cache.
     */
    @Override
    public synchronized void init() {
        Log.d(TAG, "init");
        initNative();
        mIsFinish = false;
        mEnabled = false;
        mServerCallbackMap = new HashMap<Integer, GattServerContext>();
        mAttrConvMap = new HashMap<Integer,Integer>();
        mServerInitialCallbackList = new ArrayList<GattServerContext>();
        mserIftoUuidMap = new HashMap<Integer, BluetoothGattID>();
        mClientInitialCallbackList = new ArrayList<GattClientContext>();
        mServerProfileCallbackMap = new HashMap<BluetoothGattID, IBleProfileEventCallback>();
        mSvcInstanceIdMap = new HashMap<BluetoothGattID, Integer>();
        mDirtyList = new ArrayList<CharacteristicContext>();
    }

    /**
     * start and stop only toggle enablement; native setup and teardown belong to init and finish.
     */
    @Override
    public void start() {
        Log.d(TAG, "start");
        enable();
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        disable();
    }

    /**
     * Runs cleanupNative at most once while mIsFinish stays set; a Throwable from it is logged and
     * the service still counts as finished, so later calls do not retry a cleanup that failed.
     */
    @Override
    public synchronized void finish() {
        Log.d(TAG, "finish");
        if (!mIsFinish) {
            try {
                cleanupNative();
            } catch (Throwable t) {
                Log.e(TAG, "Unable to cleanup gatt service", t);
            }
            mIsFinish = true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "finalize");
        finish();
        mIsFinish = false;
        super.finalize();
    }

    /**
     * A second enable while already enabled makes no native call. It raises no state event itself;
     * that happens when onEnabled is delivered.
     */
    public synchronized void enable() {
        Log.d(TAG, "enable: mEnabled = " + mEnabled);
        if (!mEnabled) {
            enableNative();
            mEnabled = true;
        }

    }

    /**
     * Clears the flag before disableNative, so onDisconnected, which is synchronized on the same
     * object, skips client callbacks afterwards; it then raises the disabled state event directly
     * through onDisabled.
     */
    public synchronized void disable() {
        Log.d(TAG, "disable: enabled = " + mEnabled);
        if (mEnabled) {
            mEnabled = false;
            disableNative();
            onDisabled();
        }
    }

    /**
     * Creates a client context keyed by app ID, or keeps the existing one for a repeated ID, and
     * asks native to register in both cases. The client interface stays unknown until
     * onAppRegistered finds this context by the same app ID; until then open and unregisterApp
     * cannot find it.
     */
    public void registerApp(BluetoothGattID appID, IBleClientCallback cb) {
        Log.d(TAG, "registerApp " + appID);

        GattClientContext c = findContextByAppId(appID);

        if (c == null) {
            GattClientContext appCtx = new GattClientContext(cb);
            appCtx.mClientAppId = appID;
            synchronized (mClientInitialCallbackList) {
                mClientInitialCallbackList.add(appCtx);
            }
        } else {
            Log.d(TAG, "Application already registered " + appID);
        }
        // Reached for duplicates too, so each call leads to another onAppRegistered for the same
        // context.
        registerAppNative(appID.getUuidType(),
                appID.getLeastSignificantBits(),
                appID.getMostSignificantBits());
    }

    /**
     * Forwards to native only when a context holds this interface; the context itself leaves the
     * list later, in onAppDeregistered.
     */
    public void unregisterApp(byte clientIf) {


        Log.d(TAG, "unregisterApp " + (int) clientIf);

        GattClientContext c = findContextByClientIf(clientIf);
        if (c != null) {
            unregisterAppNative(clientIf);
        }
        else
        {
            Log.d(TAG, "No context found for clientif " + (int) clientIf);
        }
    }

        /**
         * Passes straight to native; no client context is consulted.
         */
        public void setEncryption(String address, byte action)
        {
            Log.d(TAG, "setEncryption address = " + address + " action = " + action);
            setEncryptionNative(address, action);
        }

    public void setScanParameters(int interval, int window) {
        Log.d(TAG, "setScanParameters interval = " + interval + " window = " + window);
        setScanParametersNative(interval, window);
    }

    /**
     * Address-free variant: sends useAddress false with type 0 and an empty address, where
     * filterEnableBDA sends true and the caller's type and address.
     */
    public void filterEnable(boolean enable) {
        Log.d(TAG, "filterEnable enable = " + enable);
        filterEnableNative(enable,false, 0, "");
    }

    public void filterEnableBDA(boolean enable, int type, String bda) {
        Log.d(TAG, "filterEnable enable = " + enable + ", address = " + bda);
        filterEnableNative(enable,true, type, bda);
    }

    /**
     * manu_data must be non-null because its length is logged; as in filterEnable, the address
     * fields go to native as false, 0 and an empty string.
     */
    public void filterManufacturerData(int company, byte[] manu_data, byte[] manu_mask, byte[] data, byte[] mask) {
        Log.d (TAG, "filterManufacturerData data length = " + manu_data.length);
        filterManufacturerDataNative(company, manu_data, manu_mask, data, mask, false, 0, "");
    }

    public void filterManufacturerDataBDA(int company, byte[] manu_data, byte[] manu_mask, byte[] data, byte[] mask, boolean current_device_only, int type, String bda) {
        Log.d (TAG, "filterManufacturerDataBDA address = " + bda + ", data length = " + manu_data.length);
        filterManufacturerDataNative(company, manu_data, manu_mask, data, mask, true, type, bda);
    }

    public void clearManufacturerData() {
        clearManufacturerDataNative();
    }

    /**
     * Results come back through onObserveResponse and onObserveCompleted, which re-broadcast them
     * as intents.
     */
    public void observe(boolean enable, int duration) {
        Log.d (TAG, "observe start = " + enable + ", duration = " + duration);
        observeNative(enable, duration);
    }

    /**
     * Stores the address on the context before the native open, so findAllContextsByAddress and
     * findcontextByAddress can match this context when connection and notification events arrive
     * keyed by address. If no registered context holds the interface, nothing goes to native.
     */
    public void open (byte clientIf, String address, boolean isDirect) {
        Log.d(TAG, "open clientif = " + (int)clientIf + " address = " + address
                + " isDirect = " + isDirect);

        GattClientContext c = findContextByClientIf(clientIf);
        if (c != null)
        {
            c.setPeerAddress(address);
            openNative(clientIf, address, isDirect);
        }
        else
        {
            Log.d(TAG, "Context not found for the client - is the app registered?");
        }
    }

    /**
     * Passes through without touching any context; onClosed later reports the disconnect by
     * connection ID.
     */
    public void close (byte clientIf, String address, int connID, boolean isDirect) {
        closeNative(clientIf, address, connID, isDirect);
    }

    /**
     * Linear scan that returns the first context whose connection ID matches. Contexts that share
     * an ID, as onConnected sets for several contexts on one address, all resolve to the one
     * registered earliest.
     */
    private GattClientContext findContextByConnID(int connID) {
        Log.d (TAG, "findContextByConnID " + connID);
        GattClientContext ret = null;

        synchronized (mClientInitialCallbackList){
            for (GattClientContext c : mClientInitialCallbackList) {
                if (c.getConnID() == connID) {
                    Log.d(TAG, "findcontextByconnID found context for " + connID);
                    ret = c;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the first context whose interface, assigned in onAppRegistered, equals clientIf, or
     * null if none does.
     */
    private GattClientContext findContextByClientIf(int clientIf) {
        Log.d (TAG, "findcontextByclientIf " + clientIf);
        GattClientContext ret = null;

        synchronized (mClientInitialCallbackList){
            for (GattClientContext appCtx : mClientInitialCallbackList) {
                if (appCtx.mClientIf == clientIf) {
                    Log.d(TAG, "findcontextByclientIf found context for " + clientIf);
                    ret = appCtx;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Compares with equals on the stored app ID; registerApp always sets mClientAppId, so every
     * listed context has a value to compare.
     */
    private GattClientContext findContextByAppId(BluetoothGattID appId) {
        Log.d (TAG, "findcontextByAppId " + appId);
        GattClientContext ret = null;

        synchronized (mClientInitialCallbackList){
            for (GattClientContext c : mClientInitialCallbackList) {
                if (c.mClientAppId.equals(appId)) {
                    Log.d(TAG, "findcontextByAppId found context for " + appId);
                    ret = c;
                    break;
                }
            }
        }

        return ret;
    }

        /**
         * Collects every context whose peer address matches, ignoring case; contexts never opened
         * have a null address and are skipped. Always returns an array, which is empty when
         * nothing matches.
         */
        private GattClientContext [] findAllContextsByAddress (String address) {
        Log.d (TAG, "findcontextByAddress " + address);
        ArrayList<GattClientContext> clientContext = new ArrayList<GattClientContext>();

        synchronized(mClientInitialCallbackList)
        {
            for (GattClientContext c : mClientInitialCallbackList) {
                String peerAddress = c.getPeerAddress();
                if (peerAddress != null && c.getPeerAddress().equalsIgnoreCase(address))
                {
                    clientContext.add(c);
                    Log.d(TAG, "findAllContextsByAddress found context for " + address);

                }
            }
        }

        return clientContext.toArray(new GattClientContext [clientContext.size()]);
        }

    /**
     * Same match as findAllContextsByAddress, but stops at the first hit, so when several apps are
     * on one device only the one registered earliest is chosen; onNotify relies on this.
     */
    private GattClientContext findcontextByAddress(String address) {
        Log.d (TAG, "findcontextByAddress " + address);
        GattClientContext ret = null;
        synchronized (mClientInitialCallbackList){
            for (GattClientContext c : mClientInitialCallbackList) {
                String peerAddress = c.getPeerAddress();
                if (peerAddress != null &&
                    c.getPeerAddress().equalsIgnoreCase(address))
                    {
                    Log.d(TAG, "findcontextByAddress found context for " + address);
                    ret = c;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Attaches the data callback to the service under the context for connID. It passes true to
     * getServiceDataContext, where the native callbacks pass false, so this is the call that sets
     * up the entry they look up later. The connection ID must already be on the context, which
     * onConnected or onOpened puts there. Holding the list lock across the lookup works because
     * findContextByConnID takes the same reentrant monitor.
     */
    public void registerServiceDataCallback(int connID, BluetoothGattID srvc,
            String deviceAddress, IBleCharacteristicDataCallback cb)
    {
        Log.v(TAG, "registerServiceDataCallback");
        synchronized (mClientInitialCallbackList)
        {
            GattClientContext c = findContextByConnID(connID);
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(srvc, true);
            sdCtx.callback = cb;
        }
    }

    /**
     * Queues a pending service context and at once reports status 0 to onServiceRegistered, with
     * no native call; the context is reachable by handle only after GATTServer_CreateService and
     * the matching onServiceCreated. A null callback is ignored.
     */
    public void registerServerServiceCallback(BluetoothGattID svcUuid,
            BluetoothGattID appuuid, IBleServiceCallback cb) {
        Log.d(TAG, "registerServerServiceCallback");
        synchronized (mServerInitialCallbackList) {
             if (cb != null) {
                 GattServerContext c = new GattServerContext(svcUuid, appuuid, cb);
                 mServerInitialCallbackList.add(c);
                 try {
                     cb.onServiceRegistered((byte)0,svcUuid);
                 } catch (Throwable t) {
                     Log.e(TAG, "onHandleValueIndicationCompleted", t);

                 }
             }
        }
    }

    /**
     * Stores the callback before the native register, so onAppRegisterCompleted can find it by app
     * UUID when it arrives.
     */
    public void registerServerProfileCallback(BluetoothGattID appuuid,
            IBleProfileEventCallback cb) {
        synchronized (mServerProfileCallbackMap){
        mServerProfileCallbackMap.put(appuuid, cb);
        }
        Log.d(TAG, "registerServerProfileCallback lsb is " + appuuid.getLeastSignificantBits() + " msb is " + appuuid.getMostSignificantBits());
        GATTServer_AppRegister(appuuid.getUuidType(), appuuid.getLeastSignificantBits(), appuuid.getMostSignificantBits());

    }

    /**
     * Deregisters in native first and then drops the callback found through mserIftoUuidMap; only
     * onAppDeregisterCompleted removes that map entry, so it is still present here. An unknown
     * interface yields a null key, and nothing is removed.
     */
    public void unregisterServerProfileCallback(int serIf) {
        Log.d(TAG, "unregisterServerProfileCallback");
        GATTServer_AppDeregister(serIf);
        synchronized (mServerProfileCallbackMap){
            mServerProfileCallbackMap.remove(mserIftoUuidMap.get(serIf));
        }
    }

    /**
     * Removes only the handle-to-context entry; later events for that handle then log that no
     * context was found.
     */
    public void unregisterServerServiceCallback(int serviceHandle) {
        Log.d(TAG, "unregisterServerServiceCallback");
        synchronized (mServerCallbackMap){
            mServerCallbackMap.remove(serviceHandle);
        }
    }

    /**
     * A null filter searches all services, with type -1 and both halves 0. A type-16 ID sends both
     * halves, with msb taken from its UUID and lsb from the ID; any other type goes as type 2,
     * with the getUuid16 value in the lsb slot and 0 as msb. Each service found arrives in
     * onSearchResult, and the end in onSearchCompleted.
     */
    public void searchService(int connID, BluetoothGattID searchUuid) {
        boolean searchAll = false;
        long lsb, msb;
        if (searchUuid == null)
            searchAll = true;

        if (searchAll) {
            searchServiceNative(connID, searchAll, -1, 0, 0);
        }
        else {
            if (searchUuid.getUuidType() == 16) {
                msb = searchUuid.getUuid().getMostSignificantBits();
                lsb = searchUuid.getLeastSignificantBits();
                searchServiceNative(connID, searchAll, 16, lsb, msb);
            } else {
                searchServiceNative(connID, searchAll, 2, searchUuid.getUuid16(), 0);
            }
        }
    }

    /**
     * Flattens the service ID into instance, service type, UUID type and halves. A null charUuid
     * means find the first characteristic, and the condition type and halves stay 0; otherwise
     * they carry the characteristic filter. The answer arrives in onGetFirstChar.
     */
    public void getFirstChar (int connID, BluetoothGattID srvcUuid, BluetoothGattID charUuid) {
        boolean find_first = false;
        int srvc_id_inst_id;
        int srvc_id_srvc_type;
        int srvc_id_uuid_type;
        int cond_char_uuid_type = 0;

        srvc_id_inst_id = srvcUuid.getInstanceID();
        srvc_id_srvc_type = srvcUuid.getServiceType();
        long srvc_id_uuid_lsb = 0;
        long srvc_id_uuid_msb = 0;
        long cond_char_uuid_lsb = 0;
        long cond_char_uuid_msb = 0;

        if (charUuid == null)
            find_first = true;

        Log.d (TAG, "getFirstChar: connId = " + connID + " find_first = " + find_first + " serviceType = "+srvc_id_srvc_type);

        srvc_id_uuid_type = srvcUuid.getUuidType();
        if (!find_first)
        {
            cond_char_uuid_type = charUuid.getUuidType();
        }

        srvc_id_uuid_lsb = srvcUuid.getLeastSignificantBits();
        srvc_id_uuid_msb = srvcUuid.getMostSignificantBits();
        if (!find_first)
        {
            cond_char_uuid_lsb = charUuid.getLeastSignificantBits();
            cond_char_uuid_msb = charUuid.getMostSignificantBits();
        }

        getFirstCharNative(connID, srvc_id_inst_id, srvc_id_srvc_type,
                srvc_id_uuid_type, srvc_id_uuid_lsb, srvc_id_uuid_msb,
                find_first, cond_char_uuid_type, cond_char_uuid_lsb,
                cond_char_uuid_msb);
    }

    /**
     * Like getFirstChar, but the search starts after a known characteristic: the service part of
     * strt_char_id, then its characteristic instance, UUID type and halves. A null charUuid again
     * leaves the filter fields at 0; the answer arrives in onGetNextChar.
     */
    public void getNextChar (int connID, BluetoothGattCharID strt_char_id,
        BluetoothGattID charUuid) {
        boolean find_first = false;
        int start_char_inc_inst_id;
        int start_char_inc_srvc_type;
        int start_char_inc_uuid_type;
        int start_char_char_inst_id;
        int start_char_char_uuid_type;
        int cond_char_uuid_type = 0;

        start_char_inc_inst_id = strt_char_id.getSrvcId().getInstanceID();
        start_char_inc_srvc_type = strt_char_id.getSrvcId().getServiceType();
        long srvc_id_uuid_lsb = 0;
        long srvc_id_uuid_msb = 0;
        long start_char_char_uuid_lsb = 0;
        long start_char_char_uuid_msb = 0;
        long cond_char_uuid_lsb = 0;
        long cond_char_uuid_msb = 0;
        start_char_inc_uuid_type = strt_char_id.getSrvcId().getUuidType();
        start_char_char_inst_id = strt_char_id.getCharId().getInstanceID();
        start_char_char_uuid_type = strt_char_id.getCharId().getUuidType();
        if (charUuid == null)
            find_first = true;

        if (!find_first)
        {
            cond_char_uuid_type = charUuid.getUuidType();
        }

        srvc_id_uuid_lsb = strt_char_id.getSrvcId().getLeastSignificantBits();
        srvc_id_uuid_msb = strt_char_id.getSrvcId().getMostSignificantBits();
        start_char_char_uuid_lsb = strt_char_id.getCharId().getLeastSignificantBits();
        start_char_char_uuid_msb = strt_char_id.getCharId().getMostSignificantBits();


        if (!find_first)
        {
            cond_char_uuid_lsb = charUuid.getLeastSignificantBits();
            cond_char_uuid_msb = charUuid.getMostSignificantBits();
        }

        getNextCharNative(connID, start_char_inc_inst_id,
                start_char_inc_srvc_type, start_char_inc_uuid_type,
                srvc_id_uuid_lsb, srvc_id_uuid_msb,
                start_char_char_inst_id, start_char_char_uuid_type,
                start_char_char_uuid_lsb, start_char_char_uuid_msb,
                find_first, cond_char_uuid_type, cond_char_uuid_lsb,
                cond_char_uuid_msb);
    }

    /**
     * Packs the IDs into arrays instead of separate arguments: uuid_types holds the service,
     * characteristic and filter types, and uuids holds their lsb/msb pairs in the same order, so
     * uuids[2k] and uuids[2k+1] belong to uuid_types[k]. With a null filter, uuid_types[2],
     * uuids[4] and uuids[5] are 0. Native receives the service type before the instance ID here,
     * the reverse of getFirstChar.
     */
    public void getFirstCharDescr(int connID, BluetoothGattCharID srvc_char_id,
        BluetoothGattID descruuid) {

        boolean find_first = false;
        int[] uuid_types = new int[3];
        long[] uuids = new long[6];

        if (descruuid == null)
            find_first = true;

        Log.d (TAG, "getFirstCharDescr: connId = " + connID + " find_first = " + find_first);

        uuid_types[0] = srvc_char_id.getSrvcId().getUuidType();
        uuid_types[1] = srvc_char_id.getCharId().getUuidType();
        uuid_types[2] = ((find_first) ? 0 : descruuid.getUuidType());
        uuids[0] = srvc_char_id.getSrvcId().getLeastSignificantBits();
        uuids[1] = srvc_char_id.getSrvcId().getMostSignificantBits();
        uuids[2] = srvc_char_id.getCharId().getLeastSignificantBits();
        uuids[3] = srvc_char_id.getCharId().getMostSignificantBits();
        uuids[4] = ((find_first) ? 0 : descruuid.getLeastSignificantBits());
        uuids[5] = ((find_first) ? 0 : descruuid.getMostSignificantBits());

        getFirstCharDescrNative(connID,
                srvc_char_id.getSrvcId().getServiceType(),
                srvc_char_id.getSrvcId().getInstanceID(),
                srvc_char_id.getCharId().getInstanceID(),
                find_first, uuid_types, uuids);
    }

    /**
     * Extends the getFirstCharDescr layout by the start descriptor: four types (service,
     * characteristic, start descriptor, filter) and eight longs as lsb/msb pairs in that order, so
     * uuids[4] and uuids[5] are the start descriptor's halves. A null filter leaves uuid_types[3],
     * uuids[6] and uuids[7] at 0. Descriptors carry no instance ID, so only the service and
     * characteristic instances are passed.
     */
    public void getNextCharDescr(int connID, BluetoothGattCharDescrID strt_srvc_char_descr_id, BluetoothGattID descr_uuid_id) {

        boolean find_first = false;
        int[] uuid_types = new int[4];
        long[] uuids = new long[8];

        if (descr_uuid_id == null)
            find_first = true;

        Log.d (TAG, "getNextCharDescr: connId = " + connID + " find_first = " + find_first);

        uuid_types[0] = strt_srvc_char_descr_id.getSrvcId().getUuidType();
        uuid_types[1] = strt_srvc_char_descr_id.getCharId().getUuidType();
        uuid_types[2] = strt_srvc_char_descr_id.getDescrId().getUuidType();
        uuid_types[3] = ((find_first) ? 0 : descr_uuid_id.getUuidType());

        uuids[0] = strt_srvc_char_descr_id.getSrvcId().getLeastSignificantBits();
        uuids[1] = strt_srvc_char_descr_id.getSrvcId().getMostSignificantBits();
        uuids[2] = strt_srvc_char_descr_id.getCharId().getLeastSignificantBits();
        uuids[3] = strt_srvc_char_descr_id.getCharId().getMostSignificantBits();
        uuids[4] = strt_srvc_char_descr_id.getDescrId().getLeastSignificantBits();
        uuids[5] = strt_srvc_char_descr_id.getDescrId().getMostSignificantBits();

        uuids[6] = ((find_first) ? 0 : descr_uuid_id.getLeastSignificantBits());
        uuids[7] = ((find_first) ? 0 : descr_uuid_id.getMostSignificantBits());

        Log.d (TAG, "getNextCharDescr - srvcid = " + strt_srvc_char_descr_id.getSrvcId().toString() + " find_first = " + find_first);
        getNextCharDescrNative(connID,
                strt_srvc_char_descr_id.getSrvcId().getServiceType(),
                strt_srvc_char_descr_id.getSrvcId().getInstanceID(),
                strt_srvc_char_descr_id.getCharId().getInstanceID(),
                find_first, uuid_types, uuids);
    }

    /**
     * Same flattening as getFirstChar, with an included-service filter that is read only when
     * includeServiceuuid is non-null; the answer arrives in onGetFirstIncludedService.
     */
    public void getFirstIncludedService(int connID, BluetoothGattID srvcUuid, BluetoothGattID includeServiceuuid) {
        boolean find_first = false;
        int srvc_id_inst_id;
        int srvc_id_srvc_type;
        int srvc_id_uuid_type;
        int cond_srvc_uuid_type = 0;
        long srvc_id_uuid_lsb = 0;
        long srvc_id_uuid_msb = 0;
        long cond_srvc_uuid_lsb = 0;
        long cond_srvc_uuid_msb = 0;



        srvc_id_inst_id = srvcUuid.getInstanceID();
        srvc_id_srvc_type = srvcUuid.getServiceType();
        srvc_id_uuid_type = srvcUuid.getUuidType();

        if (includeServiceuuid == null)
            find_first = true;

        srvc_id_uuid_lsb = srvcUuid.getLeastSignificantBits();
        srvc_id_uuid_msb = srvcUuid.getMostSignificantBits();

        if (!find_first)
        {
            cond_srvc_uuid_type = includeServiceuuid.getUuidType();
            cond_srvc_uuid_lsb = includeServiceuuid.getLeastSignificantBits();
            cond_srvc_uuid_msb = includeServiceuuid.getMostSignificantBits();
        }

        getFirstIncludedServiceNative(connID, srvc_id_inst_id, srvc_id_srvc_type,
                srvc_id_uuid_type, srvc_id_uuid_lsb, srvc_id_uuid_msb,
                find_first, cond_srvc_uuid_type, cond_srvc_uuid_lsb,
                cond_srvc_uuid_msb);
    }

    /**
     * The start point is the parent service plus the included service already found, each sent as
     * instance, service type, UUID type and halves; included services carry a service type, where
     * characteristics do not.
     */
    public void getNextIncludedService(int connID, BluetoothGattInclSrvcID strt_incl_srvc_id, BluetoothGattID includeServiceUuid) {

        boolean find_first = false;
        int start_srvc_srvc_id_inst_id;
        int start_srvc_srvc_id_srvc_type;
        int start_srvc_srvc_id_uuid_type;
        int start_srvc_incl_srvc_id_inst_id;
        int start_srvc_incl_srvc_id_srvc_type;
        int start_srvc_incl_srvc_id_uuid_type;
        int cond_srvc_uuid_type = 0;
        long start_srvc_srvc_id_uuid_lsb = 0;
        long start_srvc_srvc_id_uuid_msb = 0;
        long start_srvc_incl_srvc_id_uuid_lsb = 0;
        long start_srvc_incl_srvc_id_uuid_msb = 0;
        long cond_srvc_uuid_lsb = 0;
        long cond_srvc_uuid_msb = 0;

        start_srvc_srvc_id_inst_id = strt_incl_srvc_id.getSrvcId().getInstanceID();
        start_srvc_srvc_id_srvc_type = strt_incl_srvc_id.getSrvcId().getServiceType();
        start_srvc_srvc_id_uuid_type = strt_incl_srvc_id.getSrvcId().getUuidType();

        start_srvc_incl_srvc_id_inst_id = strt_incl_srvc_id.getInclSrvcId().getInstanceID();
        start_srvc_incl_srvc_id_srvc_type = strt_incl_srvc_id.getInclSrvcId().getServiceType();
        start_srvc_incl_srvc_id_uuid_type = strt_incl_srvc_id.getInclSrvcId().getUuidType();

        if (includeServiceUuid == null)
            find_first = true;

        start_srvc_srvc_id_uuid_lsb = strt_incl_srvc_id.getSrvcId().getLeastSignificantBits();
        start_srvc_srvc_id_uuid_msb = strt_incl_srvc_id.getSrvcId().getMostSignificantBits();
        start_srvc_incl_srvc_id_uuid_lsb = strt_incl_srvc_id.getInclSrvcId().getLeastSignificantBits();
        start_srvc_incl_srvc_id_uuid_msb = strt_incl_srvc_id.getInclSrvcId().getMostSignificantBits();

        if (!find_first)
        {
            cond_srvc_uuid_type = includeServiceUuid.getUuidType();
            cond_srvc_uuid_lsb = includeServiceUuid.getLeastSignificantBits();
            cond_srvc_uuid_msb = includeServiceUuid.getMostSignificantBits();
        }

        getNextIncludedServiceNative(connID,
                start_srvc_srvc_id_inst_id, start_srvc_srvc_id_srvc_type,
                start_srvc_srvc_id_uuid_type, start_srvc_srvc_id_uuid_lsb,
                start_srvc_srvc_id_uuid_msb, start_srvc_incl_srvc_id_inst_id,
                start_srvc_incl_srvc_id_srvc_type,
                start_srvc_incl_srvc_id_uuid_type,
                start_srvc_incl_srvc_id_uuid_lsb,
                start_srvc_incl_srvc_id_uuid_msb, find_first,
                cond_srvc_uuid_type, cond_srvc_uuid_lsb,
                cond_srvc_uuid_msb);
    }


    /**
     * Sends the service part as instance, service type, UUID type, lsb and msb, then the
     * characteristic part as instance, UUID type, lsb and msb; the other per-characteristic calls
     * below use this same order. The value returns via onReadCharValue, which needs the data
     * callback set by registerServiceDataCallback.
     */
    public void readChar(int connID, BluetoothGattCharID char_id, byte auth_req) {
        readCharNative(connID, char_id.getSrvcId().getInstanceID(),
                char_id.getSrvcId().getServiceType(),
                char_id.getSrvcId().getUuidType(),
                char_id.getSrvcId().getLeastSignificantBits(),
                char_id.getSrvcId().getMostSignificantBits(),
                char_id.getCharId().getInstanceID(),
                char_id.getCharId().getUuidType(),
                char_id.getCharId().getLeastSignificantBits(),
                char_id.getCharId().getMostSignificantBits(), auth_req);
    }

    /**
     * Adds the descriptor's UUID type and halves after the characteristic fields; descriptors are
     * sent without an instance ID.
     */
    public void readCharDescr(int connID, BluetoothGattCharDescrID char_descr_id, byte auth_req) {
        readCharDescrNative(connID, char_descr_id.getSrvcId().getInstanceID(),
                char_descr_id.getSrvcId().getServiceType(),
                char_descr_id.getSrvcId().getUuidType(),
                char_descr_id.getSrvcId().getLeastSignificantBits(),
                char_descr_id.getSrvcId().getMostSignificantBits(),
                char_descr_id.getCharId().getInstanceID(),
                char_descr_id.getCharId().getUuidType(),
                char_descr_id.getCharId().getLeastSignificantBits(),
                char_descr_id.getCharId().getMostSignificantBits(),
                char_descr_id.getDescrId().getUuidType(),
                char_descr_id.getDescrId().getLeastSignificantBits(),
                char_descr_id.getDescrId().getMostSignificantBits(),
                auth_req);
    }

    /**
     * The result comes back in onWriteChar; write_type and auth_req are passed through unchanged.
     */
    public void writeCharValue(int connID, BluetoothGattCharID char_id, int write_type, byte auth_req, byte[] value) {
        writeCharValueNative(connID, char_id.getSrvcId().getInstanceID(),
                char_id.getSrvcId().getServiceType(),
                char_id.getSrvcId().getUuidType(),
                char_id.getSrvcId().getLeastSignificantBits(),
                char_id.getSrvcId().getMostSignificantBits(),
                char_id.getCharId().getInstanceID(),
                char_id.getCharId().getUuidType(),
                char_id.getCharId().getLeastSignificantBits(),
                char_id.getCharId().getMostSignificantBits(),
                write_type,
                auth_req, value);
    }

    /**
     * Completion arrives in onWriteDescr, routed through the same per-service data callback.
     */
    public void writeCharDescrValue(int connID, BluetoothGattCharDescrID char_descr_id, int write_type, byte auth_req, byte[] value) {
        writeCharDescrValueNative(connID, char_descr_id.getSrvcId().getInstanceID(),
                char_descr_id.getSrvcId().getServiceType(),
                char_descr_id.getSrvcId().getUuidType(),
                char_descr_id.getSrvcId().getLeastSignificantBits(),
                char_descr_id.getSrvcId().getMostSignificantBits(),
                char_descr_id.getCharId().getInstanceID(),
                char_descr_id.getCharId().getUuidType(),
                char_descr_id.getCharId().getLeastSignificantBits(),
                char_descr_id.getCharId().getMostSignificantBits(),
                char_descr_id.getDescrId().getUuidType(),
                char_descr_id.getDescrId().getLeastSignificantBits(),
                char_descr_id.getDescrId().getMostSignificantBits(),
                write_type, auth_req, value);
    }

    /**
     * Identifies the acknowledged characteristic with the same field order as readChar.
     */
    public void sendIndConfirm(int connID, BluetoothGattCharID char_id) {
        sendIndConfirmNative(connID, char_id.getSrvcId().getInstanceID(),
                char_id.getSrvcId().getServiceType(),
                char_id.getSrvcId().getUuidType(),
                char_id.getSrvcId().getLeastSignificantBits(),
                char_id.getSrvcId().getMostSignificantBits(),
                char_id.getCharId().getInstanceID(),
                char_id.getCharId().getUuidType(),
                char_id.getCharId().getLeastSignificantBits(),
                char_id.getCharId().getMostSignificantBits());
    }

    /**
     * Queues one part of a long write at the given offset; executeWrite then commits the queued
     * parts when execute is true, or drops them when it is false.
     */
    public void prepareWrite(int connID, BluetoothGattCharID char_id, int offset, int length, byte[] value) {
        prepareWriteNative(connID, char_id.getSrvcId().getInstanceID(),
                char_id.getSrvcId().getServiceType(),
                char_id.getSrvcId().getUuidType(),
                char_id.getSrvcId().getLeastSignificantBits(),
                char_id.getSrvcId().getMostSignificantBits(),
                char_id.getCharId().getInstanceID(),
                char_id.getCharId().getUuidType(),
                char_id.getCharId().getLeastSignificantBits(),
                char_id.getCharId().getMostSignificantBits(),
                offset, length, value);
    }

    public void executeWrite(int connID, boolean execute) {
        executeWriteNative(connID, execute);
    }

    /**
     * Unlike the other characteristic calls, this one is keyed by client interface and address
     * instead of connection ID; the confirmation returns through onRegForNotifications by
     * connection ID, and the values through onNotify by address.
     */
    public void registerForNotifications(byte clientIf, String address, BluetoothGattCharID char_id) {
        registerForNotificationsNative(clientIf, address,
                char_id.getSrvcId().getInstanceID(),
                char_id.getSrvcId().getServiceType(),
                char_id.getSrvcId().getUuidType(),
                char_id.getSrvcId().getLeastSignificantBits(),
                char_id.getSrvcId().getMostSignificantBits(),
                char_id.getCharId().getInstanceID(),
                char_id.getCharId().getUuidType(),
                char_id.getCharId().getLeastSignificantBits(),
                char_id.getCharId().getMostSignificantBits());
    }

    /**
     * Mirror of registerForNotifications; the result arrives in onDeregForNotifications.
     */
    public void deregisterForNotifications(byte clientIf, String address, BluetoothGattCharID char_id) {
        deregisterForNotificationsNative(clientIf, address,
                char_id.getSrvcId().getInstanceID(),
                char_id.getSrvcId().getServiceType(),
                char_id.getSrvcId().getUuidType(),
                char_id.getSrvcId().getLeastSignificantBits(),
                char_id.getSrvcId().getMostSignificantBits(),
                char_id.getCharId().getInstanceID(),
                char_id.getCharId().getUuidType(),
                char_id.getCharId().getLeastSignificantBits(),
                char_id.getCharId().getMostSignificantBits());
    }

    /* --------------------------------------
     * Begin callback functions from native
     * -------------------------------------- */

    void onEnabled(int status) {
        // The status is only logged; the state event reports enabled whatever its value.
        Log.i(TAG, "onEnabled: status = " + status);
        onStateChangeEvent(true);
    }

    /**
     * Also called directly from disable, so the disabled state event is raised even with no native
     * report.
     */
    void onDisabled() {
        Log.i(TAG, "onDisabled:");
        onStateChangeEvent(false);
    }



    /**
     * Rebuilds the app ID: type 16 gives a full UUID from msb and lsb, and any other type an ID
     * from the low 32 bits of lsb through the int cast. It must equal the registered ID for
     * findContextByAppId to match. The interface is stored on the context whatever the status.
     */
    void onAppRegistered(byte status, int uuidtype, long appuuidlsb, long appuuidmsb, byte clientif) {
        BluetoothGattID uuid = null;

        if (uuidtype == 16)
            uuid = new BluetoothGattID(new UUID(appuuidmsb, appuuidlsb));
        else
            uuid = new BluetoothGattID((int)appuuidlsb);

        Log.i(TAG, "onCltAppRegistered: status = " + status
            + " clientIf = " + clientif);

        GattClientContext c = findContextByAppId(uuid);
        if (c != null) {
            try {
                // Stored before the callback runs, so the app can already call open or
                // unregisterApp with this interface from inside onAppRegistered.
                c.mClientIf = clientif;
                if (c.getClientCallback() != null)
                    c.getClientCallback().onAppRegistered(status, clientif);
                else
                    Log.d (TAG, "No client callback");
            } catch (Throwable t) {
                Log.e(TAG, "onAppRegistered(): error calling callback", t);
            }
        }
        else {
            Log.d (TAG, "onAppRegistered - error finding context for appid = " + appuuidlsb + "/" + appuuidmsb);
        }
    }

    /**
     * The context is removed only after its callback returns; if no callback is set, or it throws,
     * the context stays listed and its interface still resolves.
     */
    synchronized void onAppDeregistered(byte clientif) {
        Log.i(TAG, "onAppDeregistered: clientIf = " + clientif);
        GattClientContext c = findContextByClientIf(clientif);
        if (c != null) {
            try {
                if (c.getClientCallback() != null)
                {
                    c.getClientCallback().onAppDeregistered(clientif);
                    mClientInitialCallbackList.remove(c);
                }
                else
                    Log.d (TAG, "No client callback");
            } catch (Throwable t) {
                Log.e(TAG, "onAppDeregistered(): error calling callback", t);
            }
        }
        else {
            Log.d (TAG, "onAppDeregistered - error finding context for clientIf = " + clientif);
        }
    }

    /**
     * Covers an open to a device that already has a live cached connection: on status 0 it gives
     * the context the cached connection ID and reports onConnected. With no cached entry, or a
     * non-zero status, nothing is reported here.
     */
    void onOpened(byte clientif, byte status, String address) {
        Log.i(TAG, "onOpened: status = " + status);
        GattClientContext c = findContextByClientIf(clientif);
        if (c != null && status == 0) {
            BLEConnectedDevice connDevice = findCachedConnection(address);
            if (connDevice != null) {
                c.setConnID(connDevice.mconnId);
                try {
                    if (c.getClientCallback() != null)
                        c.getClientCallback().onConnected(address, connDevice.mconnId);
                    else
                        Log.d (TAG, "No client callback");
                } catch (Throwable t) {
                    Log.e(TAG, "onOpened(): error calling callback", t);
                }
            }
        }
    }

    /**
     * Found by connection ID, so only the first context using that ID is told; the connection
     * cache is not touched here.
     */
    void onClosed(byte status, int connID) {
        Log.i(TAG, "onClosed: status = " + status);
        GattClientContext c = findContextByConnID(connID);
        if (c != null) {
            try {
                if (c.getClientCallback() != null)
                    c.getClientCallback().onDisconnected(connID, c.getPeerAddress());
                else
                    Log.d (TAG, "No client callback");
            } catch (Throwable t) {
            Log.d(TAG, "onClosed(): error calling callback", t);
            }
        }
    }

    /**
     * Returns the first entry for the address, compared ignoring case, whose connId is not 0xFFFF.
     */
    private BLEConnectedDevice findCachedConnection(String address) {
        Log.i(TAG, "findCachedConnection: address = ["+address+"]");
        int i;

        for (i=0; i<mBLEConnectionCache.size(); i++) {
            BLEConnectedDevice d = mBLEConnectionCache.get(i);
            Log.i(TAG, "findCachedConnection:  index = "+i+" address = ["+d.mremoteAddress+"] connId = "+d.mconnId);
            if (d.mremoteAddress.equalsIgnoreCase(address) && d.mconnId != 0xFFFF) {
                Log.i(TAG, "findCachedConnection: connection found");
                return d;
            }
        }

        Log.i(TAG, "findCachedConnection: connection not found");
        return null;
    }

    /**
     * Exact match on connection ID and address; unlike the address-only lookup, it does not skip
     * 0xFFFF IDs.
     */
    private BLEConnectedDevice findCachedConnection(int connId, String address) {
        Log.i(TAG, "findCachedConnection: connId = "+connId+", address = ["+address+"]");
        int i;

        for (i=0; i<mBLEConnectionCache.size(); i++) {
            BLEConnectedDevice d = mBLEConnectionCache.get(i);
            Log.i(TAG, "findCachedConnection:  index = "+i+" address = ["+d.mremoteAddress+"] connId = "+d.mconnId);
            if (d.mconnId == connId &&
                d.mremoteAddress.equalsIgnoreCase(address)) {
                Log.i(TAG, "findCachedConnection: connection found");
                return d;
            }
        }

        Log.i(TAG, "findCachedConnection: connection not found");
        return null;
    }

    /**
     * Removes at most one entry, the first exact match, skipping entries with a null address;
     * returns whether anything was removed.
     */
    private boolean removeCachedConnection(int connId, String address) {
        Log.i(TAG, "removeCachedConnection: connId = "+connId+", address = ["+address+"]");
        int i;

        for (i=0; i<mBLEConnectionCache.size(); i++) {
            BLEConnectedDevice d = mBLEConnectionCache.get(i);
            if (d.mremoteAddress == null)
                continue;

            if (d.mconnId == connId &&
                d.mremoteAddress.equalsIgnoreCase(address)) {
                Log.i(TAG, "removeCachedConnection: removed connId = "+connId+", address = ["+address+"]");
                mBLEConnectionCache.remove(i);
                return true;
            }
        }

        Log.i(TAG, "removeCachedConnection: connId = "+connId+", address = ["+address+"] not found");
        return false;
    }

    /**
     * Records the connection only if neither an exact entry nor a live entry for the address
     * exists, so a second connection ID for an address already cached is not added. It then
     * reports to the context owning clientif; if no context owns it, every context opened to this
     * address gets the connection ID and the callback.
     */
    void onConnected(byte clientif, int connId, String address) {

        Log.i(TAG, "onConnected: clientIf = " + clientif + " connId = " + connId
                + ", address = ["+address+"]");

        BLEConnectedDevice connDevice = findCachedConnection(connId, address);
        if (connDevice == null && findCachedConnection(address) == null) {
            mBLEConnectionCache.add(new BLEConnectedDevice(connId, address));
        }


        GattClientContext c = findContextByClientIf(clientif);
        if (c != null) {
            c.setConnID(connId);
            try {
                if (c.getClientCallback() != null)
                {
                    c.getClientCallback().onConnected(address, connId);
                }
                else
                    Log.d (TAG, "No client callback");
            } catch (Throwable t) {
                Log.e(TAG, "onConnected(): error calling callback", t);
            }
        }
        else {
            // Example: two apps that both opened the same address each get onConnected with this
            // connId, and findContextByConnID then resolves that ID to the earlier one for every
            // later event.
            GattClientContext [] c1 = findAllContextsByAddress(address);
            if (c1 != null) {
                for (int i = 0; i < c1.length; i++) {
                    c1[i].setConnID(connId);
                    try {
                        if (c1[i].getClientCallback() != null)
                            c1[i].getClientCallback().onConnected(address, connId);
                        else
                            Log.d (TAG, "No client callback");
                    } catch (Throwable t) {
                        Log.e(TAG, "onConnected(): error calling callback", t);
                    }
                }
            }
        }
    }

    /**
     * Tells the owning client only while enabled, only for a non-zero connId, and only when that
     * connId matches the one the context holds, so a disconnect for an older connection is not
     * forwarded. The cache entry is removed in every case, even when no callback runs.
     */
    synchronized void onDisconnected(byte clientif, int connId, String address) {
        Log.i(TAG, "onDisconnected: connId = " + connId+ ", address = ["+address+"]");
        GattClientContext c = findContextByClientIf(clientif);
        if (mEnabled && c != null) {
            try {
                if (c.getClientCallback() != null)
                {
                    if (connId != 0) {
                        if (c.getConnID() == connId)
                            c.getClientCallback().onDisconnected(connId, c.getPeerAddress());
                    }
                }
                else
                    Log.d (TAG, "No client callback");
            } catch (Throwable t) {
                Log.e(TAG, "onDisonnected(): error calling callback", t);
            }
        }

        removeCachedConnection(connId, address);
    }

    /**
     * Rebuilds the service ID with its service type and the characteristic ID without one, then
     * uses the service ID to find the data callback that registerServiceDataCallback attached;
     * passing false makes getServiceDataContext a plain lookup. The other per-service events below
     * follow this same pattern.
     */
    void onReadCharValue (int connID, int status, int inst_id, int service_type,
            int service_uuid_type, long service_uuid_lsb, long service_uuid_msb,
            int charInst_id, int charType, int char_uuid_type, long char_uuid_lsb,
            long char_uuid_msb, byte[] data)
    {
        Log.i (TAG, "onReadCharValue: connId = " + connID + ", status = " + status);

        GattClientContext c = findContextByConnID(connID);

        if (c != null)
        {
            BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                    service_uuid_lsb, service_uuid_msb, service_type);
            BluetoothGattID charUuid = new BluetoothGattID(charInst_id, char_uuid_type,
                    char_uuid_lsb, char_uuid_msb);
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onReadCharacteristicValue(connID, status, serviceUuid, charUuid, data);
                } catch (Throwable t) {
                    Log.e(TAG, "onReadCharValue(): error calling callback", t);
                }
            }
            else
            {
                Log.d (TAG, "No data context found");
            }
        }
        else
            Log.d (TAG, "No context found");
    }

    /**
     * Same lookup as onReadCharValue; the descriptor ID uses the (lsb, msb, type) constructor,
     * whose argument order differs from the instance-first one used for the service and
     * characteristic.
     */
    void onReadCharDescrValue (int connID, int status, int inst_id,
            int service_type, int service_uuid_type, long service_uuid_lsb,
            long service_uuid_msb, int charInst_id, int charType,
            int char_uuid_type, long char_uuid_lsb,
            long char_uuid_msb, int descr_uuid_type, long descr_uuid_lsb,
            long descr_uuid_msb, byte[] data)
    {
        Log.i (TAG, "onReadCharDescrValue: connId = " + connID + ", status = " + status);

        GattClientContext c = findContextByConnID(connID);

        if (c != null)
        {
            BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                    service_uuid_lsb, service_uuid_msb, service_type);
            BluetoothGattID charUuid = new BluetoothGattID(charInst_id, char_uuid_type,
                    char_uuid_lsb, char_uuid_msb);
            BluetoothGattID descrUuid = new BluetoothGattID(descr_uuid_lsb,
                    descr_uuid_msb, descr_uuid_type);
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onReadCharDescriptorValue(connID, status, serviceUuid,
                                charUuid, descrUuid, data);
                } catch (Throwable t) {
                    Log.e(TAG, "onReadCharDescrValue(): error calling callback", t);
                }
            }
            else
            {
                Log.d (TAG, "No data context found");
            }
        }
        else
            Log.d (TAG, "No context found");
    }

    /**
     * Completion of writeCharValue, delivered to the per-service data callback; if no data
     * callback was registered for the service, it is only logged.
     */
    void onWriteChar (int connID, int status, int inst_id, int service_type,
            int service_uuid_type, long service_uuid_lsb,
            long service_uuid_msb, int charInst_id, int char_uuid_type,
            long char_uuid_lsb, long char_uuid_msb)
    {
        Log.i (TAG, "onWriteChar: connId = " + connID + ", status = " + status);

        GattClientContext c = findContextByConnID(connID);

        if (c != null)
        {
            BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                    service_uuid_lsb, service_uuid_msb, service_type);
            BluetoothGattID charUuid = new BluetoothGattID(charInst_id, char_uuid_type,
                    char_uuid_lsb, char_uuid_msb);
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onWriteCharValue(connID, status,
                                serviceUuid, charUuid);
                } catch (Throwable t) {
                    Log.e(TAG, "onWriteChar(): error calling callback", t);
                }
            }
            else
            {
                Log.d (TAG, "No data context found");
            }
        }
        else
            Log.d (TAG, "No context found");
    }

    /**
     * Goes to the client callback instead of a per-service data callback, because the search is
     * not tied to one service.
     */
    void onSearchCompleted(int connID, int status) {
        Log.i (TAG, "onSearchCompleted: connId = " + connID + ", status = " + status);
        GattClientContext c = findContextByConnID(connID);
        if (c != null) {
            try {
                Log.i (TAG, "onSearchCompleted: connId = " + connID
                    + ", status = " + status + " client callback = "
                    + c.getClientCallback());
                if (c.getClientCallback() != null)
                    c.getClientCallback().onSearchCompleted(connID, status);
                else
                    Log.d (TAG, "No client callback");
            } catch (Throwable t) {
            Log.e(TAG, "onSearchCompleted(): error calling callback", t);
            }
        }
        else {
            Log.d (TAG, "No context found");
        }

    }

    /**
     * Called once per service that searchService finds; the ID carries instance, UUID type, halves
     * and service type, the fields that getFirstChar reads back out.
     */
    void onSearchResult(int connID, int srvc_id_inst_id, int srvc_id_srvc_type,
            int srvc_id_uuid_type, long srvc_id_uuid_lsb, long srvc_id_uuid_msb) {

        Log.i (TAG, "onSearchResult: connId = " + connID + " uuidlsb = " + srvc_id_uuid_lsb
                + " uuidmsb = " + srvc_id_uuid_msb);

        GattClientContext c = findContextByConnID(connID);

        if (c != null) {
            BluetoothGattID serviceId = new BluetoothGattID(srvc_id_inst_id, srvc_id_uuid_type,
                                                srvc_id_uuid_lsb, srvc_id_uuid_msb, srvc_id_srvc_type);
            try {
                if (c.getClientCallback() != null)
                    c.getClientCallback().onSearchResult(connID, serviceId);
                else
                    Log.e (TAG, "No client callback");
            } catch (Throwable t){
                Log.e(TAG, "onSearchResult(): error calling callback", t);
            }
        }
        else {
            Log.d (TAG, "No context found");
        }
    }


    /**
     * Completion of writeCharDescrValue, routed like onWriteChar, with the descriptor ID built
     * from its halves and type.
     */
    void onWriteDescr(int connID, int status, int inst_id, int service_type,
            int service_uuid_type, long service_uuid_lsb, long service_uuid_msb,
            int charInst_id, int char_uuid_type, long char_uuid_lsb,
            long char_uuid_msb, int descr_uuid_type,
            long descr_uuid_lsb, long descr_uuid_msb) {

        Log.i(TAG, "onWriteDescr: connId = " + connID + ", status = " + status);
        GattClientContext c = findContextByConnID(connID);

        if (c != null)
        {
            BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                    service_uuid_lsb, service_uuid_msb, service_type);
            BluetoothGattID charUuid = new BluetoothGattID(charInst_id, char_uuid_type,
                    char_uuid_lsb, char_uuid_msb);
            BluetoothGattID descrUuid = new BluetoothGattID(descr_uuid_lsb,
                    descr_uuid_msb, descr_uuid_type);
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onWriteCharDescrValue(connID, status, serviceUuid,
                                charUuid, descrUuid);
                } catch (Throwable t){
                    Log.d (TAG, "onWriteCharDescrValue(): Error calling callback", t);
                }
            }
            else
                Log.d (TAG, "no data context found");
        }
        else
            Log.d (TAG, "no context found");
    }

    /**
     * Routed by address instead of connection ID, through findcontextByAddress, so only the
     * earliest context opened to that address receives it. data must be non-null because its
     * length is logged first; notif is passed on unchanged.
     */
    void onNotify(int connID, String address, int inst_id, int service_type,
                  int service_uuid_type, long service_uuid_lsb,
                  long service_uuid_msb, int charInst_id, int char_uuid_type,
                  long char_uuid_lsb, long char_uuid_msb, boolean notif,
                  byte[] data) {

        Log.i(TAG, "onNotif: address = ["+address+"], len = " + data.length + ", is notify = " + notif);

        GattClientContext c = null;
        c = findcontextByAddress(address);


        if (c != null)
        {
            BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                    service_uuid_lsb, service_uuid_msb, service_type);
            BluetoothGattID charUuid = new BluetoothGattID(charInst_id, char_uuid_type,
                    char_uuid_lsb, char_uuid_msb);
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onNotify(connID, address, serviceUuid, charUuid, notif, data);
                } catch (Throwable t){
                    Log.d (TAG, "onNotify(): Error calling callback", t);
                }
            }
            else
                Log.d (TAG, "no data context found !!");
        }
        else
            Log.d (TAG, "no context found !!");
    }

    /**
     * Answer to getFirstChar; char_prop only appears in the log, and the callback gets the status
     * and the two IDs.
     */
    void onGetFirstChar (int connID, int status, int char_prop, int inst_id,
            int service_type, int service_uuid_type, long service_uuid_lsb,
            long service_uuid_msb, int charInst_id, int char_uuid_type,
            long char_uuid_lsb, long char_uuid_msb)
    {
        Log.i (TAG, "onGetFirstChar: connId = " + connID
               + ", status = " + status + ", charProp = " + char_prop);

        GattClientContext c = findContextByConnID(connID);

        if (c != null)
        {
            Log.d(TAG, "onGetFirstChar: srvcInstId = " + inst_id
                       + " srvcUuidType = " + service_uuid_type
                       + " srvcUuidLsb = " + service_uuid_lsb
                       + " srvcUuidMsb = " + service_uuid_msb);

            BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                    service_uuid_lsb, service_uuid_msb, service_type);
            BluetoothGattID charUuid = new BluetoothGattID(charInst_id,
                    char_uuid_type, char_uuid_lsb, char_uuid_msb);
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onGetFirstCharacteristic(connID, status,
                                serviceUuid, charUuid);
                } catch (Throwable t) {
                    Log.d (TAG, "onGetFirstChar(): error calling callback", t);
                }
            }
            else
                Log.d(TAG, "data context not found!!");
        }
        else
            Log.d(TAG, "context not found!!");
    }

    /**
     * Answer to getNextChar, routed like onGetFirstChar.
     */
    void onGetNextChar (int connID, int status, int char_prop, int inst_id,
            int service_type, int service_uuid_type, long service_uuid_lsb,
            long service_uuid_msb, int charInst_id, int char_uuid_type,
            long char_uuid_lsb, long char_uuid_msb) {

        Log.i(TAG, "onGetNextChar: connId = " + connID +
                ", status = " + status + ", charProp = " + char_prop + ", charInstId = " + charInst_id);

        GattClientContext c = findContextByConnID(connID);

        if (c != null)
        {
            BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                    service_uuid_lsb, service_uuid_msb, service_type);
            BluetoothGattID charUuid = new BluetoothGattID(charInst_id,
                    char_uuid_type, char_uuid_lsb, char_uuid_msb);
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onGetNextCharacteristic(connID, status, serviceUuid, charUuid);
                } catch (Throwable t) {
                    Log.d (TAG, "onGetNextChar(): error calling callback", t);
                }
            }
            else
                Log.d(TAG, "data context not found!!");
        }
        else
            Log.d(TAG, "context not found!!");
    }

    /**
     * Answer to getFirstCharDescr; returns early when no context holds the connection ID, then
     * routes like the other per-service events.
     */
    void onGetFirstCharDescr(int connID, int status, int inst_id,
            int service_type, int service_uuid_type, long service_uuid_lsb,
            long service_uuid_msb, int charInst_id, int char_uuid_type,
            long char_uuid_lsb, long char_uuid_msb,
            int descr_uuid_type, long descr_uuid_lsb,
            long descr_uuid_msb) {

        Log.i(TAG, "onGetFirstCharDescr: connId = " + connID + ", status = " + status);

        GattClientContext c = findContextByConnID(connID);

        if (c == null)
        {
            Log.d (TAG, "context not found!!");
            return;
        }

        BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                service_uuid_lsb, service_uuid_msb, service_type);
        BluetoothGattID charUuid = new BluetoothGattID(charInst_id,
                char_uuid_type, char_uuid_lsb, char_uuid_msb);
        BluetoothGattID descrUuid = new BluetoothGattID(descr_uuid_lsb,
                descr_uuid_msb, descr_uuid_type);
        GattClientContext.GattServiceDataContext sdCtx =
            c.getServiceDataContext(serviceUuid, false);
        if (sdCtx != null)
        {
            try {
                sdCtx.callback.
                    onGetFirstCharacteristicDescriptor(connID, status,
                            serviceUuid, charUuid, descrUuid);
            } catch (Throwable t) {
                Log.d (TAG, "onGetFirstCharDescr(): error calling callback", t);
            }
        }
        else
            Log.d(TAG, "data context not found!!");
    }

    /**
     * Answer to getNextCharDescr, with the same early return and routing as onGetFirstCharDescr.
     */
    void onGetNextCharDescr(int connID, int status, int inst_id,
            int service_type, int service_uuid_type, long service_uuid_lsb,
            long service_uuid_msb, int charInst_id, int char_uuid_type,
            long char_uuid_lsb, long char_uuid_msb, int descr_uuid_type,
            long descr_uuid_lsb, long descr_uuid_msb) {

        Log.i(TAG, "onGetNextCharDescr: connId = " + connID + ", status = " + status);

        GattClientContext c = findContextByConnID(connID);

        if (c == null)
        {
            Log.d (TAG, "context not found!!");
            return;
        }

        BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                service_uuid_lsb, service_uuid_msb, service_type);
        BluetoothGattID charUuid = new BluetoothGattID(charInst_id,
                char_uuid_type, char_uuid_lsb, char_uuid_msb);
        BluetoothGattID descrUuid = new BluetoothGattID(descr_uuid_lsb,
                descr_uuid_msb, descr_uuid_type);
        GattClientContext.GattServiceDataContext sdCtx =
            c.getServiceDataContext(serviceUuid, false);
        if (sdCtx != null)
        {
            try {
                sdCtx.callback.
                    onGetNextCharacteristicDescriptor(connID, status,
                            serviceUuid, charUuid, descrUuid);
            } catch (Throwable t) {
                Log.d (TAG, "onGetNextCharDescr(): error calling callback", t);
            }
        }
        else
            Log.d(TAG, "data context not found!!");
    }

    /**
     * Both IDs are built before the context lookup, and each carries a service type, because an
     * included service is itself a service.
     */
    void onGetFirstIncludedService(int connID, int status, int inst_id,
            int service_type, int service_uuid_type, long service_uuid_lsb,
            long service_uuid_msb, int incl_inst_id, int incl_srvc_type,
            int incl_uuid_type, long incl_uuid_lsb, long incl_uuid_msb) {

        Log.i(TAG, "onGetFirstIncludedService: connId = " + connID + ", status = " + status);

        BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                service_uuid_lsb, service_uuid_msb, service_type);
        BluetoothGattID inclServiceUuid = new BluetoothGattID(incl_inst_id,
                incl_uuid_type, incl_uuid_lsb, incl_uuid_msb, incl_srvc_type);

        GattClientContext c = findContextByConnID(connID);
        if (c != null)
        {
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onGetFirstIncludedService(connID, status,
                                serviceUuid, inclServiceUuid);
                } catch (Throwable t) {
                        Log.d (TAG, "onGetFirstIncludedService(): error calling callback", t);
                    }
            }
            else
                Log.d(TAG, "data context not found!!");
        }
        else
            Log.d(TAG, "context not found!!");
    }


    /**
     * Answer to getNextIncludedService, routed like onGetFirstIncludedService.
     */
    void onGetNextIncludedService(int connID, int status, int inst_id,
            int service_type, int service_uuid_type, long service_uuid_lsb,
            long service_uuid_msb, int incl_inst_id, int incl_srvc_type,
            int incl_uuid_type, long incl_uuid_lsb, long incl_uuid_msb) {

        Log.i(TAG, "onGetNextIncludedService: connId = " + connID + ", status = " + status);

        BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                service_uuid_lsb, service_uuid_msb, service_type);
        BluetoothGattID inclServiceUuid = new BluetoothGattID(incl_inst_id,
                incl_uuid_type, incl_uuid_lsb, incl_uuid_msb, incl_srvc_type);

        GattClientContext c = findContextByConnID(connID);
        if (c != null)
        {
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onGetNextIncludedService(connID, status,
                                serviceUuid, inclServiceUuid);
                } catch (Throwable t) {
                        Log.d (TAG, "onGetNextIncludedService(): error calling callback", t);
                    }
            }
            else
                Log.d(TAG, "data context not found!!");
        }
        else
            Log.d(TAG, "context not found!!");
    }

    /**
     * Confirms registerForNotifications and is found by connection ID, even though the request was
     * keyed by interface and address.
     */
    void onRegForNotifications(int connID, int status, int inst_id,
            int service_type, int service_uuid_type, long service_uuid_lsb,
            long service_uuid_msb, int charInst_id, int char_uuid_type,
            long char_uuid_lsb, long char_uuid_msb) {

        Log.i(TAG, "onRegForNotifications: connId = " + connID + ", status = " + status);

        GattClientContext c = findContextByConnID(connID);

        if (c != null)
        {
            BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                    service_uuid_lsb, service_uuid_msb, service_type);
            BluetoothGattID charUuid = new BluetoothGattID(charInst_id,
                    char_uuid_type, char_uuid_lsb, char_uuid_msb);
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onRegForNotifications(connID, status,
                                serviceUuid, charUuid);
                } catch (Throwable t) {
                        Log.d (TAG, "onRegForNotifications(): error calling callback", t);
                    }
            }
            else
                Log.d(TAG, "data context not found!!");
        }
        else
            Log.d(TAG, "context not found!!");
    }

    /**
     * Forwards to the data callback's onUnregisterNotifications method, routed like
     * onRegForNotifications.
     */
    void onDeregForNotifications(int connID, int status, int inst_id,
            int service_type, int service_uuid_type, long service_uuid_lsb,
            long service_uuid_msb, int charInst_id, int char_uuid_type,
            long char_uuid_lsb, long char_uuid_msb) {

        Log.i(TAG, "onDeregForNotifications: connId = " + connID + ", status = " + status);

        GattClientContext c = findContextByConnID(connID);

        if (c != null)
        {
            BluetoothGattID serviceUuid = new BluetoothGattID(inst_id, service_uuid_type,
                    service_uuid_lsb, service_uuid_msb, service_type);
            BluetoothGattID charUuid = new BluetoothGattID(charInst_id,
                    char_uuid_type, char_uuid_lsb, char_uuid_msb);
            GattClientContext.GattServiceDataContext sdCtx =
                c.getServiceDataContext(serviceUuid, false);
            if (sdCtx != null)
            {
                try {
                    sdCtx.callback.
                        onUnregisterNotifications(connID, status,
                                serviceUuid, charUuid);
                } catch (Throwable t) {
                        Log.d (TAG, "onDeregForNotifications(): error calling callback", t);
                    }
            }
            else
                Log.d(TAG, "data context not found!!");
        }
        else
            Log.d(TAG, "context not found!!");
    }

    /**API's for controller functionality**/

    private void GATTServer_AppRegister(int uuidType, long lsb , long msb )
    {
        // Used by registerServerProfileCallback; the result returns through
        // onAppRegisterCompleted.
        Log.i(TAG, "GATTServer_AppRegister uuid lsb is " + lsb + " msb is " + msb);
        GATTServer_AppRegisterNative(uuidType,lsb, msb);
    }
    private void GATTServer_AppDeregister(int serverIf)
    {
        Log.i(TAG, "GATTServer_AppDeregister");
        GATTServer_AppDeregisterNative(serverIf);
    }
    /**
     * A service type of 0 marks the service primary. A type-2 ID sends the getUuid16 value with
     * msb 0; any other type sends both UUID halves. onServiceCreated binds the matching pending
     * context from registerServerServiceCallback to the new handle, comparing the instance ID sent
     * here as well.
     */
    public synchronized void GATTServer_CreateService (byte serverIf, BluetoothGattID svcUuid, int numHandles)
    {
        boolean isPrimary = false;
        Log.i(TAG, "GATTServer_CreateService");
        int uuidType  = svcUuid.getUuidType();

        if (svcUuid.getServiceType() == 0)
            isPrimary = true;

        if (uuidType  == 2) {
            long uuidlsb = svcUuid.getUuid16();
            Log.i(TAG, "uuid type =16 id is 0x" + String.format("%x", uuidlsb) + "InstanceId =" +svcUuid.getInstanceID()+"isPrimary="+svcUuid.getServiceType());
            GATTServer_CreateServiceNative(serverIf,uuidType, uuidlsb, 0, svcUuid.getInstanceID(),
                                                            numHandles, isPrimary);
        } else {
            Log.i(TAG, "uuid type =128 id is " + svcUuid.getUuid().toString() );
            GATTServer_CreateServiceNative(serverIf,uuidType, svcUuid.getUuid().getLeastSignificantBits(),
                                            svcUuid.getUuid().getMostSignificantBits(), svcUuid.getInstanceID(),
                                            numHandles, isPrimary);
        }
    }
    /**
     * The result arrives in onIncludedServiceAdded, which is looked up by the parent service
     * handle.
     */
    public void GATTServer_AddIncludedService(int svcHandle, int includedSvcHandle)
    {
        Log.i(TAG, "GATTServer_AddIncludedService");
                GATTServer_AddIncludedServiceNative(svcHandle,includedSvcHandle);
    }
    /**
     * Default entry point: it always goes through the queue, so at most one characteristic is
     * outstanding in native.
     */
    public void GATTServer_AddCharacteristic(int svcHandle, BluetoothGattID charId, int permission, int ChProperty, boolean dirty_flag, int dirty_desc_num)
    {
        Log.i(TAG, "GATTServer_AddCharacteristic");
        GATTServer_AddCharacteristic(svcHandle, charId, permission, ChProperty, dirty_flag, dirty_desc_num, true);
    }
    /**
     * With wait_queue_check, the new context is appended and sent to native only when it is the
     * sole entry; otherwise it waits until an added callback pops the head and resends the next
     * entry with wait_queue_check false, which skips the append because that entry is already
     * queued.
     */
    public void GATTServer_AddCharacteristic(int svcHandle, BluetoothGattID charId, int permission, int ChProperty,
                                                    boolean dirty_flag, int dirty_desc_num, boolean wait_queue_check) {
        Log.i(TAG, "GATTServer_AddCharacteristic with waitQueueCheck");

        CharacteristicContext c = new CharacteristicContext(svcHandle, charId, permission, ChProperty, dirty_flag, dirty_desc_num);


        // Example: A with dirty_desc_num 2 goes into an empty queue and is sent; B with 0 arrives,
        // the queue is [A, B], size 2, so B returns here. onCharacteristicAdded keeps A because 2
        // > 0; two descriptor callbacks count A down to 0, remove it and send B; B's own callback
        // then empties the queue.
        if (wait_queue_check) {
            synchronized(this) {
            mDirtyList.add(c);
            if (mDirtyList.size() > 1 ) { //This queue is just to maintain the dirty characteristic list in the stack to prevent the callbackmix up
                Log.i(TAG, "Queuing up the characteristic..");
                return; // A characteristic being added currently has not finished yet
                        // Queue this characteristic so that this will be added later when the one infront in the queue finishes
            }
            }
        }

        // A type-2 ID is sent as its getUuid16 value with msb 0 and any other type as both halves,
        // as in the service and descriptor paths.
        if (charId.getUuidType() == 2) {
                Log.i(TAG, "Uuid = " + charId.getUuid16());
                GATTServer_AddCharacteristicNative(svcHandle, charId.getUuidType(), charId.getUuid16(),0, permission, ChProperty);
        } else {
                GATTServer_AddCharacteristicNative(svcHandle, charId.getUuidType(), charId.getLeastSignificantBits(),charId.getMostSignificantBits(), permission, ChProperty);
        }
    }
    public void GATTServer_Open(byte serverIf, String address, boolean isDirect)
    {
        Log.i(TAG, "GATTServer_Open");
        GATTServer_OpenNative(serverIf,address, isDirect);
    }
    public void GATTServer_CancelOpen(byte serverIf, String address, boolean isDirect)
    {
        Log.i(TAG, "GATTServer_CancelOpen");
        GATTServer_CancelOpenNative(serverIf,address, isDirect);
    }
    public void GATTServer_Close(int connId)
    {
        Log.i(TAG, "GATTServer_close");
        GATTServer_CloseNative(connId);
    }
    /**
     * Not queued: a characteristic's descriptors must be added after that characteristic, because
     * onCharacteristicDescrAdded counts down whichever characteristic heads mDirtyList.
     */
    public void GATTServer_AddCharDescriptor(int svc_handle, int permissions, BluetoothGattID descrUuid)
    {
        Log.e(TAG, "GATTServer_AddCharDescriptor");
            if (descrUuid.getUuidType()   == 2) {
                GATTServer_AddCharDescriptorNative(svc_handle, descrUuid.getUuidType(), descrUuid.getUuid16(),0, permissions);
            } else {
                GATTServer_AddCharDescriptorNative(svc_handle, descrUuid.getUuidType(), descrUuid.getLeastSignificantBits(),descrUuid.getMostSignificantBits(), permissions);
            }
    }
    /**
     * The context is dropped in onServiceDeleted, after its callback runs.
     */
    public void GATTServer_DeleteService(int svcHandle)
    {
        Log.i(TAG, "GATTServer_DeleteService");
        GATTServer_DeleteServiceNative(svcHandle);
    }
    public void GATTServer_StartService(int svcHandle, byte supTranport)
    {
        Log.i(TAG, "GATTServer_StartService");
        GATTServer_StartServiceNative(svcHandle, supTranport);
    }
    public void GATTServer_StopService(int svcHandle)
    {
        Log.i(TAG, "GATTServer_StopService");
        GATTServer_StopServiceNative( svcHandle);
    }
    /**
     * Completion comes back by attribute handle through onHandleValueIndicationCompleted, which
     * needs the handle to be in mAttrConvMap.
     */
    public void GATTServer_HandleValueIndication(int connId, int attrHandle, byte[] val)
    {
        Log.i(TAG, "GATTServer_HandleValueIndication");
        GATTServer_HandleValueIndicationNative(connId, attrHandle, val);
    }
    public void GATTServer_HandleValueNotification(int connId, int attrHandle, byte[] val)
    {
        Log.i(TAG, "GATTServer_HandleValueNotification");
        GATTServer_HandleValueNotificationNative(connId, attrHandle, val);
    }
    /**
     * transId ties the response to the request that onAttributeRequestRead or
     * onAttributeRequestWrite delivered.
     */
    public void GATTServer_SendRsp(int connId,int transId, byte response_status, int handle, int offset, byte[] val, byte auth_req, boolean writeReq)
    {
        Log.i(TAG, "GATTServer_SendRsp");
        GATTServer_SendRspNative( connId,transId, response_status, handle, offset, val, auth_req, writeReq);
    }
    /**Callback API's for controller functionality**/

    public void onOpenCompleted(int status)
    {
        // This and the next two completions are only logged; their status reaches no listener.
        Log.i(TAG, "onOpenCompleted");
    }
    public void onOpenCancelCompleted(int status)
    {
        Log.i(TAG, "onOpenCancelCompleted");
    }
    public void onCloseCompleted(int status)
    {
        Log.i(TAG, "onCloseCompleted");
    }
    /**
     * Reports to the profile callback for any status, so a failed register still reaches the app,
     * but records the interface only on success. The app ID is rebuilt with the (lsb, msb, type)
     * constructor and must equal the key stored by registerServerProfileCallback for the callback
     * to be found.
     */
    public void onAppRegisterCompleted(byte status, byte serverIf, int uuidType,
    long lsb,long msb)
    {

        BluetoothGattID appUuid = new BluetoothGattID(lsb,msb, uuidType);
        if (status == 0)
        {
           // Keyed by interface so that onServiceCreated and unregisterServerProfileCallback can
           // get back to the app UUID.
           mserIftoUuidMap.put(new Integer(serverIf),appUuid);
        }
        Log.e(TAG, "##### uuid is " + lsb + " type is " + uuidType );
        IBleProfileEventCallback cback = mServerProfileCallbackMap.get(appUuid);
        if( cback != null) {
            try {
                cback.onAppRegisterCompleted(status, serverIf);
            } catch (Throwable t) {
            Log.e(TAG, "onAppRegisterCompleted()", t);
            }
        }
        else
            Log.i(TAG,"Could n't find the application callback...");
    }
    /**
     * Removes the interface mapping only on success; no callback is told.
     */
    public void onAppDeregisterCompleted(byte status, byte serverIf)
    {
        Log.i(TAG, "onAppDeregisterCompleted");
        if (status == 0)
        {
            mserIftoUuidMap.remove(new Integer(serverIf)) ;
        }
    }

    /**
     * Not tied to any service: every registered profile callback hears every connect and
     * disconnect, and fConnected tells which one it is.
     */
    public void onClientConnected(String bdaddr, boolean fConnected, int connId)
    {
        Log.i(TAG, "onClientConnected addr is " + bdaddr + " connId is " + connId );

        synchronized (mServerProfileCallbackMap) {
            for (Map.Entry<BluetoothGattID, IBleProfileEventCallback> entrySet : mServerProfileCallbackMap.entrySet()) {
                IBleProfileEventCallback entry = entrySet.getValue();
                try {
                    entry.onClientConnected(connId, bdaddr, fConnected);
                } catch (Throwable t) {
                    Log.e(TAG, "onDisconnected()", t);
                }
            }
        }
    }

    /**
     * Resolves serverIf to its app UUID, then scans the pending list for a context of that app
     * whose service ID equals one rebuilt from the reported instance, UUID type, halves and
     * service type. The first match is keyed by svcHandle, given the status and removed from the
     * pending list, and the loop stops, so two identical pending requests are bound one per
     * callback. With no match, nothing is reported.
     */
    public void onServiceCreated(byte status, byte serverIf, int svcInstance,
        int svcType, int uuid_type,long svc_uuidlsb, long svc_uuidmsb, int svcHandle)
    {
            if (V) Log.v(TAG, "onServiceCreated(): status = " + status
                + ", serIf=" + serverIf + ", uuidType=" + uuid_type
                +", svcInstance=" + svcInstance+", svcUuidlsb=0x" + String.format("%x", svc_uuidlsb)
                +", svcUuidmsb=0x" + String.format("%x", svc_uuidmsb)
                +", svcHandle=" + svcHandle);

            synchronized (mServerInitialCallbackList) {
                for (int i=0; i<mServerInitialCallbackList.size(); i++) {
                    GattServerContext ctxt = mServerInitialCallbackList.get(i);
                    // Null when serverIf never completed a successful registration, in which case
                    // no pending context can match.
                    BluetoothGattID au = mserIftoUuidMap.get(new Integer(serverIf));
                    if( (au !=null) && (ctxt.mAppUuid !=null) &&
                        ctxt.mAppUuid.equals(au))
                    {
                        if (V)
                            Log.i (TAG, "onServiceCreated(): Checking if svc created"
                                +" matches ctxt: ctxt.mSvcInstance="+ctxt.getServiceInstId()
                                +", ctxt.svcUuid="+ctxt.mSvcUuid);
                        if (ctxt.mSvcUuid.equals(new BluetoothGattID(svcInstance, uuid_type, svc_uuidlsb, svc_uuidmsb, svcType)))
                        {
                            if (V) Log.v (TAG, "ctx matches!");
                            // Bound before the callback, so events for the new handle that the app
                            // triggers from inside onServiceCreated already find the context.
                            mServerCallbackMap.put(svcHandle, ctxt);
                            try {
                                ctxt.mCallback.onServiceCreated(status, svcHandle);
                            } catch (Throwable t) {
                            Log.e(TAG, "onServiceCreated()", t);
                            }
                            // Removing by index and breaking straight away keeps the loop from
                            // reading the shifted list.
                            mServerInitialCallbackList.remove(i);
                            break;
                        } else {
                            if (V) Log.v (TAG, "ctx doesn't match");
                        }
                    }
                }
            }

    }
    /**
     * Found by the parent service handle; the callback gets the included service's handle.
     */
    public void onIncludedServiceAdded(byte status, byte serIf, int svcHandle,
                int incl_svc_handle)
    {
        if (V) Log.v(TAG, "onIncludedServiceAdded status = " + status
                        +", serIf = " + serIf
                        +", svcHandle = " + svcHandle
                        +", inclSvcHandle = " + incl_svc_handle);

        GattServerContext ctxt = mServerCallbackMap.get ( new Integer(svcHandle));
        try {
            if (ctxt == null)
                Log.e (TAG, "GattServerContext not found for svcHandle "+svcHandle);
            else
                ctxt.mCallback.onIncludedServiceAdded(status, incl_svc_handle);
        } catch (Throwable t) {
            Log.e(TAG, "onIncludedServiceAdded(): error", t);
        }
    }

   /**
    * Maps the new attribute handle to its service before anything else, so reads, writes and
    * completions for it resolve even if the callback throws. It then advances the characteristic
    * queue: a head that still expects descriptors stays, and any other head is popped and the next
    * queued characteristic is sent with wait_queue_check false.
    */
   public void onCharacteristicAdded(byte status, byte serIf,
                int uuid_type,long char_uuidlsb,long char_uuidmsb, int svcHandle, int attr_handle)
   {
        if (V) Log.v(TAG, "onCharacteristicAdded status = " + status
                        +", serIf = " + serIf
                        +", charUuidLsb = " + char_uuidlsb
                        +", charUuidmsb = " + char_uuidmsb
                        +"svcHandle = " + svcHandle
                        +", char desrc handle "+ attr_handle);

        GattServerContext ctxt = mServerCallbackMap.get (svcHandle);

        mAttrConvMap.put(new Integer(attr_handle),svcHandle);
        Log.e(TAG,"Just added CharHandle ="+ attr_handle + "service Handle" + svcHandle );
        try {
            if (ctxt == null)
                Log.e (TAG, "GattServerContext not found for svcHandle "+svcHandle);
            else
                ctxt.mCallback.onCharacteristicAdded(status, new BluetoothGattID(char_uuidlsb, char_uuidmsb, uuid_type), attr_handle);
        } catch (Throwable t) {
            Log.e(TAG, "onCharacteristicAdded(): error", t);
        }

        // The head is taken to be the characteristic this callback answers, which holds because
        // the queue keeps only one characteristic outstanding in native.
        CharacteristicContext ch_ctx = mDirtyList.get(0);
        if (ch_ctx.mDirtyDescNum > 0)
            Log.i(TAG, "Dirty bit is still set..");
        else {
            Log.i(TAG, "Dirty bit not set.. Adding a new one");
            synchronized(this) {
                mDirtyList.remove(0); // remove the current one
                if (mDirtyList.size()==0) {
                    return; // No more entries in the queue
                }
                //pick the first element after the current element
                ch_ctx = mDirtyList.get(0);
            }
            //Invoke the add characteristic - This time, skip the queue check
            GATTServer_AddCharacteristic(ch_ctx.mSvcHandle, ch_ctx.mCharId, ch_ctx.mPermissions, ch_ctx.mCharProperty, ch_ctx.mDirtyMask, ch_ctx.mDirtyDescNum, false);
        }
   }
    /**
     * Also maps the descriptor handle to its service, then counts down the head's expected
     * descriptors; the last one pops the head and sends the next queued characteristic. Example: a
     * head expecting 1 descriptor drops to 0 here and is removed.
     */
    public void onCharacteristicDescrAdded(byte status, byte serIf,
         int uuid_type,long char_descr_uuidlsb,long char_descr_uuidmsb, int svcHandle,
        int attr_handle)
    {
        if (V) Log.v(TAG, "onCharacteristicDescrAdded status = " + status
                        +", serIf = " + serIf
                        +", charDescUuidlsb = " + char_descr_uuidlsb
                        +", charDescUuidMsb = " + char_descr_uuidmsb
                        +"svcHandle = " + svcHandle
                        +", char desrc handle "+ attr_handle);
        mAttrConvMap.put(new Integer(attr_handle),svcHandle);
        Log.e(TAG,"Just added DescHandle ="+ attr_handle + "service Handle" + svcHandle );
        GattServerContext ctxt = mServerCallbackMap.get ( svcHandle );
        if (ctxt == null)
            Log.e (TAG, "GattServerContext not found for svcHandle "+svcHandle);
        else {
            try {
                BluetoothGattID uuid_id = new BluetoothGattID(char_descr_uuidlsb, char_descr_uuidmsb, uuid_type);
                ctxt.mCallback.onCharacteristicDescrAdded(status, uuid_id, attr_handle);
            } catch (Throwable t) {
                Log.e(TAG, "onCharacteristicDescrAdded(): error", t);
            }
        }

         CharacteristicContext ch_ctx = mDirtyList.get(0);
        ch_ctx.mDirtyDescNum--;
        if (ch_ctx.mDirtyDescNum > 0)
            Log.i(TAG, "Dirty bit is still set..");
        else {
            Log.i(TAG, "Dirty bit not set.. Try adding a new one");
            synchronized (this) {
                mDirtyList.remove(0);

                if (mDirtyList.size() == 0) {
                    return; // No more entries in the queue
                }
                //pick the first element after the current element
                ch_ctx = mDirtyList.get(0);
            }
            //Invoke the add characteristic - This time, skip the queue check
            GATTServer_AddCharacteristic(ch_ctx.mSvcHandle, ch_ctx.mCharId, ch_ctx.mPermissions, ch_ctx.mCharProperty, ch_ctx.mDirtyMask, ch_ctx.mDirtyDescNum, false);
        }

    }

    /**
     * Tells the service context first and removes its handle afterwards, so the callback still
     * finds itself registered; the removal happens even when no context was found.
     */
    public void onServiceDeleted(byte status, byte serIf, int svcHandle)
    {
        Log.i(TAG, "onServiceDeleted");
        GattServerContext ctxt = mServerCallbackMap.get (new Integer(svcHandle));
        try {
            if (ctxt == null)
                Log.e (TAG, "GattServerContext not found for svcHandle "+svcHandle);
            else
                ctxt.mCallback.onServiceDeleted(status);
        } catch (Throwable t) {
                Log.e(TAG, "onServiceDeleted", t);
        }
        mServerCallbackMap.remove(new Integer(svcHandle));
    }

    /**
     * Forwards to the context bound to svcHandle; the status is passed through without being
     * checked here.
     */
    public void onServiceStarted(byte status, byte serIf, int svcHandle)
    {
       Log.i(TAG, "onServiceStarted");
       GattServerContext ctxt = mServerCallbackMap.get (new Integer(svcHandle));
       try {
            if (ctxt == null)
                Log.e (TAG, "GattServerContext not found for svcHandle "+svcHandle);
            else
                ctxt.mCallback.onServiceStarted(status);
        } catch (Throwable t) {
            Log.e(TAG, "onServiceStarted", t);
        }
    }

    public void onServiceStopped(byte status, byte serIf, int svcHandle)
    {
         Log.i(TAG, "onServiceStopped");
         GattServerContext ctxt = mServerCallbackMap.get (new Integer(svcHandle));
         try{
            if (ctxt == null)
                Log.e(TAG, "GattServerContext not found for svcHandle "+svcHandle);
            else
                ctxt.mCallback.onServiceStopped(status);
         }catch (Throwable t) {
                Log.e(TAG, "onServiceStopped", t);
         }
    }

    /**
     * Two-step lookup: attribute handle to service handle through mAttrConvMap, then service
     * handle to context. An unknown attribute handle gives a null key and therefore a null
     * context, which is logged.
     */
    public void onHandleValueIndicationCompleted(byte status, int attrHandle)
    {
           Log.i(TAG, "onHandleValueIndicationCompleted");
           GattServerContext ctxt = mServerCallbackMap.get (mAttrConvMap.get(attrHandle));
         try{
            if (ctxt == null)
                Log.e(TAG, "GattServerContext not found for attrHandle "+attrHandle);
            else
                ctxt.mCallback.onHandleValueIndicationCompleted(status, attrHandle);
         }catch (Throwable t) {
                Log.e(TAG, "onHandleValueIndicationCompleted", t);
         }

    }

    public void onHandleValueNotificationCompleted(byte status, int attrHandle)
    {
          Log.i(TAG, "onHandleValueNotificationCompleted");
          GattServerContext ctxt = mServerCallbackMap.get (mAttrConvMap.get(attrHandle));
         try{
                ctxt.mCallback.onHandleValueNotificationCompleted(status, attrHandle);
         }catch (Throwable t) {
                Log.e(TAG, "onHandleValueNotificationCompleted", t);
         }
    }

    /**
     * Same two-step lookup as onHandleValueIndicationCompleted, finishing a GATTServer_SendRsp.
     */
    public void onResponseSendCompleted(byte status, int attrHandle)
    {
           Log.i(TAG, "onResponseSendCompleted");
           GattServerContext ctxt = mServerCallbackMap.get (mAttrConvMap.get(attrHandle));
         try{
            if (ctxt == null)
                Log.e(TAG, "GattServerContext not found for attrHandle "+attrHandle);
            else
                ctxt.mCallback.onResponseSendCompleted(status, attrHandle);
         }catch (Throwable t) {
                Log.e(TAG, "onHandleValueNotificationCompleted", t);
         }
    }

    /**
     * attr_details arrives as strings: [0] attribute handle, [1] long-read flag that is true for
     * any value above 0, [2] offset; fewer than three entries are ignored. Example: {"42", "1",
     * "22"} gives handle 42, is_long true, offset 22. A non-numeric entry throws
     * NumberFormatException, which the catch logs, and no callback is made.
     */
    public void onAttributeRequestRead(String addr, int connId, int transId, String[] attr_details)
    {
        if ((attr_details == null) || (attr_details.length < 3)) {
            Log.e(TAG, "onAttributeRequestRead: invalid readAttr. Ignoring request.");
            return;
        }

        if (V)
        {
            Log.v(TAG, "onAttributeRequestRead: addr = "+addr+
                    ", connId = "+connId+", transId = "+transId);
            for (int i=0; i<attr_details.length; i++)
                Log.v(TAG, "readAttr["+i+"] = "+attr_details[i]);
        }

        try {
            int attrHandle = Integer.parseInt(attr_details[0]);
            boolean is_long = (Integer.parseInt(attr_details[1]) > 0);
            int offset = Integer.parseInt(attr_details[2]);
            GattServerContext ctxt = mServerCallbackMap.get
                (mAttrConvMap.get(attrHandle));
            if (V) {
                Log.v (TAG, "mAttrConvMap = "+mAttrConvMap);
                Log.v (TAG, "ctxt = "+ctxt);
                Log.v (TAG, "ctxt.mCallback = "+((ctxt == null) ? "NULL" : ctxt.mCallback));
            }
            if (ctxt == null) {
                Log.e(TAG, "GattServerContext not found for attrHandle "+attrHandle);
                return;
            } else {
                ctxt.mCallback.onAttributeRequestRead(addr, connId, transId, attrHandle, offset, is_long);
            }
        } catch (Throwable t) {
            Log.e(TAG, "onAttributeRequestRead(): error", t);
        }
    }

    /**
     * Needs five string fields: [0] handle, [1] prepared-write flag, [2] length, [3]
     * response-needed flag, [4] offset, with each flag true when above 0. Example: {"17", "0",
     * "4", "1", "0"} is a 4-byte write to handle 17 at offset 0 that needs a GATTServer_SendRsp.
     * data is forwarded as received, even when null.
     */
    public void onAttributeRequestWrite(String addr, int connId, int transId, String[] attr_details, byte[] data)
    {
        if ((attr_details == null) || (attr_details.length < 5)) {
            Log.e(TAG, "onAttributeRequestWrite(): invalid writeAttr. Ignoring request");
            return;
        }

        if (V) {
            Log.v(TAG, "onAttributeRequestWrite: addr = "+addr+
                  ", connId = "+connId+", transId = "+transId);
            for (int i=0; i<attr_details.length; i++)
                Log.v(TAG, "writeAttr["+i+"] = "+attr_details[i]);

            if (data != null && data.length > 0) {
                for (int i=0; i<data.length; i++)
                    Log.v(TAG, "data["+i+"] = "+data[i]);
            }
        }

        try {
            int attrHandle = Integer.parseInt(attr_details[0]);
            boolean is_prep = (Integer.parseInt(attr_details[1]) > 0);
            int len = Integer.parseInt(attr_details[2]);
            boolean need_rsp = (Integer.parseInt(attr_details[3]) > 0);
            int offset = Integer.parseInt(attr_details[4]);
            GattServerContext ctxt = mServerCallbackMap.get
                (mAttrConvMap.get(attrHandle));
            if (ctxt == null) {
                Log.e(TAG, "GattServerContext not found for attrHandle "+attrHandle);
                return;
            } else {
                ctxt.mCallback.onAttributeRequestWrite(addr, connId, transId, attrHandle, is_prep, len, need_rsp, offset, data);
            }
        } catch (Throwable t) {
            Log.e(TAG, "onAttributeRequestWrite(): error", t);
        }
    }

    /**
     * Carries no handle, so it goes to the context of every created service; a throw from one
     * context is logged and the rest are still called.
     */
    public void onAttributeExecWrite(String addr, int connId, int transId, int action)
    {
        if (V)
            Log.v(TAG, "onAttributeExecWrite: addr = "+addr+
                    ", connId = "+connId+", transId = "+transId+", execWrite = "+action);
        for (Map.Entry<Integer, GattServerContext> entrySet : mServerCallbackMap.entrySet()) {
            GattServerContext ctxt = entrySet.getValue();
        try{
            if (ctxt != null)
                ctxt.mCallback.onAttributeExecWrite(addr, connId, transId, action);
        }catch (Throwable t) {
                Log.e(TAG, "onAttributeExecWrite(): error", t);
        }
        }
    }

    public void onAttributeMtuExchange(String addr, int connId, int transId, int mtuSize)
    {
        if (V)
            Log.v(TAG, "onAttributeMtuExchange: addr = "+addr+
                    ", connId = "+connId+", transId = "+transId+", mtuSize = "+mtuSize);

        for (Map.Entry<Integer, GattServerContext> entrySet : mServerCallbackMap.entrySet()) {
            GattServerContext ctxt = entrySet.getValue();
            // TODO: forward the request to the application callback
        }
    }


    /**
     * Turns each observe result into a broadcast carrying the address, the address type, the RSSI
     * converted by unsignedByteToInt and the raw advertising bytes; mContext comes from
     * BaseService.
     */
    void onObserveResponse(String address, byte addr_type, byte rssi, byte[] adv_data ) {


        Log.i(TAG, "onObserveResponse:  address = ["+address+"] rssi = "+rssi);

        Intent i = new Intent("com.elberen.bt.app.gatt.OBSERVE_RESULT");

        i.putExtra("ADDRESS", address);
        i.putExtra("ADDR_TYPE", addr_type);
        i.putExtra("RSSI", unsignedByteToInt(rssi));
        i.putExtra("ADV_DATA", adv_data);

        mContext.sendBroadcast(i);
    }

    /**
     * Sent once observing ends, with the response count that native reports.
     */
    void onObserveCompleted( int numResponses ) {
        Log.i(TAG, "onObserveCompleted:  responses = "+numResponses);

        Intent i = new Intent("com.elberen.bt.app.gatt.OBSERVE_COMPLETED");
        i.putExtra("NUM_RESULTS", numResponses);
        mContext.sendBroadcast(i);
    }

    /* --------------------------------------
     * End callback functions from native
     * -------------------------------------- */

    static int unsignedByteToInt(byte b) {
        // Masks off sign extension: byte -60 widens to int -60 (0xFFFFFFC4), and & 0xFF leaves
        // 0xC4, which is 196; non-negative bytes are unchanged.
        return (int) b & 0xFF;
    }

    // Small class to store connection descriptors (connection id and remote address).

    private class BLEConnectedDevice {
        /**
         * The cache lookups read these fields directly; mconnId may hold 0xFFFF, which the
         * address-only lookup skips.
         */
        public int      mconnId;
        public String   mremoteAddress;

        public BLEConnectedDevice (int connId, String remoteAddress) {
            mconnId = connId;
            mremoteAddress = remoteAddress;
        }
    }

    /**
     * Native entry points; each Java wrapper above flattens IDs into the argument order declared
     * here, so the order on both sides of the JNI boundary has to stay in step.
     */
    public native void initNative();

    public native void cleanupNative();

    private static native void classInitNative();

    private native void enableNative();

    private native void disableNative();

    private native void registerAppNative(int uuidtype,long uuidlsb, long muuidmsb);

    private native void unregisterAppNative(byte clientIf);

    private native void openNative(byte clientif, String bdaddr, boolean isDirect);

    private native void closeNative(byte clientif, String bdaddr, int connID, boolean isDirect);

    private native void setScanParametersNative(int interval, int window);

    private native void filterEnableNative(boolean enable, boolean useAddress, int type, String bda);

    public native void filterManufacturerDataNative(int company, byte[] data, byte[] mask, byte[] data2, byte[] mask2, boolean useAddress, int type, String bda);

    public native void clearManufacturerDataNative();

    private native void observeNative(boolean enable, int duration);

    private native void setEncryptionNative(String bdaddr, byte encr);

    private native void searchServiceNative(int connID, boolean find_all,
            int filter_uuid_type, long filter_uuid_lsb, long filter_uuid_msb);

    private native void getFirstCharNative(int connID, int srvc_id_inst_id,
            int srvc_id_srvc_type, int srvc_id_uuid_type,
            long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            boolean find_first, int cond_char_uuid_type,
            long cond_char_uuid_lsb, long cond_char_uuid_msb);

    private native void getNextCharNative(int connID,
            int start_char_inc_inst_id, int start_char_inc_srvc_type,
            int start_char_inc_uuid_type, long start_char_inc_uuid_lsb,
            long start_char_inc_uuid_msb, int start_char_char_inst_id,
            int start_char_char_uuid_type, long start_char_char_uuid_lsb,
            long start_char_char_uuid_msb, boolean find_first,
            int cond_char_uuid_type, long cond_char_uuid_lsb,
            long cond_char_uuid_msb);

    /**
     * Takes the packed arrays built by getFirstCharDescr; this signature lists the service type
     * before the instance ID.
     */
    private native void getFirstCharDescrNative(int connID, int srvc_char_srvc_type,
            int srvc_char_id_inst_id, int srvc_char_char_inst_id, boolean find_first,
            int[] uuid_type, long[] uuid);

    private native void getNextCharDescrNative(int connID, int srvc_type,
            int inst_id, int srvc_char_id_inst_id, boolean find_first,
            int[] uuid_type, long[] uuid);

    private native void getFirstIncludedServiceNative(int connID, int srvc_id_inst_id,
            int srvc_id_srvc_type, int srvc_id_uuid_type,
            long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            boolean find_first, int cond_srvc_uuid_type,
            long cond_srvc_uuid_lsb, long cond_srvc_uuid_msb);

    private native void getNextIncludedServiceNative(int connID,
            int start_srvc_srvc_id_inst_id, int start_srvc_srvc_id_srvc_type,
            int start_srvc_srvc_id_uuid_type, long start_srvc_srvc_id_uuid_lsb,
            long start_srvc_srvc_id_uuid_msb,
            int start_srvc_incl_srvc_id_inst_id,
            int start_srvc_incl_srvc_id_srvc_type,
            int start_srvc_incl_srvc_id_uuid_type,
            long start_srvc_incl_srvc_id_uuid_lsb,
            long start_srvc_incl_srvc_id_uuid_msb,
            boolean find_first, int cond_srvc_uuid_type,
            long cond_srvc_uuid_lsb, long cond_srvc_uuid_msb);

    private native void readCharNative (int connID, int srvc_id_inst_id,
            int srvc_id_srvc_type, int srvc_id_uuid_type,
            long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            int char_id_inst_id, int char_id_uuid_type,
            long char_id_uuid_lsb, long char_id_uuid_msb, byte auth_req);

    private native void readCharDescrNative (int connID,
            int srvc_id_inst_id, int srvc_id_srvc_type,
            int srvc_id_uuid_type, long srvc_id_uuid_lsb,
            long srvc_id_uuid_msb, int char_id_inst_id,
            int char_id_uuid_type, long char_id_uuid_lsb,
            long char_id_uuid_msb, int descr_id_uuid_type,
            long descr_id_uuid_lsb, long descr_id_uuid_msb, byte auth_req);

    private native void writeCharValueNative (int connID, int srvc_id_inst_id,
            int srvc_id_srvc_type, int srvc_id_uuid_type,
            long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            int char_id_inst_id, int char_id_uuid_type,
            long char_id_uuid_lsb, long char_id_uuid_msb,
            int write_type, byte auth_req, byte[] value);

    private native void writeCharDescrValueNative (int connID,
            int srvc_id_inst_id, int srvc_id_srvc_type,
            int srvc_id_uuid_type, long srvc_id_uuid_lsb,
            long srvc_id_uuid_msb, int char_id_inst_id,
            int char_id_uuid_type, long char_id_uuid_lsb,
            long char_id_uuid_msb, int descr_id_uuid_type,
            long descr_id_uuid_lsb, long descr_id_uuid_msb,
            int write_type, byte auth_req, byte[] value);

    private native void sendIndConfirmNative(int connID,
            int srvc_id_inst_id, int srvc_id_srvc_type,
            int srvc_id_uuid_type, long srvc_id_uuid_lsb,
            long srvc_id_uuid_msb, int char_id_inst_id,
            int char_id_uuid_type, long char_id_uuid_lsb,
            long char_id_uuid_msb);

    private native void prepareWriteNative(int connID, int srvc_id_inst_id,
            int srvc_id_srvc_type, int srvc_id_uuid_type,
            long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            int char_id_inst_id, int char_id_uuid_type,
            long char_id_uuid_lsb, long char_id_uuid_msb,
            int offset, int length, byte[] value);

    private native void executeWriteNative(int connID, boolean execute);

    private native void registerForNotificationsNative(byte clientIf, String bdaddr,
            int srvc_id_inst_id, int srvc_id_srvc_type, int srvc_id_uuid_type,
            long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            int char_id_inst_id, int char_id_uuid_type,
            long char_id_uuid_lsb, long char_id_uuid_msb);

    private native void deregisterForNotificationsNative(byte clientIf, String bdaddr,
            int srvc_id_inst_id, int srvc_id_srvc_type, int srvc_id_uuid_type,
            long srvc_id_uuid_lsb, long srvc_id_uuid_msb,
            int char_id_inst_id, int char_id_uuid_type,
            long char_id_uuid_lsb, long char_id_uuid_msb);

    /**Native functions for controller layer**/

    private native void GATTServer_AppRegisterNative(int uuidType, long lsb, long msb) ;
    private native void GATTServer_AppDeregisterNative(int serverIf);
    private native void GATTServer_CreateServiceNative(byte serverIf, int uuidType, long lsb,long msb, int svcInstId, int numHandles, boolean isPrimary ) ;
    private native void GATTServer_AddIncludedServiceNative(int svcHandle, int incl_svc_handle ) ;
    private native void GATTServer_AddCharacteristicNative(int svcHandle, int uuidType, long lsb,long msb, int permissions, int chProperties);
    private native void GATTServer_OpenNative(byte serverIf, String bda, boolean isDirect);
    private native void GATTServer_CancelOpenNative(byte serverIf, String bda, boolean isDirect);
    private native void GATTServer_CloseNative(int connId);
    private native void GATTServer_AddCharDescriptorNative(int svcHandle, int uuidType, long lsb,long msb, int permissions);
    private native void GATTServer_DeleteServiceNative(int svcHandle);
    private native void GATTServer_StartServiceNative(int svcHandle, byte supTransport);
    private native void GATTServer_StopServiceNative(int svcHandle);
    private native void GATTServer_HandleValueIndicationNative(int connId, int attrHandle, byte[] val);
    private native void GATTServer_HandleValueNotificationNative(int connId, int attrHandle, byte[] val);
    private native void GATTServer_SendRspNative(int connId, int transId, byte status, int handle, int offset, byte[] value, byte auth_req, boolean isLong);

}
