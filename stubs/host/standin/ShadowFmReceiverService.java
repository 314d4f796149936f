/*
 * Stand-in for the FM chip's receiver (the natives of FmReceiverService). Frequencies are in units
 * of 10 kHz (9810 = 98.1 MHz). Power, tuned frequency, mute, audio mode and volume follow the
 * commands and are reported back through the service's events; a seek moves to the next station of
 * STATIONS in the given direction (a non-zero scan mode or direction seeks up, 0 down). Every
 * command but turning on and cleanup answers 3 (illegal command) while the radio is off, and a
 * frequency outside the region's band answers 4 (illegal parameter).
 */
package standin;

import com.elberen.bt.service.fm.FmReceiverService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FmReceiverService.class)
public class ShadowFmReceiverService {
    /** Stations on the air: frequency, signal strength (rssi) and RDS program type. */
    public static final int[][] STATIONS =
        {{8810, 60, 1}, {9150, 35, 10}, {9810, 70, 1}, {10110, 50, 5}, {10570, 45, 0}};
    /** The rssi of a channel without a station. */
    public static final int NOISE_FLOOR = 10;
    static final int OK = 0, ILLEGAL_COMMAND = 3, ILLEGAL_PARAMETER = 4;

    public static boolean powered, mute, liveAudioPolling;
    public static int freq, functionalityMask, audioMode, audioPath, stepSize, volume, snrThreshold,
        worldRegion, deemphasisTime, rdsMode, rdsFeatures, afMode, afThreshold, signalPollInterval;
    public static String clientPackage;

    @RealObject
    private FmReceiverService realService;

    @Resetter
    public static void reset() {
        powered = mute = liveAudioPolling = false;
        freq = functionalityMask = audioMode = audioPath = stepSize = volume = snrThreshold = 0;
        worldRegion = deemphasisTime = rdsMode = rdsFeatures = afMode = afThreshold = 0;
        signalPollInterval = 0;
        clientPackage = null;
    }

    /** The band of the world region: 76.0-90.0 MHz for region 1 (Japan), else 87.5-108.0 MHz. */
    static int bandLow() {
        return worldRegion == 1 ? 7600 : 8750;
    }

    static int bandHigh() {
        return worldRegion == 1 ? 9000 : 10800;
    }

    static int rssi(int f) {
        for (int[] s : STATIONS) {
            if (s[0] == f) return s[1];
        }
        return NOISE_FLOOR;
    }

    private void event(String name, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> c = args[i] instanceof Boolean ? boolean.class : int.class;
            params[i] = ClassParameter.from(c, args[i]);
        }
        ReflectionHelpers.callInstanceMethod(realService, name, params);
    }

    private void status() {
        event("onStatusEvent", freq, rssi(freq), rssi(freq) - NOISE_FLOOR, powered, mute);
    }

    /**
     * Seeks from {@code from} (excluded) up or down to the nearest station in [low, high] with at
     * least minRssi and, for pty >= 0, that RDS program type; wraps around the range if asked.
     * Returns the station's frequency, or -1 when none qualifies.
     */
    static int seek(int from, boolean up, int minRssi, int low, int high, int pty, boolean wrap) {
        int best = -1, wrapped = -1;
        for (int[] s : STATIONS) {
            if (s[0] < low || s[0] > high || s[1] < minRssi || (pty >= 0 && s[2] != pty)) continue;
            boolean ahead = up ? s[0] > from : s[0] < from;
            if (ahead && (best < 0 || (up ? s[0] < best : s[0] > best))) best = s[0];
            if (!ahead && s[0] != from && (wrapped < 0 || (up ? s[0] < wrapped : s[0] > wrapped)))
                wrapped = s[0];
        }
        return best >= 0 ? best : (wrap ? wrapped : -1);
    }

    private int seekTo(int found) {
        if (found >= 0) freq = found;
        event("onSeekCompleteEvent", freq, rssi(freq), rssi(freq) - NOISE_FLOOR, found >= 0);
        return OK;
    }

    @Implementation
    protected static void classInitNative() {
    }

    @Implementation
    protected int turnOnRadioNative(int functionalityMask, char[] clientPackagename) {
        if (powered) return ILLEGAL_COMMAND;
        ShadowFmReceiverService.functionalityMask = functionalityMask;
        clientPackage = clientPackagename == null ? null : new String(clientPackagename);
        powered = true;
        if (freq < bandLow() || freq > bandHigh()) freq = bandLow();
        status();
        return OK;
    }

    @Implementation
    protected int turnOffRadioNative() {
        if (!powered) return ILLEGAL_COMMAND;
        powered = false;
        status();
        return OK;
    }

    /** Releases the chip, turning the radio off first when it is on. */
    @Implementation
    protected int cleanupNative() {
        if (powered) turnOffRadioNative();
        liveAudioPolling = false;
        return OK;
    }

    @Implementation
    protected int tuneRadioNative(int freq) {
        if (!powered) return ILLEGAL_COMMAND;
        if (freq < bandLow() || freq > bandHigh()) return ILLEGAL_PARAMETER;
        ShadowFmReceiverService.freq = freq;
        status();
        return OK;
    }

    @Implementation
    protected int getStatusNative() {
        if (!powered) return ILLEGAL_COMMAND;
        status();
        return OK;
    }

    @Implementation
    protected int muteAudioNative(boolean mute) {
        if (!powered) return ILLEGAL_COMMAND;
        ShadowFmReceiverService.mute = mute;
        status();
        return OK;
    }

    @Implementation
    protected int seekStationNative(int scanMode, int minSignalStrength) {
        if (!powered) return ILLEGAL_COMMAND;
        return seekTo(seek(freq, scanMode != 0, minSignalStrength, bandLow(), bandHigh(), -1, true));
    }

    /** An rdsCondition other than 0 asks for a station of RDS program type rdsValue. */
    @Implementation
    protected int seekRdsStationNative(int scanMode, int minSignalStrength, int rdsCondition,
        int rdsValue) {
        if (!powered) return ILLEGAL_COMMAND;
        return seekTo(seek(freq, scanMode != 0, minSignalStrength, bandLow(), bandHigh(),
            rdsCondition != 0 ? rdsValue : -1, true));
    }

    /** Seeks finish at once here, so an abort reports the seek stopped where it is. */
    @Implementation
    protected int seekStationAbortNative() {
        if (!powered) return ILLEGAL_COMMAND;
        return seekTo(-1);
    }

    /**
     * Seeks from startFrequency towards endFrequency without wrapping; with multi_channel every
     * station on the way is reported and the radio stays on the last.
     */
    @Implementation
    protected int seekStationComboNative(int startFrequency, int endFrequency,
        int minSignalStrength, int scanDirection, int scanMethod, boolean multi_channel,
        int rdsType, int rdsTypeValue) {
        if (!powered) return ILLEGAL_COMMAND;
        boolean up = scanDirection != 0;
        int low = Math.min(startFrequency, endFrequency), high = Math.max(startFrequency, endFrequency);
        int pty = rdsType != 0 ? rdsTypeValue : -1;
        int found = seek(up ? startFrequency - 1 : startFrequency + 1, up, minSignalStrength, low,
            high, pty, false);
        while (multi_channel && found >= 0) {
            int next = seek(found, up, minSignalStrength, low, high, pty, false);
            if (next < 0) break;
            seekTo(found);
            found = next;
        }
        return seekTo(found);
    }

    @Implementation
    protected int setRdsModeNative(int rdsMode, int rdsFeatures, int afMode, int afThreshold) {
        if (!powered) return ILLEGAL_COMMAND;
        ShadowFmReceiverService.rdsMode = rdsMode;
        ShadowFmReceiverService.rdsFeatures = rdsFeatures;
        ShadowFmReceiverService.afMode = afMode;
        ShadowFmReceiverService.afThreshold = afThreshold;
        event("onRdsModeEvent", rdsMode, afMode);
        return OK;
    }

    @Implementation
    protected int setAudioModeNative(int audioMode) {
        if (!powered) return ILLEGAL_COMMAND;
        ShadowFmReceiverService.audioMode = audioMode;
        event("onAudioModeEvent", audioMode);
        return OK;
    }

    @Implementation
    protected int setAudioPathNative(int audioPath) {
        if (!powered) return ILLEGAL_COMMAND;
        ShadowFmReceiverService.audioPath = audioPath;
        return OK;
    }

    @Implementation
    protected int setStepSizeNative(int stepSize) {
        if (!powered) return ILLEGAL_COMMAND;
        ShadowFmReceiverService.stepSize = stepSize;
        return OK;
    }

    @Implementation
    protected int setFMVolumeNative(int volume) {
        if (!powered) return ILLEGAL_COMMAND;
        ShadowFmReceiverService.volume = volume;
        event("onVolumeEvent", OK, volume);
        return OK;
    }

    @Implementation
    protected int setSnrThresholdNative(int snrThreshold) {
        if (!powered) return ILLEGAL_COMMAND;
        ShadowFmReceiverService.snrThreshold = snrThreshold;
        return OK;
    }

    @Implementation
    protected int setWorldRegionNative(int worldRegion, int deemphasisTime) {
        if (!powered) return ILLEGAL_COMMAND;
        ShadowFmReceiverService.worldRegion = worldRegion;
        ShadowFmReceiverService.deemphasisTime = deemphasisTime;
        return OK;
    }

    /** Reports the floor plus a margin of 5 for each step of the asked level (low, medium, high). */
    @Implementation
    protected int estimateNoiseFloorLevelNative(int nflLevel) {
        if (!powered) return ILLEGAL_COMMAND;
        event("onEstimateNoiseFloorLevelEvent", NOISE_FLOOR + 5 * nflLevel);
        return OK;
    }

    /** Turning polling on reports the first poll's audio quality at once. */
    @Implementation
    protected int setLiveAudioPollingNative(boolean liveAudioPolling, int signalPollInterval) {
        if (!powered) return ILLEGAL_COMMAND;
        ShadowFmReceiverService.liveAudioPolling = liveAudioPolling;
        ShadowFmReceiverService.signalPollInterval = signalPollInterval;
        if (liveAudioPolling) event("onLiveAudioQualityEvent", rssi(freq), rssi(freq) - NOISE_FLOOR);
        return OK;
    }
}
