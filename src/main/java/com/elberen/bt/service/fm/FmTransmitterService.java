/*
 * Serialized front for the FM transmitter chip. Command methods take the instance lock and return
 * the native status unchanged. Events arrive through private methods that the Java code here never
 * calls and that fan out to every registered IFmTransmitterCallback. Only on/off state is cached,
 * and getRadioIsOn reads it. Frequency, power level and mute from status events are forwarded to
 * callbacks but not kept. classInitNative runs once at class load, before any instance can call
 * native code.
 */
package com.elberen.bt.service.fm;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

/**
 * Provides the FM transmitter: each command goes to the FM chip, which answers with a status (0 for
 * success) and reports the transmitter's new state through the event methods below.
 */
public final class FmTransmitterService {
    private static final String TAG = "FmTransmitterService";

    private static final boolean V = true;

    /**
     * Package-private, so other classes in the package can broadcast to it. RemoteCallbackList
     * drops callbacks whose process has died.
     */
    final RemoteCallbackList<IFmTransmitterCallback> mCallbacks =
        new RemoteCallbackList<IFmTransmitterCallback>();

    /* Whether the transmitter is on, as the chip last reported it. */
    private boolean mRadioIsOn;

    static {
        classInitNative();
    }

    public void registerCallback(IFmTransmitterCallback cb) {
        // Null is ignored silently, and the result of register is discarded.
        if (cb != null)
            mCallbacks.register(cb);
    }

    public void unregisterCallback(IFmTransmitterCallback cb) {
        if (cb != null)
            mCallbacks.unregister(cb);
    }

    /**
     * Returns the native status unchecked. mRadioIsOn stays unchanged until onStatusEvent reports
     * the new state.
     */
    public synchronized int enableFmTransmitter() {
        if (V) Log.v(TAG, "enableFmTransmitter");
        return enableNative();
    }

    public synchronized int disableFmTransmitter() {
        if (V) Log.v(TAG, "disableFmTransmitter");
        return disableNative();
    }

    public synchronized int setTxPower(boolean bOn) {
        if (V) Log.v(TAG, "setTxPower: " + bOn);
        return setTxPowerNative(bOn);
    }

    /**
     * The value is passed to native code unchanged, with no range check on the Java side.
     */
    public synchronized int setTxFrequency(int freqMHzBy100) {
        if (V) Log.v(TAG, "setTxFrequency: " + freqMHzBy100);
        return setTxFrequencyNative(freqMHzBy100);
    }

    public synchronized int setPwrLevel(int dbGain) {
        if (V) Log.v(TAG, "setPwrLevel: " + dbGain);
        return setPwrLevelNative(dbGain);
    }

    public synchronized int setAudioMode(int audioMode) {
        return setAudioModeNative(audioMode);
    }

    public synchronized int setVolume(int volume) {
        return setVolumeNative(volume);
    }

    public synchronized int setRegion(int region) {
        return setRegionNative(region);
    }

    public synchronized int setBandwidth(int bw) {
        return setBandwidthNative(bw);
    }

    public synchronized int setPreemphasis(int preemph) {
        return setPreemphasisNative(preemph);
    }

    public synchronized int setAudioPath(int path) {
        return setAudioPathNative(path);
    }

    /**
     * Takes an int, unlike the receiver's boolean mute, and passes it through unchanged.
     */
    public synchronized int muteAudio(int mute) {
        if (V) Log.v(TAG, "muteAudio: " + mute);
        return muteAudioNative(mute);
    }

    public synchronized int setInterferenceNotif(int notifBitmask) {
        return setInterferenceNotifNative(notifBitmask);
    }

    /**
     * The chip reports the channel it picks through onBestChannelEvent.
     */
    public synchronized int scanForBestChannel(int numChansToScan, boolean continueMode) {
        if (V) Log.v(TAG, "scanForBestChannel: " + numChansToScan + ", " + continueMode);
        return scanForBestChannelNative(numChansToScan, continueMode);
    }

    public synchronized int abortScanForBestChannel() {
        return abortScanForBestChannelNative();
    }

    /**
     * All nine values go to native code in the order given. No argument is checked or reordered
     * here.
     */
    public synchronized int startAudioChirp(boolean multiChirp, int maxGain, int marker,
        int onDur, int offDur, int freq0, int freq1, int freq2, int freq3) {
        return startAudioChirpNative(multiChirp, maxGain, marker, onDur, offDur, freq0, freq1,
            freq2, freq3);
    }

    public synchronized int stopAudioChirp() {
        return stopAudioChirpNative();
    }

    /**
     * Read without the lock. It returns false until the first onStatusEvent arrives.
     */
    public boolean getRadioIsOn() {
        return mRadioIsOn;
    }

    /*
     * Event Notifications from Native Layer
     */

    private void onStatusEvent(boolean radioIsOn, boolean txPowerOn, int freq, int pwrLevel,
        boolean isMute) {
        if (V) Log.v(TAG, "onStatusEvent: on " + radioIsOn + ", power " + txPowerOn + ", "
            + freq + ", level " + pwrLevel + ", mute " + isMute);
        // Only the on/off flag is stored. txPowerOn, freq, pwrLevel and isMute reach callbacks but
        // no getter.
        mRadioIsOn = radioIsOn;
        // A callback that throws RemoteException is logged, and the rest still get the event.
        // finishBroadcast must follow so the next broadcast can begin.
        for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mCallbacks.getBroadcastItem(i).onStatusEvent(radioIsOn, txPowerOn, freq,
                    pwrLevel, isMute);
            } catch (RemoteException e) {
                Log.e(TAG, "onStatusEvent callback failed", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Answers scanForBestChannel. The channel is forwarded to callbacks only, not stored.
     */
    private void onBestChannelEvent(int freq) {
        if (V) Log.v(TAG, "onBestChannelEvent: " + freq);
        for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mCallbacks.getBroadcastItem(i).onBestChannelEvent(freq);
            } catch (RemoteException e) {
                Log.e(TAG, "onBestChannelEvent callback failed", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Interference reports are forwarded only. Which events the chip sends depends on the mask
     * given to setInterferenceNotif.
     */
    private void onInterferenceEvent(int interference) {
        if (V) Log.v(TAG, "onInterferenceEvent: " + interference);
        for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mCallbacks.getBroadcastItem(i).onInterferenceEvent(interference);
            } catch (RemoteException e) {
                Log.e(TAG, "onInterferenceEvent callback failed", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * These declarations must match the native registration by name and signature. Changing one
     * side alone breaks the link at load or first call.
     */
    private static native void classInitNative();

    private native int enableNative();

    private native int disableNative();

    private native int setTxPowerNative(boolean bOn);

    private native int setTxFrequencyNative(int freqMHzBy100);

    private native int setPwrLevelNative(int dbGain);

    private native int setAudioModeNative(int audioMode);

    private native int setVolumeNative(int volume);

    private native int setRegionNative(int region);

    private native int setBandwidthNative(int bw);

    private native int setPreemphasisNative(int preemph);

    private native int setAudioPathNative(int path);

    private native int muteAudioNative(int mute);

    private native int setInterferenceNotifNative(int notifBitmask);

    private native int scanForBestChannelNative(int numChansToScan, boolean continueMode);

    private native int abortScanForBestChannelNative();

    private native int startAudioChirpNative(boolean multiChirp, int maxGain, int marker,
        int onDur, int offDur, int freq0, int freq1, int freq2, int freq3);

    private native int stopAudioChirpNative();
}
