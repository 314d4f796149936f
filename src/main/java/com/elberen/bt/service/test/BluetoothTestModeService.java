/*
 * Wraps native Bluetooth test-mode, device-under-test and raw command controls behind
 * package-private methods, which the binder stub in this package calls. Each command method calls
 * one native function, catches any exception, logs it and returns -1. On success most methods
 * return 1, connectTestMode and createTestMode return 0, and SendBtldApiCmd returns the native
 * result. Results are reported through the on* methods, which forward them as ordered broadcasts
 * carrying MODE, STATUS, CMD, LENGTH or PAYLOAD extras to receivers holding the BLUETOOTH
 * permission. start must set up native data before the service reports itself running, and stop
 * releases that data.
 */
package com.elberen.bt.service.test;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;

/**
 * This class is an base managed service for Bluetooth's Test functionality
 */
public final class BluetoothTestModeService extends BaseService {
    public static final String TAG = "BluetoothTestModeService";

    /**
     * Fills the upper 16 bits of the word setTraceLevel sends to setTestModeNative; the layer and
     * level bytes fill the lower 16 bits.
     */
    public static final int SET_TRACE_LEVEL = 0xFFFF0000;

    /**
     * Of these mode values, setTestModeNative receives GET_TESTMODE, DISABLE_TESTMODE and
     * ENABLE_TESTMODE. The TX pair below reuses the values 1 and 0.
     */
    public static final int GET_TESTMODE = -1;

    public static final int DISABLE_TESTMODE = 0;

    public static final int ENABLE_TESTMODE = 1;

    public static final int ENABLE_RX_TEST_MODE = 2;

    public static final int DISABLE_RX_TEST_MODE = 3;

    public static final int ENABLE_TX_TEST_MODE = 1;

    public static final int DISABLE_TX_TEST_MODE = 0;

    /**
     * Evaluates to 0x21; the three below evaluate to 0x31, 0x41 and 0x11.
     */
    public static final int SET_TX_CARRIER_FREQ = (0x01 << 5) | (0x01);

    public static final int SET_TX_TEST = (0x03 << 4) | (0x01);

    public static final int SET_RX_TEST = (0x04 << 4) | (0x01);

    public static final int SET_DUT = (0x01 << 4) | (0x01);

    /**
     * Clients registered through the stub; RemoteCallbackList drops a client whose process dies.
     */
    private final RemoteCallbackList<IBluetoothTestModeCallback> mCallbacks =
        new RemoteCallbackList<IBluetoothTestModeCallback>();

    /**
     * Keeps the last parameters given to Set_Tx_Rx_Test. It is assigned before the native call, so
     * it holds them even if that call fails.
     */
    private Object mTxRxParams;

    private int mNativeData;

    public BluetoothTestModeService(Context ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return "bluetooth_test";
    }

    @Override
    public synchronized void init() {
    }

    @Override
    public void start() {
        // The running state is reported only when native data was set up. On failure the service
        // only logs, so clients see no state change.
        if (!initializeNativeDataNative()) {
            Log.w(TAG, "initializeNativeDataNative() failed");
        } else {
            onStateChangeEvent(true);
        }
    }

    @Override
    public void stop() {
        // Native data is released first, and the stopped state is then reported in every case,
        // even if start had failed.
        cleanupNativeDataNative();
        onStateChangeEvent(false);
    }

    @Override
    public void finish() {
    }

    synchronized int registerBluetoothTestModeCallback(IBluetoothTestModeCallback cb) {
        // Returns 0 when the callback is added. Returns -1 for a null callback, or when
        // RemoteCallbackList.register refuses it, which it does for a killed list or a client
        // whose process has died.
        if (cb == null || mCallbacks == null) {
            Log.w(TAG, "#### Call Back is NULL ####");
            return -1;
        }
        if (mCallbacks.register(cb) == true) {
            return 0;
        } else {
            return -1;
        }

    }

    synchronized void unregisterBluetoothTestModeCallback(IBluetoothTestModeCallback cb) {
        if (cb == null || mCallbacks == null) {
            return;
        }
        mCallbacks.unregister(cb);
    }

    synchronized int connectTestMode() {
        int ret_val = 0;
        try {
            Log.d(TAG, "connectTestMode() calls createTestModeNative()");
            createTestModeNative();
        } catch (Exception e) {
            Log.e(TAG, "Call createTestModeNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    synchronized int createTestMode(IBluetoothTestModeCallback callback) {
        int ret_val = 0;
        try {
            Log.d(TAG, "createTestMode() calls createTestModeNative()");
            // The result is the registration outcome: a null or refused callback gives -1, yet the
            // native creation below still runs. An exception from either step makes the result -1.
            ret_val = registerBluetoothTestModeCallback(callback);

            createTestModeNative();
        } catch (Exception e) {
            Log.e(TAG, "Call createTestModeNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    synchronized int enterTestMode() {
        int ret_val = 1;
        try {
            Log.d(TAG, "enterTestMode() call enterTestModeNative()");
            setTestModeNative(ENABLE_TESTMODE);
        } catch (Exception e) {
            Log.e(TAG, "Call enterTestModeNative Failed", e);
            ret_val = -1;
        }

        return ret_val;
    }

    synchronized int exitTestMode() {
        int ret_val = 1;
        try {
            Log.d(TAG, "exitTestMode() call exitTestModeNative()");
            setTestModeNative(DISABLE_TESTMODE);
        } catch (Exception e) {
            Log.e(TAG, "Call exitTestModeNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    synchronized int getTestMode() {
        // Returns 1 once the GET_TESTMODE request reaches native code without an exception; the
        // mode itself is not returned here.
        int ret_val = 1;
        try {
            Log.d(TAG, "getTestMode() call setTestModeNative()");
            setTestModeNative(GET_TESTMODE);
        } catch (Exception e) {
            Log.e(TAG, "Call setTestModeNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    synchronized int setTraceLevel(byte layer_id, byte level) {
        int ret_val = 1;
        // Example: layer_id 2 and level 5 give 0xFFFF0000 | 0x0200 | 0x05 = 0xFFFF0205. The masks
        // undo sign extension of negative bytes: level -1 becomes 0xFF and not 0xFFFFFFFF, and
        // layer_id -128 shifted gives 0xFFFF8000, which is masked to 0x8000.
        int set_level = SET_TRACE_LEVEL | ((layer_id << 8) & 0xFF00) | (level & 0xFF);
        try {
            Log.d(TAG, "setTraceLevel( set_level" + Integer.toHexString(set_level)
                    + " ) call setTestModeNative()");
            setTestModeNative(set_level);
        } catch (Exception e) {
            Log.e(TAG, "Call setTestModeNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    synchronized int exitCurrentTestMode() {
        int ret_val = 1;
        try {
            Log.d(TAG, "exitCurrentTestMode()");
            setTestModeNative(ENABLE_TESTMODE);
        } catch (Exception e) {
            Log.e(TAG, "Call exitCurrentTestMode() Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    synchronized int enableBtSnoop(boolean en) {
        int ret_val = 1;
        // One-byte payloads sent with the command word 0x03000000, and the flag chooses between
        // them. The native return value is not used, so 1 means only that nothing threw.
        byte enable = 81;
        byte disable = 82;
        try {
            Log.d(TAG, "enableBtSnoop enable = " + en);
            if (en) {
                SendBtldApiCmdNative(0x03000000, 1,
                        new byte[] {
                            enable
                        });
            } else {
                SendBtldApiCmdNative(0x03000000, 1,
                        new byte[] {
                            disable
                        });
            }

        } catch (Exception e) {
            Log.e(TAG, "Call enableBtSnoopNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    synchronized int getBtSnoopState() {
        int ret_val = 1;
        byte get = 83;
        try {
            Log.d(TAG, "getBtSnoopState");
            // Sends the same command word with the query byte; the snoop state itself is not
            // returned here.
            SendBtldApiCmdNative(0x03000000, 1, new byte[] {
                get
            });
        } catch (Exception e) {
            Log.e(TAG, "Call getBtSnoopStateNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    int enterDUTMode() {
        int ret_val = 1;
        try {
            Log.d(TAG, "enterDUTMode() call enterDUTModeNative()");
            enterDUTModeNative();
        } catch (Exception e) {
            Log.e(TAG, "Call enterDUTModeNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    int exitDUTMode() {
        int ret_val = 1;
        try {
            Log.d(TAG, "exitDUTMode() call exitDUTModeNative()");
            exitDUTModeNative();
        } catch (Exception e) {
            Log.e(TAG, "Call exitDUTModeNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    int Set_Tx_Rx_Test(TxRxTestParams txRxTestParam) {
        int ret_val = 1;
        try {
            Log.d(TAG, "Set_TX_Test() call Set_TX_TestNative()");
            mTxRxParams = txRxTestParam;
            Set_TestNative(mTxRxParams);
        } catch (Exception e) {
            Log.e(TAG, "Call Set_TX_TestNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    int SendBtldApiCmd(int cmd, int len, byte[] payload) {
        int ret_val;
        try {
            Log.d(TAG, "SendBtldApiCmd(cmd:" + Integer.toHexString(cmd) + ",len:" + len + ")");
            Log.d(TAG, "SendBtldApiCmd() call SendBtldApiCmd()");
            // Returns the native result directly; -1 is used only when the call throws.
            ret_val = SendBtldApiCmdNative(cmd, len, payload);
        } catch (Exception e) {
            Log.e(TAG, "Call SendBtldApiCmdNative Failed", e);
            ret_val = -1;
        }
        return ret_val;
    }

    /**
     * Ordered broadcasts reach receivers one at a time in priority order, and only receivers
     * holding BLUETOOTH get them. Here the mode travels as an int extra named MODE.
     */
    void onSetTestMode(int mode) {
        Log.d(TAG, "onSetTestMode(mode: " + Integer.toHexString(mode) + ") ");
        Intent intent = new Intent("com.elberen.bt.app.test.action.ON_SET_TEST_MODE");

        intent.putExtra("MODE", mode);
        // Broadcast this event to other applications
        mContext.sendOrderedBroadcast(intent, "android.permission.BLUETOOTH");
    }

    void onGetTestMode(int mode) {
        Log.d(TAG, "onGetTestMode(mode: " + Integer.toHexString(mode) + ") ");
        Intent intent = new Intent("com.elberen.bt.app.test.action.ON_GET_TEST_MODE");

        intent.putExtra("MODE", mode);

        // Broadcast this event to other applications
        mContext.sendOrderedBroadcast(intent, "android.permission.BLUETOOTH");
    }

    void onEnterTestMode(int mode) {
        Log.d(TAG, "onEnterTestMode(mode: " + Integer.toHexString(mode) + ") ");
        Intent intent = new Intent("com.elberen.bt.app.test.action.ON_ENTER_TEST_MODE");
        intent.putExtra("MODE", mode);
        // Broadcast this event to other applications
        mContext.sendOrderedBroadcast(intent, "android.permission.BLUETOOTH");
    }

    void onExitTestMode(int mode) {
        Log.d(TAG, "onExitTestMode(mode: " + Integer.toHexString(mode) + ") ");
        Intent intent = new Intent("com.elberen.bt.app.test.action.ON_EXIT_TEST_MODE");
        intent.putExtra("MODE", mode);
        // Broadcast this event to other applications
        mContext.sendOrderedBroadcast(intent, "android.permission.BLUETOOTH");
    }

    /**
     * DUT results carry their code under STATUS, not MODE.
     */
    void onEnterDUTMode(int status) {
        Log.d(TAG, "onEnterDUTMode(status: " + Integer.toHexString(status) + ") ");
        Intent intent = new Intent("com.elberen.bt.app.test.action.ON_ENTER_DUT_MODE");
        intent.putExtra("STATUS", status);
        // Broadcast this event to other applications
        mContext.sendOrderedBroadcast(intent, "android.permission.BLUETOOTH");
    }

    void onExitDUTMode(int status) {
        Log.d(TAG, "onExitDUTMode(status: " + Integer.toHexString(status) + ") ");
        Intent intent = new Intent("com.elberen.bt.app.test.action.ON_EXIT_DUT_MODE");
        intent.putExtra("STATUS", status);
        // Broadcast this event to other applications
        mContext.sendOrderedBroadcast(intent, "android.permission.BLUETOOTH");
    }

    void onTx_Rx_Test(int mode, int status) {
        Log.d(TAG, "onTX_Test(mode: " + Integer.toHexString(mode) + ", status: "
                + Integer.toHexString(status) + ") ");
        Intent intent = new Intent("com.elberen.bt.app.test.action.ON_TX_RX_TEST");
        intent.putExtra("MODE", mode);
        intent.putExtra("STATUS", status);
        // Broadcast this event to other applications
        mContext.sendOrderedBroadcast(intent, "android.permission.BLUETOOTH");
    }

    /**
     * The payload array goes into the intent as given, with the command and length as int extras.
     */
    void onBtldApiCmdInd(int cmd, int len, byte[] payload) {
        Log.d(TAG, "onBtldApiCmdInd(cmd: " + Integer.toHexString(cmd) + ", len: "
                + Integer.toHexString(len) + ") ");
        Intent intent = new Intent("com.elberen.bt.app.test.action.ON_BTLD_API_CMD_IND");
        intent.putExtra("CMD", cmd);
        intent.putExtra("LENGTH", len);
        intent.putExtra("PAYLOAD", payload);
        // Broadcast this event to other applications
        mContext.sendOrderedBroadcast(intent, "android.permission.BLUETOOTH");
    }

    private static native boolean classInitNative();

    private native boolean initializeNativeDataNative();

    private native void cleanupNativeDataNative();

    private native void createTestModeNative();

    private native void enterDUTModeNative();

    private native void exitDUTModeNative();

    private native void setTestModeNative(int mode);

    private native int SendBtldApiCmdNative(int cmd, int len, byte[] payload);

    private native void Set_TestNative(Object param);

    static {
        // Runs once at class load, before any instance exists; the native library must already be
        // loaded or class initialization fails.
        classInitNative();
    }
}
