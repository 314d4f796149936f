/*
 * Receives SMS broadcasts and turns them into MAP client notifications through the provider's
 * helper, tagged with the SMS data source id and the provider's SMS message type. onReceive
 * dispatches on the action. Sent and status-report actions relayed by this service are first
 * rebroadcast to the platform messaging app's receivers, while the same actions relayed by that
 * app skip this step. Then, when the provider has notifications enabled, the MapURI extra yields
 * an encoded message id and a folder. Incoming messages are found in the inbox by protocol, sender
 * and body, retrying on a Handler until the row appears.
 */
package com.elberen.bt.service.map.provider.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.elberen.bt.service.map.provider.ProviderHelper;
import com.elberen.bt.service.map.provider.xms.XmsProvider;

/**
 * File: SmsEventReceiver.java
 * <br/>
 * Description: SmsEventReceiver is responsible for receiving sms and mms events.
 * 
 * The following is a list of events the receiver is interested in:
 * 
 * <pre>
 * ACTION No. Description:
 * -----------------------------
 * 0. com.elberen.bt.service.map.sms.MESSAGE_SENT_FORWARD.
 * 1. com.elberen.bt.service.map.sms.MESSAGE_STATUS_RECEIVED_FORWARD.
 * 2. android.provider.Telephony.SMS_RECEIVED
 * 3. com.elberen.bt.service.map.sms.MESSAGE_STATUS_RECEIVED_BY_MMS_APP_FWD.
 * 4. com.elberen.bt.service.map.sms.MESSAGE_SENT_BY_MMS_APP_FWD.
 * 5. com.elberen.bt.service.map.sms.MESSAGE_DELETED_BY_MMS_APP_FWD.
 * </pre>
 *
 */
public class SmsEventReceiver extends BroadcastReceiver {
    public static final boolean D = SmsConfig.D;
    public static final String TAG = "MAP.SmsEventReceiver";
	private static final String[] PROJECTION_SMS_RECEIVED = {BaseColumns._ID};
	/**
	 * Matches inbox rows with the received message's protocol id, sender and joined body; with
	 * ORDER_BY_SMS_RECEIVED the highest _id comes first, so a repeated identical text resolves to
	 * the newest row.
	 */
	private static final String SELECTION_SMS_RECEIVED = Telephony.Sms.TYPE + " = "
			+ Telephony.Sms.MESSAGE_TYPE_INBOX + " AND " + Telephony.Sms.PROTOCOL
			+ " = ? AND " + Telephony.Sms.ADDRESS + " = ? AND " + Telephony.Sms.BODY + " = ?";
	private static final String ORDER_BY_SMS_RECEIVED = BaseColumns._ID + " DESC ";

	/**
	 * The Message has been sent intent action name..
	 */
    protected static final String ACTION_MESSAGE_SENT = "com.elberen.bt.service.map.sms.MESSAGE_SENT";
	/**
	 * Forwarded message sent intent action name.
	 */
	protected static final String ACTION_MESSAGE_SENT_FORWARD = ACTION_MESSAGE_SENT
			+ "_FORWARD";
	
    /**
     * A new message has been received intent action name.
     */
    protected static final String ACTION_MESSAGE_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    
    /**
     * Latest status report intent action name.
     */
    protected static final String ACTION_MESSAGE_STATUS_RECEIVED = "com.elberen.bt.service.map.sms.MESSAGE_STATUS_RECEIVED";
    
    /**
     * Forwarded status report received intent action name.
     */
    protected static final String ACTION_MESSAGE_STATUS_RECEIVED_FORWARD = ACTION_MESSAGE_STATUS_RECEIVED + "_FORWARD";    
	
    /**
     * Message Sent Intent.
     */
    protected static final String ACTION_MMSAPP_MESSAGE_SENT = "com.android.mms.transaction.MESSAGE_SENT";
    
    protected static final String ACTION_MMSAPP_MESSAGE_STATUS_RECEIVED = "com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    /**
     * Message was deleted by the MMS app and rebroadcasted on our behalf.
     */
    protected static final String ACTION_MESSAGE_DELETED_BY_MMS_APP_FWD = "com.elberen.bt.service.map.sms.MESSAGE_DELETED_BY_MMS_APP_FWD";
    
    /**Message was sent by the MMS app and rebroadcasted on our behalf*/
	protected static final String ACTION_MESSAGE_SENT_BY_MMS_APP_FWD = "com.elberen.bt.service.map.sms.MESSAGE_SENT_BY_MMS_APP_FWD";
	
    /**Message status received was sent by the MMS app and rebroadcasted on our behalf.*/
    protected static final String ACTION_MESSAGE_STATUS_RECEIVED_BY_MMS_APP_FWD = "com.elberen.bt.service.map.sms.MESSAGE_STATUS_RECEIVED_BY_MMS_APP_FWD";
    
    private XmsProvider mProvider;
    private ProviderHelper mHelper;
    /**
     * Created in the constructor with the constructing thread's Looper, so query retries run on
     * that thread.
     */
    private Handler mHandler;
    
    protected static final String MMSAPP_PKG_NAME = "com.android.mms";
    protected static final String MMSAPP_SMS_RECEIVER_CLASS_NAME = "com.android.mms.transaction.SmsReceiver";
    protected static final String MMSAPP_MSG_STATUS_RECEIVER_CLASS_NAME = "com.android.mms.transaction.MessageStatusReceiver";

	/**
	 * Extra carrying the message's content URI; its last path segment is the raw SMS id that gets
	 * encoded for notifications.
	 */
	final String intentExtraName = "MapURI";
    
    /**
     * Constructor. Sets the provider implementation.
     * 
     * @param provider
     *            The provider implementation.
     */
    public SmsEventReceiver(XmsProvider provider) {
    	mProvider = provider;
    	// The helper is taken from the provider so all notifications from this receiver go through
    	// the provider's own helper.
    	mHelper = provider.mHelper;
    	mHandler = new Handler();
    }
    
    /**
     * Based on the action the correct SMS action will be performed. In case the
     * action is not supported the method will return.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
		// Both forwarded and app-relayed variants of an event share one handler; the handler reads
		// the action again to decide whether the app must be told.
		final String action = intent.getAction();
		Log.d(TAG, "Got intent " + action);

		/* Check for sms forwarded actions */
		if (ACTION_MESSAGE_SENT_FORWARD.equals(action)) {
			processMessageSentAction(context, intent);
		} else if (ACTION_MESSAGE_STATUS_RECEIVED_FORWARD.equals(action)) {
			processMessageStatusReceivedAction(context, intent);
		}
		/* Check for normal sms action */
		else if (ACTION_MESSAGE_RECEIVED.equals(action)) {
			processMessageReceivedAction(context, intent);
		} 
		/* mms-app forwarded sms status received broadcast intent */
		else if (ACTION_MESSAGE_STATUS_RECEIVED_BY_MMS_APP_FWD.equals(action)) {
			processMessageStatusReceivedAction(context, intent);
		}
		/* mms-app forwarded sms sent broadcast intent */
		else if (ACTION_MESSAGE_SENT_BY_MMS_APP_FWD.equals(action)) {
			processMessageSentAction(context, intent);
		} else if (ACTION_MESSAGE_DELETED_BY_MMS_APP_FWD.equals(action)) {
			processMessageDeletedAction(context, intent);
		} else {
			Log.d(TAG, "Unable to process action: " + action);
		}
	}

    /**
     * Returns the filter of the events the receiver is interested in.
     * 
     * @param filter The intent filter to update.
     * @return An updated intent filter.
     */
    public IntentFilter createFilter(IntentFilter filter) {
    	// Actions are added to the filter passed in, so one filter can hold several receivers'
    	// actions; null starts a fresh filter.
    	if (null == filter) {
    		filter = new IntentFilter();
    	}
    	filter.addAction(ACTION_MESSAGE_SENT_FORWARD);
    	filter.addAction(ACTION_MESSAGE_STATUS_RECEIVED_FORWARD);
		filter.addAction(ACTION_MESSAGE_RECEIVED);
		filter.addAction(ACTION_MESSAGE_STATUS_RECEIVED_BY_MMS_APP_FWD);
		filter.addAction(ACTION_MESSAGE_SENT_BY_MMS_APP_FWD);
		filter.addAction(ACTION_MESSAGE_DELETED_BY_MMS_APP_FWD);
    	return filter;
	}

	private void processMessageDeletedAction(Context context, Intent intent) {
		if(D) Log.d(TAG, "processMessageDeletedAction()");
		
		// Missing extras default to id 0 and folder 0; the id is encoded with the SMS prefix, e.g.
		// 42 becomes SMS_42, and XmsProvider maps the folder number to a MAP path. The
		// notifications flag is passed to the helper rather than checked here.
		Long lMsgId = intent.getLongExtra("deletedMessageId", 0);
		int nMboxId = intent.getIntExtra("deletedFolderId", 0);
		mHelper.processEvent_MessageDeleted(SmsConfig.DS_SMS_ID, SmsUtils.encodeMessageId(lMsgId.toString()),
				XmsProvider.getFolderPath(nMboxId),
				mProvider.notificationsEnabled(), mProvider.getSmsMsgType());
	}
	
	/**
	 * Handle message sent intent broadcast.
	 * 
	 * @param context
	 * @param intent
	 */
    private void processMessageSentAction(Context context, Intent intent) {
    	if(D) Log.d(TAG, "processMessageSentAction()");
    	
		/* Notify the MMS app of this event */
		if (!ACTION_MESSAGE_SENT_BY_MMS_APP_FWD.equals(intent.getAction())) 
			sendMmsAppMessageSentEvent(context, intent);
		
		/* Check notifications status */
		if (!mProvider.notificationsEnabled()) {
			if(D) Log.d(TAG, "MAP notification not enabled...Skipping event");
			return;
		}
    	
		/* Now notify map client application */
		Uri messageUri = intent.getParcelableExtra(intentExtraName);
		if (messageUri == null) {
			Log.e(TAG,"Unable to get Message URI for message");
			return;
		}
		
		final String messageId = SmsUtils.encodeMessageId(messageUri.getLastPathSegment());
		// getResultCode is the result the sender set on this broadcast; RESULT_OK reports success
		// under /sent, any other code reports failure under /failed and logs the errorCode extra.
		final int resultCode = getResultCode();
		if (Activity.RESULT_OK == resultCode) {
			if(D) Log.d(TAG, "Message sent successfully. SMS MessageId: " + messageId);
			mHelper.sendNotification_SendingSuccess(SmsConfig.DS_SMS_ID, messageId, "/sent", mProvider.getSmsMsgType());
		} else {
			if(D) Log.d(TAG, "Error sending message: " + messageId +
					". ResultCode: " + resultCode + 
					" ErrorCode: " + intent.getIntExtra("errorCode", 0));
			mHelper.sendNotification_SendingFailure(SmsConfig.DS_SMS_ID, messageId, "/failed", mProvider.getSmsMsgType());
		}
	}
    
    /**
     * Process the message received action (sms/mms).
     * 
     * @param ctx
     * @param intent
     */
	private void processMessageReceivedAction(final Context ctx,
			final Intent intent) {
		if(D) Log.d(TAG, "processMessageReceivedAction()");

		/* Check if notifications are enabled */
		if (!mProvider.notificationsEnabled()) {
			if(D) Log.d(TAG, "MAP notification not enabled...Skipping event");
			return;
		}
		
		/* Read the message pdus from the intent extras */
		Bundle extras = intent.getExtras();
		if (null != extras) {
			Object[] pdus = (Object[]) extras.get("pdus");
			// A long message arrives as several PDUs; all parts are parsed and handled together,
			// starting with retry count 0.
			if (pdus instanceof Object[] && pdus.length >= 1) {
				SmsMessage[] messages = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
				processMessageReceived(ctx, messages, 0);
				return;
			}
		}

		if(D) Log.d(TAG,"Unable to get pdus. Not processing SMS received event");
	}
    
    private void processMessageReceived(final Context ctx, final SmsMessage[] msg, final int retryCount) {
    	// Fills the selection arguments in SELECTION_SMS_RECEIVED order: protocol id and sender
    	// come from the first part, the body is every part's text joined, e.g. parts "Hel" and
    	// "lo" give "Hello".
    	String[] args = new String[3];
		Cursor c = null;
		int smsMessageId = -1;
		boolean hasError = false;
		
		args[0] = String.valueOf(msg[0].getProtocolIdentifier());
		args[1] = msg[0].getDisplayOriginatingAddress();
		args[2] = "";
		for (int i = 0; i < msg.length; i++)
			args[2] += msg[i].getDisplayMessageBody();

		try {
			if(D) Log.d(TAG,"Querying for SMS inbox message: protocol identifier= " + args[0]
					+ " retry count = " + retryCount);
			c = ctx.getContentResolver().query(Telephony.Sms.CONTENT_URI, PROJECTION_SMS_RECEIVED,
					SELECTION_SMS_RECEIVED, args, ORDER_BY_SMS_RECEIVED);
			// With no row smsMessageId stays -1, which leads to a retry below.
			if (c == null || !c.moveToFirst()) {
				if(D) Log.d(TAG,"Querying for SMS inbox message: Either cursor is null or no rows returned");
			}
			else {
				smsMessageId = c.getInt(0);
			}
		} catch (Throwable t) {
			Log.d(TAG,"Error querying database", t);
			hasError = true;
		}

		if (c != null) {
			c.close();
		}

		if (!hasError) {
			if(D) Log.d(TAG,"Message ID = " + smsMessageId);
			if (smsMessageId != -1) {
				final String messageId = SmsUtils.encodeMessageId(String.valueOf(smsMessageId));
				mHelper.sendNotification_NewMessage(SmsConfig.DS_SMS_ID, messageId, "/inbox", mProvider.getSmsMsgType());
			} else {
				/* Try 5 times before we give up and log an error msg. */
				if (retryCount < SmsConfig.QUERY_RETRY_COUNT) {
					mHandler.postDelayed(
							new ProcessMsgReceivedRunnable(ctx, msg,
									retryCount + 1),
							SmsConfig.QUERY_TIMEOUT_MS);
				} else {
					Log.w(TAG,
							"Unable to process SMS receive. Retry count exceeded.");
				}
			}
		}
	}
	
	/**
	 * Carries the context, parsed parts and next retry count so the delayed retry reruns
	 * processMessageReceived on the same message.
	 */
	private class ProcessMsgReceivedRunnable implements Runnable {
		private Context mCtx;
		private SmsMessage[] mMsg;
		private int mRetryCount;
		
		public ProcessMsgReceivedRunnable(Context ctx, SmsMessage[] msg, int retryCount) {
		    mCtx = ctx;
			mMsg = msg;
			mRetryCount = retryCount;
		}
		
		
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
		@Override
		public void run() {
			processMessageReceived(mCtx, mMsg, mRetryCount);			
		}
	}
		
    
    /**
     * Process delivery report received and notify MAP clients.
     * 
     * @param context
     * @param intent
     */
	private void processMessageStatusReceivedAction(Context context, Intent intent) {
		if(D) Log.d(TAG, "processMessageStatusReceivedAction()");
		
		/* Notify the MMS app of this event */
		if (!ACTION_MESSAGE_STATUS_RECEIVED_BY_MMS_APP_FWD.equals(intent.getAction())) 
			sendMmsAppMessageStatusReceivedEvent(context, intent);
		
		/* Check notifications status */
		if (!mProvider.notificationsEnabled()) {
			if(D) Log.d(TAG,"MAP notification not enabled...Skipping event");
			return;
		}
		
		/* Now notify map client application */
		Uri messageUri = intent.getParcelableExtra(intentExtraName);
		if (messageUri == null) {
			Log.e(TAG,"Unable to process message status. Invalid messageUri");
			return;
		}
		Log.d(TAG,"Got message URI = " + messageUri.toString());
		
		// Stays -1 when the query fails or finds no row; getFolderPath then decides whether any
		// path exists, and a null path stops processing.
		int folderType = -1;
		Cursor c = null;
		try {
			/* query db for message 'type' */
			c = context.getContentResolver().query(messageUri, new String[]{Telephony.TextBasedSmsColumns.TYPE}, null, null, null);
			if (c.moveToFirst()) {
				folderType = c.getInt(0);
			}
		} catch (Throwable t) {
			Log.e(TAG,"Error querying database", t);
		}
		
		if (c != null) {
			c.close();
		}
		
		String folderPath = XmsProvider.getFolderPath(folderType);
		if (folderPath == null) {
			Log.e(TAG,"Invalid folder path for folder type:" + folderType);
			return;
		}

		final String messageId = SmsUtils.encodeMessageId(messageUri.getLastPathSegment());
		// The status report PDU; a TP-Status equal to TP_STATUS_RECEIVED_OK is reported as
		// delivered, and any other value as a delivery failure in the same folder.
		byte[] pdu = (byte[]) intent.getExtras().get("pdu");
		if (pdu != null) {
			SmsMessage message = SmsMessage.createFromPdu(pdu);
			int status = message.getStatus();
			if (status == SmsUtils.TP_STATUS_RECEIVED_OK) {
				mHelper.sendNotification_DeliverySuccess(SmsConfig.DS_SMS_ID,
						messageId, folderPath, mProvider.getSmsMsgType());
			} else {
				Log.e(TAG, "Error deliverying message. ErrorCode= " + status);
				mHelper.sendNotification_DeliveryFailure(SmsConfig.DS_SMS_ID, messageId,
						folderPath, mProvider.getSmsMsgType());
			}
		} else {
			Log.e(TAG, "Got delivery report with no pdus");
		}
	}

    /**
     * Notify the sms app that a message was sent.
     * 
     * @param context
     * @param intent
     */
	private void sendMmsAppMessageSentEvent(Context context, Intent intent)
    {
		// Copies the original intent with its extras, then aims it explicitly at the app's
		// receiver class with the MapURI extra as its data.
		final Intent i = new Intent(intent);
		/* Set the Intent action and the target classname */
		i.setAction(ACTION_MMSAPP_MESSAGE_SENT);
		i.setClassName(MMSAPP_PKG_NAME, MMSAPP_SMS_RECEIVER_CLASS_NAME);
		/* Update the extras */
		i.putExtra("errorCode", intent.getIntExtra("errorCode", 0));
		i.setData((Uri) intent.getParcelableExtra("MapURI"));
		/* Send the forwarded broadcast */
		context.sendBroadcast(i);
	}
    
    /**
     * Notify the sms app that a delivery report was received.
     * 
     * @param context
     * @param intent
     */
    private void sendMmsAppMessageStatusReceivedEvent(Context context, Intent intent)
    {
		// Copies the original intent with its extras, including the status report pdu, and aims it
		// at the app's status receiver with the MapURI extra as data.
		final Intent i = new Intent(intent);
		/* Set the Intent action and the target classname */
		i.setAction(ACTION_MMSAPP_MESSAGE_STATUS_RECEIVED);
		i.setClassName(MMSAPP_PKG_NAME, MMSAPP_MSG_STATUS_RECEIVER_CLASS_NAME);
		/* Update the data */
		i.setData((Uri) intent.getParcelableExtra("MapURI"));
		/* Send the forwarded broadcast */
		context.sendBroadcast(i);
	}
 }
