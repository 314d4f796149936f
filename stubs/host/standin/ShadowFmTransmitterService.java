/*
 * Stand-in for the FM chip's transmitter (the natives of FmTransmitterService). Frequencies are in
 * units of 10 kHz (9810 = 98.1 MHz). Enable, transmit power, frequency, power level and mute follow
 * the commands and are reported back through onStatusEvent; a best-channel scan picks, among the
 * channels it scans, the one farthest from the stations on the air (ShadowFmReceiverService.STATIONS);
 * interference() plays interference the chip detects. Every command but enable answers 3 (illegal
 * command) while the transmitter is off, and a frequency outside the band answers 4.
 */
package standin;

import com.elberen.bt.service.fm.FmServiceManager;
import com.elberen.bt.service.fm.FmTransmitterService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FmTransmitterService.class)
public class ShadowFmTransmitterService {
    static final int OK = 0, ILLEGAL_COMMAND = 3, ILLEGAL_PARAMETER = 4;
    /** The band, 87.5-108.0 MHz, and the 200 kHz channel spacing a scan steps by. */
    static final int BAND_LOW = 8750, BAND_HIGH = 10800, CHANNEL = 20;

    public static boolean enabled, txPower, mute, continueMode, chirping;
    public static int freq, pwrLevel, audioMode, volume, region, bandwidth, preemphasis, audioPath,
        interferenceMask;
    /** The last chirp started: maxGain, marker, onDur, offDur, freq0-3. */
    public static int[] chirp;

    @RealObject
    private FmTransmitterService realService;

    @Resetter
    public static void reset() {
        enabled = txPower = mute = continueMode = chirping = false;
        freq = pwrLevel = audioMode = volume = region = bandwidth = preemphasis = audioPath = 0;
        interferenceMask = 0;
        chirp = null;
    }

    private void status() {
        ReflectionHelpers.callInstanceMethod(realService, "onStatusEvent",
            ClassParameter.from(boolean.class, enabled), ClassParameter.from(boolean.class, txPower),
            ClassParameter.from(int.class, freq), ClassParameter.from(int.class, pwrLevel),
            ClassParameter.from(boolean.class, mute));
    }

    /** The chip detects interference of the given type; reported if the app asked for that type. */
    public static void interference(int type) {
        if (enabled && (interferenceMask & type) != 0) {
            ReflectionHelpers.callInstanceMethod(
                FmServiceManager.getService("bluetooth_fm_transmitter_service"),
                "onInterferenceEvent", ClassParameter.from(int.class, type));
        }
    }

    @Implementation
    protected static void classInitNative() {
    }

    @Implementation
    protected int enableNative() {
        if (enabled) return ILLEGAL_COMMAND;
        enabled = true;
        if (freq == 0) freq = BAND_LOW;
        status();
        return OK;
    }

    @Implementation
    protected int disableNative() {
        if (!enabled) return ILLEGAL_COMMAND;
        enabled = txPower = chirping = false;
        status();
        return OK;
    }

    @Implementation
    protected int setTxPowerNative(boolean bOn) {
        if (!enabled) return ILLEGAL_COMMAND;
        txPower = bOn;
        status();
        return OK;
    }

    @Implementation
    protected int setTxFrequencyNative(int freqMHzBy100) {
        if (!enabled) return ILLEGAL_COMMAND;
        if (freqMHzBy100 < BAND_LOW || freqMHzBy100 > BAND_HIGH) return ILLEGAL_PARAMETER;
        freq = freqMHzBy100;
        status();
        return OK;
    }

    @Implementation
    protected int setPwrLevelNative(int dbGain) {
        if (!enabled) return ILLEGAL_COMMAND;
        pwrLevel = dbGain;
        status();
        return OK;
    }

    @Implementation
    protected int muteAudioNative(int mute) {
        if (!enabled) return ILLEGAL_COMMAND;
        ShadowFmTransmitterService.mute = mute != 0;
        status();
        return OK;
    }

    @Implementation
    protected int setAudioModeNative(int audioMode) {
        if (!enabled) return ILLEGAL_COMMAND;
        ShadowFmTransmitterService.audioMode = audioMode;
        return OK;
    }

    @Implementation
    protected int setVolumeNative(int volume) {
        if (!enabled) return ILLEGAL_COMMAND;
        ShadowFmTransmitterService.volume = volume;
        return OK;
    }

    @Implementation
    protected int setRegionNative(int region) {
        if (!enabled) return ILLEGAL_COMMAND;
        ShadowFmTransmitterService.region = region;
        return OK;
    }

    @Implementation
    protected int setBandwidthNative(int bw) {
        if (!enabled) return ILLEGAL_COMMAND;
        bandwidth = bw;
        return OK;
    }

    @Implementation
    protected int setPreemphasisNative(int preemph) {
        if (!enabled) return ILLEGAL_COMMAND;
        preemphasis = preemph;
        return OK;
    }

    @Implementation
    protected int setAudioPathNative(int path) {
        if (!enabled) return ILLEGAL_COMMAND;
        audioPath = path;
        return OK;
    }

    @Implementation
    protected int setInterferenceNotifNative(int notifBitmask) {
        if (!enabled) return ILLEGAL_COMMAND;
        interferenceMask = notifBitmask;
        return OK;
    }

    /**
     * Scans numChansToScan channels from the band's low end and reports the one farthest from any
     * station; with continueMode the transmitter moves to it.
     */
    @Implementation
    protected int scanForBestChannelNative(int numChansToScan, boolean continueMode) {
        if (!enabled) return ILLEGAL_COMMAND;
        if (numChansToScan <= 0) return ILLEGAL_PARAMETER;
        ShadowFmTransmitterService.continueMode = continueMode;
        int best = BAND_LOW, bestGap = -1;
        for (int f = BAND_LOW, n = 0; n < numChansToScan && f <= BAND_HIGH; f += CHANNEL, n++) {
            int gap = Integer.MAX_VALUE;
            for (int[] s : ShadowFmReceiverService.STATIONS) gap = Math.min(gap, Math.abs(s[0] - f));
            if (gap > bestGap) {
                best = f;
                bestGap = gap;
            }
        }
        ReflectionHelpers.callInstanceMethod(realService, "onBestChannelEvent",
            ClassParameter.from(int.class, best));
        if (continueMode) setTxFrequencyNative(best);
        return OK;
    }

    /** Scans finish at once here, so there is nothing left to abort. */
    @Implementation
    protected int abortScanForBestChannelNative() {
        return enabled ? OK : ILLEGAL_COMMAND;
    }

    @Implementation
    protected int startAudioChirpNative(boolean multiChirp, int maxGain, int marker, int onDur,
        int offDur, int freq0, int freq1, int freq2, int freq3) {
        if (!enabled) return ILLEGAL_COMMAND;
        chirping = true;
        chirp = multiChirp ? new int[] {maxGain, marker, onDur, offDur, freq0, freq1, freq2, freq3}
            : new int[] {maxGain, marker, onDur, offDur, freq0};
        return OK;
    }

    @Implementation
    protected int stopAudioChirpNative() {
        if (!chirping) return ILLEGAL_COMMAND;
        chirping = false;
        return OK;
    }
}
