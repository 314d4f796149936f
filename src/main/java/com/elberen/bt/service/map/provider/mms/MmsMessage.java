/*
 * Reads MMS messages from the platform MMS content provider and turns them into MessageInfo
 * listings. readFolder queries a folder for matching ids and calls read for each one, which loads
 * the pdu row, its address rows and its part rows. readFolder then filters and pages the results
 * and converts each with toMessageInfo. Name expansion in from and to looks up contacts through
 * the resolver that read stores on the message, so instances built directly by the constructor get
 * no names. The static delete and update helpers write single rows addressed by raw id.
 */
package com.elberen.bt.service.map.provider.mms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.util.Log;

import com.elberen.bt.service.map.MessageInfo;
import com.elberen.bt.service.map.provider.PersonInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MmsMessage {
    private static final int COL_GIVEN_NAME=0;
    private static final int COL_MIDDLE_NAME=1;
    private static final int COL_FAMILY_NAME=2;
    private static final int COL_DISPLAY_NAME=3;
    private static final String TAG="MmsMessage";
    private static final String DRAFT_FOLDER = "draft";
    private static final String DRAFTS_FOLDER = "drafts";
    /**
     * This column order sets the indices read uses, 1 through 5; reordering needs matching changes
     * there.
     */
    private static final String [] PDU_PROJECTION = new String [] {
        "_id", //0
        "date", //1
        "msg_box", //2
        "read", //3
        "locked", //4
        "sub", //5
    };

    /**
     * read takes indices 0, 2, 3 and 4 from this order.
     */
    private static final String [] ADDR_PROJECTION = new String [] {
        "_id", //0
        "msg_id", //1
        "address", //2
        "type", //3
        "contact_id",//4
    };

    private static final String [] PART_PROJECTION = new String [] {
        "_id", //0
        "mid", //1
        "ct", //2
        "_data", //3
        "text", //4
        "cl", //5
    };

    /**
     * Order must match the COL_ constants used by getPersonInfo.
     */
    private static final String [] PERSON_NAME_INFO_PROJ = new String[]{
        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
    };

    /**
     * Compared with msgBox, the msg_box column value, to set the outbound and sent flags and to
     * pick folders in the event receiver.
     */
    public static final int MESSAGE_TYPE_DELETED=99;
    public static final int MESSAGE_TYPE_INBOX=1;
    public static final int MESSAGE_TYPE_OUTBOX=4;
    public static final int MESSAGE_TYPE_SENT=2;
    public static final int MESSAGE_TYPE_DRAFT=3;

    /**
     * Milliseconds since the epoch; read converts the provider's seconds by multiplying by 1000.
     */
    public long date;
    public int msgBox;

    public boolean isRead;
    public boolean isLocked;

    String id;
    public String subject;

    public List<MmsPart> parts=new ArrayList<MmsPart>();
    public List<MmsAddr> addrs=new ArrayList<MmsAddr>();
    /**
     * Set only by read. While it is null, every contact lookup fails inside its try block, and
     * from or to fall back to bare numbers.
     */
    private ContentResolver mContentResolver = null;

    public MmsMessage(String id){
        this.id=id;
    }

    /**
     * Joins every SENDER address with commas, or returns null when there is none. A leading "+1"
     * is cut. With expand set, a contact found by contact id (or else by phone number) wraps the
     * number, e.g. "+15551234567" becomes "Name (5551234567)".
     */
    public String from(boolean expand){
        String ret=null;
        for(MmsAddr m:addrs){
            if(MmsAddr.SENDER.equals(m.type)){
                PersonInfo info = null;
                if(expand){
                if (m.contactId != null && m.contactId.length() != 0)
                    info = getPersonInfoByContactId(m.contactId);
                else
                    info = getPersonInfoByPhoneNo(m.addr);
                }
                String newAddr = m.addr;
                if(newAddr.startsWith("+1"))
                    newAddr = newAddr.substring(2);

                if (info != null) {
                    newAddr = info.getDisplayName() + " ("+newAddr+")";
                }
                if(ret==null){
                    ret=newAddr;
                }else{
                    ret=ret+","+newAddr;
                }
            }
        }
        return ret;
    }

    /**
     * Same as from, but over RECIPIENT addresses; readFolder matches its recipient filter against
     * this joined string.
     */
    public String to(boolean expand){
        String ret=null;
        for(MmsAddr m:addrs){
            if(MmsAddr.RECIPIENT.equals(m.type)){
                PersonInfo info = null;
                if(expand){
                if (m.contactId != null && m.contactId.length() != 0)
                    info = getPersonInfoByContactId(m.contactId);
                else
                    info = getPersonInfoByPhoneNo(m.addr);
                }
                String newAddr = m.addr;
                if(newAddr.startsWith("+1"))
                    newAddr = newAddr.substring(2);

                if (info != null) {
                    newAddr = info.getDisplayName() + " ("+newAddr+")";
                }
                if(ret==null){
                    ret=newAddr;
                }else{
                    ret=ret+","+newAddr;
                }

            }
        }
        return ret;
    }

    /**
     * Joins, with newlines, the text of every part whose content type starts with "text". Returns
     * null when there is none, which toMessageInfo turns into mText false.
     */
    public String getText(){
        String ret=null;
        for(MmsPart p:parts){
            if(p.contentType.startsWith("text")){
                if(ret==null){
                    ret=p.text;
                }else{
                    ret=ret+"\n"+p.text;
                }
            }
        }
        return ret;
    }

    /**
     * Sums the file lengths of parts that are neither application/ nor text/. File.length gives 0
     * for a missing file, so absent data adds nothing.
     */
    public int getTotalAttachmentSize() {
        int size = 0;
        for(MmsPart p:parts){
            if(p.contentType.startsWith("application/") == false &&
                    p.contentType.startsWith("text/") == false) {
                File f = new File(p.attachmentFilename);
                if(f != null)
                    size += f.length();
            }
        }
        return size;
    }

    /**
     * Two passes with the same test: the first sizes the array and the second fills it. The tests
     * must stay identical, or the array ends up too short or with null slots.
     */
    public String[] getAttachmentFilenames(){
        int count = 0;
        for(MmsPart p:parts){
            if(p.contentType.startsWith("application/")==false  && p.contentType.startsWith("text/")==false )
                count++;
        }
        String []names = new String[count];
        count = 0;
        for(MmsPart p:parts){
            if(p.contentType.startsWith("application/")==false  && p.contentType.startsWith("text/")==false)
                names[count++] = p.attachmentFilename;
        }
        return names;
    }

    /**
     * Joins SQL conditions with AND, e.g. "a" plus "read=0" gives "a AND read=0"; a null start
     * returns the new condition alone.
     */
    private static String addSelectionArgument(String currentArguments, String newArgument){
        if(currentArguments != null)
            return currentArguments + " AND " + newArgument;
        return newArgument;
    }

    public static List<MessageInfo> readFolder(String folderName,
            int parameterMask,
            boolean includeMessageSize,
            int maxSubjectLength,
            byte readStatus,
            String periodBegin,
            String periodEnd,
            String originator,
            String recipient,
            int maxEntries,
            int offsetMessageId,
            ContentResolver contentResolver){

        // The folder name becomes part of the content URI, where the draft box is addressed as
        // drafts.
        if(folderName.equals(DRAFT_FOLDER))
            folderName = DRAFTS_FOLDER;

        final String [] PROJECTION = new String [] {
                "_id", //0
        };

        String selection="(m_type=128 or m_type=132)";
        // readStatus 1 keeps unread messages, 2 keeps read ones, and any other value applies no
        // read filter.
        if(readStatus == 1) // only unread messages
            selection = addSelectionArgument(selection, "read=0");
        else if(readStatus == 2) // only read messages
            selection = addSelectionArgument(selection, "read=1");

        // Time parses the period string and normalize gives milliseconds; dividing by 1000 matches
        // the date column, which holds seconds. Strings shorter than 8 characters are ignored.
        if(periodBegin != null && periodBegin.length() >= 8){
            Time begin = new Time();
            begin.parse(periodBegin);
            selection = addSelectionArgument(selection, "date >= " + (begin.normalize(false)/1000));
        }

        if(periodEnd != null && periodEnd.length() >= 8){
            Time end = new Time();
            end.parse(periodEnd);
            selection = addSelectionArgument(selection, "date <= " + (end.normalize(false)/1000));
        }

        // Newest ids come first. Each row is then re-read in full by read, costing three further
        // queries per message.
        Cursor c=contentResolver.query(Uri.parse("content://mms/" + folderName+"/"),
                PROJECTION,
                selection,
                null,
                "_id desc");
        ArrayList<MessageInfo> list=new ArrayList<MessageInfo>();
        if(c!=null){
            int records=c.getCount();
            for(int i=0;i<records;i++){
                c.moveToPosition(i);
                String xmsId=c.getString(0);
                MmsMessage msg=read(xmsId, contentResolver);
                if(msg!=null){
                    // perform filtering by originator address
                    if(originator != null && originator.equals("") == false  && originator.equals("*") == false){
                        String from = msg.from(true);
                        if(from == null || from.indexOf(originator) < 0)
                            continue;
                    }

                    // perform filtering by recipient address
                    if(recipient !=null && recipient.equals("") == false && recipient.equals("*") == false){
                        String to = msg.to(true);
                        if(to == null || to.indexOf(recipient) < 0)
                            continue;
                    }

                    // offsetMessageId counts matching messages to skip, not an id. With 2 and
                    // maxEntries 3, the first two matches are dropped and the next three returned.
                    if(offsetMessageId > 0){
                        --offsetMessageId; // skip message
                        continue;
                    }

                    list.add(msg.toMessageInfo(includeMessageSize, parameterMask, maxSubjectLength));
                    // A maxEntries of 0 or less means no limit; otherwise the loop stops once that
                    // many messages are added.
                    if(maxEntries > 0 && --maxEntries == 0)
                        break;
                }
            }
        }
        if(c != null){
            try{
                c.close();
            }catch(Exception e){
                Log.w(TAG, "Error closing cursor", e);
            }
        }
        return list;
    }

    public static MmsMessage read(String id, ContentResolver contentResolver){
        Cursor c=contentResolver.query(
                Uri.parse("content://mms/"+id),
                PDU_PROJECTION,
                null,
                null,
                null
        );
        MmsMessage msg;
        // No pdu row means no such message, and null is returned; readFolder skips such ids.
        if(c.getCount()==0){
            msg=null;
            c.close();
        }else{
            c.moveToPosition(0);
            msg=new MmsMessage(id);

            msg.mContentResolver = contentResolver;
            // Stored seconds are scaled to milliseconds for Date.
            msg.date=c.getLong(1)*1000;
            msg.msgBox=c.getInt(2);
            msg.isRead=c.getInt(3)!=0;
            msg.isLocked=c.getInt(4)!=0;
            msg.subject=c.getString(5);
            c.close();

            c=contentResolver.query(Uri.parse("content://mms/"+id+"/addr"),
                    ADDR_PROJECTION,
                    null,
                    null,
                    null);
            int records=c.getCount();
            for(int i=0;i<records;i++){
                c.moveToPosition(i);
                MmsAddr ma=new MmsAddr();
                ma.id=c.getString(0);
                ma.addr=c.getString(2);
                ma.type=c.getString(3);
                ma.contactId = c.getString(4);
                msg.addrs.add(ma);

            }
            c.close();
            c=contentResolver.query(Uri.parse("content://mms/"+id+"/part"),
                    PART_PROJECTION,
                    null,
                    null,
                    null
            );
            records=c.getCount();
            for(int i=0;i<records;i++){
                c.moveToPosition(i);
                MmsPart mp=new MmsPart();
                mp.id=c.getString(0);
                mp.contentType=c.getString(2);
                mp.attachmentFilename=c.getString(3);
                mp.text=c.getString(4);
                mp.cl=c.getString(5);
                // Strips one leading period from the content location, e.g. ".jpg" becomes "jpg";
                // a lone "." is kept because the length must exceed 1.
                if(mp.cl != null && mp.cl.length() > 1 && mp.cl.charAt(0) == '.'){
                    mp.cl = mp.cl.substring(1); // remove the period before the extension
                }
                msg.parts.add(mp);
            }
            c.close();
        }
        return msg;
    }

    private MessageInfo toMessageInfo(boolean includeMessageSize, int parameterMask, int maxSubjectLength){
            String text=getText();

            MessageInfo info=new MessageInfo();
            try{
                // Parsing and reprinting normalizes a numeric id, e.g. "007" gives "MMS_7". An id
                // that is not an int is used raw with no prefix, so isEncodedMessageId will not
                // recognise it.
                int msgId = Integer.parseInt(id);
                info.mMsgHandle = MmsUtils.encodeMessageId(String.valueOf(msgId));
            } catch(NumberFormatException nfe){
                info.mMsgHandle = id;
            }

        if(parameterMask == 0){
            // no mask requested: use the default parameter set
            parameterMask = 4351;
        }

        info.mParameterMask = parameterMask;

        info.mIsOutbound=(msgBox == MESSAGE_TYPE_DRAFT) ||
            (msgBox == MESSAGE_TYPE_SENT) ||
            (msgBox == MESSAGE_TYPE_OUTBOX);
        // 8 is the same type value the event receiver sends as MSG_TYPE_MMS.
        info.mMsgType=8;
        info.mText=(text!=null);

        Date date=new Date(this.date);
        // Formats in the default time zone as 14 digits, then inserts T after the eighth digit,
        // giving the yyyyMMddTHHmmss shape.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
        info.mDateTime=sdf.format(date);
        info.mDateTime = info.mDateTime.substring(0,8) + "T" + info.mDateTime.substring(8,14);

        info.mReceptionStatus = 0;
        info.mIsRead=isRead;
        info.mIsSent=msgBox == MESSAGE_TYPE_SENT;
        info.mIsHighPriority=false;
        info.mIsProtected=isLocked;
        info.mAttachmentSize = getTotalAttachmentSize();

        info.setSubject(this.subject, maxSubjectLength);
        // Addressing fields keep bare numbers, while the name fields get the contact-expanded
        // form.
        info.mSenderAddressing = info.mReplyToAddressing = this.from(false);
        info.mSenderName = this.from(true); // expand the address to contact name

        info.mRecipientRddressing = this.to(false);
        info.mRecipientName = this.to(true); // expand

        // Example: a 5-character subject, 10-character text and 1000 bytes of attachments give
        // 5+10+1000+22 = 1037.
        if(includeMessageSize){
            // subject + body + attachments + fixed padding
            info.mMsgSize = ((subject==null?0 : subject.length()) +
                    (text==null?0 : text.length()) + info.mAttachmentSize + 22);
        }

        // Runs last so that every string set above is covered.
        info.htmlEncode(); // prepare all the strings

            return info;
    }

    /**
     * messageId goes into the URI as is, so it must be the raw row id; MmsUtils.decodeMessageId
     * strips the "MMS_" prefix from a handle.
     */
    public static void deleteMessage(String messageId, ContentResolver contentResolver){
        contentResolver.delete(Uri.parse("content://mms/"+messageId), null, null);
    }

    public static void setMessageReadStatus(String messageId, byte readStatus,
            ContentResolver contentResolver){
        Uri uri = Uri.parse("content://mms/"+messageId);
        ContentValues contentValues = new ContentValues();
        // Writes the given byte value straight into the read column.
        contentValues.put("read", readStatus);
        contentResolver.update(uri, contentValues, null, null);
    }

    public static void setMessageFolder(String messageId, int msgBox,
            ContentResolver contentResolver){
        Uri uri = Uri.parse("content://mms/"+messageId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("msg_box", msgBox);
        contentResolver.update(uri, contentValues, null, null);
    }

    /**
     * Uses two queries: the phone lookup gives the contact's lookup key, then the structured-name
     * data row for that key is read. Any failure in the first query is logged and yields null.
     */
    private PersonInfo getPersonInfoByPhoneNo(String phoneNo){
        String lookupKey = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNo));
        Cursor cursor = null;

        try {
            cursor = mContentResolver.query(
                    uri,
                    new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY},
                    null,
                    null,
                    null
                    );

            if(cursor.moveToFirst()){
                lookupKey = cursor.getString(0);
            }
        } catch (Throwable t){
            Log.e(TAG, "Unable to get contact lookup uri for phone:"+phoneNo,t);
        }
        if(cursor != null)
            cursor.close();

        if(lookupKey == null){
            return null;
        }

        // The mimetype is a platform constant placed in the SQL text; only the lookup key goes in
        // as a bound argument.
        return getPersonInfo("mimetype = '"+ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE+"' AND " +
                ContactsContract.Data.LOOKUP_KEY + " = ?", new String[]{lookupKey});
    }

    private PersonInfo getPersonInfoByContactId(String contactId){
        if(contactId == null){
            return null;
        }

        return getPersonInfo("mimetype = '"+ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE+"' AND " +
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId});
    }

    /**
     * Uses only the first matching row; any exception, including one from a null resolver, leaves
     * info null.
     */
    private PersonInfo getPersonInfo(String selection, String[] selectionArgs){
        PersonInfo info = null;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    PERSON_NAME_INFO_PROJ,
                    selection,
                    selectionArgs,
                    null
                    );
            if(cursor.moveToFirst()){
                info = new PersonInfo();
                info.mGivenName = cursor.getString(COL_GIVEN_NAME);
                info.mFamilyName = cursor.getString(COL_FAMILY_NAME);
                info.mDisplayName = cursor.getString(COL_DISPLAY_NAME);
            }
        } catch (Exception e) {
            // contact name is optional; fall back to no info
        }

        if(cursor != null)
            cursor.close();
        return info;
    }
}
