package com.elberen.bt.service.fm;

oneway interface IFmTransmitterCallback {
    void onStatusEvent(boolean radioIsOn, boolean txPowerOn, int freq, int pwrLevel, boolean isMute);
    void onBestChannelEvent(int freq);
    void onInterferenceEvent(int interference);
}
