/*
 * Binds DUNService, turns Bluetooth on and feeds port state changes from the stack through
 * ShadowBluetoothDUNService. Each change is broadcast with the device address, app id and port
 * state. The service keeps the latest state for each app id until Bluetooth goes off. Port close
 * calls are forwarded only while the caller holds the BLUETOOTH permission.
 */
package com.elberen.bt.service.dun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.elberen.bt.app.system.DUNService;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.ShadowBluetoothDUNService;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDUNServiceTest {
    private IBluetoothDUNService mDun;

    @Before
    public void setUp() {
        Phone.setUp();
        ShadowBluetoothDUNService.reset();
        mDun = IBluetoothDUNService.Stub.asInterface(Phone.bind(DUNService.class));
        Phone.bluetoothOn();
    }

    /**
     * Scans from the end so the newest broadcast with the action is returned, or null when there
     * is none.
     */
    private static Intent last(String action) {
        List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
        for (int k = sent.size() - 1; k >= 0; k--) {
            if (action.equals(sent.get(k).getAction())) return sent.get(k);
        }
        return null;
    }

    @Test
    public void portChangesAreBroadcastAndListedUntilDisable() throws Exception {
        ShadowBluetoothDUNService.portStateChange((byte) 3, (byte) 1, "66:77:88:99:AA:BB");
        ShadowBluetoothDUNService.portStateChange((byte) 1, (byte) 2, "00:11:22:33:44:55");
        // The newest broadcast is the one for app 1.
        Intent i = last(BluetoothDUN.ACTION_ON_PORT_STATE_CHANGE);
        assertEquals("00:11:22:33:44:55", i.getStringExtra("ADDR"));
        assertEquals(1, i.getByteExtra("APPID", (byte) 0));
        assertEquals(2, i.getByteExtra("PORTSTATE", (byte) 0));
        // A new change for app 3 replaces its earlier state instead of adding an entry.
        ShadowBluetoothDUNService.portStateChange((byte) 3, (byte) 0, "66:77:88:99:AA:BB");

        Bundle b = mDun.getAllPortStatus();
        // Keys are app ids written as decimal text: app 3 now holds 0, and app 1 holds 2.
        assertEquals(2, b.size());
        assertEquals(0, b.getByte("3"));
        assertEquals(2, b.getByte("1"));

        // Turning Bluetooth off clears the list.
        Phone.bluetoothOff(1);
        assertTrue(mDun.getAllPortStatus().isEmpty());
    }

    @Test
    public void closeReachesTheStackOnlyWithPermission() throws Exception {
        mDun.close((byte) 2);
        mDun.close((byte) 5);
        assertEquals(Arrays.asList((byte) 2, (byte) 5), ShadowBluetoothDUNService.closedPorts);

        shadowOf(Phone.app()).denyPermissions(Manifest.permission.BLUETOOTH);
        try {
            mDun.close((byte) 7);
            fail();
        } catch (SecurityException expected) {
        }
        // The refused close never reached the stack, so only the first two ports are recorded.
        assertEquals(2, ShadowBluetoothDUNService.closedPorts.size());
    }
}
