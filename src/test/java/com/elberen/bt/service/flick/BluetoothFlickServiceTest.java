/*
 * Creates BluetoothFlickService directly, puts two named devices in range and writes a 1500-byte
 * file, then checks the order of the broadcasts the service sends. sent() turns every flick
 * broadcast since its last call into text, so each assert sees only what the preceding steps
 * produced. Flick mode sends to a device found by its own search, while slideshow mode lists
 * devices and sends to the one the caller connects to.
 */
package com.elberen.bt.service.flick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elberen.bt.service.framework.BluetoothServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.ShadowBluetoothFlickService;

@RunWith(RobolectricTestRunner.class)
public class BluetoothFlickServiceTest {
    /**
     * Prefix of every flick action; sent() strips it off.
     */
    private static final String A = "com.elberen.bt.app.flick.action.ON_";
    /**
     * A state broadcast that other services send too, so sent() keeps only the ones for
     * bluetooth_flick.
     */
    private static final String STATE = "broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGE";
    private static final String TV = "00:11:22:33:44:55", PAD = "66:77:88:99:AA:BB";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BluetoothFlickService flick;
    private String photo;
    /**
     * Position in the cumulative broadcast list; it is set at the end of setUp, so broadcasts from
     * setup are not counted.
     */
    private int mark;

    @Before
    public void setUp() throws Exception {
        ShadowBluetoothFlickService.reset();
        Phone.setUp();
        flick = new BluetoothFlickService(Phone.app());
        flick.init();
        ShadowBluetoothFlickService.deviceInRange(TV, "TV");
        ShadowBluetoothFlickService.deviceInRange(PAD, "Pad");
        File f = tmp.newFile("photo.jpg");
        // 1500 bytes makes a transfer report progress twice, at 1024 and then at the full 1500.
        Files.write(f.toPath(), new byte[1500]);
        photo = f.getPath();
        mark = shadowOf(Phone.app()).getBroadcastIntents().size();
    }

    /** Flick broadcasts and flick state changes since the last call, with some extras. */
    private List<String> sent() {
        List<Intent> all = shadowOf(Phone.app()).getBroadcastIntents();
        List<String> out = new ArrayList<String>();
        for (Intent i : all.subList(mark, all.size())) {
            String s;
            if (STATE.equals(i.getAction()) && "bluetooth_flick".equals(i.getStringExtra("BT_SVC_NAME"))) {
                s = "STATE:" + i.getIntExtra("BT_SVC_STATE", 0);
            } else if (i.getAction().startsWith(A)) {
                s = i.getAction().substring(A.length());
                for (String e : new String[] {"RMT_DEV_ADDR", "OP_STATUS", "BYTES_TRANSFERRED", "TOTAL_BYTES"}) {
                    if (i.hasExtra(e)) s += ":" + i.getExtras().get(e);
                }
            } else {
                continue;
            }
            out.add(s);
        }
        // Moves the mark, so the next call starts after these broadcasts.
        mark = all.size();
        return out;
    }

    @Test
    public void flickSendsFileToDeviceInRange() {
        flick.enableFlick();
        // Enabling flick sets the service state to 2 and starts a search.
        assertEquals(Arrays.asList("STATE:2", "FLICK_SEARCH_STARTED"), sent());
        assertEquals(2, BluetoothServiceManager.getServiceState("bluetooth_flick"));
        flick.sendFlick(photo);
        // The file goes to TV, the first device put in range. When the send ends the state drops
        // to 1 before FLICK_FINISHED.
        assertEquals(Arrays.asList("FLICK_CONNECTED:" + TV, "FLICK_TXRX_STATUS:0:1024:1500",
                "FLICK_TXRX_STATUS:0:1500:1500", "STATE:1", "FLICK_FINISHED"), sent());
        assertEquals(1, BluetoothServiceManager.getServiceState("bluetooth_flick"));
        flick.sendFlick(photo + ".missing");
        // A missing file still connects, reports status 1 with zero bytes, and ends the same way.
        assertEquals(Arrays.asList("FLICK_CONNECTED:" + TV, "FLICK_TXRX_STATUS:1:0:0", "STATE:1",
                "FLICK_FINISHED"), sent());
    }

    @Test
    public void slideshowSearchesConnectsSendsAndDisconnects() {
        flick.enableSlideshow();
        flick.startInquirySlideshow();
        // Both devices are reported in the order they came into range, and the state broadcast 2
        // comes again before the search finishes.
        assertEquals(Arrays.asList("STATE:2", "SLIDESHOW_SEARCH_STARTED", "SLIDESHOW_DEVICE_FOUND:" + TV,
                "SLIDESHOW_DEVICE_FOUND:" + PAD, "STATE:2", "SLIDESHOW_SEARCH_FINISHED"), sent());
        flick.connectSlideshow(PAD);
        flick.sendSlideshow(photo);
        flick.disconnectSlideshow();
        // The slideshow connects to the device chosen by the caller, PAD here, not the first one
        // in range.
        assertEquals(Arrays.asList("SLIDESHOW_CONNECTED:" + PAD, "SLIDESHOW_TXRX_STATUS:0:1024:1500",
                "SLIDESHOW_TXRX_STATUS:0:1500:1500", "SLIDESHOW_DISCONNECTED:" + PAD), sent());
        // Unlike flick, the state stays at 2 after the disconnect.
        assertEquals(2, BluetoothServiceManager.getServiceState("bluetooth_flick"));
    }
}
