package com.elberen.bt.service.map;

parcelable FolderInfo;
