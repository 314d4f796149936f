package com.elberen.bt.service.map;

import com.elberen.bt.service.map.FolderInfo;
import com.elberen.bt.service.map.IMapCallback;
import com.elberen.bt.service.map.MessageInfo;

/**
 * The MAP server (MSE) as seen by data source providers and by the settings screen.
 */
interface IMapService {
    void registerDSProvider(byte provider_type, String provider_id, String provider_display_name,
            String provider_ds_id, String provider_ds_display_name,
            boolean feature_message_filter, boolean feature_message_offset_browsing,
            in String[] folder_mappings, IMapCallback callback);

    void unregisterDSProvider(String provider_id, String provider_ds_id);

    void startMSEInstance(String provider_id, String provider_ds_id);

    void stopMSEInstance(String provider_id, String provider_ds_id);

    void notifyClient(String provider_id, String datasource_id, byte notification_type,
            String message_handle, String folder_path, String old_folder_path, byte msg_type);

    void folderListingResponse(int request_id, String provider_id, String datasource_id,
            String folder_path, byte status, in FolderInfo[] folder_info);

    void msgListingResponse(int request_id, String provider_id, String datasource_id,
            String parent_path, byte status, String mse_time, byte new_msg,
            in MessageInfo[] msg_info);

    void getMsgResponse(int request_id, String provider_id, String datasource_id,
            String message_id, byte status, String msg_file_path);

    void msgPushResponse(int request_id, String provider_id, String datasource_id,
            String message_id, byte status, String msg_folder);

    void setMsgStatusResponse(int request_id, String provider_id, String datasource_id,
            byte status_type, byte status, String message_id, String msg_folder);

    void notifyRegistrationResponse(int request_id, String provider_id, String datasource_id,
            byte status);

    void disconnect(String bda, String provider_id, String datasource_id);

    String[] enumRegisteredProviders();

    void enableProvider(String provider_id, String datasource_id, String datasource_name);

    void disableProvider(String provider_id, String datasource_id, String datasource_name);

    boolean deleteFile(String path);
}
