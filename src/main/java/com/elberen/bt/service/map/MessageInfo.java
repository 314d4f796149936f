/*
 * Holds one message-listing entry as public fields that a provider fills in and then sends to
 * another process through a Parcel. setSubject and htmlEncode prepare the text fields before
 * sending. writeToParcel and the private Parcel constructor must handle the same fields in the
 * same order with the same types, because a Parcel carries no field names. Booleans travel as ints
 * 1 or 0.
 */
package com.elberen.bt.service.map;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a message listing, as sent to a MAP client.
 */
public class MessageInfo implements Parcelable {
    /**
     * String fields start as empty strings, so an entry that is never filled in holds no null text
     * unless a caller sets one.
     */
    public String mMsgHandle = "";
    public int mParameterMask;
    public boolean mIsOutbound;
    public byte mMsgType;
    public boolean mText;
    public String mDateTime = "";
    public byte mReceptionStatus;
    public boolean mIsRead;
    public boolean mIsSent;
    public boolean mIsHighPriority;
    public boolean mIsProtected;
    public int mMsgSize;
    public int mAttachmentSize;
    public String mSubject = "";
    public String mSenderName = "";
    public String mSenderAddressing = "";
    public String mRecipientName = "";
    public String mRecipientRddressing = "";
    public String mReplyToAddressing = "";

    public MessageInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must go at the
     * same position in both methods, or every later field is read from the wrong bytes.
     */
    private MessageInfo(Parcel in) {
        mMsgHandle = in.readString();
        mParameterMask = in.readInt();
        // Any non-zero int reads as true, matching the 1 or 0 that writeToParcel writes.
        mIsOutbound = in.readInt() != 0;
        mMsgType = in.readByte();
        mText = in.readInt() != 0;
        mDateTime = in.readString();
        mReceptionStatus = in.readByte();
        mIsRead = in.readInt() != 0;
        mIsSent = in.readInt() != 0;
        mIsHighPriority = in.readInt() != 0;
        mIsProtected = in.readInt() != 0;
        mMsgSize = in.readInt();
        mAttachmentSize = in.readInt();
        mSubject = in.readString();
        mSenderName = in.readString();
        mSenderAddressing = in.readString();
        mRecipientName = in.readString();
        mRecipientRddressing = in.readString();
        mReplyToAddressing = in.readString();
    }

    /**
     * Sets the subject from the message text, cut to maxLength characters (0 = no limit). A null
     * text gives an empty subject.
     */
    public void setSubject(String text, int maxLength) {
        // Example: text "Hello world" with maxLength 5 gives "Hello". A maxLength of 0 or less, or
        // a text of 5 characters or fewer, keeps the whole text.
        if (text == null) {
            mSubject = "";
        } else if (maxLength > 0 && text.length() > maxLength) {
            mSubject = text.substring(0, maxLength);
        } else {
            mSubject = text;
        }
    }

    /**
     * Escapes the text fields for the XML message listing; a null field becomes empty.
     */
    public void htmlEncode() {
        // Call this once per entry: encoding is not idempotent, so a second pass turns "&amp;"
        // into "&amp;amp;". mMsgHandle and mDateTime are left as they are.
        mSubject = encode(mSubject);
        mSenderName = encode(mSenderName);
        mSenderAddressing = encode(mSenderAddressing);
        mRecipientName = encode(mRecipientName);
        mRecipientRddressing = encode(mRecipientRddressing);
        mReplyToAddressing = encode(mReplyToAddressing);
    }

    private static String encode(String s) {
        return s == null ? "" : TextUtils.htmlEncode(s);
    }

    /**
     * Returns 0 because the entry writes no file descriptors into the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mMsgHandle);
        out.writeInt(mParameterMask);
        out.writeInt(mIsOutbound ? 1 : 0);
        out.writeByte(mMsgType);
        out.writeInt(mText ? 1 : 0);
        out.writeString(mDateTime);
        out.writeByte(mReceptionStatus);
        out.writeInt(mIsRead ? 1 : 0);
        out.writeInt(mIsSent ? 1 : 0);
        out.writeInt(mIsHighPriority ? 1 : 0);
        out.writeInt(mIsProtected ? 1 : 0);
        out.writeInt(mMsgSize);
        out.writeInt(mAttachmentSize);
        out.writeString(mSubject);
        out.writeString(mSenderName);
        out.writeString(mSenderAddressing);
        out.writeString(mRecipientName);
        out.writeString(mRecipientRddressing);
        out.writeString(mReplyToAddressing);
    }

    /**
     * Parcelable requires this CREATOR, which rebuilds entries and arrays of entries on the
     * receiving side.
     */
    public static final Parcelable.Creator<MessageInfo> CREATOR = new Parcelable.Creator<MessageInfo>() {
        public MessageInfo createFromParcel(Parcel in) {
            return new MessageInfo(in);
        }

        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }
    };
}
