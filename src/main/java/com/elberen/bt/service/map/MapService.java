package com.elberen.bt.service.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.Vector;

public class MapService {
    private static final String LOG_TAG = "MAP.MapService";

    private static final boolean D = true;

    // SharedPreferences file holding the disabled providers
    private static final String DISABLED_MAP_PROVIDERS = "DisabledMapProviders";

    /**
     * Number of live MapService instances
     */
    private static int REF_COUNT = 0;

    private Context mContext;

    private boolean mIsFinished = false;

    // NB: Vector provides mutual exclusion
    private Vector mProviders = new Vector();

    public MapService(Context context) {
        mContext = context;
        // The count rises on construction and falls in finalize, so it tracks instances not yet
        // collected.
        REF_COUNT++;
        Log.e(LOG_TAG, "constructor(): REF_COUNT=" + REF_COUNT);
    }

    @Override
    protected void finalize() {
        // finalize also runs finish(), which unregisters providers only if finish() has not
        // already done so.
        REF_COUNT--;
        Log.e(LOG_TAG, "finalize(): REF_COUNT=" + REF_COUNT);
        finish();

        try {
            // Throwables from the superclass finalizer are ignored so collection continues.
            super.finalize();
        } catch (Throwable t) {
        }
    }

    /*
     * Marks the service as active again
     */
    public void init() {
        Log.d(LOG_TAG, "init()");
        // Clearing the flag lets a later finish() unregister providers again.
        mIsFinished = false;
    }

    public synchronized void finish() {

        Log.d(LOG_TAG, "MapService.finish()");

        // The flag makes repeated finish() calls unregister only once until init() is called.
        if (!mIsFinished) {
            unregisterallProviders();
            mIsFinished = true;
        }
    }

    /**
     * @brief unregister all data source providers
     */
    public void unregisterallProviders() {
        try {
            // The mProviders lock is held for the whole teardown, so each provider's
            // onMSEStateChanged callback runs while this lock is held. The nested synchronized
            // blocks in getContext and unregisterDSProvider re-enter the same monitor, which Java
            // allows.
            synchronized (mProviders) {
                if (mProviders.size() == 0) {
                    Log.d(LOG_TAG, "unregisterallProviders() - No Providers registered");
                }

                // The loop only advances because unregisterDSProvider removes a context matching
                // these ids on each pass; the head is re-read every time because removal shifts
                // the remaining entries down.
                while (mProviders.size() > 0) {

                    MapProviderContext ctx = (MapProviderContext) mProviders.get(0);

                    Log.d(LOG_TAG, "unregisterallProviders - Stopping MSE instance Provider Id = "
                            + ctx.mProviderId + "ProviderDSId = " + ctx.mProviderDSId);

                    stopMSEInstance(ctx.mProviderId, ctx.mProviderDSId);

                    unregisterDSProvider(ctx.mProviderId, ctx.mProviderDSId);
                }
            }

            // This runs only after every provider has been stopped and removed. Any Throwable from
            // here or from the loop is swallowed, so finish() still sets mIsFinished.
            Native_CleanupMapService();
        } catch (Throwable t) {
        }
    }

    /**
     * @brief Registering data sources providers
     * @param[in] provider_id ID of the Map provider
     * @param[in] provider_ds_id ID of the Map data source
     * @param[in] folder_mappings folder mappings
     * @param[in] callback The object implementing IMapCallback providing
     * application specific callback mechanism for data source provider and the
     * map bluetooth layer
     */
    public void registerDSProvider(byte provider_type, String provider_id,
            String provider_display_name, String provider_ds_id,
            String provider_ds_display_name, boolean feature_message_filter,
            boolean feature_message_offset_browsing, String[] folder_mappings,
            IMapCallback callback) {
        Log.d(LOG_TAG, "RegisterDSProvider provider_id = " + provider_id + "provider name = "
                + provider_ds_id);

        // A duplicate with the same type, id and data-source id is refused. A disabled provider is
        // refused before any context is created.
        if (isRegistered(provider_type, provider_id, provider_ds_id) == false) {
            if (isProviderDisabled(provider_id, provider_ds_id, provider_ds_display_name) == false) {

                Log.e(LOG_TAG, "Registering Provider " + provider_id + ":" + provider_ds_id);

                MapProviderContext ctx = new MapProviderContext(provider_type, provider_id,
                        provider_display_name, provider_ds_id, provider_ds_display_name,
                        feature_message_filter, feature_message_offset_browsing, folder_mappings,
                        callback);

                mProviders.add(ctx);
            } else {
                Log.e(LOG_TAG, "Provider " + provider_id + ":" + provider_ds_id + ":" + provider_ds_id
                        + " is disabled");
            }
        } else {
            Log.e(LOG_TAG, "Provider " + provider_id + ":" + provider_ds_id + ":" + provider_ds_id
                    + " is already registered");
        }
    }

    /**
     * @brief Unregister data source provider
     * @param[in] provider_id ID of the Map provider
     * @param[in] provider_ds_id ID of the Map data source
     */
    public void unregisterDSProvider(String provider_id, String provider_ds_id) {

        Log.d(LOG_TAG, "unregisterDSProvider");
        MapProviderContext foundCtx = null;

        synchronized (mProviders) {
            for (int i = 0; i < mProviders.size(); i++) {
                MapProviderContext ctx = (MapProviderContext) mProviders.get(i);
                // Only the first matching context is removed.
                if (ctx.isEqual(provider_id, provider_ds_id)) {
                    foundCtx = ctx;
                    mProviders.remove(i);
                    break;
                }
            }
        }

        // The callback runs outside this method's lock. Any error it throws is logged and does not
        // undo the removal.
        if (foundCtx != null) {
            Log.d(LOG_TAG, "UnregisterDSProvider - removing ctx for provider id = " + provider_id
                    + " provider_ds_id = " + provider_ds_id);

            try {
                // state 1: MSE stopped
                foundCtx.mCallback.onMSEStateChanged(provider_id, provider_ds_id,
                        (byte) 1);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Error calling callback onMSEStateChanged()", t);
            }
        }
    }

    /**
     * @brief To start the MAP service instance for the provider
     * @param[in] provider_id ID of the Map provider
     * @param[in] provider_ds_id ID of the Map data source
     */
    public void startMSEInstance(String provider_id, String provider_ds_id) {

        Log.d(LOG_TAG, "StartMSEInstance " + provider_id + ":" + provider_ds_id);

        MapProviderContext ctx = getContext(provider_id, provider_ds_id);
        if (ctx != null) {
            Log.d(LOG_TAG, "StartMSEInstance starting " + ctx.mProviderDSDisplayName + " "
                    + ctx.mProviderRootPath + " " + ctx.mProviderType);

            // Nothing happens for unknown ids apart from the log.
            Native_BluetoothMapMSEStart(ctx.mProviderDSDisplayName, ctx.mProviderRootPath,
                    ctx.mProviderType);
        } else {
            Log.e(LOG_TAG, "StartMSEInstance - error finding context for " + provider_id + " "
                    + provider_ds_id);
        }
    }

    /**
     * @brief To stop the MAP service instance for the provider
     * @param[in] provider_id ID of the Map provider
     * @param[in] provider_ds_id ID of the Map data source
     */
    public void stopMSEInstance(String provider_id, String provider_ds_id) {

        Log.d(LOG_TAG, "stopMSEInstance");

        MapProviderContext ctx = null;

        ctx = getContext(provider_id, provider_ds_id);

        if (ctx != null) {
            // The context remains registered; only the native instance identified by
            // mMseInstanceId is stopped.
            Native_BluetoothMapMSEStop(ctx.mMseInstanceId);
        } else {
            Log.e(LOG_TAG, "stopMSEInstance - error finding context for " + provider_id + " "
                    + provider_ds_id);
        }
    }

    /**
     * @brief Notifies the client about message/folder events
     * @param[in] provider_id ID of the Map provider
     * @param[in] datasource_id ID of the Map data source
     * @param[in] notification_type MAP defined notification event types
     * @param[in] message_handle 64-bit unsigned integer represented as string
     * @param[in] folder_path Full path of the folder
     * @param[in] old_folder_path Full path of the folder
     * @param[in] msg_type The type of message SMS_GSM, SMS_CDMA, MMS, EMAIL
     *            etc.
     */
    public void notifyClient(String provider_id, String datasource_id, byte notification_type,
            String message_handle, String folder_path, String old_folder_path, byte msg_type) {

        Log.d(LOG_TAG, "notifyClient: provider_id = " + ((provider_id == null) ? "" : provider_id)
                + ", datasource_id = " + ((datasource_id == null) ? "" : datasource_id)
                + ", notification_type = " + notification_type + ", message_id = "
                + ((message_handle == null) ? "" : message_handle) + ", folder_path = "
                + ((folder_path == null) ? "" : folder_path) + ", old_folder_path = "
                + ((old_folder_path == null) ? "" : old_folder_path) + ", msg_type = " + msg_type);

        MapProviderContext ctx = getContext(provider_id, datasource_id);

        if (ctx != null) {
            /*
             * Determine if this notification should be sent based on whether
             * this message was deleted by the client.
             */
            if (notification_type == 7 || notification_type == 125) {

                boolean isDeletedByMAPClient = notification_type == 125
                        || ctx.isMsgDeletedFromClient(message_handle);

                ctx.removeMAPMsgId(message_handle);

                if (isDeletedByMAPClient) {
                    return;
                }
            }

            // Only the first session's folder mapping is used, whichever client it belongs to.
            // With no session the event is logged and not sent.
            if (ctx.mSessions.size() > 0) {
                MapProviderContext.ClientSession clientSession = (MapProviderContext.ClientSession) ctx.mSessions
                        .get(0);

                String msg_virtual_folder = clientSession.getVirtualFolder(folder_path);
                // This strips "root/" by skipping 5 characters, so "root/telecom/msg/inbox"
                // becomes "telecom/msg/inbox". The virtual folder must be at least 5 characters
                // long, or substring throws.
                String msg_virtual_folder_stripped = msg_virtual_folder
                        .substring("root".length() + 1);

                String msg_old_virtual_folder = clientSession.getVirtualFolder(old_folder_path);
                // The old folder is stripped only when it starts with "root/"; otherwise it is
                // passed on unchanged.
                if (msg_old_virtual_folder.startsWith("root/")) {
                    msg_old_virtual_folder = msg_old_virtual_folder
                            .substring("root".length() + 1);
                }

                Native_BluetoothMapMSENotifyClients(ctx.mMseInstanceId, notification_type, ctx
                        .getMAPMsgId(message_handle, msg_virtual_folder),
                        msg_virtual_folder_stripped, msg_old_virtual_folder, msg_type);

            } else {
                Log.e(LOG_TAG, "NotifyClient- error finding session for " + provider_id + " "
                        + datasource_id);
            }
        } else {
            Log.e(LOG_TAG, "NotifyClient- error finding context for " + provider_id + " "
                    + datasource_id);
        }
    }

    /**
     * @brief sends folder listing information to the native layers
     * @param[in] mse_session_id MSE session identifier
     * @param[in] status Response status
     * @param[in] ref_data Indicates if further requests will follow
     * @param[in] file_size Folder size in bytes
     * @param[in] folder_name Name of the folder
     * @param[in] cr_time Created time
     * @param[in] mode Folder access mode flags
     */
    public void sendFolderListingInfo(int mse_session_id, byte status, int ref_data, int file_size,
            String folder_name, String cr_time, byte mode) {
        Native_BluetoothMapMSEFolderListingResponse(mse_session_id, status, ref_data, file_size,
                folder_name, cr_time, mode);
    }

    /**
     * @brief Called by the data source layer, when the folder listing request
     *        is completed
     * @param[in] request_id A unique request identifier, which shall map to a
     *            "SessionId" exposed through any other callbacks
     * @param[in] provider_id ID of the Map provider
     * @param[in] datasource_id ID of the Map data source
     * @param[in] folder_path The full path of the folder
     * @param[in] status Result of the method call
     * @param[in] folder_info Retrieved folder information
     */
    public void folderListingResponse(int request_id, String provider_id, String datasource_id,
            String folder_path, byte status, FolderInfo[] folder_info) {

        Log.d(LOG_TAG, "FolderListingResponse");

        MapProviderContext.ClientSession s = getClientSession(request_id);
        if (s != null) {
            // A folder with no subfolders ends the listing at once, as status 2 does.
            if (status == 0 && folder_info.length == 0) {
                status = 2;
            }
            if (status == 0) {
                for (int i = 0; i < folder_info.length; i++) {
                    Log.d(LOG_TAG, "FolderListingResponse " + folder_info[i].mFolderSizeBytes
                            + folder_info[i].mFolderName + folder_info[i].mCreatedDateTimeMS);
                }
                s.mFolderInfo = folder_info;
                // Only the first entry is sent now, with ref_data 1 marking that more follow. The
                // full array stays in the session for later requests.
                sendFolderListingInfo(request_id, status, 1, (int) folder_info[0].mFolderSizeBytes,
                        folder_info[0].mFolderName, folder_info[0].mCreatedDateTimeMS,
                        (byte) folder_info[0].mMode);
            } else {
                // On failure ref_data is 0 and all fields are empty, so the listing ends here.
                sendFolderListingInfo(request_id, status, 0, 0, "", "", (byte) 0);
            }
        } else {
            Log.d(LOG_TAG, "FolderListingResponse - session not found for" + request_id);
        }
    }

    /**
     * @brief Called by the data source layer, when the message listing request
     *        is completed
     * @param[in] request_id A unique request identifier, which shall map to a
     *            "SessionId" exposed through any other callbacks
     * @param[in] provider_id ID of the Map provider
     * @param[in] datasource_id ID of the Map data source
     * @param[in] parent_path The full path of the folder for which, the message
     *            list correlates to
     * @param[in] status Result of the method call
     * @param[in] msg_info Retrieved message information
     */
    public void msgListingResponse(int request_id, String provider_id, String datasource_id,
            String parent_path, byte status, String mse_time, byte new_msg, MessageInfo[] msg_info) {
        Log.d(LOG_TAG, "MsgListingResponse");
        MapProviderContext.ClientSession s = getClientSession(request_id);

        if (s != null) {
            int listSize = 0;
            if (status == 0) {
                // Only the count goes to the native layer. The entries themselves are kept on the
                // session for later requests, and a failed status reports a size of 0.
                s.mMessageInfo = msg_info;
                listSize = msg_info.length;
            }
            Native_BluetoothMapMSEMsgListInfoResponse(request_id, status, listSize, mse_time,
                    new_msg);
        } else {
            Log.e(LOG_TAG, "No client session found for session id " + request_id);
        }
    }

    public void msgEntryResponse(int mse_session_id, // MSE session identifier
            byte status, // Result of the method call
            int refdata, int parameter_mask, int org_msg_size, int attachment_size, byte is_text,
            byte is_high_priority, byte is_read, byte is_sent, byte is_protected, String msg_handle,
            byte msg_type, byte reception_status, String subject, String date_time,
            String sender_name, String sender_addressing, String recipient_name,
            String recipient_addressing, String replyto_addressing, String folder_path) {

        Log.d(LOG_TAG, "msgEntryResponse(): mse_session_id = " + mse_session_id + "msg_handle = "
                + ((msg_handle == null) ? "" : msg_handle) + "status = " + status);

        // A session that has closed has no handle table: the entry then goes out with handle 0.
        MapProviderContext.ClientSession s = getClientSession(mse_session_id);
        Native_BluetoothMapMSEMsgEntryResponse(mse_session_id, status, refdata, parameter_mask,
                org_msg_size, attachment_size, is_text, is_high_priority, is_read, is_sent,
                is_protected, (s == null) ? 0 : s.mCtx.getMAPMsgId(msg_handle,
                        folder_path), msg_type, reception_status, subject, date_time, sender_name,
                sender_addressing, recipient_name, recipient_addressing, replyto_addressing);
    }

    /**
     * @brief Called by the data source layer, when the push message request is
     *        completed
     * @param[in] request_id A unique request identifier, which shall map to a
     *            "SessionId" exposed through any other callbacks
     * @param[in] provider_id ID of the Map provider
     * @param[in] datasource_id ID of the Map data source
     * @param[in] message_id 64-bit value represented as a string. The
     *            message handle String shall be unique for each message within
     *            an MSE instance
     * @param[in] status Result of the method call
     * @param[in] msg_folder Full path of the folder where the message was
     *            pushed
     */
    public void msgPushResponse(int request_id, String provider_id, String datasource_id,
            String message_id, byte status, String msg_folder) {

        Log.d(LOG_TAG,
                "msgPushResponse(): request_id = " + request_id + "provider_id = " + provider_id
                        + "datasource_id = " + ((datasource_id == null) ? "" : datasource_id)
                        + "message_id = " + ((message_id == null) ? "" : message_id) + "status = "
                        + status + "msg_folder = " + ((msg_folder == null) ? "" : msg_folder));

        MapProviderContext.ClientSession s = getClientSession(request_id);

        // If no session matches, no push response is sent at all.
        if (s != null) {
            String s_virtual_folder = s.getVirtualFolder(msg_folder);

            Native_BluetoothMapMSEPushResponse(request_id, s.mCtx.getMAPMsgId(message_id,
                    s_virtual_folder), status);
        }
    }

    void getMsgFailResponse(int session_id // MSE session identifier
            , long message_id // a message identifier
            , byte status // Result of the method call
    ) {
        // A failure response always carries an empty file path.
        Native_BluetoothMapMSEGetMsgResponse(session_id, message_id, status, "");
    }

    /**
     * @brief Called by the data source layer, when the get message request is
     *        completed
     * @param[in] request_id A unique request identifier, which shall map to a
     *            "SessionId" exposed through any other callbacks
     * @param[in] provider_id ID of the Map provider
     * @param[in] datasource_id ID of the Map data source
     * @param[in] message_id 64-bit value represented as a string. The
     *            message handle String shall be unique for each message within
     *            an MSE instance
     * @param[in] status Result of the method call
     * @param[in] msg_file_path Full path of picked message file
     */
    public void getMsgResponse(int request_id, String provider_id, String datasource_id,
            String message_id, byte status, String msg_file_path) {

        Log.d(LOG_TAG,
                "getMessageResponse(): request_id = " + request_id + "provider_id = "
                        + provider_id + "datasource_id = "
                        + ((datasource_id == null) ? "" : datasource_id) + "message_id = "
                        + ((message_id == null) ? "" : message_id) + "status = " + status
                        + "msg_file_path = " + ((msg_file_path == null) ? "" : msg_file_path));

        // The file path is passed only on success; every other status sends an empty path. A
        // session that has closed has no handle table: the answer then goes out with handle 0.
        MapProviderContext.ClientSession s = getClientSession(request_id);
        long handle = (s == null) ? 0 : s.mCtx.getMAPMsgId(message_id);
        if (status == 0) {
            Native_BluetoothMapMSEGetMsgResponse(request_id, handle, status, msg_file_path);
        } else {
            Native_BluetoothMapMSEGetMsgResponse(request_id, handle, status, "");

        }
    }

    /**
     * @brief Called by the data source layer, when the set status request is
     *        completed
     * @param[in] request_id A unique request identifier, which shall map to a
     *            "SessionId" exposed through any other callbacks
     * @param[in] provider_id ID of the Map provider
     * @param[in] datasource_id ID of the Map data source
     * @param[in] status_type The status indicator type could be:
     *            MAP_STATUS_TYPE_DELETED MAP_STATUS_TYPE_READ
     * @param[in] status Result of the status change
     * @param[in] messageId 64-bit value represented as a string. The message
     *            handle String shall be unique for each message within an MSE
     *            instance
     * @param[in] msg_folder Full path to the message folder
     */
    public void setMsgStatusResponse(int request_id, String provider_id, String datasource_id,
            byte status_type, byte status, String messageId, String msg_folder) {
        Log.d(LOG_TAG, "setMsgStatusResponse(): request_id = " + request_id + "provider_id = "
                + provider_id + "datasource_id = "
                + ((datasource_id == null) ? "" : datasource_id) + "status_type = " + status_type
                + "status = " + status + "message_id = " + ((messageId == null) ? "" : messageId)
                + "msg_folder = " + ((msg_folder == null) ? "" : msg_folder));

        MapProviderContext.ClientSession s = getClientSession(request_id);

        if (s != null && status_type == 2) {

            String s_virt_folder = s.getVirtualFolder(msg_folder);

            // The message-id mapping is changed only when status is 0, and only for the deleted
            // status_type (2). A message already in a "deleted" folder loses its mapping. Any
            // other message is remapped to root/telecom/msg/deleted.
            if (s_virt_folder.endsWith("deleted")) // if this
            // message
            // was
            // deleted
            {
                if (status == 0) {
                    s.mCtx.removeMAPMsgId(messageId);
                }
            } else if (status == 0) {
                s.mCtx.setMAPMsgFolder(messageId, "root/telecom/msg/deleted");
            }
        }
        // The response is sent even when no session matches request_id, or for a read status; only
        // the id bookkeeping is skipped.
        Native_BluetoothMapMSESetMsgStatusResponse(request_id, status_type, status);
    }

    /**
     * @brief Called by the data source layer, when the notification
     *        registration request is completed
     * @param request_id A unique request identifier, which shall map to a
     *            "SessionId" exposed through any other callbacks
     * @param provider_id ID of the Map provider
     * @param datasource_id ID of the Map data source
     * @param status Result of the notification registration.
     */
    public void notifyRegistrationResponse(int request_id, String provider_id,
            String datasource_id, byte status) {

        Log.d(LOG_TAG, "notifyRegistrationResponse(): request_id = " + request_id + "provider_id = "
                + provider_id + "datasource_id = "
                + ((datasource_id == null) ? "" : datasource_id) + "status = " + status);

        // Let's not catch an exception here
        Native_BluetoothMapMSENotifyRegistrationResponse(request_id, status);
    }

    /**
     * @brief to disconnect a specific BDA
     * @param[in] bda The Bluetooth device address
     * @param[in] providerID ID of the Map provider
     * @param[in] datasourceID ID of the Map data source
     */
    public void disconnect(String bda, String providerID, String datasourceID) {
        Log.d(LOG_TAG, "disconnect() - bda = " + bda);
        MapProviderContext ctx = getContext(providerID, datasourceID);

        if (ctx != null) {
            Log.d(LOG_TAG, "disconnect() - Context found, disconnecting...");
            // The disconnect is scoped to this provider's MSE instance. An unknown provider sends
            // nothing.
            Native_BluetoothMapMSEDisconnect(ctx.mMseInstanceId, bda);
        } else {
            Log.e(LOG_TAG, "disconnect() - Context not found!");
        }
    }

    //
    // Native functions called by this class
    //
    static {
        // This runs once, when the class is loaded and before any instance exists.
        Native_InitMapService();
    }

    private static native void Native_InitMapService();

    private native void Native_CleanupMapService();

    private native void Native_BluetoothMapMSEStart(String mse_name, String export, byte mse_type);

    private native void Native_BluetoothMapMSEStop(int mse_instance_id);

    private native void Native_BluetoothMapMSENotifyClients(int mse_instance_id,
            byte notification_type, long message_id, String folder_path,
            String old_folder_path, byte msg_type);

    private native void Native_BluetoothMapMSEGetMsgResponse(int mse_session_id, long message_id,
            byte status, String msg_file_path);

    private native void Native_BluetoothMapMSEPushResponse(int mse_session_id, long message_id,
            byte status);

    private native void Native_BluetoothMapMSENotifyRegistrationResponse(int mse_session_id,
            byte status);

    private native void Native_BluetoothMapMSEMsgListInfoResponse(int mse_session_id, byte status,
            int list_size, String mse_time, byte new_msg);

    private native void Native_BluetoothMapMSESetMsgStatusResponse(int mse_session_id,
            byte status_type, byte status);

    private native void Native_BluetoothMapMSEFolderListingResponse(int mse_session_id,
            byte status, int ref_data, int file_size, String folder_name, String cr_time, byte mode);

    private native void Native_BluetoothMapMSEDisconnect(int mse_instance_id, String bda);

    private native void Native_BluetoothMapMSEMsgEntryResponse(int request_id, byte status,
            int refdata, int parameter_mask, int org_msg_size, int attachment_size, byte is_text,
            byte is_high_priority, byte is_read, byte is_sent, byte is_protected, long msgHandle,
            byte msg_type, byte reception_status, String subject, String date_time,
            String sender_name, String sender_addressing, String recipient_name,
            String recipient_addressing, String replyto_addressing);

    /**
     * @brief Called by external modules to enumerate the registered map data
     *        sources
     * @return registered providers marked ":enabled", followed by disabled
     *         providers marked ":disabled"
     */
    public String[] enumRegisteredProviders() {
        Log.d(LOG_TAG, "enumRegisteredProviders");

        Context ctx = mContext;
        if (ctx == null) {
            Log.w(LOG_TAG, "context is null");
            return new String[0];
        }
        SharedPreferences p = ctx.getSharedPreferences(
                DISABLED_MAP_PROVIDERS, Context.MODE_PRIVATE);
        Map<String,?> prefAll = p.getAll();

        Vector pr;
        synchronized(mProviders ) {
            // Work on a copy taken under the lock, so the array size and the contents agree even
            // if providers change while the strings are built.
            pr = (Vector)mProviders.clone();
        }

        // Registered entries fill the front as "id:dsId:displayName:enabled". Disabled entries
        // follow as "id:dsId:name:disabled", because each preference key is already "id:dsId". For
        // example, one of each gives length 2.
        String out[] = new String[prefAll.size() + pr.size()];

        int i;
        for(i=0;i < pr.size(); ++i ) {
            MapProviderContext provContext = (MapProviderContext)pr.get(i);
            out[i] = new String(
                provContext.mProviderId + ":" + provContext.mProviderDSId + ":" + provContext.mProviderDSDisplayName + ":enabled"
                );
        }
        // i continues from the registered count, so disabled entries start right after them.
        for(Map.Entry<String,?> entry : prefAll.entrySet() ) {
            out[i] = new String(entry.getKey() + ":" + entry.getValue() + ":disabled");
            ++i;
        }

        return out;
    }

    /**
     * @brief Called by external modules to enable a previously disabled
     *        provider
     * @param[in] providerId ID of the Map provider
     * @param[in] datasourceId ID of the Map data source
     * @param[in] datasourceName Datasource Name
     */
    public void enableProvider(String providerId, String datasourceId,
            String datasourceName) {
        Log.d(LOG_TAG, "enableProvider");

        Context ctx = mContext;
        if (ctx == null) {
            Log.w(LOG_TAG, "context is null");
            return;
        }
        SharedPreferences p = ctx.getSharedPreferences(
                DISABLED_MAP_PROVIDERS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.remove(providerId + ":" + datasourceId);
        // commit() writes synchronously, so the entry is gone before the discover broadcast. A
        // provider that re-registers in response then passes isProviderDisabled.
        e.commit();

        // Send the data source discover broadcast intent
        Intent i = new Intent("com.elberen.bt.service.map.DS_DISCOVER");
        // This broadcast prompts data sources to register again; enabling does not re-register
        // anything by itself.
        ctx.sendBroadcast(i);
    }
    /**
     * @brief Called by external modules to disable a provider
     * @param[in] providerId Id of DS provider
     * @param[in] datasourceId Id of the DS
     * @param[in] datasourceName  Name of the DS
     */
    public void disableProvider(String providerId, String datasourceId,
            String datasourceName) {
        Log.d(LOG_TAG, "disableProvider");

        Context ctx = mContext;
        if (ctx == null) {
            Log.w(LOG_TAG, "context is null");
            return;
        }
        SharedPreferences p = ctx.getSharedPreferences(
                DISABLED_MAP_PROVIDERS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        // The stored value is the display name. isProviderDisabled matches only when a later
        // registration uses the same name, so a different display name under the same ids is not
        // treated as disabled.
        e.putString(providerId + ":" + datasourceId, datasourceName);
        e.commit();

        // The context stays in mProviders; only the native instance is stopped. The provider can
        // therefore be listed both as enabled and as disabled until it unregisters.
        stopMSEInstance(providerId, datasourceId);
    }

    /**
     * @brief Called to delete a file
     * @param[in] path the full path to the file to be deleted
     * @return true if the file is deleted
     */
    public boolean deleteFile(String path) {
        File f = new File(path);
        // This returns false rather than throwing when the file does not exist or cannot be
        // removed.
        return f.delete();
    }

    boolean isRegistered(String provider_id, String provider_ds_id) {
        boolean ret = false;
        synchronized (mProviders) {
            for (int i = 0; i < mProviders.size(); i++) {
                MapProviderContext ctx = (MapProviderContext) mProviders.get(i);

                if (ctx.isEqual(provider_id, provider_ds_id)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    boolean isRegistered(byte provider_type, String provider_id, String provider_ds_id) {
        boolean ret = false;
        Log.d(LOG_TAG, "isRegistered");

        synchronized (mProviders) {
            for (int i = 0; i < mProviders.size(); i++) {
                MapProviderContext ctx = (MapProviderContext) mProviders.get(i);

                if (ctx.isEqual(provider_type, provider_id, provider_ds_id)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    MapProviderContext getContext(String provider_id, String data_source_id) {
        MapProviderContext ctx = null;
        synchronized (mProviders) {
            for (int i = 0; i < mProviders.size(); i++) {
                ctx = (MapProviderContext) mProviders.get(i);

                if (ctx.isEqual(provider_id, data_source_id)) {
                    return ctx;
                }
            }
            // The reset is needed because ctx still holds the last entry examined. Without it a
            // miss would return the final provider instead of null.
            ctx = null;
        }
        return ctx;
    }

    MapProviderContext getContextByDsName(String dsName, byte mse_type) {
        MapProviderContext ctx = null;
        synchronized(mProviders) {
            for (int i = 0; i < mProviders.size(); i++) {
                ctx = (MapProviderContext) mProviders.get(i);

                if (mse_type == ctx.mProviderType &&
                        dsName.compareTo(ctx.mProviderDSDisplayName) == 0) {
                    return ctx;
                }
            }
            // The match needs both the type and an exact display name, and the first match wins.
            // As above, the reset makes a miss return null.
            ctx = null;
        }
        return ctx;
    }

    MapProviderContext getContext(String mse_name, byte mse_type) {
        MapProviderContext ctx = null;
        synchronized (mProviders) {
            for (int i = 0; i < mProviders.size(); i++) {
                ctx = (MapProviderContext) mProviders.get(i);

                if (ctx.isEqual(mse_name, mse_type)) {
                    return ctx;
                }
            }
            ctx = null;
        }

        return ctx;
    }

    MapProviderContext getContext(int mse_instance_id) {
        MapProviderContext ctx = null;
        synchronized (mProviders) {
            for (int i = 0; i < mProviders.size(); i++) {
                ctx = (MapProviderContext) mProviders.get(i);

                if (ctx.mMseInstanceId == mse_instance_id) {
                    return ctx;
                }
            }

            // The first provider with this instance id wins; a miss returns null.
            ctx = null;
        }
        return ctx;
    }

    MapProviderContext getContextFromSessionId(int mse_session_id) {
        MapProviderContext ctx = null;

        synchronized (mProviders) {

            for (int i = 0; i < mProviders.size(); i++) {
                ctx = (MapProviderContext) mProviders.get(i);

                if (ctx.getSession(mse_session_id) != null) {
                    return ctx;
                }
            }

            // A provider matches if any of its sessions has this id; a miss returns null.
            ctx = null;
        }
        return ctx;
    }

    // Finds the client session with the given MSE session id across all providers
    MapProviderContext.ClientSession getClientSession(int mse_session_id) {
        // Session ids are searched across all providers, and the first match is returned. A miss
        // returns null, which callers without a null check cannot handle.
        MapProviderContext.ClientSession session = null;
        MapProviderContext ctx = null;
        synchronized (mProviders) {
            for (int i = 0; i < mProviders.size(); i++) {
                ctx = (MapProviderContext) mProviders.get(i);
                session = ctx.getSession(mse_session_id);
                if (session != null) {
                    return session;
                }
            }
            session = null;
        }

        return session;
    }

    /**
     * This returns null when no provider has the given instance id.
     */
    IMapCallback getCallback(int mse_instance_id) {
        MapProviderContext ctx = null;
        IMapCallback callback = null;

        synchronized (mProviders) {
            for (int i = 0; i < mProviders.size(); i++) {
                ctx = (MapProviderContext) mProviders.get(i);

                if (ctx.mMseInstanceId == mse_instance_id) {
                    callback = ctx.mCallback;
                    break;
                }
            }
        }

        return callback;
    }

    boolean isProviderDisabled(String provider_id, String data_source_id, String data_source_name) {
        boolean ret = false;
        Log.d(LOG_TAG, "isProviderDisabled");
        Context ctx = mContext;
        if (ctx == null) {
            Log.w(LOG_TAG, "context is null");
            return ret;
        }
        SharedPreferences p = ctx.getSharedPreferences(
            DISABLED_MAP_PROVIDERS, Context.MODE_PRIVATE);
        // A null data_source_name never matches, because equals(null) is false.
        String sProp = p.getString(provider_id + ":" + data_source_id, "");
        if (sProp.equals(data_source_name)) {
            Log.d(LOG_TAG, "Provider " + provider_id + ":" + data_source_id + " is disabled");
            ret = true;
        }

        return ret;
    }
}
