package com.elberen.bt.service.gatt;

parcelable BluetoothGattID;
