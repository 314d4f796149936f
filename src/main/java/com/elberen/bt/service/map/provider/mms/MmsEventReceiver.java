/*
 * Turns MMS broadcast intents into message-access notifications. onReceive picks a handler by
 * action, and each handler pulls the message id or URI and a status from the extras. The handler
 * then prefixes the id into an "MMS_" handle and passes it, with a folder path, to the shared
 * ProviderHelper. The provider supplies that helper, the notifications-enabled flag and the
 * folder-path mapping. Register the receiver with createFilter, since only the actions it adds
 * reach onReceive. Send and save results are reported against a numeric request id rather than as
 * events.
 */
package com.elberen.bt.service.map.provider.mms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.elberen.bt.service.map.provider.ProviderHelper;
import com.elberen.bt.service.map.provider.xms.XmsProvider;

public class MmsEventReceiver extends BroadcastReceiver{
    /**
     * Gates part of the debug logging in the handlers; some Log calls ignore it and always print.
     */
    public static final boolean D = true;
    public static final String TAG = "MAP.MmsEventReceiver";

    private static final String ACTION_MMS_DELETED = "com.elberen.bt.mms.DELETED";
    private static final String ACTION_MMS_RECEIVED = "com.elberen.bt.mms.RECEIVED";
    private static final String ACTION_MMS_DELIVERED = "com.elberen.bt.mms.DELIVERED";
    private static final String ACTION_MMS_SENT = "com.elberen.bt.mms.SENT";
    private static final String ACTION_MMS_SEND_SUCCESS = "com.elberen.bt.mms.SEND_SUCCESS";
    private static final String ACTION_MMS_SAVED = "com.elberen.bt.mms.SAVED";
    private static final byte MSG_TYPE_MMS = 8;

    /**
     * Extra key shared by all actions: deleted intents carry a long under it, the others carry a
     * message Uri.
     */
    final String intentExtraName = "id";
    private ProviderHelper mHelper;
    private XmsProvider mProvider;

    private Handler mHandler;

    public MmsEventReceiver(XmsProvider provider){
        mProvider = provider;
        // The helper reference is taken once here, so the receiver keeps the helper the provider
        // held at construction.
        mHelper = provider.mHelper;
        mHandler = new Handler();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "Got intent " + action);
        if(ACTION_MMS_DELETED.equals(action)){
            processMessageDeletedAction(context, intent);
        } else if(ACTION_MMS_RECEIVED.equals(action)){
            processMessageReceivedAction(context, intent);
        } else if(ACTION_MMS_DELIVERED.equals(action)){
            processMessageDeliveredAction(context, intent);
        } else if(ACTION_MMS_SENT.equals(action)){
            processMessageSentAction(context, intent);
        } else if(ACTION_MMS_SEND_SUCCESS.equals(action) || ACTION_MMS_SAVED.equals(action)){
            processMessageStatusReceivedAction(context, intent);
        }
        else
            Log.w(TAG, "Unable to process action: " + action);
    }

    /**
     * Adds the six actions to the given filter, or to a new one when null is passed, so callers
     * can merge them into a filter they already hold. An action left out here never reaches
     * onReceive.
     */
    public IntentFilter createFilter(IntentFilter filter) {
        if(filter == null)
            filter = new IntentFilter();

        filter.addAction(ACTION_MMS_DELETED);
        filter.addAction(ACTION_MMS_RECEIVED);
        filter.addAction(ACTION_MMS_DELIVERED);
        filter.addAction(ACTION_MMS_SEND_SUCCESS);
        filter.addAction(ACTION_MMS_SAVED);

        filter.addAction(ACTION_MMS_SENT);
        return filter;
    }

    private void processMessageDeletedAction(Context context, Intent intent) {
        Log.d(TAG, "processMessageDeletedAction()");
        // Missing extras default to 0, so an intent without them still yields the handle "MMS_0"
        // and whatever folder XmsProvider maps 0 to.
        long lMsgId = intent.getLongExtra(intentExtraName, 0);
        int nMboxId = intent.getIntExtra("folder", 0);
        String messageHandle = MmsUtils.encodeMessageId(String.valueOf(lMsgId));
        Log.d(TAG, "processMessageDeletedAction() lMsgId = " + lMsgId + " MBoxId = " + nMboxId);
        // Unlike the other handlers, this one does not return early when notifications are off; it
        // passes the flag on and the helper decides.
        mHelper.
        processEvent_MessageDeleted(
                "SMS-MMS",
                messageHandle,
                XmsProvider.getFolderPath(nMboxId),
                mProvider.notificationsEnabled(),
                MSG_TYPE_MMS);
    }

    private void processMessageSentAction(Context context, Intent intent) {
        if(D) Log.d(TAG, "processMessageSentAction()");
        // Sent, received and delivered events are dropped outright while notifications are
        // disabled.
        if(mProvider.notificationsEnabled() == false) {
            Log.d(TAG, "MAP notification not enabled...Skipping event");
            return;
        }

        Uri messageUri = (Uri)intent.getParcelableExtra(intentExtraName);
        if(messageUri == null){
            if(D) Log.e(TAG, "processMessageSentAction(): Unable to get Message URI for message");
            return ;
        }
        String messageHandle = MmsUtils.encodeMessageId(messageUri.getLastPathSegment());
        String status = intent.getStringExtra("status");
        // Only a status present and not equal to "1" counts as failure: "0" reports failure under
        // /failed, while a missing status reports success under /outbox.
        if(status!= null && status.equals("1") == false ){
            Log.d(TAG, "Error sending message: " + messageHandle + ". Status: " + status);
            mHelper.sendNotification_SendingFailure("SMS-MMS", messageHandle, "/failed", MSG_TYPE_MMS);
        } else {
            if(D)
                Log.d(TAG, "Message sent successfully. MessageId: " + messageHandle);
            mHelper.sendNotification_SendingSuccess("SMS-MMS", messageHandle, "/outbox", MSG_TYPE_MMS);
        }
    }

    private void processMessageReceivedAction(Context ctx, Intent intent) {
        if(D) Log.d(TAG, "processMessageReceivedAction()");
        if(mProvider.notificationsEnabled() == false) {
            Log.d(TAG, "MAP notification not enabled...Skipping event");
            return;
        }

        Uri messageUri = (Uri)intent.getParcelableExtra(intentExtraName);
        if(messageUri == null){
            Log.e(TAG, "Unable to get Message URI for message");
            return ;
        }

        String messageHandle = MmsUtils.encodeMessageId(messageUri.getLastPathSegment());
        mHelper.sendNotification_NewMessage("SMS-MMS", messageHandle, "/inbox", MSG_TYPE_MMS);

    }

    private void processMessageDeliveredAction(Context context, Intent intent) {
        if(D) Log.d(TAG, "processMessageDeliveredAction()");
        if(mProvider.notificationsEnabled() == false) {
            Log.d(TAG, "MAP notification not enabled...Skipping event");
            return;
        }

        Uri messageUri = (Uri)intent.getParcelableExtra(intentExtraName);
        if(messageUri == null){
            Log.e(TAG, "Unable to process message status. Invalid messageUri");
            return ;
        }
        Log.d(TAG, "Got message URI = " + messageUri.toString());

        // Delivery reports are always filed under the inbox folder path; the message's own box is
        // not consulted.
        int folderType = MmsMessage.MESSAGE_TYPE_INBOX;
        String folderPath = XmsProvider.getFolderPath(folderType);
        if(folderPath == null){
            Log.e(TAG, "Invalid folder path for folder type:" + folderType);
            return;
        }

        String messageHandle = MmsUtils.encodeMessageId(messageUri.getLastPathSegment());
        mHelper.sendNotification_DeliverySuccess("SMS-MMS", messageHandle, folderPath, MSG_TYPE_MMS);
    }

    private void processMessageStatusReceivedAction(Context context, Intent intent){
        if(D) Log.d(TAG, "processMessageStatusReceivedAction()");

        String event = intent.getAction();

        // A missing or non-numeric req_id makes parseInt throw, which is caught and leaves -1.
        // With no usable request id, nothing is reported to the helper.
        String requestIdString = intent.getStringExtra("req_id");
        int requestId = -1;
        try{
            requestId = Integer.parseInt(requestIdString);
        } catch(Throwable t){
            Log.e(TAG, "processMessageStatusReceivedAction(): unable to parse request ID: "+requestIdString, t);
        }
        if(requestId < 0){
            Log.e(TAG, "processMessageStatusReceivedAction(): invalid request ID:"+requestId);
            return ;
        }

        String folderPath = null;
        // A send success always belongs to the sent folder. A save names its folder in the extra,
        // which gets a leading slash if it lacks one, e.g. "inbox" becomes "/inbox".
        if(ACTION_MMS_SEND_SUCCESS.equals(event)){
            folderPath = XmsProvider.getFolderPath(MmsMessage.MESSAGE_TYPE_SENT);
        } else {
            folderPath = intent.getStringExtra("folder");
        if(folderPath != null && folderPath.length() > 0 && folderPath.startsWith("/") == false)
            folderPath = "/"+folderPath;
        }
        // getMessageType returning -1 marks a path the provider does not know, and the push
        // request is failed.
        if(XmsProvider.getMessageType(folderPath) == -1){
            Log.e(TAG, "processMessageStatusReceivedAction(): invalid folder path "+folderPath );
            mHelper.setMsgPushStatus_Error(requestId, "SMS-MMS");
            return ;
        }
        Log.d(TAG, "processMessageStatusReceivedAction(): folder path : "+folderPath );

        String status = intent.getStringExtra("status");
        Uri messageUri = null;
        // The message URI is read only when status is exactly "1", so any other or missing status
        // ends in an error result for the request.
        if("1".equals(status)){
            messageUri = (Uri)intent.getParcelableExtra(intentExtraName);
        }

        if(messageUri != null){
            if(D) Log.d(TAG, "processMessageStatusReceivedAction: message URI = "+messageUri.toString());
            String messageHandle = MmsUtils.encodeMessageId(messageUri.getLastPathSegment());
            mHelper.setMsgPushStatus_Success(requestId, "SMS-MMS", messageHandle, folderPath);
        } else {
            if(D) Log.d(TAG, "processMessageStatusReceivedAction: message URI = (null)");
            Log.e(TAG, "processMessageStatusReceivedAction(): Unable to process message status. Invalid messageUri");
            mHelper.setMsgPushStatus_Error(requestId, "SMS-MMS");
            return ;
        }
    }
}
