/*
 * Base for managed Bluetooth services: it keeps the Context they share and reports every start or
 * stop twice, as a broadcast and as a direct call to BluetoothServiceManager, so a subclass only
 * calls onStateChangeEvent() from start() and stop().
 */
package com.elberen.bt.service.framework;

import android.content.Context;
import android.content.Intent;

/**
 * Base of the services managed by BluetoothServiceManager: each reports its state changes through
 * onStateChangeEvent().
 */
public abstract class BaseService implements IBtService {
    protected Context mContext;
    protected boolean mIsFinish;

    public BaseService(Context context) {
        mContext = context;
    }

    /**
     * Empty by default, so a subclass need not implement finish().
     */
    public void finish() {
    }

    /**
     * Broadcasts the service's new state and tells the manager.
     */
    protected void onStateChangeEvent(boolean started) {
        // State 2 means started and 1 stopped; the same number goes into the broadcast and to the
        // manager.
        int state = started ? 2 : 1;
        Intent i = new Intent("broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGE");
        i.putExtra("BT_SVC_NAME", getName());
        i.putExtra("BT_SVC_STATE", state);
        mContext.sendBroadcast(i);
        BluetoothServiceManager.onBluetoothServiceStateChanged(getName(), state);
    }
}
