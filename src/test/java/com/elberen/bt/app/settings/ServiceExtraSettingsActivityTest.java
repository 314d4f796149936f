/*
 * Checks the extra-services settings screen against the MAP server. setUp binds MapService and
 * ServiceManager, turns Bluetooth on and waits for a running map event loop before it builds and
 * resumes the activity, so every test starts with the server up and both switches checked. Tests
 * flip a switch the way a tap would, then read back the switch state, the start and stop records
 * kept by ShadowMapService, and the provider strings that the live map service lists.
 */
package com.elberen.bt.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;

import com.elberen.bt.app.system.MapService;
import com.elberen.bt.app.system.ServiceManager;
import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.map.MapEventLoop;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Phone;
import standin.ShadowMapEventLoop;
import standin.ShadowMapService;

@RunWith(RobolectricTestRunner.class)
public class ServiceExtraSettingsActivityTest {
    /**
     * Key of the provider switch; each provider string read back begins with it, followed by the
     * title and an enabled or disabled suffix.
     */
    static final String XMS = "com.elberen.bt.XMS:SMS-MMS";

    ActivityController<ServiceExtraSettingsActivity> screen;

    @Before
    public void setUp() {
        // The shadows keep their records in static fields, so both are cleared before anything can
        // start a service.
        ShadowMapService.reset();
        ShadowMapEventLoop.reset();
        Phone.setUp();
        Phone.bind(MapService.class);
        Phone.bind(ServiceManager.class);
        Phone.bluetoothOn();
        // The activity is built only once the event loop runs, so the switches show a started
        // service.
        assertTrue(ShadowMapEventLoop.await(() -> ShadowMapEventLoop.runningInstance() != null));
        screen = Robolectric.buildActivity(ServiceExtraSettingsActivity.class).create().resume();
        Phone.idle();
    }

    @After
    public void tearDown() {
        Phone.bluetoothOff(1);
    }

    SwitchPreference pref(String key) {
        return (SwitchPreference) screen.get().findPreference(key);
    }

    // a tap on the switch, as the list hands it to the preference
    void click(String key) {
        PreferenceScreen ps = screen.get().getPreferenceScreen();
        ListAdapter a = ps.getRootAdapter();
        // onItemClick takes a list position, not a preference, so the loop finds the switch's
        // position in the root adapter; a key that is not on the screen produces no click at all.
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) == pref(key)) {
                ps.onItemClick(null, null, i, 0);
            }
        }
        // Lets posted work run, so the asserts after a click see its effects.
        Phone.idle();
    }

    static String[] providers() {
        // Looks the service up again on every call, so after a restart it reads the new event
        // loop's map service.
        return ((MapEventLoop) BluetoothServiceManager.getService("bluetooth_map")).getMapService()
                .enumRegisteredProviders();
    }

    @Test
    public void serviceSwitchStopsAndStartsTheMapServer() {
        assertTrue(pref("bluetooth_map").isChecked());
        click("bluetooth_map");
        assertFalse(pref("bluetooth_map").isChecked());
        assertFalse(pref(XMS).isEnabled());
        // Switching the service off leaves no live map service instance.
        assertTrue(ShadowMapService.instances.isEmpty());

        click("bluetooth_map");
        assertTrue(pref("bluetooth_map").isChecked());
        assertTrue(pref(XMS).isEnabled());
        assertTrue(ShadowMapEventLoop.await(() -> ShadowMapEventLoop.runningInstance() != null));
        // Two starts: one from setUp and one from this restart.
        assertEquals(2, ShadowMapService.started.size());

        // the screen shown again shows the stopped service off
        click("bluetooth_map");
        // Pausing and resuming makes the screen read the service state again.
        screen.pause().resume();
        Phone.idle();
        assertFalse(pref("bluetooth_map").isChecked());
    }

    @Test
    public void providerSwitchDisablesAndEnablesTheProvider() {
        assertTrue(pref(XMS).isChecked());
        assertEquals("SMS-MMS", pref(XMS).getTitle());
        int id = ShadowMapService.started.get(0).id;

        click(XMS);
        assertFalse(pref(XMS).isChecked());
        // The provider change reaches the service asynchronously, so the test waits until exactly
        // one provider is listed.
        assertTrue(ShadowMapEventLoop.await(() -> providers().length == 1));
        // Disabling the provider stops exactly the instance that setUp started, matched by id.
        assertEquals(Arrays.asList(id), ShadowMapService.stopped);
        assertEquals(XMS + ":SMS-MMS:disabled", providers()[0]);
        screen.pause().resume();
        Phone.idle();
        assertFalse(pref(XMS).isChecked());

        click(XMS);
        assertTrue(ShadowMapEventLoop.await(() -> ShadowMapEventLoop.runningInstance() != null));
        // Enabling the provider again starts a second instance.
        assertEquals(2, ShadowMapService.started.size());
        assertEquals(XMS + ":SMS-MMS:enabled", providers()[0]);
    }
}
