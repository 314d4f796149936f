/*
 * Record of one print job. The constructor copies the job id, address, service mask, format,
 * header, file name and BIP/BPP parameter objects into final fields. mPrintState is the only field
 * that can change later.
 */
package com.elberen.bt.service.bpp;

/**
 * One print task sent to a Bluetooth printer, created by PrintManager.
 */
class PrintJob {

  final long mJobId;
  final String mBluetoothAddress;
  final int mServiceMask;
  final int mFileFormat;
  final String mHeader;
  final String mName;
  final BipParameters mBipParams;
  final BppParameters mBppParams;

  // 0 created, 1 started (setStartState), 4 cancelled (BluetoothPrinterService.abort, or its start failed)
  int mPrintState = 0;

  PrintJob(long jobId, String bluetoothAddress, int serviceMask, int fileFormat, String header,
           String fileName, BipParameters bipParams, BppParameters bppParams,
           BppObjectResolver objectResolver, IBluetoothPrinterTaskCallback cb) {
      mJobId = jobId;
      mBluetoothAddress = bluetoothAddress;
      mServiceMask = serviceMask;
      mFileFormat = fileFormat;
      mHeader = header;
      mName = fileName;
      mBipParams = bipParams;
      mBppParams = bppParams;
  }

  /**
   * Sets the state to 1 unconditionally. No current state is checked, so callers own the order of
   * transitions.
   */
  void setStartState() {
      mPrintState = 1;
  }
}
