/*
 * Binder side of the service manager interface: every call goes straight to the static
 * BluetoothServiceManager methods, so all clients share that single state.
 */
package com.elberen.bt.service.framework;

import android.content.Context;

/**
 * Binder of the ServiceManager app service: hands each call to BluetoothServiceManager.
 */
public class ServiceManagerStub extends IServiceManager.Stub {
    /**
     * The context is not kept.
     */
    public ServiceManagerStub(Context context) {
    }

    public void enableService(String svcName) {
        BluetoothServiceManager.enableService(svcName);
    }

    public void disableService(String svcName) {
        BluetoothServiceManager.disableService(svcName);
    }

    public int getServiceState(String svcName) {
        return BluetoothServiceManager.getServiceState(svcName);
    }
}
