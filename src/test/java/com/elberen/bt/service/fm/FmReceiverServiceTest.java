/*
 * Binds FmService as an IFmReceiverService and registers a callback that writes each event it
 * receives as text. ShadowFmReceiverService answers the service's calls as the chip would. Calls
 * return a status code, and many also report through the callback, so tests check both the return
 * value and the newest event from last(). setUp clears FmServiceManager's static sReceiver by
 * reflection before binding, so a receiver left by an earlier test is not reused.
 */
package com.elberen.bt.service.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elberen.bt.app.system.FmService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;
import standin.ShadowFmReceiverService;

@RunWith(RobolectricTestRunner.class)
public class FmReceiverServiceTest {
    /** Events the app's client receives, as text. */
    private final List<String> events = new ArrayList<String>();
    private IFmReceiverService fm;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        ReflectionHelpers.setStaticField(FmServiceManager.class, "sReceiver", null);
        ShadowFmReceiverService.reset();
        // Binding comes after the reset, so the service starts on a cleared chip.
        fm = IFmReceiverService.Stub.asInterface(Phone.bind(FmService.class));
        fm.registerCallback(new IFmReceiverCallback.Stub() {
            public void onStatusEvent(int freq, int rssi, int snr, boolean on, boolean mute) {
                events.add("status " + freq + " " + on + " " + mute);
            }
            public void onSeekCompleteEvent(int freq, int rssi, int snr, boolean success) {
                events.add("seek " + freq + " " + success);
            }
            public void onAudioModeEvent(int audioMode) {
                events.add("audio " + audioMode);
            }
            public void onVolumeEvent(int status, int volume) {
                events.add("volume " + status + " " + volume);
            }
            public void onEstimateNoiseFloorLevelEvent(int nflLevel) {
                events.add("nfl " + nflLevel);
            }
            public void onLiveAudioQualityEvent(int rssi, int snr) {
                events.add("quality " + rssi + " " + snr);
            }
            public void onRdsModeEvent(int rdsMode, int af) {
                events.add("rds " + rdsMode + " " + af);
            }
        });
    }

    /**
     * Throws if no event has arrived yet.
     */
    private String last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void radioOnTuneMuteSeekOff() throws Exception {
        assertEquals(0, fm.turnOnRadio(1, "com.example.radio".toCharArray()));
        assertTrue(fm.getRadioIsOn());
        // The package name passed as chars reaches the chip as a string.
        assertEquals("com.example.radio", ShadowFmReceiverService.clientPackage);
        assertEquals(0, fm.tuneRadio(9150));
        assertEquals(0, fm.tuneRadio(9810));
        assertEquals(9810, fm.getTunedFrequency());
        assertEquals(0, fm.muteAudio(true));
        assertTrue(fm.getIsMute());
        assertEquals(0, fm.seekStation(1, 0));
        // Seeking up from 9810 lands on the next station, 10110, and seeking down returns to 9810.
        assertEquals(10110, fm.getTunedFrequency());
        assertEquals(0, fm.seekStation(0, 0));
        assertEquals(9810, fm.getTunedFrequency());
        assertEquals("seek 9810 true", last());
        assertEquals(0, fm.getStatus());
        // getStatus answers through a status event with frequency, on and mute, in that order.
        assertEquals("status 9810 true true", last());
        assertEquals(0, fm.turnOffRadio());
        assertFalse(fm.getRadioIsOn());
        // Once off, getStatus returns 3, the same code that calls get while the radio is off.
        assertEquals(3, fm.getStatus());
    }

    @Test
    public void seekDirectionsWrapAndFilters() throws Exception {
        fm.turnOnRadio(1, null);
        fm.tuneRadio(10570);
        // Up from the highest station wraps round to the lowest, down from the lowest to the highest.
        fm.seekStation(1, 0);
        assertEquals(8810, fm.getTunedFrequency());
        fm.seekStation(0, 0);
        assertEquals(10570, fm.getTunedFrequency());
        // A minimum strength of 40 skips 91.5 (rssi 35); an RDS condition asks for program type 1.
        fm.tuneRadio(8810);
        fm.seekStation(1, 40);
        // Starting from 8810, the strength filter lets the seek pass 9150 and stop at 9810.
        assertEquals(9810, fm.getTunedFrequency());
        fm.seekRdsStation(0, 0, 1, 1);
        // Seeking down with the RDS condition from 9810 goes to 8810.
        assertEquals(8810, fm.getTunedFrequency());
        // The combo stays inside its range without wrapping; a range without stations fails in place.
        fm.seekStationCombo(10800, 9200, 0, 0, 0, false, 0, 0);
        // Searching from 10800 down to 9200 stops at 10570.
        assertEquals("seek 10570 true", last());
        fm.seekStationCombo(8900, 9100, 0, 1, 0, false, 0, 0);
        // A failed combo seek reports the frequency it started from with false.
        assertEquals("seek 10570 false", last());
        events.clear();
        fm.seekStationCombo(8750, 10000, 0, 1, 0, true, 0, 0);
        // With the sixth argument true the combo reports every station in its range in turn, 8810,
        // 9150 and then 9810.
        assertEquals("[seek 8810 true, seek 9150 true, seek 9810 true]", events.toString());
        assertEquals(0, fm.seekStationAbort());
        // Abort returns 0 and reports the current frequency with false.
        assertEquals("seek 9810 false", last());
    }

    @Test
    public void chipRefusesWhileOffAndOutsideTheRegionsBand() throws Exception {
        // While the radio is off the chip refuses with 3 and leaves mute unset.
        assertEquals(3, fm.tuneRadio(9810));
        assertEquals(3, fm.muteAudio(true));
        assertEquals(3, fm.seekStation(1, 0));
        assertEquals(3, fm.turnOffRadio());
        assertFalse(fm.getIsMute());
        fm.turnOnRadio(1, null);
        // Turning on a radio that is already on is refused with 3, and tuning starts from 8750.
        assertEquals(3, fm.turnOnRadio(1, null));
        assertEquals(8750, fm.getTunedFrequency());
        assertEquals(0, fm.tuneRadio(10110));
        assertEquals(0, fm.setWorldRegion(1, 50));
        // After setWorldRegion(1, 50), 10110 is refused with 4 and 7600 is accepted.
        assertEquals(4, fm.tuneRadio(10110));
        assertEquals(0, fm.tuneRadio(7600));
        fm.seekStation(1, 0);
        // A seek up from 7600 finds 8810 as the next station.
        assertEquals(8810, fm.getTunedFrequency());
        // Cleanup turns the radio off.
        assertEquals(0, fm.cleanupFmService());
        assertFalse(fm.getRadioIsOn());
    }

    @Test
    public void settingsReportedByTheChip() throws Exception {
        fm.turnOnRadio(1, null);
        fm.tuneRadio(9810);
        assertEquals(0, fm.setAudioMode(2));
        // The mode set is read back as the mono or stereo mode.
        assertEquals(2, fm.getMonoStereoMode());
        fm.setFMVolume(128);
        assertEquals("volume 0 128", last());
        fm.setRdsMode(1, 3, 1, 20);
        // The RDS event carries the first and third arguments of setRdsMode.
        assertEquals("rds 1 1", last());
        fm.estimateNoiseFloorLevel(2);
        assertEquals("nfl 20", last());
        fm.setLiveAudioPolling(true, 500);
        // The quality event gives the chip's rssi and snr, 70 and 60.
        assertEquals("quality 70 60", last());
    }

    @Test
    public void managerHandsOutOneServicePerName() {
        // The manager returns the same instance for a known name each time, and null for a name it
        // does not know.
        assertSame(FmServiceManager.getService("bluetooth_fm_receiver_service"),
            FmServiceManager.getService("bluetooth_fm_receiver_service"));
        assertNull(FmServiceManager.getService("bluetooth_fm"));
    }
}
