package com.elberen.bt.service.fm;

oneway interface IFmReceiverCallback {
    void onStatusEvent(int freq, int rssi, int snr, boolean radioIsOn, boolean isMute);
    void onSeekCompleteEvent(int freq, int rssi, int snr, boolean seekSuccess);
    void onAudioModeEvent(int audioMode);
    void onVolumeEvent(int status, int volume);
    void onEstimateNoiseFloorLevelEvent(int nflLevel);
    void onLiveAudioQualityEvent(int rssi, int snr);
    void onRdsModeEvent(int rdsMode, int alternateFreqHopEnabled);
}
