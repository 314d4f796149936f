/*
 * Holds one bMessage in memory: its read status, type and folder, its originator vCards, and one
 * envelope tree of recipients ending in a body of message parts. write serializes the tree
 * depth-first into BEGIN/END blocks and writes it as UTF-8 in one go. parse walks the same blocks
 * with one recursive helper per block kind, filling the tree through the add* factory methods. Two
 * helpers convert between text and hex GSM PDUs for native-charset bodies. finish drops the
 * originators and the envelope so that the object can be reused.
 */
package com.elberen.bt.util.bmsg;

import android.util.Log;

import com.android.internal.telephony.SmsMessageBase;
import com.android.internal.telephony.gsm.SmsMessage;
import com.android.internal.telephony.uicc.IccUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A MAP bMessage: header (status, type, folder), originator vCards and the envelope holding the
 * recipients and the body. It writes itself to a file and parses one back.
 */
public class BMessage {
    private static final String TAG = "MAP.BMessage";
    /**
     * D is always true here, so decodeSMSSubmitPDU logs every result.
     */
    private static final boolean D = true;

    private static final String CRLF = "\r\n";
    private static final String MSG_BEGIN = "BEGIN:MSG" + CRLF;
    /**
     * MSG_END starts with CRLF, so the content always ends on its own line, and both CRLFs count
     * toward LENGTH.
     */
    private static final String MSG_END = CRLF + "END:MSG" + CRLF;

    private boolean mIsRead;
    /**
     * Holds one of the bit values 1, 2, 4 or 8 that typeName knows; the default 0 is written as an
     * empty TYPE.
     */
    private byte mMsgType;
    private String mFolder;
    private List<BMessageVCard> mOriginators = new ArrayList<BMessageVCard>();
    /**
     * Null means write emits no BENV block; addEnvelope replaces any envelope already set.
     */
    private BMessageEnvelope mEnvelope;

    public void setReadStatus(boolean isRead) {
        mIsRead = isRead;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setMessageType(byte msgType) {
        mMsgType = msgType;
    }

    public byte getMessageType() {
        return mMsgType;
    }

    public void setFolder(String folder) {
        mFolder = folder;
    }

    public BMessageVCard addOriginator() {
        BMessageVCard v = new BMessageVCard();
        mOriginators.add(v);
        return v;
    }

    public BMessageEnvelope addEnvelope() {
        mEnvelope = new BMessageEnvelope();
        return mEnvelope;
    }

    public BMessageEnvelope getEnvelope() {
        return mEnvelope;
    }

    /**
     * Releases the parsed or built message. The file it was read from or written to stays.
     */
    public void finish() {
        // Status, type and folder stay set, so a later write emits just the header lines.
        mOriginators.clear();
        mEnvelope = null;
    }

    // ----------------------------------------------------------------------------------------
    // Writing
    // ----------------------------------------------------------------------------------------

    public void write(File file) throws IOException {
        // The whole text is built in memory first, so the LENGTH of each body can be counted
        // before anything is written.
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:BMSG").append(CRLF);
        sb.append("VERSION:1.0").append(CRLF);
        sb.append("STATUS:").append(mIsRead ? "READ" : "UNREAD").append(CRLF);
        sb.append("TYPE:").append(typeName(mMsgType)).append(CRLF);
        // A null folder is written as an empty FOLDER value rather than being left out.
        sb.append("FOLDER:").append(mFolder == null ? "" : mFolder).append(CRLF);
        for (BMessageVCard v : mOriginators) {
            writeVCard(sb, v);
        }
        if (mEnvelope != null) {
            writeEnvelope(sb, mEnvelope);
        }
        sb.append("END:BMSG").append(CRLF);

        // FileOutputStream replaces any existing content of the file.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(sb.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The version and property names are looked up by index in VERSIONS and NAMES. A parameter
     * follows the name after ';' exactly as it is stored, and a null value is written as empty.
     */
    private static void writeVCard(StringBuilder sb, BMessageVCard v) {
        sb.append("BEGIN:VCARD").append(CRLF);
        sb.append("VERSION:").append(BMessageVCard.VERSIONS[v.mVersion]).append(CRLF);
        for (BMessageVCardProperty p : v.mProperties) {
            sb.append(BMessageVCardProperty.NAMES[p.mPropertyId]);
            if (p.mParameter != null) {
                sb.append(';').append(p.mParameter);
            }
            sb.append(':').append(p.mValue == null ? "" : p.mValue).append(CRLF);
        }
        sb.append("END:VCARD").append(CRLF);
    }

    /**
     * Writes the recipients first, then either the nested envelope (by recursion) or the body,
     * never both.
     */
    private static void writeEnvelope(StringBuilder sb, BMessageEnvelope env) throws IOException {
        sb.append("BEGIN:BENV").append(CRLF);
        for (BMessageVCard v : env.mRecipients) {
            writeVCard(sb, v);
        }
        // When both a child and a body are set, only the child is written.
        if (env.mChild != null) {
            writeEnvelope(sb, env.mChild);
        } else if (env.mBody != null) {
            BMessageBody body = env.mBody;
            sb.append("BEGIN:BBODY").append(CRLF);
            // An encoding of -1 means none, so the ENCODING line is left out.
            if (body.mEncoding >= 0) {
                sb.append("ENCODING:").append(BMessageBody.ENCODINGS[body.mEncoding]).append(CRLF);
            }
            sb.append("CHARSET:").append(BMessageBody.CHARSETS[body.mCharSet]).append(CRLF);
            // LENGTH counts every "BEGIN:MSG<CRLF>" + content + "<CRLF>END:MSG<CRLF>" block
            StringBuilder msgs = new StringBuilder();
            if (body.mContent != null) {
                for (String m : body.mContent.mMessages) {
                    msgs.append(MSG_BEGIN).append(m).append(MSG_END);
                }
            }
            // LENGTH is a count of UTF-8 bytes, not characters. For the single message "Hi" it is
            // 11 (BEGIN:MSG and CRLF) plus 2 plus 11 (CRLF, END:MSG, CRLF), which is 24. A
            // two-byte character such as é adds 2.
            sb.append("LENGTH:").append(msgs.toString().getBytes("UTF-8").length).append(CRLF);
            sb.append(msgs);
            sb.append("END:BBODY").append(CRLF);
        }
        sb.append("END:BENV").append(CRLF);
    }

    /**
     * The values are powers of two from 1 to 8, which the TYPE loop in parse relies on; any other
     * value gives an empty name.
     */
    private static String typeName(byte msgType) {
        switch (msgType) {
        case 1:
            return "EMAIL";
        case 2:
            return "SMS_GSM";
        case 4:
            return "SMS_CDMA";
        case 8:
            return "MMS";
        default:
            return "";
        }
    }

    // ----------------------------------------------------------------------------------------
    // Parsing
    // ----------------------------------------------------------------------------------------

    /**
     * Parses a bMessage. With wholeMessage false only the header and the originators are read.
     *
     * @return false if the stream is not a well formed bMessage
     */
    public boolean parse(InputStream in, boolean wholeMessage) throws IOException {
        // nextLine trims each line and skips blank ones, so indentation and empty lines never
        // matter. Lines it does not recognise, such as VERSION, are ignored.
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        if (!"BEGIN:BMSG".equals(nextLine(r))) {
            Log.e(TAG, "parse(): not a bMessage");
            return false;
        }
        String line;
        while ((line = nextLine(r)) != null) {
            if (line.startsWith("STATUS:")) {
                // Any STATUS value other than READ, compared ignoring case, leaves the message
                // unread.
                mIsRead = "READ".equalsIgnoreCase(value(line));
            } else if (line.startsWith("TYPE:")) {
                String type = value(line);
                // The loop tries 1, 2, 4 and 8; the byte shifts from 8 to 16, which ends the loop.
                // An unknown name leaves mMsgType as it was.
                for (byte t = 1; t <= 8; t <<= 1) {
                    if (typeName(t).equalsIgnoreCase(type)) {
                        mMsgType = t;
                    }
                }
            } else if (line.startsWith("FOLDER:")) {
                mFolder = value(line);
            } else if (line.equals("BEGIN:VCARD")) {
                // Each vCard in the header becomes an originator, in the order it appears.
                if (!parseVCard(r, addOriginator())) {
                    return false;
                }
            } else if (line.equals("BEGIN:BENV")) {
                // A header-only parse stops at the first envelope and counts as success, even
                // though END:BMSG has not been reached.
                if (!wholeMessage) {
                    return true;
                }
                // A second top-level BENV replaces the first envelope.
                if (!parseEnvelope(r, addEnvelope())) {
                    return false;
                }
            } else if (line.equals("END:BMSG")) {
                return true;
            }
        }
        // Fields parsed before the end of the stream stay set even though false is returned.
        Log.e(TAG, "parse(): END:BMSG missing");
        return false;
    }

    /**
     * The line is split at its first colon, and the name at its first semicolon. For example,
     * "TEL;TYPE=CELL:+123" gives the name TEL, the parameter "TYPE=CELL" and the value "+123", and
     * a value may itself contain colons. Lines without a colon and unknown property names are
     * dropped. The result is false when the stream ends before END:VCARD.
     */
    private static boolean parseVCard(BufferedReader r, BMessageVCard v) throws IOException {
        String line;
        while ((line = nextLine(r)) != null) {
            if (line.equals("END:VCARD")) {
                return true;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon);
            String param = null;
            int semi = name.indexOf(';');
            if (semi >= 0) {
                param = name.substring(semi + 1);
                name = name.substring(0, semi);
            }
            if (name.equalsIgnoreCase("VERSION")) {
                // The version text is matched against VERSIONS, so "3.0" gives 1.
                v.setVersion((byte) indexOf(BMessageVCard.VERSIONS, value(line)));
            } else {
                int id = indexOf(BMessageVCardProperty.NAMES, name);
                if (id >= 0) {
                    v.addProperty((byte) id, line.substring(colon + 1), param);
                }
            }
        }
        return false;
    }

    /**
     * Nested BENV blocks recurse into a new child, which replaces any earlier one. A missing
     * END:BENV makes the whole parse fail.
     */
    private static boolean parseEnvelope(BufferedReader r, BMessageEnvelope env) throws IOException {
        String line;
        while ((line = nextLine(r)) != null) {
            if (line.equals("BEGIN:VCARD")) {
                if (!parseVCard(r, env.addRecipient())) {
                    return false;
                }
            } else if (line.equals("BEGIN:BENV")) {
                if (!parseEnvelope(r, env.addChildEnvelope())) {
                    return false;
                }
            } else if (line.equals("BEGIN:BBODY")) {
                if (!parseBody(r, env.addBody())) {
                    return false;
                }
            } else if (line.equals("END:BENV")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The LENGTH line is ignored; each message ends at its END:MSG line instead.
     */
    private static boolean parseBody(BufferedReader r, BMessageBody body) throws IOException {
        String line;
        while ((line = nextLine(r)) != null) {
            if (line.startsWith("ENCODING:")) {
                body.setEncoding((byte) indexOf(BMessageBody.ENCODINGS, value(line)));
            } else if (line.startsWith("CHARSET:")) {
                body.setCharSet((byte) indexOf(BMessageBody.CHARSETS, value(line)));
            } else if (line.equals("BEGIN:MSG")) {
                // the content runs to the END:MSG line; its own line breaks are kept as CRLF
                StringBuilder msg = null;
                String m;
                // r.readLine is used instead of nextLine, so content lines keep their spaces and
                // blank lines.
                while ((m = r.readLine()) != null && !m.equals("END:MSG")) {
                    // The lines "a" and "b" become "a\r\nb", the same content that write produced
                    // before adding the CRLF of MSG_END.
                    msg = (msg == null ? new StringBuilder() : msg.append(CRLF)).append(m);
                }
                // When the stream ends inside a message, the body fails to parse.
                if (m == null) {
                    return false;
                }
                // The content holder is made on the first message; later BEGIN:MSG blocks add
                // further parts to it.
                if (body.getContent() == null) {
                    body.addContent();
                }
                // A block with no lines between BEGIN:MSG and END:MSG gives an empty part.
                body.getContent().addMessageContent(msg == null ? "" : msg.toString());
            } else if (line.equals("END:BBODY")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the next non-blank line, trimmed, or null at the end of the stream.
     */
    private static String nextLine(BufferedReader r) throws IOException {
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.length() > 0) {
                return line;
            }
        }
        return null;
    }

    private static String value(String line) {
        // When there is no colon, indexOf gives -1 and the substring starts at 0, so the whole
        // trimmed line is returned.
        return line.substring(line.indexOf(':') + 1).trim();
    }

    /**
     * Names are compared ignoring case, and -1 is returned when none matches; callers cast the
     * result to byte.
     */
    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    // ----------------------------------------------------------------------------------------
    // Native (GSM PDU) message content
    // ----------------------------------------------------------------------------------------

    /**
     * Encodes a text as the hex string of a GSM SMS-DELIVER PDU (empty SMSC address first).
     *
     * @param dateTime the MAP date "yyyyMMddTHHmmss"
     * @return the hex PDU, or null if the text or the sender cannot be encoded
     */
    public String encodeSMSDeliverPDU(String content, String recipient, String sender, String dateTime) {
        try {
            // The T is quoted in the pattern, and the default time zone applies. A date that does
            // not parse throws, and the catch below turns that into null.
            long date = new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(dateTime).getTime();
            SmsMessageBase.SubmitPduBase pdu = SmsMessage.getDeliverPdu(null, sender, content, date);
            if (pdu == null || pdu.encodedMessage == null) {
                return null;
            }
            // The "00" is the prefix used when the PDU has no SMSC bytes; the whole result is
            // upper-cased.
            String sc = pdu.encodedScAddress == null ? "00" : IccUtils.bytesToHexString(pdu.encodedScAddress);
            return (sc + IccUtils.bytesToHexString(pdu.encodedMessage)).toUpperCase();
        } catch (Exception e) {
            Log.e(TAG, "encodeSMSDeliverPDU(): unable to encode", e);
            return null;
        }
    }

    /**
     * Decodes the hex string of a GSM SMS-SUBMIT PDU (SMSC address first) to its text.
     *
     * @return the text, or null if the PDU cannot be decoded
     */
    public String decodeSMSSubmitPDU(String content) {
        try {
            // Surrounding whitespace is trimmed before the hex is converted; a null content throws
            // inside the try and so returns null.
            SmsMessage msg = SmsMessage.createFromPdu(IccUtils.hexStringToBytes(content.trim()));
            if (D) Log.d(TAG, "decodeSMSSubmitPDU(): " + (msg == null ? "failed" : "decoded"));
            return msg == null ? null : msg.getMessageBody();
        } catch (Exception e) {
            Log.e(TAG, "decodeSMSSubmitPDU(): unable to decode", e);
            return null;
        }
    }
}
