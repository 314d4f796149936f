/*
 * A node in the bMessage envelope tree. BMessage's parser and writer reach its package-private
 * fields directly and visit recipients, then the child or the body.
 */
package com.elberen.bt.util.bmsg;

import java.util.ArrayList;
import java.util.List;

/**
 * A bMessage envelope: its recipients, then either a nested envelope or the body.
 */
public class BMessageEnvelope {
    List<BMessageVCard> mRecipients = new ArrayList<BMessageVCard>();
    BMessageEnvelope mChild;
    BMessageBody mBody;

    public BMessageVCard addRecipient() {
        BMessageVCard v = new BMessageVCard();
        mRecipients.add(v);
        return v;
    }

    public List<BMessageVCard> getRecipients() {
        return mRecipients;
    }

    /**
     * Each add call replaces the child or body that was set before. When both are set,
     * BMessage.write writes only the child.
     */
    BMessageEnvelope addChildEnvelope() {
        mChild = new BMessageEnvelope();
        return mChild;
    }

    public BMessageEnvelope getChildEnvelope() {
        return mChild;
    }

    public BMessageBody addBody() {
        mBody = new BMessageBody();
        return mBody;
    }

    public BMessageBody getBody() {
        return mBody;
    }
}
