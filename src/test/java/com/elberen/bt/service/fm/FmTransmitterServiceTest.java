/*
 * Drives the FM transmitter through its IFmTransmitterService binder, bound to FmTxService, with
 * ShadowFmTransmitterService acting as the chip. Each test checks both the int each call returns
 * and the callback events it causes. setUp resets the shared state, binds, and registers one
 * callback that turns every event into a line of text in events, so tests compare the last line or
 * the whole list. Nothing works before enableFmTransmitter: while off, calls return 3 and send no
 * event.
 */
package com.elberen.bt.service.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elberen.bt.app.system.FmTxService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;
import standin.ShadowFmTransmitterService;

@RunWith(RobolectricTestRunner.class)
public class FmTransmitterServiceTest {
    /** Events the app's client receives, as text. */
    private final List<String> events = new ArrayList<String>();
    private IFmTransmitterService tx;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // Nulling the static sTransmitter and resetting the shadow keeps a transmitter or chip
        // state left by an earlier test in the same JVM out of this one.
        ReflectionHelpers.setStaticField(FmServiceManager.class, "sTransmitter", null);
        ShadowFmTransmitterService.reset();
        tx = IFmTransmitterService.Stub.asInterface(Phone.bind(FmTxService.class));
        // Status fields are written in the order on, power, frequency, level, mute, so one string
        // compare checks a whole state.
        tx.registerCallback(new IFmTransmitterCallback.Stub() {
            public void onStatusEvent(boolean on, boolean power, int freq, int level, boolean mute) {
                events.add("status " + on + " " + power + " " + freq + " " + level + " " + mute);
            }
            public void onBestChannelEvent(int freq) {
                events.add("best " + freq);
            }
            public void onInterferenceEvent(int interference) {
                events.add("interference " + interference);
            }
        });
    }

    /**
     * With no event yet, events.get(-1) throws IndexOutOfBoundsException and the test fails
     * instead of seeing null.
     */
    private String last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void enableTuneLevelMuteDisable() throws Exception {
        assertEquals(0, tx.enableFmTransmitter());
        assertTrue(tx.getRadioIsOn());
        assertEquals(0, tx.setTxPower(true));
        assertEquals(0, tx.setTxFrequency(9010));
        assertEquals(0, tx.setPwrLevel(6));
        assertEquals(0, tx.muteAudio(1));
        assertEquals("status true true 9010 6 true", last());
        assertEquals(0, tx.muteAudio(0));
        assertEquals("status true true 9010 6 false", last());
        assertEquals(0, tx.disableFmTransmitter());
        assertFalse(tx.getRadioIsOn());
        // Disabling clears on and power but the status keeps the last frequency 9010 and level 6.
        assertEquals("status false false 9010 6 false", last());
    }

    @Test
    public void chipRefusesWhileOffAndOutsideTheBand() throws Exception {
        assertEquals(3, tx.setTxFrequency(9010));
        assertEquals(3, tx.scanForBestChannel(10, false));
        assertEquals(3, tx.disableFmTransmitter());
        assertTrue(events.isEmpty());
        tx.enableFmTransmitter();
        assertEquals(3, tx.enableFmTransmitter());
        assertEquals(4, tx.setTxFrequency(11000));
        // The out-of-band 11000 is refused with 4; the status still shows 8750, power off and
        // level 0 from the enable.
        assertEquals("status true false 8750 0 false", last());
    }

    @Test
    public void bestChannelIsTheFreeOneAndContinueModeMovesThere() throws Exception {
        tx.enableFmTransmitter();
        tx.setTxFrequency(10000);
        events.clear();
        // 87.5-89.3 MHz: 89.3 is farthest from the stations at 88.1 and 91.5.
        assertEquals(0, tx.scanForBestChannel(10, false));
        assertEquals("best 8930", last());
        // Ten channels from 8750 to 8930 imply a step of 20, so 4 channels span 8750 to 8810. 8810
        // is a station, so 8750 is farthest, and the true flag then retunes there, adding a status
        // event.
        assertEquals(0, tx.scanForBestChannel(4, true));
        assertEquals("[best 8930, best 8750, status true false 8750 0 false]", events.toString());
    }

    @Test
    public void interferenceReportedOnlyForAskedTypes() throws Exception {
        tx.enableFmTransmitter();
        // The value acts as a mask: with 0x2 set, the 0x1 interference is dropped and only 2
        // reaches the client.
        assertEquals(0, tx.setInterferenceNotif(0x2));
        events.clear();
        ShadowFmTransmitterService.interference(0x1);
        ShadowFmTransmitterService.interference(0x2);
        assertEquals("[interference 2]", events.toString());
    }
}
