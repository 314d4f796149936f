package com.elberen.bt.service.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.RemoteCallbackList;

import com.elberen.bt.app.system.SapService;
import com.elberen.bt.service.framework.BluetoothServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;
import standin.ShadowBluetoothSAPService;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSAPServiceTest {
    private static final String CONNECTED = "com.elberen.bt.app.sap.action.ON_SAP_CONNECTED";
    private static final String DISCONNECTED = "com.elberen.bt.app.sap.action.ON_SAP_DISCONNECTED";

    private IBluetoothSAPService mSap;

    @Before
    public void setUp() {
        Phone.setUp();
        // The shadow keeps its state in static fields, so they are cleared before the service is
        // bound and enabled. Otherwise values left by an earlier test could satisfy this test's
        // assertions.
        ShadowBluetoothSAPService.reset();
        // Unlike the test-mode test, the binder is not wrapped by Phone.remote, so no explicit
        // binder transaction is forced here.
        mSap = IBluetoothSAPService.Stub.asInterface(Phone.bind(SapService.class));
        // bluetoothOn returns once the manager has broadcast service state 2, or after about 10 s
        // of polling.
        Phone.bluetoothOn();
    }

    /**
     * Counts every matching broadcast recorded since the test began, not since the last call, so
     * the assertions below compare running totals.
     */
    private static int count(String action) {
        int n = 0;
        for (Intent i : shadowOf(Phone.app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) n++;
        }
        return n;
    }

    @Test
    public void clientConnectsAndDisconnectReachesTheStack() throws Exception {
        assertTrue(ShadowBluetoothSAPService.clientConnects("00:11:22:33:44:55"));
        assertEquals(1, count(CONNECTED));
        // The disconnect type given here is expected to reach the stack unchanged and to produce
        // exactly one DISCONNECTED broadcast.
        mSap.disconnect((byte) 1);
        assertEquals(1, ShadowBluetoothSAPService.disconnectType);
        assertEquals(1, count(DISCONNECTED));
        // nobody connected: the stack has nothing to report
        mSap.disconnect((byte) 0);
        assertEquals(0, ShadowBluetoothSAPService.disconnectType);
        // The total stays at 1, so the second disconnect added no broadcast.
        assertEquals(1, count(DISCONNECTED));
    }

    @Test
    public void callbacksRegisterAndEnableDisableReachTheStack() throws Exception {
        // The callback list is read by reflection from the service registered as "bluetooth_sap",
        // so registrations are checked at the list itself.
        RemoteCallbackList<?> callbacks = ReflectionHelpers.getField(
                BluetoothServiceManager.getService("bluetooth_sap"), "mCallbacks");
        IBluetoothSAPCallback cb = new IBluetoothSAPCallback.Stub() {};
        mSap.registerCallback(cb);
        mSap.registerCallback(null);
        // The null registration was not counted, only cb.
        assertEquals(1, callbacks.getRegisteredCallbackCount());
        mSap.unregisterCallback(cb);
        assertEquals(0, callbacks.getRegisteredCallbackCount());

        mSap.disable();
        assertFalse(ShadowBluetoothSAPService.enabled);
        // While disabled, a remote client is expected to fail to connect.
        assertFalse(ShadowBluetoothSAPService.clientConnects("00:11:22:33:44:55"));
        mSap.enable();
        assertTrue(ShadowBluetoothSAPService.enabled);
    }

    @Test
    public void enableNeedsBluetoothAdmin() throws Exception {
        mSap.disable();
        // Only BLUETOOTH_ADMIN is denied. BLUETOOTH, granted in Phone.setUp, is still held, so the
        // registerCallback call at the end is expected to succeed without it.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        try {
            mSap.enable();
            fail();
        } catch (SecurityException expected) {
        }
        assertFalse(ShadowBluetoothSAPService.enabled);
        mSap.registerCallback(new IBluetoothSAPCallback.Stub() {});
    }
}
