package com.elberen.bt.service.opp;

interface IOppCallback {
}
