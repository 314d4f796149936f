package com.elberen.bt.service.fm;

import com.elberen.bt.service.fm.IFmReceiverCallback;

interface IFmReceiverService {
    void registerCallback(IFmReceiverCallback cb);
    void unregisterCallback(IFmReceiverCallback cb);
    int turnOnRadio(int functionalityMask, in char[] clientPackagename);
    int turnOffRadio();
    int cleanupFmService();
    int tuneRadio(int freq);
    int getStatus();
    int muteAudio(boolean mute);
    int seekStation(int scanMode, int minSignalStrength);
    int seekRdsStation(int scanMode, int minSignalStrength, int rdsCondition, int rdsValue);
    int seekStationAbort();
    int seekStationCombo(int startFrequency, int endFrequency, int minSignalStrength, int scanDirection, int scanMethod,
            boolean multi_channel, int rdsType, int rdsTypeValue);
    int setRdsMode(int rdsMode, int rdsFeatures, int afMode, int afThreshold);
    int setAudioMode(int audioMode);
    int setAudioPath(int audioPath);
    int setStepSize(int stepSize);
    int setFMVolume(int volume);
    int setSnrThreshold(int snrThreshold);
    int setWorldRegion(int worldRegion, int deemphasisTime);
    int estimateNoiseFloorLevel(int nflLevel);
    int setLiveAudioPolling(boolean liveAudioPolling, int signalPollInterval);
    int getMonoStereoMode();
    int getTunedFrequency();
    boolean getIsMute();
    void init();
    boolean getRadioIsOn();
}
