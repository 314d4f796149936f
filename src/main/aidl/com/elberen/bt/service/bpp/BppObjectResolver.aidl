package com.elberen.bt.service.bpp;

parcelable BppObjectResolver;
