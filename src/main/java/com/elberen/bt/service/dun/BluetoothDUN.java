package com.elberen.bt.service.dun;

/**
 * Public constants of the DUN profile service.
 */
public final class BluetoothDUN {
    /**
     * Sent when a DUN port changes state, with extras ADDR (String), APPID (byte) and
     * PORTSTATE (byte).
     */
    public static final String ACTION_ON_PORT_STATE_CHANGE =
        "com.elberen.bt.app.dun.action.ON_PORT_STATE_CHANGE";
}
