package com.elberen.bt.service.framework;

interface IServiceManager {
    void enableService(String svcName);
    void disableService(String svcName);
    int getServiceState(String svcName);
}
