package com.elberen.bt.service.fm;

import com.elberen.bt.service.fm.IFmTransmitterCallback;

interface IFmTransmitterService {
    void registerCallback(IFmTransmitterCallback callback);
    void unregisterCallback(IFmTransmitterCallback callback);
    int enableFmTransmitter();
    int disableFmTransmitter();
    int setTxPower(boolean bOn);
    int setTxFrequency(int freqMHzBy100);
    int setPwrLevel(int dbGain);
    int setAudioMode(int audioMode);
    int setVolume(int volume);
    int setRegion(int region);
    int setBandwidth(int bw);
    int setPreemphasis(int preemph);
    int setAudioPath(int path);
    int muteAudio(int mute);
    int setInterferenceNotif(int notifBitmask);
    int scanForBestChannel(int numChansToScan, boolean continueMode);
    int abortScanForBestChannel();
    int startAudioChirp(boolean multiChirp, int maxGain, int marker, int onDur, int offDur, int freq0, int freq1, int freq2, int freq3);
    int stopAudioChirp();
    boolean getRadioIsOn();
}
