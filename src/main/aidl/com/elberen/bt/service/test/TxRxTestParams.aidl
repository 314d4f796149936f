package com.elberen.bt.service.test;

parcelable TxRxTestParams;
