/*
 * Exposes FM transmitter control to bound clients by wrapping a transmitter service that
 * FmServiceManager looks up by name. Every binder client gets the same stub object, which is
 * created once with this Service as its context. Each stub method passes its arguments unchanged
 * to the looked-up service and serializes calls on the stub's own lock. When the lookup found
 * nothing, each method falls back to a fixed result instead. Client callbacks are handed straight
 * through, so the underlying service, not this class, keeps track of them.
 */
package com.elberen.bt.app.system;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.fm.FmServiceManager;
import com.elberen.bt.service.fm.FmTransmitterService;
import com.elberen.bt.service.fm.IFmTransmitterCallback;
import com.elberen.bt.service.fm.IFmTransmitterService;

public class FmTxService extends Service {
    /**
     * Built during field initialization, so the service lookup runs once per Service instance,
     * before any onBind call. If that lookup fails, it is never retried.
     */
    private final FmTransmitterServiceStub mBinder = new FmTransmitterServiceStub(this);
    
    @Override
    public IBinder onBind(Intent intent) {
    	Log.d("FMTXAppService", "Binding service...");        
    	FmTransmitterServiceStub b = null;
        try {
            // All clients receive this single instance, so its synchronized methods serialize
            // calls coming from every client and binder thread together.
            b = mBinder;
        } catch (Throwable t) {
            Log.e("FMTXAppService", "Unable to enable FmReceiver Service: ", t);
        }
    	return b;
    }
   
    private class FmTransmitterServiceStub extends IFmTransmitterService.Stub {
        /**
         * Stays null when the lookup found nothing, and it is never reassigned after construction.
         * Every method checks it before forwarding.
         */
        private FmTransmitterService mSvc;
        private final Context mContext;
        public FmTransmitterServiceStub(Context context) {
        	// The lookup result is cast, so an object of another type registered under this name
        	// would throw ClassCastException while the stub, and therefore the Service, is being
        	// constructed.
        	mSvc = (FmTransmitterService) FmServiceManager.getService("bluetooth_fm_transmitter_service");    
            mContext = context;
        }        
        /**
         * Without the underlying service, the callback is dropped silently. The client then
         * receives no events and gets no error.
         */
        public synchronized void registerCallback(IFmTransmitterCallback callback)
                throws RemoteException {
            if(mSvc != null) {
                mSvc.registerCallback(callback);
            }
            
        }
        
        /**
         * Mirrors registerCallback. Without the service this does nothing, which matches the fact
         * that nothing could have been registered.
         */
        public synchronized void unregisterCallback(IFmTransmitterCallback callback)
                throws RemoteException {
            if(mSvc != null) {
                mSvc.unregisterCallback(callback);
            }            
        }
        
        // Each call below returns 5 when the underlying service is unavailable.
        public synchronized int enableFmTransmitter()
        {
            return (mSvc == null) ? 5: mSvc.enableFmTransmitter();
        }
        public synchronized int disableFmTransmitter()
        {
            return (mSvc == null) ? 5: mSvc.disableFmTransmitter();
        }
        public synchronized int setTxPower(final boolean bOn)
        {
            return (mSvc == null) ? 5: mSvc.setTxPower(bOn);
        }
        public synchronized int setTxFrequency(final int freqMHzBy100) 
        {
            return (mSvc == null) ? 5 : mSvc.setTxFrequency(freqMHzBy100);
        }
        public synchronized int setPwrLevel(final int dbGain) 
        {
            return (mSvc == null) ? 5: mSvc.setPwrLevel(dbGain);
        }
        public synchronized int setAudioMode(int audioMode)
        {
            return (mSvc == null) ? 5: mSvc.setAudioMode(audioMode);    
        }

        public synchronized int setVolume(int volume)
        {
            return (mSvc == null) ? 5: mSvc.setVolume(volume);
        }
        public synchronized int setRegion(int region)
        {
            return (mSvc == null) ? 5: mSvc.setRegion(region);
        }
        public synchronized int setBandwidth(int bw)
        {
            return (mSvc == null) ? 5: mSvc.setBandwidth(bw);
        }
        public synchronized int setPreemphasis(int preemph)
        {
            return (mSvc == null) ? 5: mSvc.setPreemphasis(preemph);
        }   
        public synchronized int setAudioPath(int path)
        {
            return (mSvc == null) ? 5: mSvc.setAudioPath(path);
        }   
        public synchronized int muteAudio(int mute)
        {
            return (mSvc == null) ? 5: mSvc.muteAudio(mute);
        }     
        public synchronized int setInterferenceNotif(int notifBitmask)
        {
            return (mSvc == null) ? 5: mSvc.setInterferenceNotif(notifBitmask);
        }
        public synchronized int scanForBestChannel(int numChansToScan, boolean continueMode)
        {
            return (mSvc == null) ? 5: mSvc.scanForBestChannel(numChansToScan, continueMode);
        }
        public synchronized int abortScanForBestChannel()
        {
            return (mSvc == null) ? 5: mSvc.abortScanForBestChannel();
        }
        /**
         * All nine arguments are forwarded in the same order without any range checks here. The
         * same goes for the frequency, gain and bitmask values in the methods above.
         */
        public synchronized int startAudioChirp(final boolean multiChirp,int maxGain,int marker,int onDur, int offDur, int freq0, int freq1,int freq2, int freq3 	)
        {
            return (mSvc == null) ? 5: mSvc.startAudioChirp(multiChirp,maxGain,marker,onDur,offDur,freq0,freq1,freq2,freq3);
        }
        public synchronized int stopAudioChirp()
        {
            return (mSvc == null) ? 5: mSvc.stopAudioChirp();
        }
        
        /**
         * Not synchronized, so it can run at the same time as another client's call. It reports
         * false when the service is missing.
         */
        public boolean getRadioIsOn() throws RemoteException {
            return (mSvc == null) ? false: mSvc.getRadioIsOn();
        }
    }    
}
