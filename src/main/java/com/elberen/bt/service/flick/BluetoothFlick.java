/*
 * Holds only action strings and no behaviour. There are two groups. The flick transfer group
 * covers search started, connected, transfer status and finished. The slideshow group covers
 * search started, device found, search finished, connected, transfer status and disconnected.
 * Receivers must match these exact strings, so changing a value breaks any receiver filtering on
 * the old one.
 */
package com.elberen.bt.service.flick;

/**
 * Actions of the broadcasts BluetoothFlickService sends.
 */
public final class BluetoothFlick {
    public static final String ACTION_SEARCH_STARTED = "com.elberen.bt.app.flick.action.ON_FLICK_SEARCH_STARTED";
    public static final String ACTION_CONNECTED = "com.elberen.bt.app.flick.action.ON_FLICK_CONNECTED";
    public static final String ACTION_FINISHED = "com.elberen.bt.app.flick.action.ON_FLICK_FINISHED";
    public static final String ACTION_TXRX_STATUS = "com.elberen.bt.app.flick.action.ON_FLICK_TXRX_STATUS";
    public static final String ACTION_SLIDESHOW_SEARCH_STARTED = "com.elberen.bt.app.flick.action.ON_SLIDESHOW_SEARCH_STARTED";
    public static final String ACTION_SLIDESHOW_DEVICE_FOUND = "com.elberen.bt.app.flick.action.ON_SLIDESHOW_DEVICE_FOUND";
    public static final String ACTION_SLIDESHOW_SEARCH_FINISHED = "com.elberen.bt.app.flick.action.ON_SLIDESHOW_SEARCH_FINISHED";
    public static final String ACTION_SLIDESHOW_CONNECTED = "com.elberen.bt.app.flick.action.ON_SLIDESHOW_CONNECTED";
    public static final String ACTION_SLIDESHOW_TXRX_STATUS = "com.elberen.bt.app.flick.action.ON_SLIDESHOW_TXRX_STATUS";
    public static final String ACTION_SLIDESHOW_DISCONNECTED = "com.elberen.bt.app.flick.action.ON_SLIDESHOW_DISCONNECTED";
}
