/*
 * Checks how BluetoothServiceManager starts and stops the services in
 * BluetoothServiceConfig.SERVICES. Each service has an enable flag in Settings.System under
 * "bt_svcst_" plus its name, 1 by default and 0 once disabled. It also has a state from
 * getServiceState: 2 when started, 1 when stopped, -1 for an unknown name. When every enabled
 * service has reported, one overall Phone.SVC_STATE_CHANGED broadcast goes out carrying
 * BT_SVC_STATE and, when going down, the BT_SVC_MSG_ID given to the disable call. A service that
 * never reports is given up on after 3000 ms, and Phone.idle runs queued main-looper work before
 * each check.
 */
package com.elberen.bt.service.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.elberen.bt.app.system.DUNService;
import com.elberen.bt.app.system.ServiceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceManagerTest {
    private ContentResolver cr;

    @Before
    public void setUp() {
        cr = Phone.app().getContentResolver();
    }

    /**
     * Robolectric keeps every broadcast since the app started, so the counts taken from this list
     * are cumulative within a test and are listed in sending order.
     */
    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<Intent>();
        for (Intent i : shadowOf(Phone.app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    @Test
    public void bluetoothOnStartsEveryServiceAndOffStopsThem() throws Exception {
        Phone.setUp();
        for (String name : BluetoothServiceConfig.SERVICES) {
            assertEquals(name, 1, Settings.System.getInt(cr, "bt_svcst_" + name));
        }
        Phone.bluetoothOn();
        for (String name : BluetoothServiceConfig.SERVICES) {
            assertEquals(name, 2, BluetoothServiceManager.getServiceState(name));
        }
        List<Intent> overall = sent(Phone.SVC_STATE_CHANGED);
        // Starting all services yields a single overall broadcast, not one per service.
        assertEquals(1, overall.size());
        assertEquals(2, overall.get(0).getIntExtra("BT_SVC_STATE", 0));

        // The 1 passed here comes back below as BT_SVC_MSG_ID of the stop broadcast.
        Phone.bluetoothOff(1);
        for (String name : BluetoothServiceConfig.SERVICES) {
            assertEquals(name, 1, BluetoothServiceManager.getServiceState(name));
        }
        overall = sent(Phone.SVC_STATE_CHANGED);
        assertEquals(2, overall.size());
        assertEquals(1, overall.get(1).getIntExtra("BT_SVC_STATE", 0));
        assertEquals(1, overall.get(1).getIntExtra("BT_SVC_MSG_ID", 0));
    }

    @Test
    public void serviceManagerBinderEnablesDisablesAndReports() throws Exception {
        Phone.setUp();
        IServiceManager mgr = IServiceManager.Stub.asInterface(Phone.bind(ServiceManager.class));
        Phone.bluetoothOn();
        mgr.disableService("bluetooth_sap");
        assertEquals(1, mgr.getServiceState("bluetooth_sap"));
        // Disabling through the binder also stores 0 in the service's setting; enabling stores 1
        // again.
        assertEquals(0, Settings.System.getInt(cr, "bt_svcst_bluetooth_sap"));
        mgr.enableService("bluetooth_sap");
        assertEquals(2, mgr.getServiceState("bluetooth_sap"));
        assertEquals(1, Settings.System.getInt(cr, "bt_svcst_bluetooth_sap"));
        assertEquals(-1, mgr.getServiceState("bluetooth_none"));
    }

    private boolean dunStarted() {
        // getNextStartedService removes each intent it returns, so a later call sees only services
        // started since; the loop stops at the first DUNService match.
        for (Intent i; (i = shadowOf(Phone.app()).getNextStartedService()) != null; ) {
            if (DUNService.class.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    @Test
    public void btEventReceiverStartsDunOnlyWhenOn() {
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        off.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        Phone.app().sendBroadcast(off);
        Phone.idle();
        assertFalse(dunStarted());

        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        on.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        Phone.app().sendBroadcast(on);
        Phone.idle();
        assertTrue(dunStarted());
    }

    @Test
    public void settingsAreWrittenOnceAndADisabledServiceStaysOff() {
        // With bt_svcst_init already 1, setUp keeps the stored 0 for sap instead of writing the
        // default 1.
        Settings.System.putInt(cr, "bt_svcst_init", 1);
        Settings.System.putInt(cr, "bt_svcst_bluetooth_sap", 0);
        Settings.System.putInt(cr, "bt_svcst_bluetooth_map", 1);
        Phone.setUp();
        assertEquals(0, Settings.System.getInt(cr, "bt_svcst_bluetooth_sap", -1));
        Phone.bluetoothOn();
        // The disabled sap stays stopped while map, still enabled, reaches 2.
        assertEquals(1, BluetoothServiceManager.getServiceState("bluetooth_sap"));
        assertEquals(2, BluetoothServiceManager.getServiceState("bluetooth_map"));
        // the disabled service does not hold back the overall state
        assertEquals(1, sent(Phone.SVC_STATE_CHANGED).size());
    }

    @Test
    public void repeatedEnableAndDisableAreIgnored() {
        Phone.setUp();
        Phone.bluetoothOn();
        int changes = sent("broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGE").size();
        // A second enable while already on must add no broadcast of this action.
        BluetoothServiceManager.onBluetoothEnabled();
        Phone.idle();
        assertEquals(changes, sent("broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGE").size());

        Phone.bluetoothOff(1);
        // The repeated disable with 7 sends nothing, so the last overall broadcast still carries
        // 1.
        BluetoothServiceManager.onBluetoothDisabled(7);
        Phone.idle();
        List<Intent> overall = sent(Phone.SVC_STATE_CHANGED);
        assertEquals(2, overall.size());
        assertEquals(1, overall.get(1).getIntExtra("BT_SVC_MSG_ID", 0));
    }

    /** A service that never reports its state. */
    static class SilentService implements IBtService {
        public String getName() { return "bluetooth_ftp"; }
        public void init() {}
        public void start() {}
        public void stop() {}
        public void finish() {}
    }

    @Test
    public void overallStateFallsBackAfterThreeSeconds() {
        Phone.setUp();
        // _registerService is called by reflection to put this silent service into the registry
        // under "bluetooth_ftp".
        ReflectionHelpers.callStaticMethod(BluetoothServiceManager.class, "_registerService",
                ClassParameter.from(String.class, "bluetooth_ftp"),
                ClassParameter.from(IBtService.class, new SilentService()));
        BluetoothServiceManager.onBluetoothEnabled();
        Phone.idle();
        // Because bluetooth_ftp has not reported, no overall broadcast has gone out yet.
        assertEquals(0, sent(Phone.SVC_STATE_CHANGED).size());
        // Advancing the main looper clock by 3000 ms runs the fallback, which reports the overall
        // state 2 anyway.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, sent(Phone.SVC_STATE_CHANGED).get(0).getIntExtra("BT_SVC_STATE", 0));

        // it reports started late, and never reports stopped
        BluetoothServiceManager.onBluetoothServiceStateChanged("bluetooth_ftp", 2);
        BluetoothServiceManager.onBluetoothDisabled(5);
        Phone.idle();
        // The silent service never reports stopping, so no second broadcast has come yet.
        assertEquals(1, sent(Phone.SVC_STATE_CHANGED).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent stopped = sent(Phone.SVC_STATE_CHANGED).get(1);
        assertEquals(1, stopped.getIntExtra("BT_SVC_STATE", 0));
        // The fallback stop broadcast still carries the 5 passed to onBluetoothDisabled.
        assertEquals(5, stopped.getIntExtra("BT_SVC_MSG_ID", 0));
    }

    /** A service slow to start: Bluetooth turns off on another thread meanwhile. */
    static class SlowService extends SilentService {
        /**
         * This thread turns Bluetooth off while start() is still running on the enabling thread.
         */
        final Thread off = new Thread(() -> BluetoothServiceManager.onBluetoothDisabled(4));
        public void start() {
            // The spin ends only once the off thread waits on a monitor, which shows
            // onBluetoothDisabled is blocked while the start is in progress; if it never blocks,
            // the loop never ends.
            off.start();
            while (off.getState() != Thread.State.BLOCKED) Thread.yield();
            BluetoothServiceManager.onBluetoothServiceStateChanged(getName(), 2);
        }
        /**
         * Reporting 1 on stop lets the pending disable complete without the 3000 ms fallback.
         */
        public void stop() { BluetoothServiceManager.onBluetoothServiceStateChanged(getName(), 1); }
    }

    @Test
    public void bluetoothOffDuringOnWaitsForTheStart() throws Exception {
        Phone.setUp();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(BluetoothServiceManager.class, "mBtServiceMap")).clear();
        SlowService ftp = new SlowService();
        ReflectionHelpers.callStaticMethod(BluetoothServiceManager.class, "_registerService",
                ClassParameter.from(String.class, "bluetooth_ftp"),
                ClassParameter.from(IBtService.class, ftp));
        BluetoothServiceManager.onBluetoothEnabled();
        // join makes sure the disable has returned before the looper runs the broadcasts.
        ftp.off.join();
        Phone.idle();
        List<Intent> overall = sent(Phone.SVC_STATE_CHANGED);
        assertEquals(2, overall.size());
        assertEquals(2, overall.get(0).getIntExtra("BT_SVC_STATE", 0));
        // The start broadcast comes first and the stop with id 4 second, so the disable waited for
        // the start to finish.
        assertEquals(4, overall.get(1).getIntExtra("BT_SVC_MSG_ID", 0));
    }
}
