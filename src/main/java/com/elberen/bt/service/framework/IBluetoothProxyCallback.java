/*
 * Lets an asynchronous bind hand back its proxy once it is ready.
 */
package com.elberen.bt.service.framework;

/**
 * Receives a service proxy once its service is bound.
 */
public interface IBluetoothProxyCallback {
    public void onProxyAvailable(Object proxyObject);
}
