/*
 * Exposes the phone's SMS and MMS store as one Bluetooth message-access datasource and answers
 * client requests against it. The lifecycle runs in a set order. preStart reads the phone type and
 * owner number, picks a temp directory and opens the deleted-SMS database. onStarted creates
 * mHelper and the event receivers. registerDatasources derives mProviderType and registers the
 * folders. Each request for listing, getting, pushing, deleting or marking read checks how the
 * message id is encoded and branches to an SMS or an MMS handler. SMS rows come from the Telephony
 * content provider, are turned into MessageInfo objects with contact names filled in, and the
 * result (a listing, or a bMessage file in mTmpDirectory) is returned through mHelper.
 */
package com.elberen.bt.service.map.provider.xms;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.elberen.bt.service.map.BluetoothMAP;
import com.elberen.bt.service.map.MessageInfo;
import com.elberen.bt.service.map.provider.BaseProvider;
import com.elberen.bt.service.map.provider.PersonInfo;
import com.elberen.bt.service.map.provider.ProviderHelper;
import com.elberen.bt.service.map.provider.mms.MmsEventReceiver;
import com.elberen.bt.service.map.provider.mms.MmsMessage;
import com.elberen.bt.service.map.provider.mms.MmsPart;
import com.elberen.bt.service.map.provider.mms.MmsUtils;
import com.elberen.bt.service.map.provider.sms.SmsDeletedFolder;
import com.elberen.bt.service.map.provider.sms.SmsEventReceiver;
import com.elberen.bt.service.map.provider.sms.SmsMessageSender;
import com.elberen.bt.service.map.provider.sms.SmsUtils;
import com.elberen.bt.util.bmsg.BMessage;
import com.elberen.bt.util.bmsg.BMessageBody;
import com.elberen.bt.util.bmsg.BMessageBodyContent;
import com.elberen.bt.util.bmsg.BMessageEnvelope;
import com.elberen.bt.util.bmsg.BMessageVCard;
import com.elberen.bt.util.bmsg.BMessageVCardProperty;
import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.message.Body;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.Entity;
import org.apache.james.mime4j.message.Message;
import org.apache.james.mime4j.message.Multipart;
import org.apache.james.mime4j.message.TextBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * Implements the BaseProvider hooks and request callbacks. mContext, mContentResolver,
 * mProviderType and mNotificationsEnabled are not declared here and are inherited, so they must be
 * set up by the base class before any callback runs.
 */
public class XmsProvider extends BaseProvider {
    private static final String TAG = "MAP.XMSProvider";
    /**
     * Gates the Log.v calls that are wrapped in a check. Many Log.d/Log.e calls in this class are
     * unconditional and ignore both flags.
     */
    private static boolean verboseLogging = true;
    /**
     * Gates the Log.d calls that check it, mostly lifecycle and query tracing.
     */
    private static boolean debugLogging = true;

    /**
     * Datasource id used for registerDS/unregisterDS, startMSE/stopMSE and disconnectDevice, and
     * as the first part of every temp bMessage file name.
     */
    public static final String DS_ID = "SMS-MMS";
    private static final int PROVIDER_DISPLAY_NAME_ID     = 0;

    /**
     * Passed to registerDS as the datasource display name id.
     */
    private static final int DS_DISPLAY_NAME_ID  = 0;

    /**
     * These folder path constants are the values that getFolderPath(int) returns and that
     * getMessageType(String) compares against, so the two must stay in step.
     */
    public static final String FOLDER_PATH_INBOX = "/inbox";
    public static final String FOLDER_PATH_OUTBOX = "/outbox";
    public static final String FOLDER_PATH_SENT = "/sent";
    /**
     * onSetMessageDeletedStatusMms compares the request path against this to choose between a
     * permanent MMS delete and a move into the deleted folder.
     */
    public static final String FOLDER_PATH_DELETED = "/deleted";

    private static final boolean SEND_ATTACHMENTS_AS_BASE64             = true;

    /**
     * Returned by getProviderId() and used to identify this provider in MSE start/stop and in
     * status and message responses.
     */
    private static final String PROVIDER_ID = "com.elberen.bt.XMS";

    /**
     * Assigned in preStart. Every bMessage returned by onGetMsgSms/onGetMsgMms and every pushed
     * MMS attachment is written here, so preStart must run before any get or push request.
     */
    private File mTmpDirectory;

    /**
     * Created in onStarted; every reply to the client goes through it, so requests arriving before
     * onStarted would hit a null helper.
     */
    public ProviderHelper mHelper;
    private MmsEventReceiver mMmsReceiver;
    /**
     * From TelephonyManager.getLine1Number(), which may be null. Used as the sender of outbound
     * messages and the recipient of inbound and deleted ones.
     */
    private String mOwnerPhoneNumber;
    /**
     * Set in preStart. PHONE_TYPE_CDMA selects message type byte 4 and every other phone type
     * selects 2, both here and in registerDatasources.
     */
    private int mPhoneType;
    /**
     * Created in onStarted and used only for pushes into /outbox, which are actually sent.
     */
    protected SmsMessageSender mSender;
    private SmsEventReceiver mSmsReceiver;
    /**
     * Maps a decoded MMS id to the folder path it was in when it was moved to the deleted folder.
     * An entry is added on a soft delete and removed on a permanent delete.
     */
    private Hashtable<String, String> oldFolders = new Hashtable<>();
    /**
     * Holds copies of SMS rows deleted through this provider, because the Telephony provider row
     * itself is removed. It is opened in preStart and closed in onStopped.
     */
    protected SmsDeletedFolder mDeletedFolder = new SmsDeletedFolder();

    private static final boolean CFG_SEND_MSG_SIZE_INFO_IN_LISTING      = true;

    private final int inboxIndex = 0;
    private final int outboxIndex = 1;
    private final int sentIndex = 2;
    private final int deletedIndex = 3;
    private final int draftIndex = 4;
    private final int undeliveredIndex = 5;
    private final int failedIndex = 6;
    private final int queuedIndex = 7;

    /**
     * Columns from person info table
     */
    private static final int COL_GIVEN_NAME  = 0;
    /**
     * Each COL_ index is a position in PERSON_NAME_INFO_PROJ. getPersonInfo reads the given,
     * family and display names; the middle name is fetched but not copied.
     */
    private static final int COL_MIDDLE_NAME = 1;
    private static final int COL_FAMILY_NAME = 2;
    private static final int COL_DISPLAY_NAME = 3;

    /**
     * Projection over ContactsContract.Data rows. Its order must match the
     * COL_GIVEN_NAME..COL_DISPLAY_NAME indexes above.
     */
    private static final String[] PERSON_NAME_INFO_PROJ =
    {
        StructuredName.GIVEN_NAME,       // COL_GIVEN_NAME
        StructuredName.MIDDLE_NAME,      // COL_MIDDLE_NAME
        StructuredName.FAMILY_NAME,      // COL_FAMILY_NAME
        StructuredName.DISPLAY_NAME      // COL_DISPLAY_NAME
    };

    /**
     * The fixed folder list returned for a root folder listing. The names match the folderMappings
     * registered in registerDatasources.
     */
    private static final String[] SMS_ROOT_FOLDERS = 
    {
        "inbox",
        "outbox",
        "sent",
        "deleted",
        "draft"
    };

    /**
     * Each index is a position in SMS_PROVIDER_PROJ. COL_BODY (9) exists only in the full
     * projection, because SMS_PROVIDER_PROJ_NO_BODY stops at index 8.
     */
    private static final int COL_ID                  = 0;
    private static final int COL_ADDRESS             = 1;
    private static final int COL_DATE                = 2;
    private static final int COL_LOCKED              = 3;
    private static final int COL_PERSON              = 4;
    private static final int COL_READ                = 5;
    private static final int COL_SUBJECT             = 6;
    private static final int COL_TYPE_ID             = 7;
    private static final int COL_THREAD_ID           = 8;
    private static final int COL_BODY                = 9;

    /**
     * The same columns as SMS_PROVIDER_PROJ without the body, so the indexes 0 to 8 are valid for
     * either projection.
     */
    private static final String[] SMS_PROVIDER_PROJ_NO_BODY = new String[] {
        Sms._ID,               // COL_ID = 0;
        Sms.ADDRESS,           // COL_ADDRESS = 1;
        Sms.DATE,              // COL_DATE = 2;
        Sms.LOCKED,            // COL_LOCKED = 3;
        Sms.PERSON,            // COL_PERSON = 4;
        Sms.READ,              // COL_READ = 5;
        Sms.SUBJECT,           // COL_SUBJECT = 6;
        Sms.TYPE,              // COL_TYPE_ID = 7;
        Sms.THREAD_ID          // COL_THREAD_ID = 8;
    };

    /**
     * The full projection used for single-message reads, listings and copying a row into the
     * deleted folder before removal.
     */
    private static final String[] SMS_PROVIDER_PROJ = new String[] {
        Sms._ID,               // COL_ID = 0;
        Sms.ADDRESS,           // COL_ADDRESS = 1;
        Sms.DATE,              // COL_DATE = 2;
        Sms.LOCKED,            // COL_LOCKED = 3;
        Sms.PERSON,            // COL_PERSON = 4;
        Sms.READ,              // COL_READ = 5;
        Sms.SUBJECT,           // COL_SUBJECT = 6;
        Sms.TYPE,              // COL_TYPE_ID = 7;
        Sms.THREAD_ID,         // COL_THREAD_ID = 8;
        Sms.BODY               // COL_BODY = 9;
    };

    /**
     * Resolves a phone number in two queries. PhoneLookup gives the lookup key of the first
     * matching contact, then the Data table gives that contact's structured name row. Returns null
     * for a blank number, when no contact matches, or when either query fails.
     */
    private PersonInfo getPersonInfoByPhoneNo(String phone) {
        if (phone == null || phone.trim().length() == 0) {
            if (verboseLogging) {
                Log.v(TAG, "getPersonInfoByPhoneNo(): phone# not set...No person to lookup...");
            }
            return null;
        }

        PersonInfo res = null;
        String lookupKey = null;

        // Uri.encode escapes characters such as '+', spaces and '#', so the whole number stays one
        // path segment of the filter URI.
        final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor c = null;
        try {
            c = mContentResolver.query(uri,
                    new String[]{
                            PhoneLookup.LOOKUP_KEY
                    },
                    null,
                    null,
                    null
            );

            // When several contacts share the number, only the first row's lookup key is used.
            if (c.moveToFirst()) {
                lookupKey = c.getString(0);
            }

        } catch (Throwable e) {
            // A null cursor makes moveToFirst throw, and that ends up here too. lookupKey then
            // stays null and the method returns null.
            Log.e(TAG, "Unable to get contact lookup uri for phone:" + phone, e);
        }

        // The cursor is closed after the try, so it is released whether the query succeeded or
        // threw.
        if (c != null) {
            c.close();
        }

        if (lookupKey == null) {
            if (debugLogging) {
                Log.d(TAG, "Contact not found with number:" + phone);
            }
            res = null;
        }
        else {
            // The selection limits the rows to structured-name data of that contact. The lookup
            // key is bound as an argument rather than concatenated into the SQL.
            res = getPersonInfo("mimetype = 'vnd.android.cursor.item/name' AND lookup = ?",
                                new String[] { lookupKey }
            );
        }

        return res;
    }

    /**
     * contactId comes from the SMS PERSON column. A null id returns null without querying.
     */
    private PersonInfo getPersonInfoByContactId(String contactId) {
        return (contactId == null ? null : getPersonInfo("mimetype = 'vnd.android.cursor.item/name' AND contact_id = ?",
                    new String[] { contactId }));
    }

    /**
     * Runs the given selection over ContactsContract.Data and copies the first row's given, family
     * and display names into a new PersonInfo. It returns null when no row matches or when any
     * exception occurs, because the catch is empty.
     */
    private PersonInfo getPersonInfo(String selection, String[] selectionArgs) {
        PersonInfo res = null;
        Cursor c = null;

        try {
            c = mContentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    PERSON_NAME_INFO_PROJ,
                    selection,
                    selectionArgs,
                    null
            );

            // With no matching row res stays null, and callers then leave the name fields of the
            // MessageInfo unset.
            if (c.moveToFirst()) {
                res = new PersonInfo();
                res.mGivenName    = c.getString(COL_GIVEN_NAME);
                res.mFamilyName   = c.getString(COL_FAMILY_NAME);
                res.mDisplayName  = c.getString(COL_DISPLAY_NAME);
            }
        }
        catch (Exception e) {
        }

        if (c != null) {
            c.close();
        }

        return res;
    }

    /**
     * Two-level lookup. The conversation's recipients URI returns space-separated canonical ids,
     * and each id is resolved through canonical-address/<id>. For example, recipient ids "12 15"
     * cause two address queries and give a list of up to two addresses, in token order. The result
     * is null when the thread has no ids, and may be empty when every id fails to resolve.
     */
    private List<String> getThreadRecipientAddresses(int threadId) {
        List<String> addresses = null;
        String recipientIds = null;

        Cursor c = null;
        // This uri will return all the recipients for the specified thread.
        // The recipients are space delimited in recipient_ids.
        try {
            c = mContentResolver.query(
                    Uri.withAppendedPath(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, String.valueOf(threadId) + "/recipients"),
                    new String[]{Threads.RECIPIENT_IDS},
                    null,
                    null,
                    null
            );

            if (c.moveToFirst()) {
                recipientIds = c.getString(0);
            }
        }
        catch (java.lang.Throwable e) {
            Log.e(TAG, "Error getting conversation:" + threadId, e);
        }

        if (c != null) {
            c.close();
        }

        // TextUtils.isEmpty treats null and "" alike, so a failed or empty conversation query
        // skips the address step and returns null.
        if (!TextUtils.isEmpty(recipientIds)) {
            // StringTokenizer skips repeated separators, so "12  15" still yields exactly two ids.
            StringTokenizer t = new StringTokenizer(recipientIds, " ");
            if (t.hasMoreTokens()) {
                addresses = new LinkedList<String>();

                // A do-while loop is fine here because hasMoreTokens was checked just above.
                do {
                    String recipientId = t.nextToken();
                    try {
                        c = mContentResolver.query(
                                Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI, "canonical-address/" + recipientId),
                                new String[]{"address"},
                                null,
                                null,
                                null
                        );

                        if (c != null && c.moveToFirst()) {
                            System.out.println("Address = " + c.getString(0));
                            addresses.add(c.getString(0));
                        }
                    }
                    catch (Throwable e) {
                        Log.e(TAG, "Unable to get canonical address", e);
                    }

                    // c is reset after closing. If the next query throws, c stays null and this
                    // already-closed cursor is not closed a second time.
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                } while (t.hasMoreTokens()) ;
            }
        }

        return addresses;
    }

    /**
     * Columns from the deleted folder
     */
    private static final int DEL_COL_ID                  = 0;
    private static final int DEL_COL_THREAD_ID           = 1;
    private static final int DEL_COL_ADDRESS             = 2;
    private static final int DEL_COL_PERSON              = 3;
    private static final int DEL_COL_DATE                = 4;
    private static final int DEL_COL_READ                = 6;
    private static final int DEL_COL_TYPE_ID             = 8;
    private static final int DEL_COL_SUBJECT             = 10;
    private static final int DEL_COL_BODY                = 11;
    private static final int DEL_COL_LOCKED              = 13;

    /**
     * Builds a listing entry from a deleted-folder row. The message is always treated as inbound:
     * the stored address and its contact become sender and reply-to, and the owner becomes
     * recipient. It uses a fixed parameter mask and applies no recipient or originator filters, so
     * it never returns null.
     */
    protected MessageInfo toDeletedSMSMessageInfo(Cursor c, boolean includeMessageSize, int maxSubjectLength) {
        MessageInfo mInfo = new MessageInfo();
        {
            int msgHandle = c.getInt(DEL_COL_ID);
            // The row id is run through SmsUtils.encodeMessageId so that later get and delete
            // requests are routed to the SMS branch instead of the MMS one.
            mInfo.mMsgHandle = SmsUtils.encodeMessageId(String.valueOf(msgHandle));
            mInfo.mParameterMask = 4311;
            mInfo.mIsOutbound = false;
            // The type byte follows the phone type in the same way registerDatasources sets
            // mProviderType: 4 for CDMA, 2 otherwise.
            mInfo.mMsgType = (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA) ? (byte) 4 : (byte) 2;
            mInfo.mText = true;
            long lDateTime = getLong(c, DEL_COL_DATE, 0);
            Date d = new Date(lDateTime);
            // SimpleDateFormat uses the device's default time zone, and a missing date (0) formats
            // as the epoch in that zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            mInfo.mDateTime = formatter.format(d);
            Log.v(TAG,"Pre-split date :" +mInfo.mDateTime);
            // The 14-character yyyyMMddHHmmss text is cut after the eighth character and a "T" is
            // inserted, giving yyyyMMddTHHmmss. MsgInfoComparator relies on this fixed width when
            // it compares these strings.
            mInfo.mDateTime = mInfo.mDateTime.substring(0,8) +"T" +mInfo.mDateTime.substring(8,14);
            Log.v(TAG,"Post-split date :" +mInfo.mDateTime);
            mInfo.mReceptionStatus = 0;
            mInfo.mIsRead = (1 == getInt(c, DEL_COL_READ, 0));
            mInfo.mIsSent = false;
            mInfo.mIsHighPriority = false;
            mInfo.mIsProtected = getBoolean(c, DEL_COL_LOCKED, false);
            mInfo.mAttachmentSize = 0;
            // translate the subject here
            mInfo.setSubject(c.getString(DEL_COL_BODY), maxSubjectLength);

            // get from and to names and addresses from this sms row
            PersonInfo ownerInfo = getOwnerInfo();
            // The contact is found only by the stored PERSON id. There is no phone-number
            // fallback, so rows without an id get no sender name.
            PersonInfo pInfo = getPersonInfoByContactId(c.getString(DEL_COL_PERSON));
            String address = c.getString(DEL_COL_ADDRESS);

            // set the sender info (use the deleted from address)
            if (pInfo != null) {
                setMsgSenderNameInfo(mInfo, pInfo);
                // set the reply to info as well
                setMsgReplyToNameInfo(mInfo, pInfo);
            }

            // Reply-to and sender both use the raw address from the row, whether or not a contact
            // was found.
            mInfo.mReplyToAddressing = address;
            mInfo.mSenderAddressing = address;

            // set the recipient info (use the owner address)
            if (ownerInfo != null) {
                setMsgRecipientNameInfo(mInfo, ownerInfo);
            }

            // The recipient is the owner's own number, which may be null when the SIM does not
            // report it.
            mInfo.mRecipientRddressing = mOwnerPhoneNumber;

            // When a size is wanted the subject is replaced by at most 16 body characters plus "
            // ...", overriding the maxSubjectLength subject set above. The size is then that
            // subject's byte count plus 22. Example: a 40-character ASCII body gives a
            // 20-character subject, so mMsgSize is 42; an empty body gives 22.
            if (includeMessageSize) {
                String msg = c.getString(DEL_COL_BODY);
                if (msg != null && msg.length() > 0) {
                    if (msg.length() > 16) {
                        mInfo.mSubject = msg.substring(0, 16) + " ...";
                    }
                    else {
                        mInfo.mSubject = msg;
                    }

                    int subjectSizeInUtf8 = mInfo.mSubject.getBytes().length;
                    mInfo.mMsgSize = subjectSizeInUtf8 + 22;                    // average needed fields of a SMS message
                }
                else {
                    mInfo.mMsgSize = 22;                                        // average needed fields of a SMS message
                }
            }

            // Runs only after every text field has been set, so it must stay the last step before
            // returning.
            mInfo.htmlEncode();
        }

        return mInfo;
    }

    /**
     * Converts the current SMS row. The TYPE column decides the direction. Outbound rows take the
     * recipient from the address column, or for drafts from the thread's first recipient, and use
     * the owner as sender. Inbound rows do the reverse. It then applies the recipient and
     * originator substring filters and returns null for a row that fails either one, so callers
     * must check for null.
     */
    protected MessageInfo toSMSMessageInfo(Cursor c, boolean includeMessageSize, int parameterMask, String recipient, String originator, int maxSubjectLength) {
        // Falls back to -1 when the TYPE value is absent, which matches none of the folder types
        // and so leads to the inbound branch.
        int smsFolderType = getInt(c, COL_TYPE_ID, -1);
        PersonInfo ownerInfo = getOwnerInfo();
        MessageInfo mInfo = new MessageInfo();
        {
            int msgHandle = c.getInt(COL_ID);
            mInfo.mMsgHandle = SmsUtils.encodeMessageId(String.valueOf(msgHandle));
            // A mask of 0 means the client gave none, so the fixed default is used; any other
            // value is passed through as is.
            if (parameterMask == 0) {
                // Client wants the default parameter mask
                mInfo.mParameterMask = 4351;
            } else {
                mInfo.mParameterMask = parameterMask;
            }
            // Drafts are added explicitly so that they take the outbound branch, with the owner as
            // sender, alongside the folders Sms.isOutgoingFolder reports.
            mInfo.mIsOutbound = Sms.isOutgoingFolder(smsFolderType) || (smsFolderType == Sms.MESSAGE_TYPE_DRAFT);
            mInfo.mMsgType = (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA) ? (byte) 4 : (byte) 2;
            mInfo.mText = true;
            long lDateTime = getLong(c, COL_DATE, 0);
            Date d = new Date(lDateTime);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            mInfo.mDateTime = formatter.format(d);
            Log.v(TAG,"Pre-split date :" +mInfo.mDateTime);
            mInfo.mDateTime = mInfo.mDateTime.substring(0,8) +"T" +mInfo.mDateTime.substring(8,14);
            Log.v(TAG,"Post-split date :" +mInfo.mDateTime);
            mInfo.mReceptionStatus = 0;
            mInfo.mIsRead = (1 == getInt(c, COL_READ, 0));
            // Both sent and failed rows are flagged as sent, because both were submitted by the
            // owner.
            mInfo.mIsSent = (smsFolderType == Sms.MESSAGE_TYPE_SENT) || (smsFolderType == Sms.MESSAGE_TYPE_FAILED);
            mInfo.mIsHighPriority = false;
            mInfo.mIsProtected = getBoolean(c, COL_LOCKED, false);
            mInfo.mAttachmentSize = 0;
            // translate the subject here
            mInfo.setSubject(c.getString(COL_BODY), maxSubjectLength);

            // get from and to names and addresses from this sms row
            if (mInfo.mIsOutbound) {
                Log.d(TAG, "outbound message");
                // drafts take their recipient from the thread, other folders from the address column
                if (smsFolderType == Sms.MESSAGE_TYPE_DRAFT) {
                    // A missing or non-positive thread id skips the lookup, and the draft is
                    // listed without a recipient address.
                    int threadId = getInt(c, COL_THREAD_ID, -1);
                    if (threadId > 0) {
                        List<String> addresses = getThreadRecipientAddresses(threadId);
                        if (addresses != null && addresses.size() > 0) {

                            // For a group thread only the first canonical address becomes the
                            // recipient, and the name lookup uses that number.
                            mInfo.mRecipientRddressing = addresses.get(0);
                            PersonInfo pInfo = getPersonInfoByPhoneNo(mInfo.mRecipientRddressing);
                            if (pInfo != null) {
                                setMsgRecipientNameInfo(mInfo, pInfo);
                            }
                        }
                    }
                }
                else {
                    mInfo.mRecipientRddressing = c.getString(COL_ADDRESS);
                    String personId = c.getString(COL_PERSON);

                    PersonInfo pInfo = null;
                    // Rows without a PERSON id fall back to a phone-number lookup on the address.
                    // Otherwise the contact id is used directly.
                    if (personId == null) {
                        pInfo = getPersonInfoByPhoneNo((mInfo.mRecipientRddressing));
                    }
                    else {
                        pInfo = getPersonInfoByContactId(c.getString(COL_PERSON));
                    }
                    if (pInfo != null) {
                        setMsgRecipientNameInfo(mInfo, pInfo);
                    }
                }
                // specify the sender, if needed
                if (ownerInfo != null) {
                    setMsgSenderNameInfo(mInfo, ownerInfo);

                    // set the reply to info as well
                    setMsgReplyToNameInfo(mInfo, ownerInfo);
                }

                // Outbound entries always report the owner's number as sender and reply-to, even
                // when it is null.
                mInfo.mReplyToAddressing = mOwnerPhoneNumber;
                mInfo.mSenderAddressing = mOwnerPhoneNumber;
            }
            else {
                Log.d(TAG, "inbound message");
                // for other folders we get the sender name/addressing from the row
                PersonInfo pInfo = getPersonInfoByContactId(c.getString(COL_PERSON));
                String address = c.getString(COL_ADDRESS);
                Log.d(TAG, "address: "+address);
                if (pInfo != null) {
                    setMsgSenderNameInfo(mInfo, pInfo);
                    // set the reply to info as well
                    setMsgReplyToNameInfo(mInfo, pInfo);
                }

                // The row address is used for both sender and reply-to addressing whether or not a
                // contact was found.
                mInfo.mReplyToAddressing = address;
                mInfo.mSenderAddressing = address;

                // set the recipient names/addressing
                if (ownerInfo != null) {
                    setMsgRecipientNameInfo(mInfo, ownerInfo);
                }

                mInfo.mRecipientRddressing = mOwnerPhoneNumber;

                Log.d(TAG, "Sender Name = " + mInfo.mSenderName);
                Log.d(TAG, "Sender Addressing = " + mInfo.mSenderAddressing);
                Log.d(TAG, "ReplyTo Addressing = " +mInfo.mReplyToAddressing);
                Log.d(TAG, "Recipient Addressing = " +mInfo.mRecipientRddressing);
                Log.d(TAG, "Recipient Name = " +mInfo.mRecipientName);
            }

            // Same sizing rule as in toDeletedSMSMessageInfo: 16 characters plus " ..." at most,
            // and the byte length plus 22.
            if (includeMessageSize) {
                String msg = c.getString(COL_BODY);
                if (msg != null && msg.length() > 0) {
                    if (msg.length() > 16) {
                        mInfo.mSubject = msg.substring(0, 16) + " ...";
                    }
                    else {
                        mInfo.mSubject = msg;
                    }

                    int subjectSizeInUtf8 = mInfo.mSubject.getBytes().length;
                    mInfo.mMsgSize = subjectSizeInUtf8 + 22;                    // average needed fields of a SMS message
                }
                else {
                    mInfo.mMsgSize = 22;                                        // average needed fields of a SMS message
                }
            }

            // An empty or "*" filter means no filter. Otherwise the text must appear,
            // case-sensitively, in the recipient name or address. Example: filter "555" keeps a
            // row whose address is "+15551234" even when the name is null.
            if (recipient != null && recipient.length() > 0 && !recipient.equals("*")) {
                if ((mInfo.mRecipientName == null || mInfo.mRecipientName.indexOf(recipient) == -1)
                        && (mInfo.mRecipientRddressing == null || mInfo.mRecipientRddressing.indexOf(recipient) == -1)) {
                    // this message does not match the recipient filter
                    mInfo = null;
                } else
                    Log.d(TAG,"toMessageInfo: receipient matches filter" + recipient);
            }

            // The originator filter is checked only when the row survived the recipient filter,
            // and it uses the same substring rule on sender name and address.
            if (mInfo != null && originator != null && originator.length() > 0 && !originator.equals("*")) {
                if ((mInfo.mSenderName == null || mInfo.mSenderName.indexOf(originator) == -1)
                        && (mInfo.mSenderAddressing == null || mInfo.mSenderAddressing.indexOf(originator) == -1)) {
                    // this message does not match the originator filter
                    mInfo = null;
                }
                else
                    Log.d(TAG,"toMessageInfo: sender matches filter" + originator);
            }

            // Rows rejected by a filter return null without encoding.
            if (mInfo != null) {
                mInfo.htmlEncode();
            }
        }
        return mInfo;
    }

    protected String getProviderId() {
        return PROVIDER_ID;
    }

    /**
     * Runs before start. It must set mPhoneType before registerDatasources reads it, and it must
     * set mTmpDirectory before any message is written.
     */
    protected void preStart() {
        if (debugLogging) Log.d(TAG, "preStart()");

        // Gather the phone type
        TelephonyManager mgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type decides both the SMS message type byte and the provider type registered
        // for the datasource.
        mPhoneType = mgr.getPhoneType();

        // Get the owner's phone number
        mOwnerPhoneNumber = mgr.getLine1Number();

        // Get the directory that can be used for putting SMS attachments so that they can be sent across BT
        mTmpDirectory = mContext.getFilesDir();
        // getFilesDir() normally returns a directory. This branch falls back to a fixed path under
        // the app's data area and only logs if it cannot be created, so later file writes there
        // would fail.
        if (mTmpDirectory == null) {
            mTmpDirectory = new File("/data/data/com.elberen.bt.app.system/map");

            if (!mTmpDirectory.exists()) {
                if (!mTmpDirectory.mkdirs()) {
                    Log.e(TAG, "******Cannot create temporary directory: " + mTmpDirectory.getAbsolutePath());
                }
            }
        }


        if (debugLogging) Log.d(TAG, "Temporary directory set to " + mTmpDirectory.getAbsolutePath( ));

        // Opened here and closed in onStopped, so deleted-folder reads and writes are only valid
        // between the two.
        mDeletedFolder.openDeletedFolderDatabase();
    }

    /**
     * Creates the helper first, because the receivers and callbacks reply through it. Any receiver
     * left registered from an earlier start is unregistered before its replacement is created, so
     * repeated starts do not stack receivers. Errors from unregistering are ignored.
     */
    protected void onStarted() {
        mHelper = new ProviderHelper(this);
        getEventCallbackHandler();

        // Handle SMS events
        if (mSmsReceiver != null) {
            try {
                mContext.unregisterReceiver(mSmsReceiver);
            }
            catch(Throwable t) {
            }
        }

        // Each receiver is given this provider and registered with the filter it builds itself
        // from a null argument.
        mSmsReceiver = new SmsEventReceiver(this);
        mContext.registerReceiver(mSmsReceiver, mSmsReceiver.createFilter(null));

        // Create the message sender
        mSender = new SmsMessageSender(mContext);

        // Handle MMS events
        if (mMmsReceiver != null) {
            try {
                mContext.unregisterReceiver(mMmsReceiver);
            }
            catch(Throwable t) {
            }
        }

        mMmsReceiver = new MmsEventReceiver(this);

        // From here on, MMS events reach MmsEventReceiver until onStopped unregisters it.
        mContext.registerReceiver(mMmsReceiver, mMmsReceiver.createFilter(null));
    }

    /**
     * Closes the deleted-folder database and unregisters both receivers. The fields are set to
     * null so a later onStarted does not try to unregister them again.
     */
    protected void onStopped() {
        mDeletedFolder.closeDeletedFolderDatabase();

        if (mSmsReceiver != null) {
            try {
                mContext.unregisterReceiver(mSmsReceiver);
            }
            catch(Throwable t) {
            }
            mSmsReceiver = null;
        }

        if (mMmsReceiver != null) {
            try {
                mContext.unregisterReceiver(mMmsReceiver);
            }
            catch(Throwable t) {
            }
            mMmsReceiver = null;
        }
    }

    /**
     * Registers one datasource whose folder mappings are identical name pairs. mProviderType
     * combines the SMS type bit (2, or 4 for CDMA) with 8, which the MMS paths test. For example a
     * GSM phone gives 2|8 = 10 and a CDMA phone gives 4|8 = 12. The MSE instance is started only
     * after the datasource exists.
     */
    protected void registerDatasources() {
        if (debugLogging) Log.d(TAG, "registerDatasources()");
        // register the datasource
        String[] folderMappings = {
                    new String("inbox=inbox"),
                    new String("outbox=outbox"),
                    new String("sent=sent"),
                    new String("deleted=deleted"),
                    new String("draft=draft")
                };

        // SMS type (CDMA or GSM) combined with MMS
        mProviderType = (byte) (mPhoneType == TelephonyManager.PHONE_TYPE_CDMA ? 4 : 2);
        // Bit 8 is what onGetMsgListing tests before it filters MMS out of a listing.
        mProviderType |= 8;

        registerDS(mProviderType,
                   DS_DISPLAY_NAME_ID, DS_ID,
                   0, false,
                   false, folderMappings);

        // Started after registration; unregisterDatasources stops it before unregistering, the
        // reverse order.
        startMSEInstance();
    }

    /**
     * Stops the MSE instance before removing the datasource it serves.
     */
    protected void unregisterDatasources() {
        if (debugLogging) Log.d(TAG, "unregisterDatasources()");

        stopMSEInstance();

        unregisterDS(DS_ID);
    }

    protected void startMSEInstance() {
        if (debugLogging) Log.d(TAG, "startMSEInstance()");
        startMSE(getProviderId(), DS_ID);
    }

    protected void stopMSEInstance() {
        if (debugLogging) Log.d(TAG, "stopMSEInstance()");
        stopMSE(getProviderId(), DS_ID);
    }

    /**
     * Synchronized on this provider, so concurrent disconnect callbacks are handled one at a time.
     */
    protected synchronized void onDisconnect(String bda) {
        if (debugLogging) Log.d(TAG, "onDisconnect() - bda = " + bda);
        disconnectDevice(bda, DS_ID);
    }

    /**
     * Only sets the shared flag. The datasource id is ignored and the call always reports success.
     */
    public boolean enableNotifications(String datasourceId) {
        if (debugLogging) Log.d(TAG, "enableNotifications()");
        mNotificationsEnabled = true;
        return true;
    }

    /**
     * Clears the same flag that enableNotifications sets, again for any datasource id, and always
     * reports success.
     */
    public boolean disableNotifications(String datasourceId) {
        if (debugLogging) Log.d(TAG, "disableNotifications()");
        mNotificationsEnabled = false;
        return true;
    }

    public boolean notificationsEnabled() {
        return mNotificationsEnabled;
    }

    /**
     * SMS folders are flat, so only the root can be listed. Any other path is answered with a
     * no-folders error. The root always returns the same five names, and maxEntries and offset are
     * not applied.
     */
    public void onGetFolderListing(int requestId, String datasourceId, String folderPath, int maxEntries, int offset) {
        if (!isRootFolder(folderPath)) {
            Log.e(TAG, "onGetFolderListing(): SMS only contains root folders...Request path is not the root folder: " + folderPath);
            mHelper.sendFolderListingError_NoFolders(requestId, datasourceId, folderPath);
        }
        else {
            mHelper.sendFolderListings(requestId, datasourceId, folderPath, SMS_ROOT_FOLDERS);
        }
    }

    /**
     * The MMS encoding is tested first. An id recognised by neither SmsUtils nor MmsUtils is
     * answered with "no message".
     */
    public void onGetMsg(int requestId, String datasourceId, String folderPath, String virtualPath,
         String messageId, byte charSetId, byte includeAttachments) {
        Log.d(TAG, "onGetMsg(): messageId = " + messageId);

        if (MmsUtils.isEncodedMessageId(messageId)) {
            onGetMsgMms(requestId, datasourceId, folderPath, virtualPath,
                    messageId, charSetId, includeAttachments);
        } else if (SmsUtils.isEncodedMessageId(messageId)) {
            onGetMsgSms(requestId, datasourceId, folderPath, virtualPath,
                    messageId, charSetId, includeAttachments);
        } else {
            Log.e(TAG, "onGetMsg(): Received invalid messageId - unable to get message!");
            mHelper.returnNoMessage(requestId, datasourceId, messageId);
        }
    }

    /**
     * Serves one SMS. The row is read from mDeletedFolder for the deleted folder and from the
     * Telephony provider otherwise. It is wrapped in a bMessage, optionally re-encoded as a native
     * SMS-DELIVER PDU, and written to a temp file whose path is returned. Every failure is
     * answered with returnNoMessage.
     */
    private void onGetMsgSms(int requestId, String datasourceId, String folderPath, String virtualPath,
            String messageId, byte charSetId, byte includeAttachments) {
        Log.d(TAG, "onGetMsgSms(): messageId = " + messageId);

        // The root and any nested path such as "/a/b" are rejected, because isValidFolderPath
        // allows only one leading slash.
        if (isRootFolder(folderPath) || !isValidFolderPath(folderPath)) {
            Log.e(TAG, "onGetMsgSms(): Invalid folder path:" + folderPath);
            mHelper.returnNoMessage(requestId, datasourceId, messageId);
            return;
        }
        if (includeAttachments != 0) {
            Log.w(TAG, "onGetMsgSms(): SMS provider currently doesn't support returning attachments");
        }

        String decodedMessageId = SmsUtils.decodeMessageId(messageId);
        byte bCharset = charSetId;
        BMessage bMsg = null;
        MessageInfo mInfo = null;
        File outFile = null;
        String content = null;
        Cursor c = null;
        Throwable err = null;

        if (isDeletedFolder(folderPath)) {
            // The decoded id is parsed in base 10 and used as the deleted-folder row key.
            c = mDeletedFolder.getItemById(Integer.parseInt(decodedMessageId, 10));
            if (c != null && c.moveToFirst()) {
                // Got the matching deleted message
                mInfo = toDeletedSMSMessageInfo(c, true, 0);
                // The body is read before the cursor is closed below.
                content = c.getString(DEL_COL_BODY);
            }
            else {
                mHelper.returnNoMessage(requestId, datasourceId, messageId);
                if (c != null) c.close();
                return;
            }

            if (c != null) {
                c.close();
            }
        }
        else {

            // query the content provider
            try {
                // The decoded id is appended to the SMS content URI, so the query returns at most
                // that one row.
                c = mContentResolver.query(
                         Uri.withAppendedPath(Sms.CONTENT_URI, decodedMessageId),
                         SMS_PROVIDER_PROJ,
                         null,
                         null,
                         null
                    );

                if (c != null && c.moveToFirst()) {
                    // convert the message info
                    mInfo = toSMSMessageInfo(c, false, 0, null, null, 0);            // No need to provide filters, we only access by messageID here! Same for maxsubjectlength
                    content = c.getString(COL_BODY);

                    if (mInfo != null && content != null) {
                            // at this stage, we don't know if we are going to return the
                            // message ucs2 encoded, so we put the UTF8 size in the message size
                        mInfo.mMsgSize = content.length() + 22;                    // average needed fields of a SMS message
                    }
                }
            }
            catch(Throwable t) {
                Log.e(TAG, "onGetMsg(): Unable to query for SMS messages", t);
            }

            if (c != null) {
                c.close();
            }

            // A missing row, a failed query, or a row the converter rejected all end here.
            if (mInfo == null) {
                Log.e(TAG, "onGetMsg(): Unable to find message:" + messageId);
                mHelper.returnNoMessage(requestId, datasourceId, messageId);
                return;
            }

            if (!mInfo.mText) {
                Log.e(TAG, "onGetMsg(): Binary SMS not currentlly supported");
                mHelper.returnNoMessage(requestId, datasourceId, messageId);
                return;
            }
        }

        try {
            bMsg = new BMessage();

            // The header takes its read state, folder and addressing from mInfo, with virtualPath
            // as the folder shown to the client.
            setBMessageHeaderInfo(bMsg, (byte) 0, virtualPath, mInfo);

            BMessageEnvelope bEnv = bMsg.getEnvelope();
            BMessageBody bBody = bEnv.addBody();
            // Charset 1 is the default. It is replaced by the requested charset only when the PDU
            // encoding below succeeds.
            bBody.setCharSet((byte) 1);

            BMessageBodyContent bContent = bBody.addContent();
            // Charset 0 asks for native encoding, which is attempted only when the registered SMS
            // type is 2. A CDMA provider, or a failed encoding, keeps the plain text and charset
            // 1.
            if (bCharset == 0) {
                //SMS PDU encoding for SMS_Deliver Pdu only
                if (getSmsType() == 2) {
                    Log.d(TAG, "Native charset requested");
                    // Builds an SMS-DELIVER PDU from the body, both addresses and the
                    // yyyyMMddTHHmmss timestamp, and returns null on failure.
                    String encodedContent = bMsg.encodeSMSDeliverPDU(content, mInfo.mRecipientRddressing, mInfo.mSenderAddressing, mInfo.mDateTime);
                    if (encodedContent == null) {
                        Log.d(TAG, "Native charset requested but encoding failed");
                    }
                    else {
                        Log.d(TAG, "Native charset requested - encoding succeeded - " + encodedContent);

                        content = encodedContent;
                        bBody.setCharSet(charSetId);
                        bBody.setEncoding((byte) 1);
                    }
                }
            }

            bContent.addMessageContent(content);

            // The name is datasource id, message id and the current millis joined by underscores,
            // so two requests for the same message get distinct files unless they land in the same
            // millisecond.
            outFile = new File(mTmpDirectory, datasourceId + "_" + messageId +
                                             "_" + System.currentTimeMillis());
            bMsg.write(outFile);

        }
        catch(Throwable t) {
            err = t;
        }

        // finish() runs on both success and failure, before the response is sent.
        if (bMsg != null) {
            bMsg.finish();
        }

        if (err != null) {
            Log.e(TAG, "onGetMsg(): Unable to create BMessage", err);
            mHelper.returnNoMessage(requestId, datasourceId, messageId);
        } else {
            // The reply echoes the charset the client requested, even when the content fell back
            // to charset 1.
            mHelper.returnMessage(requestId, datasourceId, messageId, bCharset, outFile.getAbsolutePath());
        }
    }

    /**
     * Serves one MMS as a bMessage of type 8. The content is a hand-built MIME multipart:
     * From/To/Date/Subject headers, an optional quoted-printable text part, and at most one base64
     * attachment, closed by the final boundary. Errors while building answer with no message. A
     * write failure still sends a response, with status 3.
     */
    protected void onGetMsgMms(int requestId, String datasourceId, String path, String virtualPath,
            String messageId, byte charSetId, byte attachment) {
        Log.d(TAG, "onGetMsgMms(): messageId = " + messageId);
        String decodedMessageId = MmsUtils.decodeMessageId(messageId);

        BMessage bMsg = null;
        File outFile = null;

        MmsMessage m = MmsMessage.read(decodedMessageId, mContentResolver);
        try {
            bMsg = new BMessage();
            // The read flag and folder are copied straight from the MMS record and the request
            // path.
            bMsg.setReadStatus(m.isRead);
            bMsg.setFolder(path);
            bMsg.setMessageType((byte) 8);

            // The originator vCard gets the From address as a property only when one exists, but
            // its version is always set.
            BMessageVCard bOriginator = bMsg.addOriginator();

            // MIME text of the message, built up header by header
            String content = "";

            bOriginator.setVersion((byte) 0);
            String from = m.from(true);
            if (from != null) {
                content += "From: " + from + "\r\n";
                // The same From value goes into both the MIME header text and the originator
                // vCard.
                bOriginator.addProperty((byte) 1, from, null);
            }

            BMessageEnvelope bEnv = bMsg.addEnvelope();
            BMessageVCard bRecipient = bEnv.addRecipient();

            // m.to(true) may join several recipients into one string. That single value becomes
            // both the To header and one recipient property.
            String to = m.to(true);
            if (to != null) {
                content += "To: " + to + "\r\n";
                bRecipient.setVersion((byte) 0);
                bRecipient.addProperty((byte) 1, to, null);
            }

            // Date.toString() is used for the header, so it is in the device's default time zone.
            Date d1= new Date(m.date);
            content += "Date: " + d1.toString() + "\r\n";
            content += "Subject: " + m.subject + "\r\n";
            content += "MIME-Version: 1.0\r\n";
            // The boundary is declared here without the two leading dashes. Each part line below
            // is "--" plus this boundary, which is why those lines have two more dashes, and the
            // closing line also ends with "--".
            content += "Content-Type: multipart/mixed; boundary=\"---=_NextPart_7ACDB2D9-6D39-49e1-A7F7-1B11133634B6\"\r\n";
            content += "Content-Transfer-Encoding: 7bit\r\n\r\n";
            content += "MIME Message\r\n";

            BMessageBody bBody = bMsg.getEnvelope().addBody();
            bBody.setCharSet((byte) 1);

            BMessageBodyContent bContent = bBody.addContent();

            // The text part is emitted only when the message has text, so a message with neither
            // text nor attachment is a multipart with no parts.
            String text = m.getText();
            if (text!=null) {
                content += "-----=_NextPart_7ACDB2D9-6D39-49e1-A7F7-1B11133634B6\r\n";
                content += "Content-Type: text/plain; charset=\"UTF-8\"\r\n";
                content += "Content-Transfer-Encoding: quoted-printable\r\n";
                content += "Content-Disposition:inline\r\n\r\n";
                // Quoted-printable keeps the UTF-8 text 7-bit safe, which matches the 7bit
                // transfer encoding declared for the outer message.
                content += new QuotedPrintableCodec().encode(text);
                content += "\r\n";
            }

            //find the first non-text part that has a file name
            MmsPart part = null;
            // Only the first part that is not text and has a filename is kept. Any further
            // attachments are not included.
            for (MmsPart p : m.parts)  {
                if (!p.contentType.startsWith("text") && p.attachmentFilename != null) {
                    part = p;
                    break;
                }
            }

            //add attachment
            if (part != null && attachment != 0) {
                content += "-----=_NextPart_7ACDB2D9-6D39-49e1-A7F7-1B11133634B6\r\n";
                content += "Content-Type: " + part.contentType + ";\r\n";
                // part.cl supplies both the content-type name and the disposition filename.
                content += " name=\"" + part.cl + "\"\r\n";
                content += "Content-Transfer-Encoding: base64\r\n";
                content += "Content-Disposition: attachment;\r\n";
                content += " filename=\"" + part.cl + "\"\r\n";
                content += "\r\n";

                //open the part's input stream
                Uri partUri = Uri.parse("content://mms/part/" + part.id);
                InputStream in = mContentResolver.openInputStream(partUri);

                byte[] data;
                try {
                    // The whole part is loaded into memory before encoding, and the stream is
                    // closed even if the read throws.
                    data = IOUtils.toByteArray(in);
                } finally {
                    IOUtils.closeQuietly(in);
                }

                //convert to base64
                content += Base64.encodeToString(data, Base64.CRLF);

                content += "\r\n";
            }
            content += "-----=_NextPart_7ACDB2D9-6D39-49e1-A7F7-1B11133634B6--\r\n";

            bContent.addMessageContent(content);
        }
        catch (Throwable e) {
            Log.e(TAG, "onGetMsgMms():Error creating bmsge" +e);
            mHelper.returnNoMessage(requestId, datasourceId, messageId);
            return;
        }

        // 0 means written; it becomes 3 when the file cannot be written.
        byte status = 0;

        try {
            outFile = new File(mTmpDirectory, datasourceId + "_" + messageId +
                    "_" + System.currentTimeMillis());
            bMsg.write(outFile);

        }
        catch (Exception e) {
            status = 3;
            Log.e(TAG, "Error writing bmsg file" + e.toString());
        }
        // Unlike the SMS path, which uses returnMessage, this reply goes through sendMsg with the
        // provider id and an explicit status.
        mHelper.sendMsg(requestId, getProviderId(), datasourceId, String.valueOf(messageId),
                status, outFile.getAbsolutePath());
    }

    /**
     * Maps an offset id to a deleted-folder row bound. Any value of 0 or below becomes -1, so the
     * following query starts below every positive row id.
     */
    private static int toProviderMessageDBID(int messageId) {
        return messageId <= 0 ? -1 : messageId;
    }

    /**
     * Builds a listing for one folder. SMS rows come from mDeletedFolder or from the provider
     * folder URI with read and period filters, and MMS entries come from MmsMessage.readFolder;
     * the msgMask bits can exclude either. Outside the deleted folder the merged list is sorted
     * newest first before it is sent.
     */
    protected void onGetMsgListing(String datasourceId, int requestId, String folderPath, int parameterMask,
        int maxEntries, int offsetMessageId, byte maxSubjectLengthAsByte, byte msgMask, String periodBegin,
        String periodEnd, byte readStatus, String recipient, String originator, byte pri_status) {

        boolean getSms = true;
        boolean getMms = true;

        if (isRootFolder(folderPath) || !isValidFolderPath(folderPath)) {
            Log.w(TAG, "onGetMsgListing(): Invalid folder path:" + folderPath);
            mHelper.sendMesageListingError_NoMsgs(requestId, datasourceId, folderPath);
            return;
        }

        // The byte is read as unsigned, so (byte) 0xC8, which is -56, becomes 200.
        int maxSubjectLength = maxSubjectLengthAsByte;
        if (maxSubjectLength < 0 && maxSubjectLength >= Byte.MIN_VALUE) {
            maxSubjectLength = 256 + maxSubjectLength;
        }

        // After that conversion every length is capped at 16 characters, so 200 becomes 16.
        if (maxSubjectLength > 16) {
            maxSubjectLength = 16;
        }

        Log.d(TAG, "onGetMsgListing(): folderPath=" + folderPath
                + " parameterMask=" + parameterMask
                + " maxEntries=" + maxEntries
                + " maxSubjectLength=" + maxSubjectLength
                + " periodBegin=" + periodBegin
                + " periodEnd=" + periodEnd
                + " readStatus=" + readStatus
                + " recipient=" + recipient
                + " originator=" + originator
                + " msgMask = " + msgMask
                + " providerType = " + mProviderType);

        // Bit 1 of msgMask excludes GSM SMS and only matters on a GSM provider. Bit 2 excludes
        // CDMA SMS on a CDMA provider. Example: msgMask 1 on a GSM phone (type 10) lists MMS only.
        if ((msgMask & 1) == 1 && getSmsType() == 2) {
            Log.w(TAG, "onGetMsgListing(): Filtering out SMS_GSM so we won't do SMS... providerType = " + mProviderType);
            getSms = false;
        }

        if ((msgMask & 2) == 2 && getSmsType() == 4) {
            Log.w(TAG, "onGetMsgListing(): Filtering out SMS_CDMA so we won't do SMS... providerType = " + mProviderType);
            getSms = false;
        }

        // Bit 8 excludes MMS when the provider registered MMS support, which registerDatasources
        // always does.
        if ((msgMask & 8) == 8 && (mProviderType & 8) == 8) {
            Log.w(TAG, "onGetMsgListing(): Filtering out MMS ... providerType = " + mProviderType);
            getMms = false;
        }

        boolean returnAllMsgs;

        // Zero or a negative value means no limit, and maxEntries is then never decremented.
        if (maxEntries <= 0)
            returnAllMsgs = true;
        else
            returnAllMsgs = false;

        List<MessageInfo> mInfos = new LinkedList<MessageInfo>();
        if (isDeletedFolder(folderPath)) {

            if (getSms) {
                // Get the message DB id from the offset
                int messageDbId = toProviderMessageDBID(offsetMessageId);

                // Here the offset is used as a row-id threshold, whereas the provider path below
                // treats it as a count of rows to skip.
                Cursor c = mDeletedFolder.getAllItemsGreaterThan(messageDbId);

                if (c != null && c.moveToFirst()) {
                    // Stops when the cursor is exhausted or the remaining count reaches zero.
                    // Every deleted row is added, because this converter never filters.
                    do {
                        MessageInfo mInfo = toDeletedSMSMessageInfo(c, true, maxSubjectLength);
                        mInfos.add(mInfo);

                        if (!returnAllMsgs) {
                            maxEntries--;
                        }
                    } while (c.moveToNext() && (returnAllMsgs || maxEntries > 0));
                }

                if (c != null) {
                    c.close();
                }
            }

            if (getMms) {
                // substring(1) strips the leading slash, so "/deleted" becomes "deleted".
                // maxEntries has already been reduced by the SMS rows added above.
                List<MessageInfo> mmsList = MmsMessage.readFolder(
                        folderPath.substring(1), parameterMask, true,
                        maxSubjectLength, readStatus,
                        periodBegin, periodEnd, originator, recipient,
                        maxEntries, offsetMessageId, mContentResolver);

                for (MessageInfo mi : mmsList) {
                    mInfos.add(mi);
                }
            }

            // Deleted-folder results are sent in the order collected and are not sorted by date.
            if (mInfos.size() > 0) {
                mHelper.sendMessageListings(requestId, datasourceId, folderPath, mInfos);
            } else {
                mHelper.sendMesageListingError_NoMsgs(requestId, datasourceId, folderPath);
            }
        } else {
            if (getSms) {
                byte filterReadStatus = readStatus;
                // For example "/inbox" becomes the Sms content URI with "inbox" appended. An
                // invalid path yields null and an error reply.
                Uri uri = createFolderUri(folderPath);
                if (uri == null) {
                    mHelper.sendMesageListingError_NoMsgs(requestId, datasourceId, folderPath);
                    return;
                }

                // query the content provider
                Cursor c = null;
                StringBuilder where = new StringBuilder();

                // Add filtering...
                boolean hasWhereCondition = false;

                Log.d(TAG, "onGetMsgList(): readStatus=" + filterReadStatus);
                // A read-status filter of 1 selects unread rows (read = 0) and any other valid
                // value selects read rows (read = 1).
                if (BluetoothMAP.isValidMsgStatus(filterReadStatus)) {
                    if (debugLogging) Log.d(TAG, "Adding message status filter...");

                    if (hasWhereCondition) {
                        where.append(" AND ");
                    }
                    else {
                        hasWhereCondition = true;
                    }

                    where.append("(");
                    where.append(Sms.READ);
                    where.append(" = ");
                    where.append(filterReadStatus == 1 ? "0" : "1");
                    where.append(")");
                }

                // Period strings of at least 8 characters are parsed by Time and normalized to
                // epoch millis. The number is appended directly to the selection, not bound as an
                // argument.
                if (periodBegin != null && periodBegin.length() >= 8) {
                    Time time = new Time();
                    time.parse(periodBegin);
                    long periodBeginmillis = time.normalize(false);
                    Log.d(TAG, "periodBegin: " +periodBeginmillis);
                    if (hasWhereCondition) {
                        where.append(" AND ");
                    }
                    else {
                        hasWhereCondition = true;
                    }

                    where.append("(");
                    where.append(Sms.DATE);
                    where.append(" >= ");
                    where.append(periodBeginmillis +")");
                }

                // No flag update is needed here, because this is the last condition added.
                if (periodEnd != null && periodEnd.length() >= 8) {
                    Time time = new Time();
                    time.parse(periodEnd);
                    long periodEndmillis = time.normalize(false);
                    Log.d(TAG, "periodEnd: " +periodEndmillis);
                    if (hasWhereCondition) {
                        where.append(" AND ");
                    }

                    where.append("(");
                    where.append(Sms.DATE);
                    where.append(" <= ");
                    where.append(periodEndmillis +")");
                }

                try {
                    String[] projections = SMS_PROVIDER_PROJ;

                    if (debugLogging) Log.d(TAG, "onGetMsgListing(): Querying " + uri.toString() + " with filter " + where.toString());

                    // "_id desc" returns the newest rows first, which is the order the offset is
                    // counted in.
                    c = mContentResolver.query(
                            uri,
                            projections,
                            where.length() > 0 ? where.toString() : null,
                            null,
                            "_id desc "
                    );

                    if (c != null) {
                        if (c.moveToFirst()) {
                            if (debugLogging) Log.d(TAG, "onGetMsgListing(): Found messages!");

                            do {
                                // offsetMessageId counts rows to skip. With offset 2, the first
                                // two rows are passed over and conversion starts at the third.
                                // Rows that are converted but then rejected by the filters still
                                // reduce maxEntries.
                                if (offsetMessageId == 0) {
                                    MessageInfo mInfo = toSMSMessageInfo(c, true, parameterMask, recipient, originator, maxSubjectLength);
                                    if (mInfo != null) {
                                        mInfos.add(mInfo);
                                    }

                                    if (!returnAllMsgs) {
                                        maxEntries--;
                                    }
                                }
                                else {
                                    Log.d(TAG, "OnGetMsgListing() : skipping upto the offset");
                                    --offsetMessageId;
                                }
                            } while (c.moveToNext() && (returnAllMsgs || (maxEntries > 0)));
                        }
                    }
                }
                catch(Throwable t) {
                    Log.e(TAG, "onGetMsgListing(): Unable to query for SMS messages", t);
                }

                if (c != null) {
                    c.close();
                }
            }

            // MMS entries are read with the same filters. They are merged after the SMS rows and
            // ordered by the sort below.
            if (getMms) {
                List<MessageInfo> mmsList = MmsMessage.readFolder(
                         folderPath.substring(1), parameterMask, true,
                         maxSubjectLength, readStatus,
                         periodBegin, periodEnd, originator, recipient,
                         maxEntries, offsetMessageId, mContentResolver);

                for (MessageInfo mi : mmsList) {
                     mInfos.add(mi);
                }
            }

            if (mInfos == null) {
                mHelper.sendMesageListingError_NoMsgs(requestId, datasourceId, folderPath);
            } else {
                // Merges SMS and MMS entries into one newest-first order before sending.
                Collections.sort(mInfos, new MsgInfoComparator());
                mHelper.sendMessageListings(requestId, datasourceId, folderPath, mInfos);
            }
        }
    }

    /**
     * Orders message infos by date, newest first
     */
    class MsgInfoComparator implements Comparator<MessageInfo> {
        @Override
        public int compare(MessageInfo m1, MessageInfo m2) {
            // Compares the yyyyMMddTHHmmss strings. Their fixed width makes lexical order the same
            // as time order, and negating the result puts newer messages first.
            return -m1.mDateTime.compareTo(m2.mDateTime);
        }
    }

    /**
     * Parses only the bMessage header to learn the type and releases it, then lets the SMS (types
     * 2 and 4) or MMS (type 8) handler parse the file fully again. Any other type gets an error
     * status.
     */
    protected void onPushMsg(int requestId, String datasourceId, byte msgTransparent,
            byte msgRetry, byte msgCharset, String msgContentUri, String folderPath, String virtualFolderPath) {
        Log.d(TAG, "onPushMsg() charset = " + msgCharset + " msgContentUri = " + msgContentUri);

        // Parse only the header to find out the message type
        BMessage bMessage = parseBMessage(msgContentUri, false);

        if (bMessage == null) {
            Log.e(TAG, "(onPushMsg(): Unable to push message. Null BMessage");
            mHelper.setMsgPushStatus_Error(requestId, datasourceId);
        }
        else {
            try {
                byte msgType = bMessage.getMessageType();
                bMessage.finish();

                if (msgType == 2 || msgType == 4) {
                    onPushMsgSms(requestId, datasourceId, msgTransparent, msgRetry, msgCharset, msgContentUri, folderPath, virtualFolderPath);
                } else if (msgType == 8) {
                    onPushMsgMms(requestId, datasourceId, msgTransparent, msgRetry, msgCharset, msgContentUri, folderPath, virtualFolderPath);
                } else {
                    Log.e(TAG, "onPushMsg() - Invalid message type....");
                    mHelper.setMsgPushStatus_Error(requestId, datasourceId);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "onPushMsg(): Error parsing BMessage", e);
            }
        }
    }

    /**
     * Pushes one SMS. It reads the TEL recipient and all body content from the full bMessage and,
     * when the native charset was requested on GSM, decodes a SUBMIT PDU. It then either sends the
     * message (for /outbox) or stores it in the named folder, and reports the new encoded id or an
     * error.
     */
    protected void onPushMsgSms(int requestId, String datasourceId, byte msgTransparent,
            byte msgRetry, byte msgCharset, String msgContentUri, String folderPath, String virtualFolderPath) {
        // Unpack/parse BMsg containing SMS, setup a new message and send using SMS api
        String content = null;
        String destAddress = null;
        boolean isRead = false;
        String subject = null;

        // Full parse, including the body, unlike the header-only parse in onPushMsg.
        BMessage bMessage = parseBMessage(msgContentUri, true);                // Get the messages and the header

        Log.d(TAG, "onPushMsg() charset = " + msgCharset + " msgContentUri = " + msgContentUri);
        if (bMessage == null) {
            Log.e(TAG, "(onPushMsg(): Unable to push message. Null BMessage");
            mHelper.setMsgPushStatus_Error(requestId, datasourceId);
        }
        else {
            // Here we handle cases where recipient information is not required or provided by the client
            boolean recipientRequired = ("/outbox".equals(folderPath));

            // Only /outbox requires a recipient. Other folders accept a message without a TEL
            // property and store it with a null address.
            try {
                byte msgType = bMessage.getMessageType();
                if (debugLogging) Log.d(TAG, "onPushMsg(): Message type = " + msgType);

                if (msgType == 2 || msgType == 4) {
                    // An invalid path only logs. content stays null, and the check after the try
                    // turns that into an error status.
                    if (isRootFolder(folderPath) || !isValidFolderPath(folderPath)) {
                        Log.e(TAG, "onPushMsg(): invalid folder path:" + folderPath);
                    }
                    else {
                        isRead = bMessage.isRead();

                        BMessageEnvelope bEnv = bMessage.getEnvelope();

                        if (bEnv == null) {
                            Log.w(TAG, "onPushMsg(): Unable to process BMessage. Envelope is null");
                        }
                        else {
                            // For SMS, only the recipient's TEL property is used
                            BMessageVCardProperty bProp = mHelper.findRecipientProperty(bEnv, (byte) 2);
                            // The first recipient TEL property becomes the destination address.
                            if (bProp == null) {
                                if (recipientRequired) {
                                    Log.w(TAG, "onPushMsg(): Unable to process BMessage. Recipient is required, but TEL property is null");
                                }
                            }
                            else {
                                destAddress = bProp.getValue();
                            }

                            // the body is not read when a required recipient is missing
                            if (bProp != null || !recipientRequired) {
                                BMessageBody bBody = mHelper.findMessageBody(bEnv);
                                if (bBody == null) {
                                    Log.w(TAG, "onPushMsg(): Unable to process BMessage. Body is null");
                                }
                                else {
                                    BMessageBodyContent bContent = bBody.getContent();

                                    if (bContent == null) {
                                        Log.w(TAG, "onPushMsg(): Unable to process BMessage. Cintent is null");
                                    }
                                    else {
                                        // A body may arrive split into several message-content
                                        // chunks, which are joined in order.
                                        content = bContent.getFirstMessageContent();

                                        while (true) {
                                            String next = bContent.getNextMessageContent();
                                            if (next == null) {
                                                break;
                                            }
                                            else {
                                                content += next;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    Log.w(TAG, "onPushMsg(): Unable to process BMessage: not a SMS message type");
                }
            }
            catch (Exception e) {
                Log.e(TAG, "onPushMsg(): Error parsing BMessage", e);
            }

            // Missing content, or a missing address for /outbox, ends with an error. The bMessage
            // is released before replying.
            if (content == null || (destAddress == null && recipientRequired)) {
                Log.e(TAG, "onPushMsg(): Unable to push SMS text message. Invalid destination address or content");
                bMessage.finish();
                mHelper.setMsgPushStatus_Error(requestId, datasourceId);
                return;
            }

            // get the native message if the user requested it
            if (msgCharset == 0 && getSmsType() == 2) {
                Log.d(TAG, "Native charset used to push message - got message " + content);
                String sUTF8Content = bMessage.decodeSMSSubmitPDU(content);
                if (sUTF8Content == null) {
                    Log.d(TAG, "Decoded message body - failed");
                }
                else {
                    Log.d(TAG, "Decoded message body - got message " + sUTF8Content);
                    content = sUTF8Content;
                }
            }

            // at this point, "content" should contain the UTF8 string!
            if (content == null) {
                Log.e(TAG, "onPushMsg(): Unable to push SMS text message. Empty content - conversion failed");
                mHelper.setMsgPushStatus_Error(requestId, datasourceId);
                return;
            }

            bMessage.finish();

            // finally attempt to send (or add) the message to the requested folder...
            Uri messageUri = null;

            try {
                // The thread is resolved before branching, so both a sent message and a stored one
                // attach to the conversation for that address.
                long threadId = Threads.getOrCreateThreadId(mContext, destAddress);
                // Send the message
                if (("/outbox").equals(folderPath)) {
                    if (debugLogging) Log.d(TAG, "Sending message...");

                    // Returns the URI of the row created for the outgoing message, whose last
                    // segment becomes the reported id.
                    messageUri = mSender.sendMessage(destAddress, content, threadId);
                }
                else {
                    if (debugLogging) Log.d(TAG, "Pushing message to " + folderPath);
                    // For a stored message the folder path selects the Sms sub-URI, e.g. "/draft"
                    // becomes .../draft.
                    Uri addrUri = createFolderUri(folderPath);
                    // Add the message to the specified folder...

                    messageUri = Sms.addMessageToUri(mContext.getContentResolver(), addrUri, destAddress, content, subject, Long.valueOf(System.currentTimeMillis()), isRead,
                                                     true, threadId);

                    // Messages stored in the inbox also get protocol, reply-path and status
                    // columns set, like a received message.
                    if (messageUri != null && Sms.MESSAGE_TYPE_INBOX == getMessageType(folderPath)) {
                        if (debugLogging) Log.d(TAG, "Updating properties for inbox message...");

                        ContentValues v = new ContentValues(3);

                        v.put("protocol", 0);

                        // set the reply path flag (inbox)
                        v.put("reply_path_present", 0);

                        // set the status ID (inbox)
                        v.put("status", SmsUtils.TP_STATUS_NOT_SET);

                        // do the update
                        mContentResolver.update(messageUri, v, null, null);
                    }
                }
            }
            catch(Exception e) {
                Log.e(TAG, "Unable to push message", e);
            }

            if (messageUri != null) {
                if (debugLogging) Log.d(TAG, "Created message to send. Uri: " + messageUri.toString());
                // A message pushed to /outbox is reported as being in /sent; other messages are
                // reported in the folder they were pushed to.
                String s = ("/outbox".equals(folderPath) ? "/sent" : folderPath);       // after sending, associate the folder with the Sent folder

                // The provider row id from the URI's last segment is encoded as an SMS id, so
                // later requests route back to the SMS handlers.
                String messageId = SmsUtils.encodeMessageId(messageUri.getLastPathSegment());

                mHelper.setMsgPushStatus_Success(requestId, datasourceId, messageId, s);
            }
            else {
                mHelper.setMsgPushStatus_Error(requestId, datasourceId);
            }
        }
    }

    /**
     * Pushes one MMS by broadcasting an intent instead of writing the provider itself. The
     * bMessage body is parsed as MIME to collect the subject, text, HTML and attachment parts;
     * attachments are written to temp files and passed as file URIs. Only error statuses are sent
     * from this method, and the request id travels in the intent's req_id extra.
     */
    protected void onPushMsgMms(int requestId, String datasourceId, byte msgTransparent,
            byte msgRetry, byte msgCharset, String msgContentUri, String folderPath, String virtualFolderPath) {
        // Unpack/parse BMsg containing MMS and hand it to the MMS application
        String content = null;
        String destAddress = null;
        String subject = null;

        StringBuffer textBody = new StringBuffer();
        StringBuffer htmlBody = new StringBuffer();
        ArrayList<BodyPart> attachments = new ArrayList<BodyPart>();

        BMessage bMessage = parseBMessage(msgContentUri, true);                // Get the messages and the header

        Log.d(TAG, "onPushMsg() charset = " + msgCharset + " msgContentUri = " + msgContentUri + " folderPath = " + folderPath + "virtualFolderPath = " + virtualFolderPath);
        if (bMessage == null) {
            Log.e(TAG, "(onPushMsg(): Unable to push MMS message. Null BMessage");
            mHelper.setMsgPushStatus_Error(requestId, datasourceId);
        }
        else if (isRootFolder(folderPath) || !isValidFolderPath(folderPath)) {
            Log.e(TAG, "onPushMsg(): invalid folder path:" + folderPath);
            mHelper.setMsgPushStatus_Error(requestId, datasourceId);
        }
        else {
            // Here we handle cases where recipient information is not required or provided by the client
            boolean recipientRequired = ("/outbox".equals(folderPath));
            try {
                byte msgType = bMessage.getMessageType();
                if (debugLogging) Log.d(TAG, "onPushMsg(): Message type = " + msgType);

                if (msgType == 8) {
                    {
                        bMessage.isRead();

                        BMessageEnvelope bEnv = bMessage.getEnvelope();

                        if (bEnv == null) {
                            Log.w(TAG, "onPushMsg(): Unable to process BMessage. Envelope is null");
                        }
                        else {
                            // For MMS, only the recipient's TEL property is used
                            BMessageVCardProperty bProp = mHelper.findRecipientProperty(bEnv, (byte) 2);
                            if (bProp == null) {
                                if (recipientRequired) {
                                    Log.w(TAG, "onPushMsg(): Unable to process BMessage. Recipient is required, but TEL property is null");
                                }
                            }
                            else {
                                destAddress = bProp.getValue();
                            }

                            // the body is not read when a required recipient is missing
                            if (bProp != null || !recipientRequired) {
                                BMessageBody bBody = mHelper.findMessageBody(bEnv);
                                if (bBody == null) {
                                    Log.w(TAG, "onPushMsg(): Unable to process BMessage. Body is null");
                                }
                                else {
                                    BMessageBodyContent bContent = bBody.getContent();

                                    if (bContent == null) {
                                        Log.w(TAG, "onPushMsg(): Unable to process BMessage. Content is null");
                                    }
                                    else {
                                        // get whole content
                                        content = bContent.getFirstMessageContent();
                                        String next;
                                        while ((next = bContent.getNextMessageContent()) != null) {
                                            content += next;
                                        }

                                        // The joined content is turned back into bytes with the
                                        // default charset and parsed by mime4j as a complete
                                        // message.
                                        Message mimeMessage = new Message(new ByteArrayInputStream(content.getBytes()));
                                        if (mimeMessage.getSubject() != null) {
                                            subject = mimeMessage.getSubject().getValue();
                                        }

                                        // Fills textBody, htmlBody and attachments by walking the
                                        // MIME tree.
                                        parseBodyParts(mimeMessage, textBody, htmlBody, attachments);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    Log.w(TAG, "onPushMsg(): Unable to process BMessage: not MMS message type");
                }
            }
            catch (Exception e) {
                Log.e(TAG, "onPushMsg(): Error parsing BMessage", e);
            }

            // Same rule as for SMS: content is needed, and for /outbox an address is needed too.
            if (content == null || (destAddress == null && recipientRequired)) {
                Log.e(TAG, "onPushMsg(): Unable to push MMS text message. Invalid destination address or content");
                mHelper.setMsgPushStatus_Error(requestId, datasourceId);
                return;
            }

            // get the native message if the user requested it
            if (msgCharset == 0 && mProviderType == 8) {
                Log.d(TAG, "Native charset used to push message - got message " + content);

                String sUTF8Content = bMessage.decodeSMSSubmitPDU(content);
                if (sUTF8Content == null) {
                    Log.d(TAG, "Decoded message body - failed");
                }
                else {
                    Log.d(TAG, "Decoded message body - got message " + sUTF8Content);
                    content = sUTF8Content;
                }
            }

            // at this point, "content" should contain the UTF8 string!
            if (content == null) {
                Log.e(TAG, "onPushMsg(): Unable to push SMS text message. Empty content - conversion failed");
                mHelper.setMsgPushStatus_Error(requestId, datasourceId);
                return;
            }

            bMessage.finish();

            if (verboseLogging) {
                Log.d(TAG, "sending MMS to " + destAddress + ": " + content);
                Log.d(TAG, "attachments: " + attachments.size());
                Log.d(TAG, "textBody: " + textBody.toString());
                Log.d(TAG, "htmlBody: " + htmlBody.toString());
            }

            // finally attempt to send (or add) the message to the requested folder...
            try {
                Intent intent = null;

                // Are we sending or saving the MMS?
                if ("/outbox".equals(folderPath)) {
                    // /outbox asks the receiver to send now. Every other folder uses SAVE with a
                    // "folder" extra, e.g. "/Draft" becomes "draft".
                    intent = new Intent("com.elberen.bt.mms.SENDNOW");
                }
                else {
                    intent = new Intent("com.elberen.bt.mms.SAVE");
                    intent.putExtra("folder", folderPath.substring(1).toLowerCase());
                }

                // The request id is passed as a string so the receiver can tie its result to this
                // request.
                intent.putExtra("req_id", String.valueOf(requestId));

                // do we have attachments?
                if (attachments.size() > 0) {
                    // with attachments, the text body is the HTML part if present, otherwise the plain text part
                    intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    htmlBody.length() > 0 ? htmlBody.toString() : textBody.toString());

                    // each attachment is written to a temp file and passed by file uri
                    ArrayList<String> attachmentUris = new ArrayList<String>(attachments.size());
                    // attachmentUris and attachmentMimeTypes are filled in parallel, so index i in
                    // both lists describes the same attachment.
                    ArrayList<String> attachmentMimeTypes = new ArrayList<String>(attachments.size());

                    // Each attachment's decoded body is copied into its own file in mTmpDirectory.
                    for (int i=0; i<attachments.size(); i++) {
                        FileOutputStream fos = null;
                        try {
                            File outFile = new File(mTmpDirectory, "MMS_" + System.currentTimeMillis());
                            fos = new FileOutputStream(outFile);
                            attachments.get(i).getBody().writeTo(fos);
                            fos.flush();
                            fos.close();

                            attachmentUris.add("file://" + outFile.getAbsolutePath());
                            attachmentMimeTypes.add(attachments.get(i).getMimeType());
                        }
                        catch (Throwable e) {
                            Log.e(TAG, "Error adding attachment #" +i, e);
                            IOUtils.closeQuietly(fos);
                            // A failure on any attachment aborts the whole push with an error, and
                            // no broadcast is sent.
                            mHelper.setMsgPushStatus_Error(requestId, datasourceId);
                            return;
                        }
                    }

                    // The URI list is stored as a list of strings rather than Uri objects.
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, attachmentUris);

                    // now set all the mimetypes
                    intent.putExtra("mimetype", attachmentMimeTypes);
                }
                else {
                    // Without attachments the whole joined MIME text is sent as EXTRA_TEXT, not
                    // the extracted textBody.
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                }

                // set the subject, if any
                if (subject != null) {
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                }

                // set the phone number (can be null!)
                intent.putExtra(android.content.Intent.EXTRA_PHONE_NUMBER, destAddress);

                // fire the intent, only to apps that may read messages: it carries the message
                mContext.sendBroadcast(intent, android.Manifest.permission.READ_SMS);
            }
            catch (Throwable t) {
                Log.e(TAG, "Unable to push message", t);
                mHelper.setMsgPushStatus_Error(requestId, datasourceId);
                return;
            }
        }
    }

    /**
     * Routes by id encoding, MMS first. An id that neither recognises is only logged and gets no
     * status response.
     */
    protected void onSetMessageDeletedStatus(int requestId, String datasourceId, String folderPath,
            String messageId, byte deletedStatus) {
        Log.d(TAG, "onSetMessageDeletedStatus(): messageId = " + messageId);

        if (MmsUtils.isEncodedMessageId(messageId)) {
            onSetMessageDeletedStatusMms(requestId, datasourceId, folderPath,
                    messageId, deletedStatus);
        } else if (SmsUtils.isEncodedMessageId(messageId)) {
            onSetMessageDeletedStatusSms(requestId, datasourceId, folderPath,
                    messageId, deletedStatus);
        } else {
            Log.e(TAG, "onSetMessageDeletedStatus(): received invalid messageId - unable to get message!");
        }
    }

    /**
     * A status of 1 copies the SMS row into mDeletedFolder and then deletes it from the provider,
     * answering 1 when no row was removed. Any other status answers 11 for an undelete, which is
     * not performed. An invalid path answers status 1 straight away.
     */
    protected void onSetMessageDeletedStatusSms(int requestId, String datasourceId, String folderPath,
            String messageId, byte deletedStatus) {
        if (debugLogging) Log.d(TAG, "onSetMessageDeletedStatus(): folderpath=" + folderPath + " messageId =" + messageId);

        byte status = 0;
        if (isRootFolder(folderPath) || !isValidFolderPath(folderPath)) {
            Log.e(TAG, "onSetMessageDeletedStatus(): Invalid folder path:" + folderPath);
            mHelper.sendMsgStatusResponse(requestId, getProviderId(), datasourceId, (byte) 2,
                    (byte) 1, messageId, folderPath);
        }
        else {
            if (1 == deletedStatus) {
                String decodedMessageId = SmsUtils.decodeMessageId(messageId);
                Cursor c = null;

                try {
                    c = mContentResolver.query(
                            Uri.withAppendedPath(Sms.CONTENT_URI, decodedMessageId),
                            SMS_PROVIDER_PROJ,
                            null,
                            null,
                            null
                    );

                    // The arguments follow the DEL_COL positions; zeros and the empty string fill
                    // the columns that are not kept.
                    if (c != null && c.moveToFirst()) {
                        // keep a copy of the message in the deleted folder
                        if (!mDeletedFolder.addItem(c.getInt(COL_ID), c.getInt(COL_THREAD_ID), c.getString(COL_ADDRESS), c.getInt(COL_PERSON), c.getLong(COL_DATE), 0, c.getInt(COL_READ), 0, c.getInt(COL_TYPE_ID), 0,
                                                    c.getString(COL_SUBJECT), c.getString(COL_BODY), "", c.getInt(COL_LOCKED))) {
                            Log.e(TAG, "onSetMessageDeletedStatus(): Unable to add item to deleted folder");
                        }
                    }
                }
                catch(Throwable t) {
                    Log.e(TAG, "onSetMessageDeletedStatus(): Unable to query for SMS messages", t);
                }

                if (c != null) {
                    c.close();
                }

                // The provider delete runs even when the copy into the deleted folder failed, so
                // such a message is gone from both places.
                int rowsDeleted = mContentResolver.delete(Uri.withAppendedPath(Sms.CONTENT_URI, decodedMessageId),  null,  null);
                if (rowsDeleted <= 0) {
                    status=1;
                    Log.e(TAG, "Unable to delete message: "+decodedMessageId);
                }
            }
            else {
                // Message undelete not supported at this time
                status=11;
                Log.w(TAG, "Undelete is not supported for SMS");
            }

            mHelper.sendMsgStatusResponse(requestId, getProviderId(), datasourceId, (byte) 2,
                    status, messageId, folderPath);
        }
    }

    /**
     * Inside the deleted folder, status 1 removes the MMS permanently and drops its saved folder,
     * and any other status answers 11. Elsewhere, status 1 records the current path and moves the
     * message to the deleted type, and any other status answers 1.
     */
    protected void onSetMessageDeletedStatusMms(int requestId, String datasourceId, String path,
            String messageId, byte deleteStatus) {
        String decodedMessageId = MmsUtils.decodeMessageId(messageId);

        if (FOLDER_PATH_DELETED.equals(path)) {
            if (deleteStatus == 1) {
                MmsMessage.deleteMessage(decodedMessageId, mContentResolver);
                oldFolders.remove(decodedMessageId);
                mHelper.sendMsgStatusResponse(requestId, getProviderId(), datasourceId, (byte) 2,
                        (byte) 0, messageId, path);
            } else {
                mHelper.sendMsgStatusResponse(requestId, getProviderId(), datasourceId, (byte) 2,
                        (byte) 11, messageId, path);
            }
        } else {
            if (deleteStatus == 1) {
                oldFolders.put(decodedMessageId, path);
                MmsMessage.setMessageFolder(decodedMessageId, MmsMessage.MESSAGE_TYPE_DELETED, mContentResolver);
                mHelper.sendMsgStatusResponse(requestId, getProviderId(), datasourceId, (byte) 2,
                        (byte) 0, messageId, path);
            } else {
                mHelper.sendMsgStatusResponse(requestId, getProviderId(), datasourceId, (byte) 2,
                        (byte) 1, messageId, path);
            }
        }
    }

    /**
     * Routes by id encoding in the same way as the delete request. An unknown id is only logged.
     */
    protected void onSetMessageReadStatus(int requestId, String datasourceId, String folderPath,
            String messageId, byte readStatus) {
        Log.d(TAG, "onSetMessageReadStatus(): messageId = " +messageId);

        if (MmsUtils.isEncodedMessageId(messageId)) {
            onSetMessageReadStatusMms(requestId, datasourceId, folderPath,
                    messageId, readStatus);
        } else if (SmsUtils.isEncodedMessageId(messageId)) {
            onSetMessageReadStatusSms(requestId, datasourceId, folderPath,
                    messageId, readStatus);
        } else {
            Log.e(TAG, "onSetMessageReadStatus(): received invalid messageId - unable to get message!");
        }
    }

    /**
     * Writes the client's read status byte straight into the READ column. No status response is
     * sent from this method, and a missing row is only logged.
     */
    protected void onSetMessageReadStatusSms(int requestId, String datasourceId, String folderPath,
            String messageId, byte readStatus) {
        if (debugLogging) Log.d(TAG, "onSetMessageReadStatus(): folderpath=" + folderPath + " messageId =" + messageId +
                                                                    " readStatus=" + readStatus);

        if (isRootFolder(folderPath) || !isValidFolderPath(folderPath)) {
            Log.e(TAG, "onSetMessageReadStatus(): Invalid folder path:" + folderPath);
        }
        else {

            messageId = SmsUtils.decodeMessageId(messageId);
            ContentValues values = new ContentValues(1);
            values.put(Sms.READ, readStatus);

            try {
                int result = mContentResolver.update(Uri.withAppendedPath(Sms.CONTENT_URI, messageId), values,
                        null, null);

                if (result <= 0) {
                    Log.e(TAG, "onSetMessageReadStatus(): Unable to update read status. Message not found: " + messageId);
                }
            }
            catch(Throwable t) {
                Log.e(TAG, "onSetMessageReadStatus(): error updating read status for message: " + messageId, t);
            }
        }
    }

    /**
     * Decodes the id and hands the update to MmsMessage; nothing is reported back from here.
     */
    protected void onSetMessageReadStatusMms(int requestId, String datasourceId,
            String path, String messageId, byte readStatus) {
        messageId = MmsUtils.decodeMessageId(messageId);
        MmsMessage.setMessageReadStatus(messageId, readStatus, mContentResolver);
    }

    /**
     * Answers nothing, so the client gets no result for an inbox update.
     */
    protected void onUpdateInbox(String datasourceId) {
        Log.w(TAG, "onUpdateInbox(): Update inbox is not supported for SMS and MMS");
    }

    protected void onClientConnected(String deviceName) {
        if (debugLogging) Log.d(TAG, "onClientConnected(): " + deviceName);
    }

    protected void onClientDisconnected() {
        if (debugLogging) Log.d(TAG, "onClientDisconnected()");
    }


    // ----------------------------------------------------------------------------------------------------------------
    // Message folder handling utilities
    // ----------------------------------------------------------------------------------------------------------------

    private static boolean isValidFolderPath(String path) {
        // Make sure path is not null, not less than one character, and only have one slash in it!
        return (path != null && path.length() >= 1 && path.lastIndexOf('/') == 0);
    }

    /**
     * Matches any path ending in "deleted", so both "/deleted" and "root/telecom/msg/deleted"
     * count.
     */
    private static boolean isDeletedFolder(String path) {
        return path.endsWith("deleted");
    }

    /**
     * Maps an SMS type to a folder path, the reverse of getMessageType. Types without a folder
     * return null.
     */
    public static final String getFolderPath(int uriType) {
        switch (uriType) {
        case Sms.MESSAGE_TYPE_INBOX:
            return FOLDER_PATH_INBOX;
        case Sms.MESSAGE_TYPE_SENT:
            return FOLDER_PATH_SENT;
        case Sms.MESSAGE_TYPE_OUTBOX:
            return FOLDER_PATH_OUTBOX;
        case Sms.MESSAGE_TYPE_DRAFT:
            return "/draft";
        case Sms.MESSAGE_TYPE_FAILED:
            return "/failed";
        case Sms.MESSAGE_TYPE_QUEUED:
            return "/queued";
        default:
            return null;
        }
    }

    /**
     * Case-insensitive mapping from a folder path to an SMS type. "/deleted", the root and unknown
     * paths return -1.
     */
    public static final int getMessageType(String path) {
        if (path != null) {
            if ("/draft".equalsIgnoreCase(path)) {
                return Sms.MESSAGE_TYPE_DRAFT;
            }
            if ("/failed".equalsIgnoreCase(path)) {
                return Sms.MESSAGE_TYPE_FAILED;
            }
            if (FOLDER_PATH_INBOX.equalsIgnoreCase(path)) {
                return Sms.MESSAGE_TYPE_INBOX;
            }
            if (FOLDER_PATH_OUTBOX.equalsIgnoreCase(path)) {
                return Sms.MESSAGE_TYPE_OUTBOX;
            }
            if ("/queued".equalsIgnoreCase(path)) {
                return Sms.MESSAGE_TYPE_QUEUED;
            }
            if (FOLDER_PATH_SENT.equalsIgnoreCase(path)) {
                return Sms.MESSAGE_TYPE_SENT;
            }
        }

        // This could possibly be from root folder
        return -1;
    }

    /**
     * Lowercases the whole path and strips a leading "root/telecom/msg" prefix, so
     * "Root/Telecom/Msg/Inbox" becomes "/inbox". A path equal to the prefix alone is returned
     * lowercased but otherwise unchanged.
     */
    static String getFolderPath(String virtualPath) {
        // Folders can come in as "root/telecom/msg/XXX" or the folder path directly
        if (virtualPath != null) {
            virtualPath = virtualPath.toLowerCase();

            // root/telecom/msg
            if (virtualPath.length() > "root/telecom/msg".length() &&
                virtualPath.startsWith("root/telecom/msg")) {
                virtualPath = virtualPath.substring("root/telecom/msg".length());
            }
        }

        return virtualPath;
    }

    /**
     * Builds the Sms sub-URI for a folder, e.g. "/sent" becomes Sms.CONTENT_URI plus "sent". A
     * valid path always starts with '/', so the slash is always stripped.
     */
    private static Uri createFolderUri(String path) {
        if (!isValidFolderPath(path)) {
            Log.e(TAG, "Invalid folder path:" + path);
            return null;
        }
        else {
            String subFolder = (path.charAt(0) == '/' ? path.substring(1) : path);
            return Uri.withAppendedPath(Sms.CONTENT_URI, subFolder);
        }
    }

    /**
     * Masking with 6 keeps only the SMS type bits: 10 & 6 = 2 for GSM and 12 & 6 = 4 for CDMA.
     */
    byte getSmsType() {
        return (byte)(mProviderType & 6);
    }

    /**
     * Reports 4 for a CDMA provider and 2 for everything else.
     */
    public byte getSmsMsgType() {
        byte msgType = 2;
        if (getSmsType() == 4) {
            msgType = 4;
        }

        Log.d(TAG, "getSmsMsgType =" + msgType);
        return msgType;
    }

    /**
     * Copies a text part's decoded body into a String using the platform default charset. A body
     * that is not a TextBody throws ClassCastException, which the callers in parseBodyParts
     * swallow.
     */
    private String getTxtPart(Entity part) throws IOException {
            TextBody tb = (TextBody) part.getBody();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            tb.writeTo(baos);
            return new String(baos.toByteArray());
    }

    /**
     * Walks a MIME tree depth first. Multipart children and nested messages are visited
     * recursively. text/plain and text/html leaves are appended to their buffers, so several text
     * parts are concatenated. Any other leaf that is a BodyPart becomes an attachment, while a
     * non-text top-level Message is skipped because it is not a BodyPart.
     */
    private void parseBodyParts(Entity entity, StringBuffer textBody, StringBuffer htmlBody, ArrayList<BodyPart> attachments) {
        Body body = entity.getBody();
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart)body;
            for (Object obj : multipart.getBodyParts()) {
                if (obj instanceof BodyPart) {
                    parseBodyParts((BodyPart)obj, textBody, htmlBody, attachments);
                }
            }
        } else if (body instanceof Message) {
            parseBodyParts((Message)body, textBody, htmlBody, attachments);
        } else if (entity.getMimeType().equals("text/plain")) {
            try {
                textBody.append(getTxtPart(entity));
            } catch (Exception e) { }
        } else if (entity.getMimeType().equals("text/html")) {
            try {
                htmlBody.append(getTxtPart(entity));
            } catch (Exception e) { }
        } else if (entity instanceof BodyPart) {
            attachments.add((BodyPart)entity);
        }
    }
}
