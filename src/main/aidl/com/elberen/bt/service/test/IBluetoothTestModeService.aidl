package com.elberen.bt.service.test;

import com.elberen.bt.service.test.IBluetoothTestModeCallback;
import com.elberen.bt.service.test.TxRxTestParams;

/**
 * Binder interface for Bluetooth's Test functionality
 */
interface IBluetoothTestModeService {
    int registerBluetoothTestModeCallback(IBluetoothTestModeCallback cb);
    void unregisterBluetoothTestModeCallback(IBluetoothTestModeCallback cb);
    int connectTestMode();
    int createTestMode(IBluetoothTestModeCallback callback);
    int enterTestMode();
    int exitTestMode();
    int getTestMode();
    int setTraceLevel(byte layer_id, byte level);
    int enableBtSnoop(boolean en);
    int getBtSnoopState();
    int exitCurrentTestMode();
    int enterDUTMode();
    int exitDUTMode();
    int Set_Tx_Rx_Test(in TxRxTestParams txRxTestParam);
    int SendBtldApiCmd(int cmd, int len, in byte[] payload);
}
