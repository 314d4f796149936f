package com.elberen.bt.service.map;

/**
 * Requests of the MAP server to a registered data source provider. The provider answers through
 * IMapService.
 */
interface IMapCallback {
    void onMSEStateChanged(String provider_id, String datasource_id, byte state);

    void onMCEConnected(String provider_id, String datasource_id, String device_name);

    void onMCEDisconnected(String provider_id, String datasource_id);

    void onMCEGetFolderListing(int request_id, String provider_id, String datasource_id,
            String folder_path, int max_entries, int offset);

    void onMCEGetMsgListing(String provider_id, String datasource_id, int request_id,
            String folder_path, int parameter_mask, int max_list_cnt, int list_start_offset,
            byte subject_length, byte msg_mask, String period_begin, String period_end,
            byte read_status, String recipient, String originator, byte pri_status);

    void onMCEGetMsg(int request_id, String provider_id, String datasource_id,
            String folder_path, String virtual_folder_path, String message_id, byte char_set,
            byte include_attachment);

    void onMCEPushMsg(int request_id, String provider_id, String datasource_id,
            byte msg_transparent, byte msg_retry, byte msg_charset, String folder_path,
            String virtual_folder_path, String msg_content_uri);

    void onMCESetMessageStatus(int request_id, String provider_id, String datasource_id,
            String folder_path, String message_id, byte status_type, byte status_value);

    void onMCERegisterForNotification(int request_id, String provider_id, String datasource_id,
            String notification_mode);

    void onMCEUpdateInbox(String provider_id, String datasource_id);
}
