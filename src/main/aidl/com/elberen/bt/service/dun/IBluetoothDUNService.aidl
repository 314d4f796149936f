package com.elberen.bt.service.dun;

import android.os.Bundle;
import com.elberen.bt.service.dun.IBluetoothDUNCallback;

/**
 * Binder interface for Bluetooth's DUN functionality
 */
interface IBluetoothDUNService {
    void registerCallback(IBluetoothDUNCallback cb);
    void unregisterCallback(IBluetoothDUNCallback cb);
    Bundle getAllPortStatus();
    void close(byte app_id);
}
