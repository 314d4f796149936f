/*
 * Gives bound clients one FM receiver control interface by handing out a binder stub that forwards
 * each call to a receiver service looked up by name. Every bind returns the same stub, so all
 * clients share it. The stub looks up its backend once, when it is built. If that lookup yields
 * null, calls are answered on the spot with fixed fallback values and never reach the backend.
 * Most forwarding methods are synchronized on the stub, so those calls run one at a time.
 */
package com.elberen.bt.app.system;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.fm.FmReceiverService;
import com.elberen.bt.service.fm.FmServiceManager;
import com.elberen.bt.service.fm.IFmReceiverCallback;
import com.elberen.bt.service.fm.IFmReceiverService;

public class FmService extends Service {
    private static final boolean D = true;
    public static final String TAG = "FMAppService";

    /**
     * The stub is built during field initialization, so the backend lookup runs when this service
     * object is created, before any client binds.
     */
    private final FmReceiverServiceStub mBinder = new FmReceiverServiceStub(this);
    
    @Override    
    public IBinder onBind(Intent intent) {
        // D is a compile-time constant, so with it set to false the compiler drops this logging.
        if (D) Log.d(TAG, "Binding service...");
        // Every bind gets this same instance, so callbacks and state are shared across all bound
        // clients.
        return mBinder;
    }
 
    // Internal service stub
    private static final class FmReceiverServiceStub extends IFmReceiverService.Stub {
        private static final String TAG = "FmReceiverService";
        /**
         * The context is stored here but none of the shown methods read it.
         */
        private final Context mContext;
        /**
         * Assigned only in the constructor, so a null lookup result lasts for the stub's whole
         * lifetime.
         */
        private FmReceiverService mSvc;
       
        public FmReceiverServiceStub(Context context) {
            mContext = context;
            // The cast is checked here, so if the name resolves to an object of another type the
            // constructor throws ClassCastException while the outer service is being created.
            mSvc = (FmReceiverService) FmServiceManager
                .getService("bluetooth_fm_receiver_service");
        }
 
        public synchronized void registerCallback(IFmReceiverCallback cb) throws RemoteException {
            // With no backend, callback registration is silently ignored and clients get no
            // notifications.
            if (mSvc != null) {
            mSvc.registerCallback(cb);
            }
        }
 
        public synchronized void unregisterCallback(IFmReceiverCallback cb) throws RemoteException {
            if (mSvc != null) {
            mSvc.unregisterCallback(cb);
            }
        }
 
        public synchronized int turnOnRadio (int functionalityMask, char[] clientPackagename) {
            // When no backend was found, the call returns the literal 2 instead of forwarding.
            // Most int methods below share this fallback.
            return mSvc == null ? 2 : mSvc.turnOnRadio(functionalityMask, clientPackagename);
        }
        public synchronized int turnOffRadio () {
            return mSvc == null ? 2 : mSvc.turnOffRadio();
        }
        public synchronized int cleanupFmService () {
            return mSvc == null ? 2 : mSvc.cleanupFmService();
        }
        public synchronized int tuneRadio (int freq) {
            return mSvc == null ? 2 : mSvc.tuneRadio(freq);
        }
        public synchronized int getStatus (){
            // The no-backend fallback here is 3, unlike the 2 used by most other methods, so
            // callers checking for a missing backend must allow for both values.
            return mSvc == null ? 3 : mSvc.getStatus();
        }
        public synchronized int muteAudio (boolean mute){
            return mSvc == null ? 3 : mSvc.muteAudio(mute);
        }
        public synchronized int seekStation (int scanMode, int minSignalStrength){
            return mSvc == null ? 2 : mSvc.seekStation(scanMode, minSignalStrength);
        }
        public synchronized int seekRdsStation (int scanMode, int minSignalStrength, int rdsCondition, int rdsValue){
            return mSvc == null ? 2 : mSvc.seekRdsStation(scanMode, minSignalStrength, rdsCondition, rdsValue);
        }
        public synchronized int seekStationAbort(){
            return mSvc == null ? 2 : mSvc.seekStationAbort();
        }
        public synchronized int seekStationCombo(int startFrequency, int endFrequency, int minSignalStrength, int scanDirection, int scanMethod,
                boolean multi_channel, int rdsType, int rdsTypeValue){
            return mSvc == null ? 2 : mSvc.seekStationCombo(startFrequency, endFrequency, minSignalStrength, scanDirection, scanMethod,
                    multi_channel, rdsType, rdsTypeValue);
        }
        public synchronized int setRdsMode (int rdsMode, int rdsFeatures, int afMode, int afThreshold){
            return mSvc == null ? 2 : mSvc.setRdsMode(rdsMode, rdsFeatures, afMode, afThreshold);
        }
        public synchronized int setAudioMode (int audioMode){
            return mSvc == null ? 2 : mSvc.setAudioMode(audioMode);
        }
        public synchronized int setAudioPath (int audioPath){
            return mSvc == null ? 2 : mSvc.setAudioPath(audioPath);
        }
        public synchronized int setStepSize (int stepSize){
            return mSvc == null ? 2 : mSvc.setStepSize(stepSize);
        }
        public synchronized int setFMVolume (int volume){
            return mSvc == null ? 2 : mSvc.setFMVolume(volume);
        }
        public synchronized int setSnrThreshold (int snrThreshold){
            return mSvc == null ? 2 : mSvc.setSnrThreshold(snrThreshold);
        }
        public synchronized int setWorldRegion (int worldRegion, int deemphasisTime){
            return mSvc == null ? 2 : mSvc.setWorldRegion(worldRegion, deemphasisTime);
        }
        public synchronized int estimateNoiseFloorLevel (int nflLevel) throws RemoteException{
            return mSvc == null ? 2 : mSvc.estimateNoiseFloorLevel(nflLevel);
        }
        public synchronized int setLiveAudioPolling (boolean liveAudioPolling, int signalPollInterval) throws RemoteException{
            return mSvc == null ? 2 : mSvc.setLiveAudioPolling(liveAudioPolling, signalPollInterval);
        }

        public synchronized int getMonoStereoMode () throws RemoteException{
            return mSvc == null ? 2 : mSvc.getMonoStereoMode();
        }

        public synchronized int getTunedFrequency () throws RemoteException{
            return mSvc == null ? 2 : mSvc.getTunedFrequency();
        }

        public synchronized boolean getIsMute () throws RemoteException{
            // A missing backend reports the radio as not muted.
            return mSvc == null ? false : mSvc.getIsMute();
        }

        public void init() throws RemoteException{
        }

        public boolean getRadioIsOn() throws RemoteException {
            // A missing backend reports the radio as off. This method is not synchronized, so it
            // does not wait for any other forwarded call to finish.
            return mSvc == null ? false : mSvc.getRadioIsOn();
        }
    }
    
}
