/*
 * Two notifications: one when such a service starts, one when it stops.
 */
package com.elberen.bt.service.framework;

/**
 * Told when a service that is not managed by BluetoothServiceManager starts or stops.
 */
public interface IServiceStateListener {
    public void onStart();

    public void onStop();
}
