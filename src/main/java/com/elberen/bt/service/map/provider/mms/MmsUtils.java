/*
 * Converts between raw MMS row ids and handles tagged with the "MMS_" prefix, e.g. "42" and
 * "MMS_42".
 */
package com.elberen.bt.service.map.provider.mms;

public class MmsUtils {
    private static final String MMS_MSG_ID_PREFIX = "MMS_";
    private static final int MMS_MSG_ID_PREFIX_LENGTH = MMS_MSG_ID_PREFIX.length();

    /**
     * String concatenation turns a null id into "MMS_null".
     */
    public static final String encodeMessageId(String messageId){
        return MMS_MSG_ID_PREFIX+messageId;
    }

    /**
     * Null and strings without the prefix come back unchanged, so a raw id passed here is returned
     * as is.
     */
    public static final String decodeMessageId(String encodedMessagedId){
        if(encodedMessagedId != null && encodedMessagedId.startsWith(MMS_MSG_ID_PREFIX)){
            return encodedMessagedId.substring(MMS_MSG_ID_PREFIX_LENGTH);
        }
        return encodedMessagedId;
    }

    public static final boolean isEncodedMessageId(String encodedMessageId){
        return encodedMessageId != null && encodedMessageId.startsWith(MMS_MSG_ID_PREFIX);
    }
}
