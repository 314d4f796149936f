/*
 * Forwards equalizer settings to a native layer: a mode code through setEQMode, or five gain
 * values through setEQGainConfig, each returning the native call's boolean result. Loading the
 * class runs classInitNative once in the static initializer, before any instance exists. After
 * construction, init prepares native state and clears the finished flag, start begins the native
 * loop, and finish tears that loop down once and releases the context. When SIMULATION_MODE is
 * true, both setters only log and report success without reaching native code.
 */
package com.elberen.bt.service.dm;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;

public class DmServiceImpl extends BaseService {
    private static final String TAG = "DmServiceImpl";

    /**
     * When true, setEQMode and setEQGainConfig return true without calling their native
     * counterparts.
     */
    private static boolean SIMULATION_MODE = false;

    private static final boolean V = true;

    public static final int EQ_MODE_BASS_BOOST = 0;

    public static final int EQ_MODE_CLASSIC = 1;

    public static final int EQ_MODE_JAZZ = 2;

    public static final int EQ_MODE_LIVE = 3;

    public static final int EQ_MODE_NORMAL = 4;

    public static final int EQ_MODE_ROCK = 5;

    public static final int EQ_MODE_BYPASS = 6;

    public static final int EQ_MODE_CONFIG_GAIN = 7;

    /**
     * RemoteCallbackList drops a registered callback by itself when the process hosting it dies.
     */
    final RemoteCallbackList<IDmServiceCallback> mCallbacks =
        new RemoteCallbackList<IDmServiceCallback>();


    /**
     * Guards finish so native cleanup runs at most once after each init, which sets it back to
     * false.
     */
    private boolean mIsFinish;

    private int mNativeData;

    private Context mContext;

    public DmServiceImpl(Context context) {
        super(context);
        Log.d(TAG, "DmServiceImpl");

        mContext = context;
    }

    static {
        classInitNative();
    }

    public String getName() {
        return "DmService";
    }

    /**
     * Result is the native call's return value, or true in simulation mode whatever the mode
     * value.
     */
    public boolean setEQMode(int mode) {
        Log.d(TAG, "setEQMode : " + mode);
        if (SIMULATION_MODE)
            return true;
        else
            return setEQModeNative(mode);
    }

    public boolean setEQGainConfig(int gain1, int gain2, int gain3, int gain4,
        int gain5) {
        Log.d(TAG, "setEQGainConfig : " + gain1 + ", " + gain2 + ", , " + gain3
            + ", " + gain4 + ", " + gain5);

        if (SIMULATION_MODE)
            return true;
        else
            return setEQGainConfigNative(gain1, gain2, gain3, gain4, gain5);

    }

    /**
     * Synchronized with finish so initialization and teardown cannot interleave on the finished
     * flag.
     */
    public synchronized void init() {
        Log.d(TAG, "init");
        initNative();
        mIsFinish = false;
    }

    public void start() {
        Log.d(TAG, "start");
        initLoopNative();
    }

    public void stop() {
    }

    /**
     * Only the first call after init does work; later calls, including the one from finalize, fall
     * through.
     */
    public synchronized void finish() {

        if (!mIsFinish) {
            try {
                cleanupLoopNative();
            } catch (Throwable t) {
                Log.e(TAG, "Unable to cleanup DM service", t);
            }

            mIsFinish = true;

            mContext = null;
        }
    }

    /**
     * Cleans up the native loop if the object is collected without an explicit finish.
     */
    protected void finalize() throws Throwable {
        finish();
        super.finalize();
    }

    /**
     * Null callbacks are ignored instead of being passed to the list.
     */
    public void registerCallback(IDmServiceCallback cb) throws RemoteException {
        if (cb != null)
            mCallbacks.register(cb);
    }

    public void unregisterCallback(IDmServiceCallback cb)
        throws RemoteException {
        if (cb != null)
            mCallbacks.unregister(cb);
    }

    /*
     * Event Notifications from Native Layer
     */

    public void onEQModeSetEvent(int status) {
        // The status is only logged; no callback is invoked here.
        Log.d(TAG, "onEQModeSetEvent Status:" + status);
    }

    public static native void classInitNative();
    public native void initNative();
    public native void cleanupLoopNative();
    public native void initLoopNative();
    private native boolean setEQModeNative(int mode);
    private native boolean setEQGainConfigNative(int gain1, int gain2,
        int gain3, int gain4, int gain5);
}
