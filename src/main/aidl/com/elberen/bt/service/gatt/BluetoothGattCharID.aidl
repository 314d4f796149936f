package com.elberen.bt.service.gatt;

parcelable BluetoothGattCharID;
