/*
 * Holds one address row of a message; MmsMessage matches its type against SENDER or RECIPIENT.
 */
package com.elberen.bt.service.map.provider.mms;

public class MmsAddr {
    public static final String SELF="insert-address-token";
    public static final String SENDER="137";
    public static final String RECIPIENT="151";

    public String addr;
    public String id;
    public String type;
    public String contactId;
}
