package com.elberen.bt.service.dm;

interface IDmServiceCallback {
}
