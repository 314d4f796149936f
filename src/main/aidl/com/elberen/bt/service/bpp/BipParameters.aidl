package com.elberen.bt.service.bpp;

parcelable BipParameters;
