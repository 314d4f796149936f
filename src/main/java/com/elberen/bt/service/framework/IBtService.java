/*
 * Lifecycle of a managed service, which is known by the name getName() returns.
 */
package com.elberen.bt.service.framework;

/**
 * A Bluetooth service that BluetoothServiceManager starts and stops with Bluetooth.
 */
public interface IBtService {
    public String getName();

    public void init();

    public void start();

    public void stop();

    public void finish();
}
