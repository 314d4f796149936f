package com.elberen.bt.service.opp;

import com.elberen.bt.service.opp.IOppCallback;

interface IOppService {
    void registerCallback(IOppCallback cb);
    void unregisterCallback(IOppCallback cb);
    void enableOpcSession();
    void closeOpcSession();
    void closeOpsSession();
    void pushObject(String bdAddr, String path);
    void pullVcard(String bdAddr);
    void exchangeVcard(String bdAddr);
    void grantAccess(int grant, int type, String objName);
    void setOwnerVcard(String path);
    void setExchangeFolder(String path);
}
