package com.elberen.bt.le.api;

/**
 * Events of a GATT server application: its registration and remote clients connecting.
 */
interface IBleProfileEventCallback {
    void onAppRegisterCompleted(byte status, byte serverIf);
    void onClientConnected(int connId, String address, boolean isConnected);
}
