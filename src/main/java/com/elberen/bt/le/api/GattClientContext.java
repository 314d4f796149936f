/*
 * Stores per-client state as plain fields with getters and setters. The connection id starts at
 * INVALID_CONN_ID until setConnID is called. Service data contexts are created lazily by
 * getServiceDataContext.
 */
package com.elberen.bt.le.api;

import com.elberen.bt.service.gatt.BluetoothGattID;

import java.util.HashMap;

/**
 * What the GATT service keeps of one registered client application: its callback, application
 * id, client interface, the peer it opened and the connection, and one data context per remote
 * service it registered a data callback for.
 */
public class GattClientContext {
    /** Connection id of a client with no connection. */
    private static final int INVALID_CONN_ID = 0xFFFF;

    public BluetoothGattID mClientAppId;
    public byte mClientIf;

    private IBleClientCallback mCallback;
    private String mPeerAddress;
    /**
     * Stays at INVALID_CONN_ID until a caller stores a real id. Nothing here resets it.
     */
    private int mConnID = INVALID_CONN_ID;
    /**
     * This map is the only state guarded by a lock. The peer address and connection id setters are
     * not synchronized. HashMap lookups depend on BluetoothGattID's equals and hashCode.
     */
    private HashMap<BluetoothGattID, GattServiceDataContext> mServiceDataContexts =
            new HashMap<BluetoothGattID, GattServiceDataContext>();

    /** The data callback of one remote service. */
    public class GattServiceDataContext {
        public IBleCharacteristicDataCallback callback;
    }

    public GattClientContext(IBleClientCallback callback) {
        mCallback = callback;
    }

    public IBleClientCallback getClientCallback() {
        return mCallback;
    }

    public String getPeerAddress() {
        return mPeerAddress;
    }

    public void setPeerAddress(String address) {
        mPeerAddress = address;
    }

    public int getConnID() {
        return mConnID;
    }

    public void setConnID(int connID) {
        mConnID = connID;
    }

    /**
     * Returns the data context of the service, or null when there is none and create is false.
     */
    public GattServiceDataContext getServiceDataContext(BluetoothGattID svcId, boolean create) {
        // The lookup and the insert run under one lock, so two threads asking with create=true get
        // the same context. With create=true the result is never null.
        synchronized (mServiceDataContexts) {
            GattServiceDataContext ctx = mServiceDataContexts.get(svcId);
            if (ctx == null && create) {
                ctx = new GattServiceDataContext();
                mServiceDataContexts.put(svcId, ctx);
            }
            return ctx;
        }
    }
}
