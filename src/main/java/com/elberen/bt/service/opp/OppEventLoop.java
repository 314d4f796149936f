/*
 * Turns native OPC and OPS events into ordered broadcasts and controls the native loop that
 * produces them. A static block sets up the native layer once per class load and passes the
 * standalone choice from OppServiceConfig.USE_STANDALONE_EVENT_LOOP. The expected order is init,
 * then start and stop (possibly repeated), then finish. mStarted makes repeated start or stop
 * calls do nothing. Each synchronized on* method takes event data, builds an Intent tagged with an
 * actionType byte, and sends it to receivers holding the BLUETOOTH permission.
 */
package com.elberen.bt.service.opp;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;
import com.elberen.bt.service.framework.BluetoothApi;

public class OppEventLoop extends BaseService implements OppConstants {
    private static final String TAG = "OppEventLoop";

    private static final boolean V = true;

	static {
		Log.d(TAG, "USE_STANDALONE_EVENT_LOOP=" + OppServiceConfig.USE_STANDALONE_EVENT_LOOP);
		classInitNative(OppServiceConfig.USE_STANDALONE_EVENT_LOOP);
	}

	private boolean mOpsAccessGranted = false;

    /**
     * True between a start and the next stop. It is read and written only inside synchronized
     * start and stop, so a second start or stop in a row does nothing.
     */
    boolean mStarted;
    
    /**
     * Holds clients handed over by OppService; RemoteCallbackList drops entries whose remote
     * process dies.
     */
    RemoteCallbackList<IOppCallback> mCallbacks = new RemoteCallbackList<IOppCallback>();

	public OppEventLoop (Context context) {
		super(context);
	}
	Context getContext() {
		return mContext;
	}

	/**
	 * Must match the key OppService passes to BluetoothServiceManager.getService, or callback
	 * registration finds no loop.
	 */
	public String getName() {
		return "bluetooth_opp";
	}

	/**
	 * Prepares native loop state; call it before start. finish clears this state.
	 */
	public void init() {
		initObexEventLoopNative();
	}
	synchronized public void start() {
		if (!mStarted) {
			//Start the loop if not already running
			if (OppServiceConfig.USE_STANDALONE_EVENT_LOOP) {
				// Asks the native side rather than trusting mStarted, so a loop that is already
				// running is not started twice.
				if (!isEventLoopRunningNative()) {
		        	Log.d(TAG, "Starting OPP Event Loop as Standalone...");
					startEventLoopNative();
				}
			}
			// OPS is enabled whether or not the loop is standalone; only the loop start depends on
			// the config flag.
			enableOpsNative();
			mStarted = true;
			// Reached only on a real transition, so a repeated start reports nothing.
			onStateChangeEvent(true);
		}
	}

	synchronized public void stop() {
		// Cleared on every stop call, even when the loop was never started.
		mOpsAccessGranted = false;
		if (mStarted) {
			if (OppServiceConfig.USE_STANDALONE_EVENT_LOOP) {
				if (isEventLoopRunningNative()) {
		        	Log.d(TAG, "Stopping standalone OPP Event Loop...");
					stopEventLoopNative();
				}
			}
			disableOpsNative();
			mStarted = false;
			onStateChangeEvent(false);
		}
	}

	synchronized public void finish() {
        Log.d(TAG, "Finishing OPP Event Loop....");
        // Not guarded by mStarted and does not stop OPS or reset mStarted, so every call reaches
        // the native side unchanged.
        clearObexEventLoopNative ();
	}

	void registerCallback (IOppCallback cb) {
		// A null callback is ignored rather than passed to the list.
		if ((cb != null) && (mCallbacks != null))
			mCallbacks.register (cb);
    }

	void unregisterCallback (IOppCallback cb) {
		if ((cb != null) && (mCallbacks != null))
			mCallbacks.unregister (cb);
    }
	/**
	 * The actionType extra marks the event family: 1 for OPC, 2 for OPS, 3 for the owner vCard
	 * event. Families share extras such as FILEPATH and BYTES_TRANSFERRED, so receivers need this
	 * byte to tell them apart.
	 */
	private Intent createOpcIntent (String action) {
		return new Intent (action).putExtra ("actionType", (byte) 1);
	}
	private Intent createOpsIntent (String action) {
		return new Intent (action).putExtra ("actionType", (byte) 2);
	}
	private Intent createVcardIntent (String action) {
		return new Intent (action).putExtra ("actionType", (byte) 3);
	}
	/* OPC callbacks */
	 synchronized void onOpcEnable() {
        if (V) Log.v(TAG, "onOpcEnable()");
		Intent intent = createOpcIntent ("com.elberen.bt.app.opp.action.ON_OPC_ENABLE");
		// An ordered broadcast reaches receivers one at a time, and only those holding
		// android.permission.BLUETOOTH receive it.
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leaving onOpcEnable()");
	}

	synchronized void onOpcOpen() {
        if (V) Log.v(TAG, "onOpcOpen()");
		Intent intent = createOpcIntent ("com.elberen.bt.app.opp.action.ON_OPC_OPEN");
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leavaing onOpcOpen()");
	}
	synchronized void onOpcClose(int status) {
        if (V) Log.v(TAG, "onOpcClose (" + status + ")");
		Intent intent = createOpcIntent ("com.elberen.bt.app.opp.action.ON_OPC_CLOSE");
		// status is narrowed to a byte, so only its low 8 bits survive; for example, 256 arrives
		// as 0 and 255 as -1.
		intent.putExtra ("STATUS", (byte)status);
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leaving onOpcClose()");
	}
	 synchronized void onOpcObjectPushed(int status, String path) {
        if (V) Log.v(TAG, "onOpcObjectPushed(" + status + ":" + path + ")");
		Intent intent = createOpcIntent ("com.elberen.bt.app.opp.action.ON_OPC_OBJECT_PUSHED");
		intent.putExtra ("STATUS", (byte)status);
		intent.putExtra ("FILEPATH", path);
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leaving onOpcObjectPushed()");
	}
	 synchronized void onOpcObjectReceived(int status, String path) {
        if (V) Log.v(TAG, "onOpcObjectReceived(" + status + ":" + path + ")");
		Intent intent = createOpcIntent ("com.elberen.bt.app.opp.action.ON_OPC_OBJECT_RECEIVED");
		intent.putExtra ("STATUS", (byte)status);
		intent.putExtra ("FILEPATH", path);
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leaving onOpcObjectReceived()");
	}
	 synchronized void onOpcProgress(long bytesTransferred, long totalBytes) {
        if (V) Log.v(TAG, "onOpcProgress(" + bytesTransferred+":" + totalBytes + ")");
		Intent intent = createOpcIntent ("com.elberen.bt.app.opp.action.ON_OPC_PROGRESS");
		// Kept as long extras, unlike STATUS, so sizes beyond the int range pass unchanged.
		intent.putExtra ("BYTES_TRANSFERRED", bytesTransferred);
		intent.putExtra ("TOTAL_BYTES", totalBytes);
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leaving onOpcProgress()");
	}

	/* OPS callbacks */
	synchronized void onOpsOpen() {
        // Only logs; no broadcast is sent when an OPS session opens.
        if (V) Log.v(TAG, "onOpsOpen()");
        if (V) Log.v(TAG, "Leaving onOpsOpen()");
	}
	synchronized void onOpsAccessRequest(String deviceName, String bdAddr, int operation, int format, String objName, long objSize){
        if (V) Log.v(TAG, "onOpsAccessRequest(" + deviceName + ":" + bdAddr + ":" +
				operation + ":" + format + ":" + objName + ":" + objSize + ")");
		Intent intent = createOpsIntent ("broadcom.android.bluetooth.intent.action.BT_SERVICE_ACCESS");
		// Passes the intent and the request details, labelled with the same name getName returns.
		BluetoothApi.createAccessRequest (intent,
						  "bluetooth_opp",
						  deviceName,
						  bdAddr,
						  operation,
						  format,
						  objName,
						  objSize);
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leaving onOpsAccessRequest()");
	}
	
	synchronized void onOpsClose() {
        if (V) Log.v(TAG, "onOpsClose()");
		Intent intent = createOpsIntent ("com.elberen.bt.app.opp.action.ON_OPS_CLOSE");
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leaving onOpsClose()");
	}
	
	synchronized void onOpsObjectReceived(int format, String path) {
        if (V) Log.v(TAG, "onOpcObjectReceived(" + format + ":" + path + ")");
		Intent intent = createOpsIntent ("com.elberen.bt.app.opp.action.ON_OPS_OBJECT_RECEIVED");
		// format is narrowed to a byte like STATUS, so values above 255 lose their high bits.
		intent.putExtra ("broadcom.android.bluetooth.intent.FILE_FORMAT", (byte)format);
		intent.putExtra ("FILEPATH", path);
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leaving onOpcObjectReceived()");
	}
	
	synchronized void onOpsProgress(long bytesTransferred, long totalBytes) {
        if (V) Log.v(TAG, "onOpsProgress(" + bytesTransferred + ":" + totalBytes + ")");
		Intent intent = createOpsIntent ("com.elberen.bt.app.opp.action.ON_OPS_PROGRESS");
		intent.putExtra ("BYTES_TRANSFERRED", bytesTransferred);
		intent.putExtra ("TOTAL_BYTES", totalBytes);
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leaving onOpsProgress()");
	}
	synchronized void onOpOwnerVcardNotSet (String vcard) {
        if (V) Log.v(TAG, "onOpOwnerVcardNotSet (" + vcard + ")");
		Intent intent = createVcardIntent ("com.elberen.bt.app.opp.action.ON_OP_OWNER_VCARD_NOT_SET");
		// The vcard argument goes under FILEPATH, so receivers read it the same way as paths in
		// other events, telling it apart only by actionType 3.
		intent.putExtra ("FILEPATH", vcard);
		mContext.sendOrderedBroadcast (intent, "android.permission.BLUETOOTH");
        if (V) Log.v(TAG, "Leaving onOpOwnerVcardNotSet ()");
	}

	//Native methods
	private native void initObexEventLoopNative();
	private native void clearObexEventLoopNative();
	private native void enableOpsNative();
	private native void disableOpsNative();
	private native boolean isEventLoopRunningNative();
	private native void startEventLoopNative();
	private native void stopEventLoopNative();
	/**
	 * Invoked from the static block with the standalone flag before any instance is built.
	 */
	private static native void classInitNative(boolean startStandalone);
}
