package com.elberen.bt.service.gatt;

import com.elberen.bt.le.api.IBleCharacteristicDataCallback;
import com.elberen.bt.le.api.IBleClientCallback;
import com.elberen.bt.le.api.IBleProfileEventCallback;
import com.elberen.bt.le.api.IBleServiceCallback;
import com.elberen.bt.service.gatt.BluetoothGattCharDescrID;
import com.elberen.bt.service.gatt.BluetoothGattCharID;
import com.elberen.bt.service.gatt.BluetoothGattID;
import com.elberen.bt.service.gatt.BluetoothGattInclSrvcID;

/**
 * Binder interface of the GATT (Bluetooth LE) service: client and server calls.
 */
interface IBluetoothGatt {
    void registerApp(in BluetoothGattID appID, IBleClientCallback callback);
    void unregisterApp(byte clientIf);
    void setEncryption(String address, byte action);
    void setScanParameters(int scanInterval, int scanWindow);
    void filterEnable(boolean enable);
    void filterEnableBDA(boolean enable, int addr_type, String address);
    void filterManufacturerData(int company, in byte[] company_mask, in byte[] data_mask,
            in byte[] data, in byte[] p_pattern);
    void filterManufacturerDataBDA(int company, in byte[] company_mask, in byte[] data_mask,
            in byte[] data, in byte[] p_pattern, boolean has_bda, int addr_type, String address);
    void clearManufacturerData();
    void observe(boolean start, int duration);
    void open(byte clientif, String address, boolean isDirect);
    void close(byte clientIf, String address, int connId, boolean isDirect);
    void registerServiceDataCallback(int connId, in BluetoothGattID svcUuid, String bdaddr,
            IBleCharacteristicDataCallback callback);
    void searchService(int connId, in BluetoothGattID serviceUuid);
    void getFirstChar(int connId, in BluetoothGattID serviceId, in BluetoothGattID condCharUuid);
    void getNextChar(int connId, in BluetoothGattCharID startCharId, in BluetoothGattID condCharUuid);
    void getFirstCharDescr(int connId, in BluetoothGattCharID charId, in BluetoothGattID condDescrUuid);
    void getNextCharDescr(int connId, in BluetoothGattCharDescrID descrId, in BluetoothGattID condDescrUuid);
    void getFirstIncludedService(int connId, in BluetoothGattID srvcId, in BluetoothGattID condSrvcUuid);
    void getNextIncludedService(int connId, in BluetoothGattInclSrvcID startSrvcId,
            in BluetoothGattID condSrvcUuid);
    void readChar(int connId, in BluetoothGattCharID charId, byte authReq);
    void readCharDescr(int connId, in BluetoothGattCharDescrID charDescr, byte authReq);
    void writeCharValue(int connId, in BluetoothGattCharID charId, int writeType, byte authReq,
            in byte[] value);
    void writeCharDescrValue(int connId, in BluetoothGattCharDescrID charDescr, int writeType,
            byte authReq, in byte[] charDescrVal);
    void sendIndConfirm(int connId, in BluetoothGattCharID charId);
    void prepareWrite(int connId, in BluetoothGattCharID charId, int offset, int len, in byte[] value);
    void executeWrite(int connId, boolean isExecute);
    void registerForNotifications(byte clientIf, String address, in BluetoothGattCharID charId);
    void deregisterForNotifications(byte clientIf, String address, in BluetoothGattCharID charId);

    void GATTServer_Open(byte serIf, String address, boolean isDirect);
    void GATTServer_CancelOpen(byte serIf, String address, boolean isDirect);
    void GATTServer_Close(int connId);
    void GATTServer_CreateService(byte ser_if, in BluetoothGattID svcId, int num_handles);
    void GATTServer_AddIncludedService(int svc_handle, int included_svc_handle);
    void GATTServer_AddCharacteristic(int svc_handle, in BluetoothGattID charId, int permissions,
            int char_property, boolean dirty_mask, int dirty_desc_num);
    void GATTServer_AddCharDescriptor(int svc_handle, int permissions, in BluetoothGattID descId);
    void GATTServer_DeleteService(int svc_handle);
    void GATTServer_StartService(int svc_handle, byte sup_transport);
    void GATTServer_StopService(int svcHandle);
    void GATTServer_HandleValueIndication(int connId, int attr_handle, in byte[] val);
    void GATTServer_HandleValueNotification(int connId, int attr_handle, in byte[] val);
    void GATTServer_SendRsp(int conn_id, int trans_id, byte response_status, int handle, int offset,
            in byte[] val, byte auth_req, boolean write_req);
    void registerServerServiceCallback(in BluetoothGattID serviceUuid, in BluetoothGattID appUuid,
            IBleServiceCallback callback);
    void unregisterServerServiceCallback(int svcHandle);
    void registerServerProfileCallback(in BluetoothGattID appUuuid, IBleProfileEventCallback callback);
    void unregisterServerProfileCallback(int serIf);
}
