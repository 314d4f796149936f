/*
 * Serialized front for the FM receiver chip. Each command method takes the instance lock and
 * passes its arguments unchanged to a native method, returning that status as is. Results arrive
 * later through the private on...Event methods, which the Java code here never calls. Those events
 * store frequency, power, mute and audio mode in fields, then fan out to every registered
 * IFmReceiverCallback. The getters read those stored fields, so they show the chip's last report,
 * not the last command. The static initializer runs classInitNative before any instance method can
 * reach native code.
 */
package com.elberen.bt.service.fm;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

/**
 * Provides the FM receiver: each command goes to the FM chip, which answers with a status (0 for
 * success) and reports the radio's new state through the event methods below.
 */
public final class FmReceiverService {
    private static final String TAG = "FmReceiverService";

    private static final boolean V = true;

    /**
     * RemoteCallbackList handles its own locking and drops callbacks whose process has died. It is
     * package-private, so other classes in the package can reach it directly.
     */
    final RemoteCallbackList<IFmReceiverCallback> mCallbacks =
        new RemoteCallbackList<IFmReceiverCallback>();

    /* The radio's state as the chip last reported it. */
    private boolean mRadioIsOn;

    private boolean mIsMute;

    private int mFreq;

    private int mAudioMode;

    static {
        classInitNative();
    }

    public void registerCallback(IFmReceiverCallback cb) {
        // A null callback is ignored silently. The result of register is discarded, so callers
        // cannot tell whether it succeeded.
        if (cb != null)
            mCallbacks.register(cb);
    }

    public void unregisterCallback(IFmReceiverCallback cb) {
        if (cb != null)
            mCallbacks.unregister(cb);
    }

    /**
     * Synchronized like every command, so only one command reaches the native layer at a time. The
     * status is returned unchecked, and mRadioIsOn changes only when onStatusEvent reports it.
     */
    public synchronized int turnOnRadio(int functionalityMask, char[] clientPackagename) {
        if (V) Log.v(TAG, "turnOnRadio: " + functionalityMask);
        return turnOnRadioNative(functionalityMask, clientPackagename);
    }

    public synchronized int turnOffRadio() {
        if (V) Log.v(TAG, "turnOffRadio");
        return turnOffRadioNative();
    }

    public synchronized int cleanupFmService() {
        if (V) Log.v(TAG, "cleanupFmService");
        return cleanupNative();
    }

    /**
     * Example: tuneRadio(10000) returning 0 leaves getTunedFrequency() at its old value until an
     * onStatusEvent or onSeekCompleteEvent stores the new one.
     */
    public synchronized int tuneRadio(int freq) {
        if (V) Log.v(TAG, "tuneRadio: " + freq);
        return tuneRadioNative(freq);
    }

    /**
     * Asks the chip to report its status; the state arrives through onStatusEvent.
     */
    public synchronized int getStatus() {
        return getStatusNative();
    }

    public synchronized int muteAudio(boolean mute) {
        if (V) Log.v(TAG, "muteAudio: " + mute);
        return muteAudioNative(mute);
    }

    public synchronized int seekStation(int scanMode, int minSignalStrength) {
        if (V) Log.v(TAG, "seekStation: " + scanMode + ", " + minSignalStrength);
        return seekStationNative(scanMode, minSignalStrength);
    }

    /**
     * The log line omits minSignalStrength, but all four values still reach the native call.
     */
    public synchronized int seekRdsStation(int scanMode, int minSignalStrength, int rdsCondition,
        int rdsValue) {
        if (V) Log.v(TAG, "seekRdsStation: " + scanMode + ", " + rdsCondition + ", " + rdsValue);
        return seekRdsStationNative(scanMode, minSignalStrength, rdsCondition, rdsValue);
    }

    public synchronized int seekStationAbort() {
        return seekStationAbortNative();
    }

    public synchronized int seekStationCombo(int startFrequency, int endFrequency,
        int minSignalStrength, int scanDirection, int scanMethod, boolean multi_channel,
        int rdsType, int rdsTypeValue) {
        if (V) Log.v(TAG, "seekStationCombo: " + startFrequency + "-" + endFrequency + ", "
            + scanDirection);
        return seekStationComboNative(startFrequency, endFrequency, minSignalStrength,
            scanDirection, scanMethod, multi_channel, rdsType, rdsTypeValue);
    }

    public synchronized int setRdsMode(int rdsMode, int rdsFeatures, int afMode, int afThreshold) {
        return setRdsModeNative(rdsMode, rdsFeatures, afMode, afThreshold);
    }

    public synchronized int setAudioMode(int audioMode) {
        return setAudioModeNative(audioMode);
    }

    public synchronized int setAudioPath(int audioPath) {
        return setAudioPathNative(audioPath);
    }

    public synchronized int setStepSize(int stepSize) {
        return setStepSizeNative(stepSize);
    }

    public synchronized int setFMVolume(int volume) {
        return setFMVolumeNative(volume);
    }

    public synchronized int setSnrThreshold(int snrThreshold) {
        return setSnrThresholdNative(snrThreshold);
    }

    public synchronized int setWorldRegion(int worldRegion, int deemphasisTime) {
        return setWorldRegionNative(worldRegion, deemphasisTime);
    }

    public synchronized int estimateNoiseFloorLevel(int nflLevel) {
        return estimateNoiseFloorLevelNative(nflLevel);
    }

    public synchronized int setLiveAudioPolling(boolean liveAudioPolling, int signalPollInterval) {
        return setLiveAudioPollingNative(liveAudioPolling, signalPollInterval);
    }

    /**
     * None of these getters takes the lock. Each returns what the last event stored. Before any
     * event arrives they return the Java defaults, 0 and false.
     */
    public int getMonoStereoMode() {
        return mAudioMode;
    }

    public int getTunedFrequency() {
        return mFreq;
    }

    public boolean getIsMute() {
        return mIsMute;
    }

    public boolean getRadioIsOn() {
        return mRadioIsOn;
    }

    /*
     * Event Notifications from Native Layer
     */

    private void onStatusEvent(int freq, int rssi, int snr, boolean radioIsOn, boolean isMute) {
        // Unlike the commands, the event methods do not take the instance lock, so an event never
        // waits for a command in progress.
        if (V) Log.v(TAG, "onStatusEvent: " + freq + ", on " + radioIsOn + ", mute " + isMute);
        // The state is stored before the callbacks, so a callback that asks already sees it.
        mFreq = freq;
        mRadioIsOn = radioIsOn;
        mIsMute = isMute;
        // beginBroadcast returns the count, and the loop walks the indices down to 0. With three
        // callbacks it visits 2, 1, 0. A RemoteException from one callback is logged and the rest
        // still receive the event.
        for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mCallbacks.getBroadcastItem(i).onStatusEvent(freq, rssi, snr, radioIsOn, isMute);
            } catch (RemoteException e) {
                Log.e(TAG, "onStatusEvent callback failed", e);
            }
        }
        // Every beginBroadcast needs a matching finishBroadcast. Without it, the next broadcast on
        // this list throws IllegalStateException.
        mCallbacks.finishBroadcast();
    }

    private void onSeekCompleteEvent(int freq, int rssi, int snr, boolean seekSuccess) {
        if (V) Log.v(TAG, "onSeekCompleteEvent: " + freq + ", " + seekSuccess);
        // Only the frequency is updated here, and it is stored even when seekSuccess is false.
        // Power and mute stay as the last status event set them.
        mFreq = freq;
        for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mCallbacks.getBroadcastItem(i).onSeekCompleteEvent(freq, rssi, snr, seekSuccess);
            } catch (RemoteException e) {
                Log.e(TAG, "onSeekCompleteEvent callback failed", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    private void onAudioModeEvent(int audioMode) {
        // Cached so getMonoStereoMode can answer without asking the chip.
        mAudioMode = audioMode;
        for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mCallbacks.getBroadcastItem(i).onAudioModeEvent(audioMode);
            } catch (RemoteException e) {
                Log.e(TAG, "onAudioModeEvent callback failed", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Volume, noise floor, live quality and RDS mode events are only forwarded. No field keeps
     * them, so no getter reflects them.
     */
    private void onVolumeEvent(int status, int volume) {
        for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mCallbacks.getBroadcastItem(i).onVolumeEvent(status, volume);
            } catch (RemoteException e) {
                Log.e(TAG, "onVolumeEvent callback failed", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    private void onEstimateNoiseFloorLevelEvent(int nflLevel) {
        for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mCallbacks.getBroadcastItem(i).onEstimateNoiseFloorLevelEvent(nflLevel);
            } catch (RemoteException e) {
                Log.e(TAG, "onEstimateNoiseFloorLevelEvent callback failed", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    private void onLiveAudioQualityEvent(int rssi, int snr) {
        for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mCallbacks.getBroadcastItem(i).onLiveAudioQualityEvent(rssi, snr);
            } catch (RemoteException e) {
                Log.e(TAG, "onLiveAudioQualityEvent callback failed", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    private void onRdsModeEvent(int rdsMode, int alternateFreqHopEnabled) {
        for (int i = mCallbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mCallbacks.getBroadcastItem(i).onRdsModeEvent(rdsMode, alternateFreqHopEnabled);
            } catch (RemoteException e) {
                Log.e(TAG, "onRdsModeEvent callback failed", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Every native declaration must match the native side's registration by name and signature. A
     * rename or parameter change here needs the same change there.
     */
    private static native void classInitNative();

    private native int turnOnRadioNative(int functionalityMask, char[] clientPackagename);

    private native int turnOffRadioNative();

    private native int cleanupNative();

    private native int tuneRadioNative(int freq);

    private native int getStatusNative();

    private native int muteAudioNative(boolean mute);

    private native int seekStationNative(int scanMode, int minSignalStrength);

    private native int seekRdsStationNative(int scanMode, int minSignalStrength,
        int rdsCondition, int rdsValue);

    private native int seekStationAbortNative();

    private native int seekStationComboNative(int startFrequency, int endFrequency,
        int minSignalStrength, int scanDirection, int scanMethod, boolean multi_channel,
        int rdsType, int rdsTypeValue);

    private native int setRdsModeNative(int rdsMode, int rdsFeatures, int afMode,
        int afThreshold);

    private native int setAudioModeNative(int audioMode);

    private native int setAudioPathNative(int audioPath);

    private native int setStepSizeNative(int stepSize);

    private native int setFMVolumeNative(int volume);

    private native int setSnrThresholdNative(int snrThreshold);

    private native int setWorldRegionNative(int worldRegion, int deemphasisTime);

    private native int estimateNoiseFloorLevelNative(int nflLevel);

    private native int setLiveAudioPollingNative(boolean liveAudioPolling,
        int signalPollInterval);
}
