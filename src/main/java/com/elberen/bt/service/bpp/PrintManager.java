/*
 * Holds process-wide print job state: an id counter and the one job currently in progress, both
 * static and guarded by the class lock. The service creates a job through a createJob overload,
 * which draws a fresh id, and then records it with setCurrentJob.
 */
package com.elberen.bt.service.bpp;

import android.util.Log;

/**
 * Provides access to PrintJob objects for print tasks. 
 */
class PrintManager {

  private static PrintJob mCurrentJob = null;
  /**
   * Seeded once, at class load, with the current time in milliseconds, then advanced by one per
   * job.
   */
  private static long mIncrementalJobIndex = System.currentTimeMillis();

  private static final String TAG="PrintManager";

  static synchronized long createJobId() {
    // Post-increment returns the current value and then advances it, e.g. seeded at 5000 the first
    // jobs get 5000 and 5001; the lock keeps concurrent creators from sharing an id.
    return mIncrementalJobIndex++;
  }

  static PrintJob createJob(String bluetoothAddress, int serviceMask, int fileFormat, String header,
                     String fileName, BipParameters bipParams, BppParameters bppParams, BppObjectResolver objectResolver,
                     IBluetoothPrinterTaskCallback cb) {
    return new PrintJob(createJobId(), bluetoothAddress, serviceMask, fileFormat, header, fileName, bipParams, bppParams, objectResolver, cb);
  }

  static PrintJob createJob(String bluetoothAddress, String fileName, int fileFormat,
                              IBluetoothPrinterTaskCallback cb) {
    return new PrintJob(createJobId(), bluetoothAddress, 0, fileFormat, "", fileName, null, null, null, cb);
  }

  static PrintJob createJob(String bluetoothAddress, String fileName, 
  		                  BppParameters bppParams, IBluetoothPrinterTaskCallback cb) {
      return new PrintJob(createJobId(), bluetoothAddress, 0, 0, "", fileName, null, bppParams, null, cb);
  }

  static synchronized void setCurrentJob(PrintJob currentJob) {
      // A null job is ignored; a running job is replaced rather than queued, with only a warning
      // logged.
      if (currentJob != null) {
          if (mCurrentJob != null) {
              Log.w(TAG,"WARNING: Attempting to start a new job with jobId " +
                      currentJob.mJobId + " when an existing job " + mCurrentJob.mJobId +
                      " is still in progress");
          }
          mCurrentJob = currentJob;
      }
  }

  static synchronized void clearCurrentJob() {
      mCurrentJob = null;

  }

  static synchronized PrintJob getCurrentJob() {
      return mCurrentJob;
  }
}
