/*
 * Client-side wrapper for the MAP service's binder. getProxy binds a service in another app and,
 * once connected, hands a new BluetoothMAP to the caller's callback; the wrapper's methods then
 * call the remote interface. The provider listing arrives as colon-separated strings that are
 * parsed into RegisteredProvider records.
 */
package com.elberen.bt.service.map;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.IBluetoothProxyCallback;

/**
 * Client proxy of the MAP service: lists the registered data source providers and enables or
 * disables them.
 */
public class BluetoothMAP {
    private static final String TAG = "MAP.BluetoothMAP";

    /**
     * Set once by the private constructor; getProxy is the only way to get an instance.
     */
    private IMapService mService;

    /**
     * A provider as the MAP service lists it.
     */
    public static class RegisteredProvider {
        public String providerID;
        public String datasourceID;
        public String datasourceName;
        public boolean fEnabled;
    }

    private BluetoothMAP(IMapService service) {
        mService = service;
    }

    /**
     * Binds the app's MAP service and hands a BluetoothMAP to the callback once it is connected.
     */
    public static boolean getProxy(Context ctx, final IBluetoothProxyCallback cb) {
        Intent i = new Intent();
        i.setClassName("com.elberen.bt.app.system", "com.elberen.bt.app.system.MapService");
        // Returns whether the bind was started; the callback comes later, and only if the
        // connection succeeds and the binder converts to IMapService.
        return ctx.bindService(i, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                IMapService svc = IMapService.Stub.asInterface(service);
                if (svc == null) {
                    Log.e(TAG, "getProxy(): MAP service not available");
                } else {
                    cb.onProxyAvailable(new BluetoothMAP(svc));
                }
            }

            // Nothing happens on disconnect, so a proxy already handed out keeps the old binder.
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Parses the service's "providerId:datasourceId:name:enabled|disabled" entries; null when the
     * service cannot be reached.
     */
    public RegisteredProvider[] enumRegisteredProviders() {
        String[] entries;
        try {
            // A remote failure and a null reply both give null; an empty reply gives an empty
            // array.
            entries = mService.enumRegisteredProviders();
        } catch (RemoteException e) {
            Log.e(TAG, "enumRegisteredProviders()", e);
            return null;
        }
        if (entries == null) {
            return null;
        }
        RegisteredProvider[] out = new RegisteredProvider[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String s = entries[i];
            // The name runs from the second colon to the last, so it may itself contain colons:
            // "p1:ds1:My:Box:enabled" gives p1, ds1, "My:Box" and enabled. Each entry needs at
            // least three colons.
            int first = s.indexOf(':');
            int second = s.indexOf(':', first + 1);
            int last = s.lastIndexOf(':');
            RegisteredProvider p = new RegisteredProvider();
            p.providerID = s.substring(0, first);
            p.datasourceID = s.substring(first + 1, second);
            p.datasourceName = s.substring(second + 1, last);
            // Anything other than exactly "enabled", including "disabled", reads as false.
            p.fEnabled = "enabled".equals(s.substring(last + 1));
            out[i] = p;
        }
        return out;
    }

    public void enableProvider(String providerId, String datasourceId, String datasourceName)
            throws RemoteException {
        // Unlike the listing, this passes RemoteException on to the caller.
        mService.enableProvider(providerId, datasourceId, datasourceName);
    }

    public void disableProvider(String providerId, String datasourceId, String datasourceName)
            throws RemoteException {
        mService.disableProvider(providerId, datasourceId, datasourceName);
    }

    /**
     * True for the message listing read filters: 1 = unread only, 2 = read only.
     */
    public static boolean isValidMsgStatus(byte status) {
        return status == 1 || status == 2;
    }
}
