/*
 * Robolectric tests for the Bluetooth prompts. Broadcasts to the access and authorize receivers
 * must start the right dialog or none. Each dialog's text and buttons must end in the expected
 * entries in VendorBluetooth.decisions. The helpers give devices shadow names and send a
 * broadcast. They call Phone.idle before taking the next started activity. The tests then build
 * the dialog activity from that intent. Other tests check the discoverable-timeout receiver's scan
 * mode and the DID record view.
 */
package com.elberen.bt.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elberen.bt.app.system.R;
import com.elberen.bt.service.framework.BluetoothApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;
import vendor.bluetooth.VendorBluetooth;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDialogsTest {
    static final String ACCESS = "broadcom.android.bluetooth.intent.action.BT_SERVICE_ACCESS";
    static final String AUTHORIZE = "broadcom.android.bluetooth.intent.action.AUTHORIZE_REQUEST";
    /**
     * A and B are the two device addresses the tests use.
     */
    static final String A = "00:11:22:33:44:55", B = "66:77:88:99:AA:BB";

    @Before
    public void setUp() {
        Phone.setUp();
    }

    static BluetoothDevice dev(String addr, String name) {
        // Setting the shadow name lets a dialog fall back to the device's name when a request
        // carries none.
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
        shadowOf(d).setName(name);
        return d;
    }

    /** Sends the broadcast and returns the activity it started, or null. */
    static Intent send(Intent i) {
        Phone.app().sendBroadcast(i);
        Phone.idle();
        // Returns null when nothing was started; taking an activity removes it, so each call sees
        // only its own broadcast.
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    static Intent access(String svc, String name, String addr, int op) {
        Intent i = new Intent(ACCESS);
        // Every request uses the same file path and extra arguments, so the decision strings
        // differ only in address, service, operation and answer.
        BluetoothApi.createAccessRequest(i, svc, name, addr, op, 0, "/sdcard/f.txt", 10);
        return send(i);
    }

    static Intent authorize(BluetoothDevice d, String svc) {
        return send(new Intent(AUTHORIZE).putExtra("broadcom.android.bluetooth.intent.DEVICE", d)
                .putExtra("broadcom.android.bluetooth.intent.SERVICE", svc));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int button) {
        a.findViewById(button).performClick();
        Phone.idle();
    }

    @Test
    public void accessRequestShowsDialogAndRepliesThroughStandIn() {
        // An OPP request and a broadcast with the wrong action must both start nothing.
        assertNull(access("bluetooth_opp", "Phone", A, 1));
        assertNull(send(new Intent("wrong").putExtra("SVC_NAME", "bluetooth_ftp")));
        Intent started = access("bluetooth_ftp", "Car Kit", A, 1);
        assertEquals(BluetoothAccessDialog.class.getName(), started.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(BluetoothAccessDialog.class, started).setup().get();
        assertEquals("Car Kit wants to put a file. Allow?", text(a, R.id.message1));
        click(a, android.R.id.button1);
        // An access decision reads as address, service, operation, path, then true for the
        // positive button.
        assertEquals("access " + A + " bluetooth_ftp 1 /sdcard/f.txt true", VendorBluetooth.decisions.get(0));

        dev(B, "Laptop");
        // The request has no name, so the dialog must show "Laptop", the name set on B by dev.
        // Operation 3 is worded as listing the contacts.
        a = Robolectric.buildActivity(BluetoothAccessDialog.class, access("bluetooth_pbap", null, B, 3)).setup().get();
        assertEquals("Laptop wants to list the contacts. Allow?", text(a, R.id.message1));
        click(a, android.R.id.button2);
        assertEquals("access " + B + " bluetooth_pbap 3 /sdcard/f.txt false", VendorBluetooth.decisions.get(1));
    }

    @Test
    public void accessDialogAcceptsUnseenWhenNotInSecureMode() {
        // With the property set to false, the dialog finishes at once and records acceptance
        // without any click.
        ShadowSystemProperties.override("service.brcm.bt.secure_mode", "false");
        Activity a = Robolectric.buildActivity(BluetoothAccessDialog.class,
                access("bluetooth_dun", "Car Kit", A, 0)).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("[access " + A + " bluetooth_dun 0 /sdcard/f.txt true]", VendorBluetooth.decisions.toString());
    }

    @Test
    public void authorizeRequestBranches() {
        BluetoothDevice a = dev(A, "Car Kit");
        // An intent aimed at the receiver with an unknown action must start nothing and record
        // nothing.
        assertNull(send(new Intent(Phone.app(), BluetoothAuthorizeRequest.class).setAction("wrong")));
        // SAP_WEAK_LINKKEY shows a toast and records a refusal without any dialog.
        assertNull(authorize(a, "SAP_WEAK_LINKKEY"));
        assertEquals(Phone.app().getString(R.string.bluetooth_sap_weak_linkkey), ShadowToast.getTextOfLatestToast());
        // service_avrcp is answered true without a dialog.
        assertNull(authorize(a, "service_avrcp"));
        // service_opp starts the dialog and keeps the AUTHORIZE action; the decision list shows
        // that nothing is recorded for it yet.
        Intent started = authorize(dev(B, "Laptop"), "service_opp");
        assertEquals(BluetoothAuthorizeDialog.class.getName(), started.getComponent().getClassName());
        assertEquals(AUTHORIZE, started.getAction());
        assertEquals("[authorize " + A + " SAP_WEAK_LINKKEY false false, authorize " + A
                + " service_avrcp true false]", VendorBluetooth.decisions.toString());
    }

    @Test
    public void authorizeDialogAsksAndHandsDecisionToStandIn() {
        Intent i = new Intent(AUTHORIZE).putExtra("broadcom.android.bluetooth.intent.DEVICE", dev(A, "Car Kit"))
                .putExtra("broadcom.android.bluetooth.intent.SERVICE", "service_ftp");
        Activity a = Robolectric.buildActivity(BluetoothAuthorizeDialog.class, i).setup().get();
        assertEquals("Car Kit wants to use file transfer. Allow?", text(a, R.id.message1));
        ((CheckBox) a.findViewById(R.id.checkbox1)).setChecked(true);
        // With the box checked, the positive button records true in both trailing fields.
        click(a, android.R.id.button1);

        // The intent is reused, and putExtra replaces both extras.
        i.putExtra("broadcom.android.bluetooth.intent.DEVICE", dev(B, null))
                .putExtra("broadcom.android.bluetooth.intent.SERVICE", "service_xyz");
        a = Robolectric.buildActivity(BluetoothAuthorizeDialog.class, i).setup().get();
        // A device with no name is shown by its address, and an unknown service as "a Bluetooth
        // service".
        assertEquals(B + " wants to use a Bluetooth service. Allow?", text(a, R.id.message1));
        assertEquals("Accept", text(a, android.R.id.button1));
        click(a, android.R.id.button2);
        assertEquals("[authorize " + A + " service_ftp true true, authorize " + B
                + " service_xyz false false]", VendorBluetooth.decisions.toString());

        // An intent with an empty action must make the dialog finish straight away.
        assertTrue(Robolectric.buildActivity(BluetoothAuthorizeDialog.class, i.setAction("")).setup().get().isFinishing());
    }

    @Test
    public void discoverableTimeoutLeavesAdapterConnectable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // The timeout receiver must drop discoverability but keep the adapter connectable.
        send(new Intent(Phone.app(), BluetoothDiscoverableTimeoutReceiver.class));
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
    }

    @Test
    public void didRecordShowsTitleAndContent() {
        Intent i = new Intent().putExtra("title", "DID record").putExtra("content", "Vendor 0x000F");
        Activity a = Robolectric.buildActivity(ViewDidRecord.class, i).setup().get();
        // alertTitle is not in android.R.id, so its id is looked up by name in the android
        // package.
        assertEquals("DID record", text(a, a.getResources().getIdentifier("alertTitle", "id", "android")));
        assertEquals("Vendor 0x000F", text(a, R.id.content));
        assertEquals("OK", text(a, android.R.id.button1));
        click(a, android.R.id.button1);
        assertTrue(a.isFinishing());
    }
}
