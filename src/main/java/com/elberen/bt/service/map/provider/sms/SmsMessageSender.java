/*
 * Adds the text to the SMS outbox through the content resolver, then sends it on the default SMS
 * subscription as one or more parts with SmsManager. Each part gets a broadcast PendingIntent
 * aimed at MapReceiver that carries the outbox Uri. It also gets a delivery intent when
 * SmsConfig.CFG_REQUEST_DELIVERY_REPORT is set. The caller keeps the returned Uri to match those
 * reports to the message.
 */
package com.elberen.bt.service.map.provider.sms;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.elberen.bt.app.system.MapReceiver;

import java.util.ArrayList;

/**
 * File: SmsMessageSender.java
 * <br/>
 * Description: Puts a text message in the SMS outbox and sends it with SmsManager. The sent and
 * delivery reports come back to MapReceiver with the message Uri in the "MapURI" extra.
 *
 */
public class SmsMessageSender {
    public static final boolean D = SmsConfig.D;
    public static final String TAG = "MAP.SmsMessageSender";

    /**
     * The two actions are what tell a sent report from a delivery report. With the same request
     * code they still resolve to distinct PendingIntents because the action differs.
     */
    private static final String ACTION_MESSAGE_SENT = "com.elberen.bt.service.map.sms.MESSAGE_SENT";
    private static final String ACTION_MESSAGE_STATUS_RECEIVED = "com.elberen.bt.service.map.sms.MESSAGE_STATUS_RECEIVED";

    private Context mContext;

    public SmsMessageSender(Context context) {
        mContext = context;
    }

    /**
     * Sends a text message.
     *
     * @return the Uri of the message in the outbox, or null if it could not be added
     */
    public Uri sendMessage(String dest, String text, long threadId) {
        // The row is written before sending so that its Uri exists to go into the report intents;
        // if the insert fails, nothing is sent.
        Uri uri = Sms.Outbox.addMessage(mContext.getContentResolver(), dest, text, null,
                System.currentTimeMillis(), SmsConfig.CFG_REQUEST_DELIVERY_REPORT, threadId);
        if (uri == null) {
            Log.e(TAG, "sendMessage(): unable to add the message to the outbox");
            return null;
        }
        if (D) Log.d(TAG, "sendMessage(): sending " + uri);

        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(
                SubscriptionManager.getDefaultSmsSubscriptionId());
        // The message may be split into several parts, and both intent lists are filled to the
        // same length as parts.
        ArrayList<String> parts = smsManager.divideMessage(text);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(parts.size());
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(parts.size());
        // one request code per message, so the reports of two messages keep their own Uri
        int requestCode = (int) ContentUris.parseId(uri);
        for (int i = 0; i < parts.size(); i++) {
            // Every part builds an equal intent (same action, component and request code), so the
            // parts of one message share one PendingIntent. For example, a message at .../sms/42
            // uses request code 42 for all of its parts.
            sentIntents.add(reportIntent(ACTION_MESSAGE_SENT, uri, requestCode));
            deliveryIntents.add(SmsConfig.CFG_REQUEST_DELIVERY_REPORT ?
                    reportIntent(ACTION_MESSAGE_STATUS_RECEIVED, uri, requestCode) : null);
        }
        // A null service center address makes SmsManager use the default one.
        smsManager.sendMultipartTextMessage(dest, null, parts, sentIntents, deliveryIntents);
        return uri;
    }

    private PendingIntent reportIntent(String action, Uri uri, int requestCode) {
        Intent intent = new Intent(action, null, mContext, MapReceiver.class);
        intent.putExtra("MapURI", uri);
        // mutable: the SMS stack fills in its own extras (errorCode, pdu)
        return PendingIntent.getBroadcast(mContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
