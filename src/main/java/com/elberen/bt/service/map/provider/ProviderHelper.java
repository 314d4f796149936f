/*
 * Wraps the MAP service's response and notification calls for one BaseProvider. Each method fills
 * in the provider id, chooses a status or event code, and calls mProvider.mMapService, logging any
 * failure instead of throwing, including when the service is null. Providers call these methods
 * from their hooks and pass back the request id they received, so that the service can match each
 * answer to its request. Two helpers also walk nested bMessage envelopes to find a recipient
 * property or the body.
 */
package com.elberen.bt.service.map.provider;

import android.util.Log;

import com.elberen.bt.service.map.FolderInfo;
import com.elberen.bt.service.map.MessageInfo;
import com.elberen.bt.util.bmsg.BMessageBody;
import com.elberen.bt.util.bmsg.BMessageEnvelope;
import com.elberen.bt.util.bmsg.BMessageVCard;
import com.elberen.bt.util.bmsg.BMessageVCardProperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Turns a provider's answers and message events into calls to the MAP service.
 */
public class ProviderHelper {
    private static final String TAG = "MAP.ProviderHelper";
    private static final boolean D = true;

    // MAP event report types
    private static final byte EVENT_NEW_MESSAGE = 0;
    /**
     * Event codes passed to notifyClient by sendNotification.
     */
    private static final byte EVENT_DELIVERY_SUCCESS = 1;
    private static final byte EVENT_SENDING_SUCCESS = 2;
    private static final byte EVENT_DELIVERY_FAILURE = 3;
    private static final byte EVENT_SENDING_FAILURE = 4;
    private static final byte EVENT_MESSAGE_DELETED = 7;
    // Not sent to clients: the MAP service only forgets the message's handle
    private static final byte EVENT_MESSAGE_DELETED_SILENT = 125;

    /**
     * Result codes sent with responses: 0 for success, and the other two as the named errors.
     */
    private static final byte STATUS_OK = 0;
    private static final byte STATUS_ERROR = 1;
    private static final byte STATUS_NOT_FOUND = 2;

    /**
     * The service is read through mProvider on each call, so a reconnected service is used without
     * any change here.
     */
    private BaseProvider mProvider;

    public ProviderHelper(BaseProvider provider) {
        mProvider = provider;
    }

    // ----------------------------------------------------------------------------------------
    // Folder listing
    // ----------------------------------------------------------------------------------------

    public void sendFolderListings(int requestId, String datasourceId, String folderPath,
            String[] folders) {
        // A null or empty folder array is answered as not found, never as an empty success
        // listing.
        if (folders == null || folders.length == 0) {
            sendFolderListingError_NoFolders(requestId, datasourceId, folderPath);
            return;
        }
        // Only the folder name is filled in.
        FolderInfo[] infos = new FolderInfo[folders.length];
        for (int i = 0; i < folders.length; i++) {
            infos[i] = new FolderInfo();
            infos[i].mFolderName = folders[i];
        }
        try {
            mProvider.mMapService.folderListingResponse(requestId, mProvider.getProviderId(),
                    datasourceId, folderPath, STATUS_OK, infos);
        } catch (Throwable t) {
            Log.e(TAG, "sendFolderListings()", t);
        }
    }

    public void sendFolderListingError_NoFolders(int requestId, String datasourceId,
            String folderPath) {
        try {
            mProvider.mMapService.folderListingResponse(requestId, mProvider.getProviderId(),
                    datasourceId, folderPath, STATUS_NOT_FOUND, new FolderInfo[0]);
        } catch (Throwable t) {
            Log.e(TAG, "sendFolderListingError_NoFolders()", t);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Message listing
    // ----------------------------------------------------------------------------------------

    /**
     * Sends the listing with the MSE time; the new-message flag is set when a message is unread.
     */
    public void sendMessageListings(int requestId, String datasourceId, String folderPath,
            List<MessageInfo> msgs) {
        // The flag is 1 if any entry is unread. For example, three entries with one unread give 1,
        // and an empty list gives 0. msgs must not be null.
        byte newMsg = 0;
        for (MessageInfo m : msgs) {
            if (!m.mIsRead) {
                newMsg = 1;
            }
        }
        // Uses local time, in the pattern's compact date and time followed by a numeric zone
        // offset such as +0100. A new formatter is created on each call, so no SimpleDateFormat
        // state is shared between threads.
        String mseTime = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
        try {
            mProvider.mMapService.msgListingResponse(requestId, mProvider.getProviderId(),
                    datasourceId, folderPath, STATUS_OK, mseTime, newMsg,
                    msgs.toArray(new MessageInfo[msgs.size()]));
        } catch (Throwable t) {
            Log.e(TAG, "sendMessageListings()", t);
        }
    }

    public void sendMesageListingError_NoMsgs(int requestId, String datasourceId,
            String folderPath) {
        try {
            // A not-found listing carries an empty MSE time, no new-message flag and no entries.
            mProvider.mMapService.msgListingResponse(requestId, mProvider.getProviderId(),
                    datasourceId, folderPath, STATUS_NOT_FOUND, "", (byte) 0, new MessageInfo[0]);
        } catch (Throwable t) {
            Log.e(TAG, "sendMesageListingError_NoMsgs()", t);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Get message
    // ----------------------------------------------------------------------------------------

    /**
     * Answers a get-message request with the bMessage file written in the given charset.
     */
    public void returnMessage(int requestId, String datasourceId, String messageId, byte charset,
            String msgFilePath) {
        if (D) Log.d(TAG, "returnMessage(): " + messageId + " charset " + charset);
        // The charset is only logged here, because the caller has already written the file in it.
        sendMsg(requestId, mProvider.getProviderId(), datasourceId, messageId, STATUS_OK,
                msgFilePath);
    }

    public void returnNoMessage(int requestId, String datasourceId, String messageId) {
        // Not found is sent with an empty file path.
        sendMsg(requestId, mProvider.getProviderId(), datasourceId, messageId, STATUS_NOT_FOUND, "");
    }

    /**
     * Unlike the other senders, this takes the provider id from the caller.
     */
    public void sendMsg(int requestId, String providerId, String datasourceId, String messageId,
            byte status, String msgFilePath) {
        try {
            mProvider.mMapService.getMsgResponse(requestId, providerId, datasourceId, messageId,
                    status, msgFilePath);
        } catch (Throwable t) {
            Log.e(TAG, "sendMsg()", t);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Push message and status
    // ----------------------------------------------------------------------------------------

    public void setMsgPushStatus_Success(int requestId, String datasourceId, String messageId,
            String folderPath) {
        // On success the client gets the handle of the new message and its folder.
        sendPushResponse(requestId, datasourceId, messageId, STATUS_OK, folderPath);
    }

    public void setMsgPushStatus_Error(int requestId, String datasourceId) {
        // An error carries an empty message id and an empty folder.
        sendPushResponse(requestId, datasourceId, "", STATUS_ERROR, "");
    }

    private void sendPushResponse(int requestId, String datasourceId, String messageId,
            byte status, String folderPath) {
        try {
            mProvider.mMapService.msgPushResponse(requestId, mProvider.getProviderId(),
                    datasourceId, messageId, status, folderPath);
        } catch (Throwable t) {
            Log.e(TAG, "sendPushResponse()", t);
        }
    }

    public void sendMsgStatusResponse(int requestId, String providerId, String datasourceId,
            byte statusType, byte status, String messageId, String folderPath) {
        try {
            mProvider.mMapService.setMsgStatusResponse(requestId, providerId, datasourceId,
                    statusType, status, messageId, folderPath);
        } catch (Throwable t) {
            Log.e(TAG, "sendMsgStatusResponse()", t);
        }
    }

    /**
     * The recipient vCard property of the given type, from the outermost envelope that has one.
     */
    public BMessageVCardProperty findRecipientProperty(BMessageEnvelope env, byte propertyId) {
        // Walks from the outer envelope inward through child envelopes. Example: if the outer
        // recipients lack the requested property and a child recipient has it, the child's
        // property is returned. If no envelope has it, the result is null.
        for (BMessageEnvelope e = env; e != null; e = e.getChildEnvelope()) {
            for (BMessageVCard v : e.getRecipients()) {
                BMessageVCardProperty p = v.getProperty(propertyId);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * The body, held by the innermost envelope.
     */
    public BMessageBody findMessageBody(BMessageEnvelope env) {
        // Returns the body of the first envelope that has one, walking inward, or null if none has
        // a body.
        for (BMessageEnvelope e = env; e != null; e = e.getChildEnvelope()) {
            if (e.getBody() != null) {
                return e.getBody();
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Events
    // ----------------------------------------------------------------------------------------

    /**
     * A message was deleted outside MAP: clients registered for notifications get the event;
     * otherwise the MAP service only forgets its handle.
     */
    public void processEvent_MessageDeleted(String datasourceId, String messageId, String folderPath,
            boolean notificationsEnabled, byte msgType) {
        // Registered clients get the normal deleted event. Otherwise the silent code only makes
        // the service forget the handle.
        sendNotification(notificationsEnabled ? EVENT_MESSAGE_DELETED : EVENT_MESSAGE_DELETED_SILENT,
                datasourceId, messageId, folderPath, msgType);
    }

    public void sendNotification_NewMessage(String datasourceId, String messageId,
            String folderPath, byte msgType) {
        sendNotification(EVENT_NEW_MESSAGE, datasourceId, messageId, folderPath, msgType);
    }

    public void sendNotification_DeliverySuccess(String datasourceId, String messageId,
            String folderPath, byte msgType) {
        sendNotification(EVENT_DELIVERY_SUCCESS, datasourceId, messageId, folderPath, msgType);
    }

    public void sendNotification_SendingSuccess(String datasourceId, String messageId,
            String folderPath, byte msgType) {
        sendNotification(EVENT_SENDING_SUCCESS, datasourceId, messageId, folderPath, msgType);
    }

    public void sendNotification_DeliveryFailure(String datasourceId, String messageId,
            String folderPath, byte msgType) {
        sendNotification(EVENT_DELIVERY_FAILURE, datasourceId, messageId, folderPath, msgType);
    }

    public void sendNotification_SendingFailure(String datasourceId, String messageId,
            String folderPath, byte msgType) {
        sendNotification(EVENT_SENDING_FAILURE, datasourceId, messageId, folderPath, msgType);
    }

    private void sendNotification(byte type, String datasourceId, String messageId,
            String folderPath, byte msgType) {
        if (D) Log.d(TAG, "sendNotification(): " + type + " " + messageId + " " + folderPath);
        try {
            // Every event goes out under this provider's id and the caller's data source and
            // message type.
            mProvider.mMapService.notifyClient(mProvider.getProviderId(), datasourceId, type,
                    messageId, folderPath, "", msgType);
        } catch (Throwable t) {
            Log.e(TAG, "sendNotification()", t);
        }
    }
}
