package com.elberen.bt.service.bpp;

interface IBluetoothPrinterTaskCallback {
}
