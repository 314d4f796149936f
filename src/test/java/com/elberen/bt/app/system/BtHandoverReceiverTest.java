/*
 * Checks that BtHandoverReceiver keeps a whitelist of device addresses that only the whitelist
 * broadcast fills. It also checks that an OPP authorization request from a whitelisted device is
 * answered without starting any activity, and that the vendor stack's decision record shows the
 * answer.
 */
package com.elberen.bt.app.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import vendor.bluetooth.VendorBluetooth;

@RunWith(RobolectricTestRunner.class)
public class BtHandoverReceiverTest {
    @Before
    public void setUp() {
        Phone.setUp();
    }

    static void send(Intent i) {
        Phone.app().sendBroadcast(i);
        Phone.idle();
    }

    @Test
    public void handoverWhitelistsDeviceForOpp() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice a = adapter.getRemoteDevice("00:0A:0B:0C:0D:0E");
        BluetoothDevice b = adapter.getRemoteDevice("00:0A:0B:0C:0D:0F");
        send(new Intent(Phone.app(), BtHandoverReceiver.class).putExtra(BluetoothDevice.EXTRA_DEVICE, b));
        send(new Intent("android.btopp.intent.action.WHITELIST_DEVICE").putExtra(BluetoothDevice.EXTRA_DEVICE, a));
        assertTrue(BtHandoverReceiver.isWhitelisted(a.getAddress()));
        assertFalse(BtHandoverReceiver.isWhitelisted(b.getAddress()));

        send(new Intent("broadcom.android.bluetooth.intent.action.AUTHORIZE_REQUEST")
                .putExtra("broadcom.android.bluetooth.intent.DEVICE", a)
                .putExtra("broadcom.android.bluetooth.intent.SERVICE", "service_opp"));
        // No activity is started to ask the user, because the request is answered directly.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        // One recorded authorize call with the device address, the service name and two flags, in
        // that order.
        assertEquals("[authorize 00:0A:0B:0C:0D:0E service_opp true false]", VendorBluetooth.decisions.toString());
    }
}
