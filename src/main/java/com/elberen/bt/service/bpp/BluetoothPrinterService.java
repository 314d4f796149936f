/*
 * Exposes Bluetooth printing to clients through a binder stub: each entry point checks the
 * caller's Bluetooth permission, then forwards to native methods. start and stop own a
 * BluetoothPrinterEventLoop thread, which exists only while the service is started and takes
 * client callback registrations. The print methods share one path: reject an empty path, confine
 * files to shared storage, have PrintManager create a job, enable the native layer, record the job
 * as current, then issue the native print. Start and stop are reported to a single
 * IServiceStateListener, and print calls return a job id, or -1 on failure.
 */
package com.elberen.bt.service.bpp;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.IBtService;
import com.elberen.bt.service.framework.IServiceStateListener;

import java.io.File;
import java.io.IOException;

/**
 * System service for the Bluetooth Printer profiles.
 */
public final class BluetoothPrinterService extends IBluetoothPrinterService.Stub implements IBtService {
  /**
   * Gates the detailed debug logging in the print, abort and response methods; start, stop and the
   * constructor log regardless of it.
   */
  private static final boolean D = true;

  private static final String TAG = "BluetoothPrinterService";

  //Whether or not the service is currently running
  protected boolean          mIsStarted = false;

  //Event loop thread
  private BluetoothPrinterEventLoop  mThread;

  //Main Android context
  private Context mContext;

  //As soon as the service is created this initializes the native layer.
  public BluetoothPrinterService(Context context, boolean create_thread)
  {
      Log.d(TAG, "Initialize Bluetooth Printer Service");
      mContext = context; 
      // Native initialization happens at construction, not in start, so it runs once per instance
      // whether or not start is ever called.
      Native_InitBluetoothPrinter();
  }
  
  /**
   * Gets the name of the service
   */
  public String getName() {
      return "bluetooth_print";
  }

  /**
   * Initializes the service.
   */
  public void init() {
  }
  
  /**
   * Finishes the service.
   */
  public void finish() {
  }
  
  /**
   * Starts the service.
   */
  public synchronized void start() {
      // Start and stop require BLUETOOTH_ADMIN, while the client methods below require only
      // BLUETOOTH.
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN, "Need BLUETOOTH permission");
      // A repeated start changes nothing and fires no listener event.
      if (mIsStarted) {
          Log.d(TAG, "start() called, but service already running.Ignoring...");
      } else {
          Log.d(TAG, "Enabling Bpp Service...");
          
          // A loop is created only when none exists; stop nulls the field, so a start after stop
          // gets a fresh thread rather than reusing the interrupted one.
          if (mThread == null) {
              Log.d(TAG, "Starting BluetoothPrinterEventLoop...");
              mThread = new BluetoothPrinterEventLoop(mContext, this);
              mThread.start();
          }
          // The flag is set before the event because onStateChangeEvent reads mIsStarted, not its
          // argument, to choose onStart.
          mIsStarted = true;

          onStateChangeEvent(true);
      }
  }

  /**
   * Stops the service.
   */
  public synchronized void stop() {
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN, "Need BLUETOOTH_ADMIN permission");
      if (!mIsStarted) {
          Log.d(TAG, "stop() called, but service already disabled. Ignoring...");
      } else {
          Log.d(TAG, "Disabling Bpp Service...");
          
          if (mThread != null) {
              Log.d(TAG, "Stopping BluetoothPrinterEventLoop...");
              // The loop is interrupted and dropped, not joined, so it may still be finishing when
              // stop returns; from here on register and unregister return false.
              mThread.interrupt();
              mThread = null;
          }
          // Cleared before the event, so the listener receives onStop even though true is passed.
          mIsStarted = false;
          onStateChangeEvent(true);
      }
  }


  /**
   * Registers a callback for Bpp events
   * @param cb the callback
   * @return the result of the registration, or false if the service is not started
   */
  public synchronized boolean registerClientCallback(IBluetoothPrinterCallback cb) throws RemoteException {
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");
      // With no loop, that is before start or after stop, registration is refused with false
      // rather than kept for later.
      return mThread != null ? mThread.registerClientCallback(cb) : false;
  }
  
  /**
   * Unregisters a callback for Bpp events
   * @param cb the callback
   * @return the result of the unregistration, or false if the service is not started
   */
  public synchronized boolean unregisterClientCallback(IBluetoothPrinterCallback cb)  throws RemoteException {
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");
      // Same rule as registration: false whenever no loop exists.
      return mThread != null ? mThread.unregisterClientCallback(cb) : false;
  }

  /**
   * Enables the Bpp service
   */
  public synchronized void enable() throws RemoteException {
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");

      // Catches Exception only, so an Error from the native call, such as UnsatisfiedLinkError,
      // passes through unwrapped; the print methods catch Throwable around their call to this
      // method.
      try {
          Native_BluetoothPrinterEnable();
      } catch (Exception e) {
          e.printStackTrace();
          throw new IllegalStateException("Bpp enable failed", e);
      }
  }

  /**
   * Disables the Bpp service
   */
  public synchronized void disable() throws RemoteException {
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");
      
      // Unlike enable, failures here are logged and swallowed, so the caller cannot tell whether
      // disabling worked.
      try {
          Native_BluetoothPrinterDisable();
          
      } catch (Throwable t) {
          Log.e(TAG, "disable", t);
      }
  }
 

 /**
   * Gets the service capabilities supported by the remote device
   */
  public void getCapabilities(String bluetoothAddress) throws RemoteException {
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");

      // An IllegalStateException from enable is caught here as well, so a failed enable or
      // capability query reaches only the log and the method returns normally.
      try {
          Log.d(TAG, "getCapabilities(" + bluetoothAddress + ")");
          // ensure enabled 
          enable();
          Native_BluetoothPrinterGetCapabilities(bluetoothAddress);

      } catch (Throwable t) {
          Log.e(TAG, "getCapabilities", t);
      }
  }

  /**
   * Prints to a bluetooth printer.
   * @fileName - Absolute path to the file to be printed 
   */
  public long printAny(String bluetoothAddress, String fileName, int fileFormat, IBluetoothPrinterTaskCallback cb) throws RemoteException {

      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");
      // An empty path is rejected before a job is created, so no job id is drawn and the current
      // job is left as it was.
      if ((fileName == null) || (fileName.length() == 0)) {
          Log.e(TAG, "printAny(): filepath not set");
          return -1;
      }
      // Runs outside the try below, so a SecurityException reaches the caller instead of becoming
      // a -1 return.
      enforceSharedStorage(fileName);

      // This overload fills service mask 0, an empty header and no BIP, BPP or resolver values.
      PrintJob currentJob = PrintManager.createJob(bluetoothAddress, fileName, fileFormat, cb);
      currentJob.setStartState();

      if (D) Log.d(TAG, "printAny(" + currentJob.mJobId + "," + currentJob.mBluetoothAddress + ", 0x" + 
              Integer.toHexString(currentJob.mServiceMask) + "," + 
              currentJob.mFileFormat + "," +
              currentJob.mHeader + "," + 
              currentJob.mName + "," + 
              "" + currentJob.mBipParams + "," + 
              "" + currentJob.mBppParams + ")");

      // If enable throws, setCurrentJob is never reached and the previous current job stays; if
      // the native call throws, this job has already become current and remains so with state 4.
      try {
          // ensure BPP is enabled 
          enable();
          PrintManager.setCurrentJob(currentJob);
          Native_BluetoothPrinterPrintAny(currentJob.mBluetoothAddress, currentJob.mName, currentJob.mFileFormat);
      } catch (Throwable t) {
          Log.e(TAG, "printAny", t);
          currentJob.mPrintState = 4;
          // -1 is the failure value shared by every print method; successful ids come from
          // PrintManager's counter.
          return -1;
      } 

      return currentJob.mJobId;
  }
  
  /**
   * Prints to a bluetooth printer over OPP.
   * @fileName - Absolute path to the file to be printed 
   */
  public long printOpp(String bluetoothAddress, String fileName, int fileFormat, IBluetoothPrinterTaskCallback cb) throws RemoteException {

      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");
      if ((fileName == null) || (fileName.length() == 0)) {
          Log.e(TAG, "printOpp(): filepath not set");
          return -1;
      }
      enforceSharedStorage(fileName);

      PrintJob currentJob = PrintManager.createJob(bluetoothAddress, fileName, fileFormat, cb);
      currentJob.setStartState();

      if (D) Log.d(TAG, "printOpp(" + currentJob.mJobId + "," + currentJob.mBluetoothAddress + ", 0x" + 
              Integer.toHexString(currentJob.mServiceMask) + "," + 
              currentJob.mFileFormat + "," +
              currentJob.mHeader + "," + 
              currentJob.mName + "," + 
              "" + currentJob.mBipParams + "," + 
              "" + currentJob.mBppParams + ")");

      try {
          // ensure BPP is enabled 
          enable();
          PrintManager.setCurrentJob(currentJob);
          // Follows printAny step for step; only this native call differs.
          Native_BluetoothPrinterPrintOpp(currentJob.mBluetoothAddress, currentJob.mName, currentJob.mFileFormat);
      } catch (Throwable t) {
         Log.e(TAG, "printOpp", t);
         currentJob.mPrintState = 4;
         return -1;
      } 

      return currentJob.mJobId;
  }
  
  /**
  * Prints to a bluetooth printer over BPP.
  */
  public long printBpp(String bluetoothAddress, String fileName, 
	                   BppParameters bppParams, IBluetoothPrinterTaskCallback cb)  throws RemoteException {

     mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");
     if ((fileName == null) || (fileName.length() == 0)) {
         Log.e(TAG, "printBpp(): filepath not set");
         return -1;
     }
     enforceSharedStorage(fileName);

     // This overload keeps bppParams but sets file format 0 and service mask 0; the native call
     // receives the parameters as a plain Object.
     PrintJob currentJob = PrintManager.createJob(bluetoothAddress, fileName, bppParams, cb);
     currentJob.setStartState();

     if (D) Log.d(TAG, "printBpp(" + currentJob.mJobId + "," + currentJob.mBluetoothAddress + ", 0x" + 
             Integer.toHexString(currentJob.mServiceMask) + "," + 
             currentJob.mFileFormat + "," +
             currentJob.mHeader + "," + 
             currentJob.mName + "," + 
             "" + currentJob.mBipParams + "," + 
             "" + currentJob.mBppParams + ")");

     try {
         // ensure BPP is enabled 
         enable();
         PrintManager.setCurrentJob(currentJob);
         Native_BluetoothPrinterPrintBpp(currentJob.mBluetoothAddress, currentJob.mName, currentJob.mBppParams);
     } catch (Throwable t) {
         Log.e(TAG, "printBpp", t);
         currentJob.mPrintState = 4;
         return -1;
     } 
        
     return currentJob.mJobId;

  }
  
  /**
   * Prints an image to a bluetooth printer over BIP. 
   * @filePath - Absolute path to the picture to be printed 
   */
  public long printBip(String bluetoothAddress, String filePath, IBluetoothPrinterTaskCallback cb) throws RemoteException {

      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");
      if ((filePath == null) || (filePath.length() == 0)) {
          Log.e(TAG, "printBip(): filepath not set");
          return -1;
      }
      enforceSharedStorage(filePath);
      // Format 0 is passed explicitly; the native BIP call below receives neither a format nor
      // parameters, only the address and path.
      PrintJob currentJob = PrintManager.createJob(bluetoothAddress, filePath, 0, cb);
      currentJob.setStartState();

      if (D) Log.d(TAG, "printBip(" + currentJob.mJobId + "," + currentJob.mBluetoothAddress + ", 0x" + 
              Integer.toHexString(currentJob.mServiceMask) + "," + 
              currentJob.mFileFormat + "," +
              currentJob.mHeader + "," + 
              currentJob.mName + "," + 
              "" + currentJob.mBipParams + "," + 
              "" + currentJob.mBppParams + ")");
      try {
          // ensure BPP is enabled 
          enable();
          PrintManager.setCurrentJob(currentJob);
          Native_BluetoothPrinterPrintBip(currentJob.mBluetoothAddress, currentJob.mName);
      } catch (Throwable t) {
         Log.e(TAG, "printBip", t);
         currentJob.mPrintState = 4;
         return -1;
      } 
      return currentJob.mJobId;
   }

  /**
   * Prints a picture or text to a bluetooth printer. 
   * @param fileName Absolute path to the picture or text to be printed 
   * @return the id of the created print job, or -1 if it was not started
   */
   public long print(String bluetoothAddress, int serviceMask, int format, String headerPath, 
		             String fileName, BipParameters bipParams, 
           BppParameters bppParams, BppObjectResolver objectResolver, IBluetoothPrinterTaskCallback cb) throws RemoteException {

       mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");
       if ((fileName == null) || (fileName.length() == 0)) {
           Log.e(TAG, "print(): filepath not set");
           return -1;
       }
       enforceSharedStorage(fileName);
       // The header path is confined too; a null or empty header passes because
       // enforceSharedStorage skips such paths.
       enforceSharedStorage(headerPath);

       // The only overload carrying a service mask, BIP parameters and an object resolver; the
       // resolver is stored in the job but not passed to the native call.
       PrintJob currentJob = PrintManager.createJob(bluetoothAddress, serviceMask, format, headerPath, fileName, bipParams, bppParams, objectResolver, cb);
       currentJob.setStartState();

       if (D) Log.d(TAG, "print(" + currentJob.mJobId + "," + currentJob.mBluetoothAddress + ", 0x" + 
               Integer.toHexString(currentJob.mServiceMask) + "," + 
               currentJob.mFileFormat + "," +
               currentJob.mHeader + "," + 
               currentJob.mName + "," + 
               "" + currentJob.mBipParams + "," + 
               "" + currentJob.mBppParams + ")");
       try {
           // ensure BPP is enabled 
           enable();
           PrintManager.setCurrentJob(currentJob);
           Native_BluetoothPrinterPrint(currentJob.mBluetoothAddress, currentJob.mServiceMask, currentJob.mFileFormat, 
        		                        currentJob.mHeader, currentJob.mName, currentJob.mBipParams, 
        		                        currentJob.mBppParams);
       } catch (Throwable t) {
           Log.e(TAG, "print", t);
           currentJob.mPrintState = 4;
           return -1;
       }
       return currentJob.mJobId;
   }
  /**
   * Cancels the current print job. 
   */
  public void abort() throws RemoteException {
      if (D) Log.d(TAG, "abort");
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");

      try {
          // The native abort runs first; if it throws, the catch skips the marking below and the
          // job keeps its state.
          Native_BluetoothPrinterAbort();

          // mark the current job as canceled
          PrintJob currentJob = PrintManager.getCurrentJob();
          if (currentJob != null) {
              // Only the state changes; the job remains PrintManager's current job.
              currentJob.mPrintState = 4;
          }
      } catch (Throwable t) {
          Log.e(TAG, "abort", t);
      } 
  }

  /**
   * Sends the OBEX authentication response
   */
  public void obexAuthenticationResponse(String consumerKey, String userId) throws RemoteException {
      // Only userId is logged; consumerKey goes to the native layer without being written to the
      // log.
      if (D) Log.d(TAG, "obexAuthenticationResponse(" + userId + ")");
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");

      try {
          Native_BluetoothPrinterObexAuthenticationResponse(consumerKey, userId);
      } catch (Throwable t) {
          Log.e(TAG, "obexAuthenticationResponse", t);
      } 
  }

  /**
   * Cancels the Bpp status request
   */
  public void cancelBppStatus() throws RemoteException {
      if (D) Log.d(TAG, "cancelBppStatus");
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");

      // Like the other response methods, a native failure is logged and swallowed rather than
      // reported to the caller.
      try {
          Native_BluetoothPrinterCancelBppStatus();
      } catch (Throwable t) {
          Log.e(TAG, "cancelBppStatus", t);
      } 
  }

  /**
   * Bpp request payload ref object
   */
  public void refObjectResponse(String imageHandle) throws RemoteException {
      if (D) Log.d(TAG, "refObjectResponse(" + imageHandle + ")");
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");

      try {
          Native_BluetoothPrinterRefObjectResponse(imageHandle);
      } catch (Throwable t) {
          Log.e(TAG, "refObjectResponse", t);
      } 
  }

  /**
   * Responds to a partial image request
   */
  public void partialImageResponse(String imageHandle) throws RemoteException {
      if (D) Log.d(TAG, "partialImageResponse(" + imageHandle + ")");
      mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH, "Need BLUETOOTH permission");

      try {
          Native_BluetoothPrinterPartialImageResponse(imageHandle);
      } catch (Throwable t) {
          Log.e(TAG, "partialImageResponse", t);
      } 
  }

  /**
   * Refuses a file outside the shared storage: the service reads the file for its caller, so it
   * must not reach files of its own or of other apps. An empty path names no file.
   */
  private static void enforceSharedStorage(String path) {
      // Null or empty passes so that optional paths, such as print's header, can be checked
      // unconditionally.
      if ((path == null) || (path.length() == 0)) return;
      try {
          // The trailing separator keeps a sibling directory from matching: with a root of
          // /sdcard/, the path /sdcardx/a fails the prefix test.
          String root = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator;
          // Canonical resolution removes '..' and follows symbolic links before the prefix test,
          // so with that root /sdcard/../data/x becomes /data/x and is refused.
          if (new File(path).getCanonicalPath().startsWith(root)) return;
      } catch (IOException e) {
          // a path that cannot be resolved is refused below
      }
      // Reached for a path outside the root and for any path whose resolution threw IOException.
      throw new SecurityException("Not in shared storage: " + path);
  }

  private native void Native_InitBluetoothPrinter();

  private native void Native_BluetoothPrinterEnable();
  private native void Native_BluetoothPrinterDisable();
  private native void Native_BluetoothPrinterGetCapabilities(String bluetoothAddress);

  private native void Native_BluetoothPrinterPrintAny(String bluetoothAddress, String fileName, int fileFormat);
  private native void Native_BluetoothPrinterPrintOpp(String bluetoothAddress, String fileName, int fileFormat);
  private native void Native_BluetoothPrinterPrintBpp(String bluetoothAddress, String fileName, Object bppParams);
  private native void Native_BluetoothPrinterPrintBip(String bluetoothAddress, String imagePath);
private native void Native_BluetoothPrinterPrint(String bluetoothAddress, int serviceMask, int format, 
		                         String headerPath, String fileName, Object bipParams, Object bppParams); 

  private native void Native_BluetoothPrinterAbort();
  native void Native_BluetoothPrinterCancelBppStatus();
  private native void Native_BluetoothPrinterObexAuthenticationResponse(String consumerKey, String userId);
  private native void Native_BluetoothPrinterPartialImageResponse(String destHandle);
  native void Native_BluetoothPrinterRefObjectResponse(String destHandle);

  /**
   * A single listener slot; setStateListener replaces whatever was there.
   */
  protected  IServiceStateListener mListener;

  public synchronized void setStateListener(IServiceStateListener listener) {
    mListener = listener;
  }

  public synchronized void removeStateListener(IServiceStateListener listener) {
    // Clears the slot whatever listener is passed in.
    mListener = null;
  }

  /**
   * Chooses onStart or onStop from mIsStarted, not from the argument; since start and stop call it
   * from their synchronized bodies, the listener runs while this object's lock is held.
   */
  public synchronized void onStateChangeEvent(boolean started) {
    if (mListener != null) {
      if (mIsStarted) {
        mListener.onStart();
      } else {
        mListener.onStop();
      }
    }
  }

}
