package com.elberen.bt.service.framework;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.elberen.bt.service.avrcp.BluetoothAVRCPService;
import com.elberen.bt.service.dun.BluetoothDUNService;
import com.elberen.bt.service.ftp.BluetoothFTPService;
import com.elberen.bt.service.gatt.BluetoothGattService;
import com.elberen.bt.service.map.MapEventLoop;
import com.elberen.bt.service.opp.OppEventLoop;
import com.elberen.bt.service.sap.BluetoothSAPService;
import com.elberen.bt.service.test.BluetoothTestModeService;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class BluetoothServiceManager {
    public static final String TAG = "BluetoothServiceManager";
    private static boolean DBG = true;

    private static Context mSystemContext = null;

    private static boolean mInitialized = false;


    private static int mLastBluetoothState = -1; /* No state */
    private static int mLastBluetoothMsgId = 0; /* msgId of the last onBluetoothDisabled() call */

    private static boolean mIsFactoryTest = false; /* Set to true if factory test mode is enabled
                                                      true => onBluetoothEnabled() does not
                                                      start the services */

    //wrapper class for event loop
    private static class BtServiceWrapper {
        /**
         * A null mSvc marks a service run outside this manager. mIsStarted holds the last reported
         * or assumed state.
         */
        private IBtService mSvc;
        private boolean mIsStarted;

        public BtServiceWrapper(IBtService eventLoop, boolean isStarted) {
            mSvc = eventLoop;
            mIsStarted = isStarted;
        }

    }

    private static final int MSG_SVC_STATE_CHANGE_TIMEOUT = 100;
    private static final int MSG_SVC_STATE_CHANGE_TIMEOUT_MS = 3000;

    /* Registered services; linked hashmap keeps the registration order */
    private static LinkedHashMap <String, BtServiceWrapper>
                                        mBtServiceMap = new LinkedHashMap <String, BtServiceWrapper>();

    /**
     * Fallback for the overall broadcast. If services have not all reached the expected state
     * within MSG_SVC_STATE_CHANGE_TIMEOUT_MS (3000 ms), it sends the overall state anyway: STOPPED
     * (1) with the last msg id while turning off, otherwise STARTED (2). It runs on the looper of
     * the thread that first loads this class.
     */
    private static Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (msg.what == MSG_SVC_STATE_CHANGE_TIMEOUT) synchronized (mBtServiceMap) {
                Log.d(TAG,"MSG_SVC_STATE_CHANGE_TIMEOUT!!!!");
                if (mLastBluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
                    //bluetoothService should be turned off.  Send SVC_STATE_STOPPED
                    if(mLastBroadcastState == 1) {
                        Log.w(TAG, "Already sent SVC_STATE_STOPPED..Skipping broadcast.");
                    } else {
                        mLastBroadcastState = 1;
                        Intent i = new Intent("broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGED");
                        i.putExtra("BT_SVC_STATE", 1);
                        i.putExtra("BT_SVC_MSG_ID", mLastBluetoothMsgId);
                        mSystemContext.sendBroadcast(i);
                    }
                } else {
                    //bluetoothService should be turned on.  Send SVC_STATE_STARTED
                    if (mLastBroadcastState == 2) {
                        Log.w(TAG, "Already sent SVC_STATE_STARTED..Skipping broadcast.");
                    } else {
                        mLastBroadcastState = 2;
                        Intent i = new Intent("broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGED");
                        i.putExtra("BT_SVC_STATE", 2);
                        mSystemContext.sendBroadcast(i);
                    }
                }
            }
        }
    };

    /**
     * Returns true if the Manager has been initialized
     */
    public static synchronized boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Returns -1 before any enable or disable event, otherwise STATE_ON or STATE_TURNING_OFF.
     */
    public static synchronized int getLastProcessedBtState() {
        return mLastBluetoothState;
    }

    /**
     * List of Bluetooth Services to be registered.
     * Optional services are checked via BluetoothServiceConfig.isServiceSupported().
     * Services are started and stopped in the order in which they are registered.
     */
    private static void registerServices() {
        //register BrcmAVRCP event loop
        _registerService("bluetooth_avrcp", new BluetoothAVRCPService( mSystemContext ));

        //register BrcmMAP event loop
        _registerService("bluetooth_map", new MapEventLoop(mSystemContext));

        //register BluetoothGatt event loop
        _registerService("bluetooth_gatt", new BluetoothGattService( mSystemContext ));

        //register OPP event loop
        _registerService("bluetooth_opp", new OppEventLoop( mSystemContext ));

        // register FTP event loop
        _registerService("bluetooth_ftp", new BluetoothFTPService( mSystemContext ));

        // register DUN event loop
        _registerService("bluetooth_dun", new BluetoothDUNService( mSystemContext ));

        // register SAP event loop
        _registerService("bluetooth_sap", new BluetoothSAPService( mSystemContext ));

        //Register Test Service
        _registerService("bluetooth_test", new BluetoothTestModeService( mSystemContext ));

        // The following services are not managed here.
        // We assume those services are running
        // and just update their state accordingly
        _registerService("bluetooth_print", null);
        _registerService("bluetooth_dm", null);
        _registerService("bluetooth_flick", null);
    }

    /**
     * Unsupported services never enter the map, so later lookups of them find no record and
     * getServiceState() returns -1. Registration order is the start and stop order.
     */
    private static void _registerService (String svcName, IBtService svc) {
        boolean isSupported = BluetoothServiceConfig.isServiceSupported(svcName);
        if (!isSupported ) {
            Log.w(TAG, "****Bluetooth Service "+svcName+" not supported: " + (svc == null ? "null" : svc.getClass().getName())+". Skipping...");
        } else {
            Log.d(TAG, "****Registering Bluetooth Service "+svcName+": " + (svc == null ? "null" : svc.getClass().getName()));
            synchronized( mBtServiceMap ) {
                // Registering the same name again replaces the wrapper and resets its started flag
                // to false.
                mBtServiceMap.put(svcName, new BtServiceWrapper(svc, false));
            }
        }
    }

    public static synchronized void init(Context systemContext) {
        // Later calls are ignored. The context and registrations from the first call are kept.
        if (mInitialized) {
            Log.w(TAG, "Bluetooth Service Manager already initialized.....Skipping init()...");
            return;
        }
        mSystemContext = systemContext;
        initSettings();

        registerServices();
        mInitialized = true;
    }

    private static void initSettings() {

        // With a null context the settings are left untouched, but registration still proceeds.
        if (mSystemContext == null) {
            return;
        }
        ContentResolver cr = mSystemContext.getContentResolver();
        // Initialize Settings
        // If the bt_svcst_init setting has not yet been set, then we will initialize settings
        // according to SERVICES_STARTUP_ENABLED for each supported service.
        int settingsExist = Settings.System.getInt(cr,
                "bt_svcst_init", 0);
        // Runs once per device. After bt_svcst_init is 1, later changes to the config defaults do
        // not rewrite the per-service settings. SERVICES and SERVICES_STARTUP_ENABLED are read by
        // the same index.
        if (settingsExist == 0) {
            Log.i(TAG, "*********Initializing Bluetooth Service Settings*******");
            for (int i = 0; i < BluetoothServiceConfig.SERVICES.length; i++) {
                String key = "bt_svcst_" + BluetoothServiceConfig.SERVICES[i];

                //intersection of isServiceSupported and SERVICES_STARTUP_ENABLED
                Settings.System.putInt(cr, key, (BluetoothServiceConfig.isServiceSupported(BluetoothServiceConfig.SERVICES[i]) &&
                        BluetoothServiceConfig.SERVICES_STARTUP_ENABLED[i]) ? 1 : 0);
                Log.d(TAG, key+"["+i+"]: " + "isServiceSupported = " + BluetoothServiceConfig.isServiceSupported(BluetoothServiceConfig.SERVICES[i])
                               + "; SERVICES_STARTUP_ENABLED = " + BluetoothServiceConfig.SERVICES_STARTUP_ENABLED[i]);
            }
            Settings.System.putInt(cr, "bt_svcst_init",1); //set init bit
        }
    }

    private static void startService(String svcName) {
        // A null name or a service disabled in settings is skipped with no state change and no
        // broadcast.
        if (svcName == null || !BluetoothServiceConfig.isServiceEnabled(mSystemContext, svcName)) {
            Log.w(TAG, "***startService: service "+(svcName == null ? "null" : svcName)+" not enabled. Skipping start...");
            return;
        }
        BtServiceWrapper svcWrapper = null;
        synchronized (mBtServiceMap) {
            svcWrapper = mBtServiceMap.get(svcName);
        }
        if (svcWrapper == null) {
            Log.w(TAG, "***startService: Unable to find service record for: "+svcName+". Skipping...");
            return;
        }

        //for mSvc=null services, we will just update state
        //and broadcast the link state update
        if(svcWrapper.mSvc == null) {
            if (DBG) Log.d(TAG, "***startService: "+svcName+" not managed by BluetoothServiceManager. Skipping...");
            svcWrapper.mIsStarted = true;
            Intent i = new Intent( "broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGE");
            i.putExtra("BT_SVC_NAME", svcName);
            i.putExtra("BT_SVC_STATE", 2);
            mSystemContext.sendBroadcast(i);
            return;
        }

        synchronized (svcWrapper) {
            // mIsStarted is not set here. It becomes true only when the service reports state 2
            // through onBluetoothServiceStateChanged().
            svcWrapper.mSvc.init();
            svcWrapper.mSvc.start();
        }
    }

    private static void stopService(String svcName) {
        if (svcName == null) return;

        BtServiceWrapper svcWrapper = null;
        synchronized (mBtServiceMap) {
            svcWrapper = mBtServiceMap.get(svcName);
        }

        if (svcWrapper == null) {
            Log.w(TAG,"***stopService: Unable to find service record for "+svcName+ ". Skipping...");
            return;
        }

        //for mSvc=null services, we will just update state
        //and broadcast the link state update
        if(svcWrapper.mSvc == null) {
            if (DBG) Log.d(TAG, "***stopService: "+svcName+" not managed by BluetoothServiceManager. Skipping...");
            svcWrapper.mIsStarted = false;
            Intent i = new Intent( "broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGE");
            i.putExtra("BT_SVC_NAME", svcName);
            i.putExtra("BT_SVC_STATE", 1);
            mSystemContext.sendBroadcast(i);
            return;
        }

        synchronized (svcWrapper) {
            // Only stop() is called here. finish() follows when the service reports state 1.
            svcWrapper.mSvc.stop();
        }
    }

    public static void onBluetoothServiceStateChanged(String svcName, int state) {
        BtServiceWrapper svcWrapper = null;
        synchronized (mBtServiceMap) {
            svcWrapper = mBtServiceMap.get(svcName);
        }

        if (svcWrapper == null) {
            Log.w(TAG, "***onBluetoothServiceStateChanged(): Unable to find service: "+svcName+". Skipping...");
            return;
        }

        synchronized (svcWrapper) {
            // 2 means started and 1 means stopped. Any other value leaves the flag unchanged but
            // still triggers updateBtState().
            if(2 == state) {
                if (DBG) Log.d(TAG, "Started service " + svcName);
                svcWrapper.mIsStarted = true;
            } else if(1 == state) {
                svcWrapper.mIsStarted = false;

                // A throwing finish() is logged and swallowed so updateBtState() still runs and
                // the overall state can settle.
                try {
                    if (DBG) Log.d(TAG, "Finishing service " + svcName);
                    if (svcWrapper.mSvc != null)
                        svcWrapper.mSvc.finish();
                } catch (Throwable t) {
                    Log.e(TAG, "Error finishing service " + svcName, t);
                }
            }
        }
        //update Bluetooth State based on the state of services
        updateBtState();
    }

    public static synchronized void onBluetoothEnabled() {
        Log.d(TAG, "onBluetoothEnabled");
        if (mIsFactoryTest) return;

        // Repeated enable events are ignored until a disable event changes the last state.
        if (mLastBluetoothState == BluetoothAdapter.STATE_ON) {
            Log.d(TAG, "Already processed Bluetooth STATE_ON event. Skipping...");
            return;
        }

        // Set before starting services so that any state callback arriving during startup is
        // checked against "started".
        mLastBluetoothState = BluetoothAdapter.STATE_ON;

        /* Send timeout message for broadcast of SVC_STATE_STARTED  in MSG_SVC_STATE_CHANGE_TIMEOUT_MS */
        mHandler.sendMessageDelayed( mHandler.obtainMessage(MSG_SVC_STATE_CHANGE_TIMEOUT), MSG_SVC_STATE_CHANGE_TIMEOUT_MS);

        // for each service, start the event loop if configured
        synchronized (mBtServiceMap) {
            // startService() runs while this thread holds the map lock. Its own
            // synchronized(mBtServiceMap) re-enters the lock, because Java monitors are reentrant.
            Iterator<String> svcIterator = mBtServiceMap.keySet().iterator();

            while(svcIterator.hasNext()) {
                String svcName = svcIterator.next();
                startService(svcName);
            }
        }
        Log.d(TAG, "onBluetoothEnabled: done");
    }


    public static synchronized void onBluetoothDisabled( int msgId ) {
        Log.d(TAG, "onBluetoothDisabled: msgId = "+ msgId );
        // A repeated disable event is dropped, along with its msgId.
        if (mLastBluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
            Log.d(TAG, "Already processed Bluetooth STATE_TURNING_OFF event. kipping...");
            return;
        }

        mLastBluetoothState = BluetoothAdapter.STATE_TURNING_OFF;
        // The STOPPED broadcast carries the msgId of the latest disable call. STARTED broadcasts
        // carry none.
        mLastBluetoothMsgId = msgId;

        /* Send timeout message for broadcast of SVC_STATE_STOPPED in MSG_SVC_STATE_CHANGE_TIMEOUT_MS */
        mHandler.sendMessageDelayed( mHandler.obtainMessage(MSG_SVC_STATE_CHANGE_TIMEOUT), MSG_SVC_STATE_CHANGE_TIMEOUT_MS);

        // For each service, stop the event loop
        synchronized (mBtServiceMap) {
            Iterator<String> svcIterator = mBtServiceMap.keySet().iterator();

            while(svcIterator.hasNext()) {
                String svcName = svcIterator.next();
                stopService(svcName);
            }
        }
        Log.d(TAG, "onBluetoothDisabled: done");
    }

    /**
     * Holds the last overall state broadcast, using the same values as BT_SVC_STATE (1 stopped, 2
     * started). It starts at MIN_VALUE so the first broadcast of either state always goes out.
     */
    private static int mLastBroadcastState = Integer.MIN_VALUE;
    /* Check all Bluetooth Service states and broadcast the overall state once all are settled */
    private static void updateBtState() {
        // Every state other than STATE_ON, including the initial -1, means services are expected
        // to be stopped.
        boolean expectStart = false;

        if (mLastBluetoothState == BluetoothAdapter.STATE_ON)
            expectStart = true;

        synchronized (mBtServiceMap) {
            Iterator<String> svcIterator = mBtServiceMap.keySet().iterator();
            /* Check if every enabled service has reached the expected state */
            while(svcIterator.hasNext()) {
                String svcName = svcIterator.next();
                BtServiceWrapper svcWrapper = mBtServiceMap.get(svcName);

                // Services disabled in settings are ignored so they never hold back the overall
                // state. One unsettled enabled service ends the check, and the broadcast is left
                // to a later callback or the timeout.
                if (BluetoothServiceConfig.isServiceEnabled(mSystemContext, svcName) &&
                    svcWrapper.mIsStarted != expectStart) {
                    return; //service not yet in the expected state
                }
            }
        }

        // Cancels the pending timeout so it does not fire after the state has already been
        // broadcast here.
        mHandler.removeMessages(MSG_SVC_STATE_CHANGE_TIMEOUT); //remove latent timeout messages

        synchronized (mBtServiceMap) {
            if (mLastBluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
                if (mLastBroadcastState == 1) {
                    Log.w(TAG, "Already sent SVC_STATE_STOPPED..Skipping broadcast.");
                } else {
                    Intent i = new Intent( "broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGED");
                    i.putExtra("BT_SVC_STATE", 1);
                    i.putExtra("BT_SVC_MSG_ID", mLastBluetoothMsgId);
                    mSystemContext.sendBroadcast(i);  //broadcast sent only once
                    mLastBroadcastState = 1;
                    Log.d(TAG, "*********Sending BluetoothIntent.BT_SVRC_STATE_CHANGED_ACTION to BT Adapter. State = STOPPED");
                }
            } else {
                if (mLastBroadcastState == 2) {
                    Log.w(TAG, "Already sent SVC_STATE_STARTED..Skipping broadcast.");
                } else {
                    Intent i = new Intent( "broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGED");
                    i.putExtra("BT_SVC_STATE", 2);
                    mSystemContext.sendBroadcast(i);  //broadcast sent only once
                    mLastBroadcastState = 2;
                    Log.d(TAG, "*********Sending BluetoothIntent.BT_SVRC_STATE_CHANGED_ACTION to BT Adapter. State = STARTED");
                }
            }
        }
    }

    /**
     * Marks the service as enabled in the settings and starts it.
     *
     * @param svcName Bluetooth service name
     */
    public static void enableService(String svcName) {

        Log.d(TAG, "enableService: "+svcName);

        synchronized (mBtServiceMap) {
            BtServiceWrapper svcWrapper = mBtServiceMap.get(svcName);
            if (svcWrapper == null) {
                Log.w(TAG, "***enableService: " + svcName + " service not found. Skipping...");
            }

            // The setting is written even when no record exists. startService() then finds none
            // and skips.
            Settings.System.putInt(mSystemContext.getContentResolver(),
                    "bt_svcst_" + svcName,
                    1);

            // The setting was just set to 1, so startService()'s enabled check passes for this
            // name.
            startService(svcName);
        }
    }

    /**
     * Marks the service as disabled in the settings and stops it.
     *
     * @param svcName Bluetooth service name
     */
    public static void disableService(String svcName) {
        Log.d(TAG, "disableService: "+svcName);
        synchronized (mBtServiceMap) {
            BtServiceWrapper svcWrapper = mBtServiceMap.get(svcName);
            if (svcWrapper == null) {
                Log.w(TAG, "***disableService: " + svcName + " service not found. Skipping...");
            }

            Settings.System.putInt(mSystemContext.getContentResolver(),
                    "bt_svcst_" + svcName,
                    0);

            // stopService() does not check the setting, so the stop happens whatever the enabled
            // flag says.
            stopService(svcName);
        }
    }

    /**
     * Gets a service container ref
     *
     * @param svcName Bluetooth service name
     */
    public static IBtService getService(String svcName) {
        synchronized (mBtServiceMap) {
            BtServiceWrapper svcWrapper = mBtServiceMap.get(svcName);
            // Returns null both for unknown names and for externally managed services.
            return (svcWrapper == null) ? null : svcWrapper.mSvc;
        }

    }

    /**
     * Gets the last known service state
     *
     * @param svcName Bluetooth service name
     */
    public static int getServiceState(String svcName) {
        BtServiceWrapper svcWrapper = mBtServiceMap.get(svcName);
        // -1 means no record. Otherwise 2 or 1 reflects the last reported started flag.
        return (svcWrapper == null) ? -1 //unknown
                : (svcWrapper.mIsStarted) ? 2 //started
                : 1; //stopped
    }

}
