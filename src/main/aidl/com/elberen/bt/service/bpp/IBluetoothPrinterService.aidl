package com.elberen.bt.service.bpp;

import com.elberen.bt.service.bpp.BipParameters;
import com.elberen.bt.service.bpp.BppObjectResolver;
import com.elberen.bt.service.bpp.BppParameters;
import com.elberen.bt.service.bpp.IBluetoothPrinterCallback;
import com.elberen.bt.service.bpp.IBluetoothPrinterTaskCallback;

interface IBluetoothPrinterService {
    boolean registerClientCallback(IBluetoothPrinterCallback cb);
    boolean unregisterClientCallback(IBluetoothPrinterCallback cb);
    void enable();
    void disable();
    void getCapabilities(String bluetoothAddress);
    long printAny(String bluetoothAddress, String fileName, int fileFormat, IBluetoothPrinterTaskCallback cb);
    long printOpp(String bluetoothAddress, String fileName, int fileFormat, IBluetoothPrinterTaskCallback cb);
    long printBpp(String bluetoothAddress, String fileName, in BppParameters bppParams, IBluetoothPrinterTaskCallback cb);
    long printBip(String bluetoothAddress, String filePath, IBluetoothPrinterTaskCallback cb);
    long print(String bluetoothAddress, int serviceMask, int format, String headerPath, String fileName,
            in BipParameters bipParams, in BppParameters bppParams, in BppObjectResolver objectResolver,
            IBluetoothPrinterTaskCallback cb);
    void abort();
    void obexAuthenticationResponse(String consumerKey, String userId);
    void cancelBppStatus();
    void refObjectResponse(String imageHandle);
    void partialImageResponse(String imageHandle);
}
