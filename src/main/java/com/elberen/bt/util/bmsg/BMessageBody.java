/*
 * Holds the body settings as indexes into CHARSETS and ENCODINGS, plus one content object that
 * BMessage writes and fills.
 */
package com.elberen.bt.util.bmsg;

/**
 * The body of a bMessage: charset, optional encoding and the content.
 */
public class BMessageBody {
    static final String[] CHARSETS = { "NATIVE", "UTF-8" };
    static final String[] ENCODINGS = { "8BIT", "G-7BIT", "G-7BITEXT", "G-UCS2", "G-8BIT",
            "C-8BIT", "C-EPM", "C-7ASCII", "C-IA5", "C-UNICODE", "C-SJIS", "C-KOREAN",
            "C-LATINHEB", "C-LATIN" };

    /**
     * The default charset index 1 is "UTF-8". The encoding index -1 means no encoding, and write
     * then leaves out the ENCODING line.
     */
    byte mCharSet = 1;
    byte mEncoding = -1;
    BMessageBodyContent mContent;

    public void setCharSet(byte charSet) {
        mCharSet = charSet;
    }

    public void setEncoding(byte encoding) {
        mEncoding = encoding;
    }

    public BMessageBodyContent addContent() {
        mContent = new BMessageBodyContent();
        return mContent;
    }

    public BMessageBodyContent getContent() {
        return mContent;
    }
}
