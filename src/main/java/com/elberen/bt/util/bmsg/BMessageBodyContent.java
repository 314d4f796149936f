/*
 * Keeps the message parts in order and lets a caller walk through them with a shared cursor.
 */
package com.elberen.bt.util.bmsg;

import java.util.ArrayList;
import java.util.List;

/**
 * The message parts of a bMessage body, each written as a BEGIN:MSG ... END:MSG block.
 */
public class BMessageBodyContent {
    List<String> mMessages = new ArrayList<String>();
    private int mNext;

    public void addMessageContent(String content) {
        mMessages.add(content);
    }

    /**
     * Resets the cursor to 0; each later call to getNextMessageContent returns the next part, then
     * null once all have been read.
     */
    public String getFirstMessageContent() {
        mNext = 0;
        return getNextMessageContent();
    }

    public String getNextMessageContent() {
        return mNext < mMessages.size() ? mMessages.get(mNext++) : null;
    }
}
