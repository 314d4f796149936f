/*
 * Defines TP-Status codes carried in SMS status reports, and converts between raw SMS row ids and
 * the prefixed message ids used in MAP notifications. encodeMessageId adds the SMS_ prefix,
 * decodeMessageId removes it when present, and isEncodedMessageId tests for it. The event receiver
 * encodes every id it reports, so a caller holding an id from a notification must decode it before
 * using it as a row id.
 */
package com.elberen.bt.service.map.provider.sms;

public class SmsUtils {
    /**
     * The event receiver compares a delivery report's status only against TP_STATUS_RECEIVED_OK;
     * every other constant here counts as a failed delivery there.
     */
    public final static int TP_STATUS_NONE = 0xff;
    public final static int TP_STATUS_RECEIVED_OK = 0x00;
    public final static int TP_STATUS_UNABLE_TO_CONFIRM_DELIVERY = 0x01;
    public final static int TP_STATUS_REPLACED = 0x02;
    public final static int TP_STATUS_TRY_CONGESTION = 0x20;
    public final static int TP_STATUS_TRY_SME_BUSY = 0x21;
    public final static int TP_STATUS_TRY_NO_RESPONSE_FROM_SME = 0x22;
    public final static int TP_STATUS_TRY_SERVICE_REJECTED = 0x23;
    public final static int TP_STATUS_TRY_QOS_NOT_AVAILABLE = 0x24;
    public final static int TP_STATUS_TRY_SME_ERROR = 0x25;
    public final static int TP_STATUS_PERM_REMOTE_PROCEDURE_ERROR = 0x40;
    public final static int TP_STATUS_PERM_INCOMPATIBLE_DEST = 0x41;
    public final static int TP_STATUS_PERM_REJECTED_BY_SME = 0x42;
    public final static int TP_STATUS_PERM_NOT_OBTAINABLE = 0x43;
    public final static int TP_STATUS_PERM_QOS_NOT_AVAILABLE = 0x44;
    public final static int TP_STATUS_PERM_NO_INTERWORKING = 0x45;
    public final static int TP_STATUS_PERM_VALID_PER_EXPIRED = 0x46;
    public final static int TP_STATUS_PERM_DELETED_BY_ORIG_SME = 0x47;
    public final static int TP_STATUS_PERM_DELETED_BY_SC_ADMIN = 0x48;
    public final static int TP_STATUS_PERM_SM_NO_EXIST = 0x49;
    public final static int TP_STATUS_TMP_CONGESTION = 0x60;
    public final static int TP_STATUS_TMP_SME_BUSY = 0x61;
    public final static int TP_STATUS_TMP_NO_RESPONSE_FROM_SME = 0x62;
    public final static int TP_STATUS_TMP_SERVICE_REJECTED = 0x63;
    public final static int TP_STATUS_TMP_QOS_NOT_AVAILABLE = 0x64;
    public final static int TP_STATUS_TMP_SME_ERROR = 0x65;
    public final static int TP_PID_SHORT_MESSAGE_TYPE_1 = 0x00;
    /**
     * -1 is also the default of the status column in the deleted-folder table, marking a status
     * that was never set.
     */
    public static final int TP_STATUS_NOT_SET = -1;
    
    private static final String SMS_MSG_ID_PREFIX = "SMS_";
    private static final int SMS_MSG_ID_PREFIX_LENGTH = SMS_MSG_ID_PREFIX.length();

    public static final String encodeMessageId(String messageId) {
    	// There is no null check: string concatenation turns null into SMS_null.
    	return SMS_MSG_ID_PREFIX + messageId;
    }
    
    public static final String decodeMessageId(String encodedMessagedId) {
    	// Null and unprefixed ids come back unchanged; only one prefix is removed, e.g. SMS_42
    	// gives 42, 42 stays 42, and SMS_SMS_7 gives SMS_7.
    	return encodedMessagedId != null &&
    			encodedMessagedId.startsWith(SMS_MSG_ID_PREFIX) ?
    					encodedMessagedId.substring(SMS_MSG_ID_PREFIX_LENGTH) : encodedMessagedId;
    }

	public static final boolean isEncodedMessageId(String encodedMessageId) {
		// Null is treated as not encoded rather than throwing.
		return encodedMessageId != null && encodedMessageId.startsWith(SMS_MSG_ID_PREFIX);
	}
}
