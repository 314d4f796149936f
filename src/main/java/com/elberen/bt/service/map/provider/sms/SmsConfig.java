/*
 * Holds constants shared by the SMS provider classes: the debug switch the event receiver reads as
 * D, the data source id sent with every MAP notification, and the retry budget and delay for
 * finding a just-received message, which allow 5 retries 500 ms apart, about 2.5 s after the first
 * query.
 */
package com.elberen.bt.service.map.provider.sms;

/**
 * File: SmsConfig.java
 * <br/>
 * Description: SmsConfig interface contains configuration parameters used by the sms provider. 
 *
 */
public interface SmsConfig {
    /**
     * Flag to enable debugging.
     */
    boolean D = true;
    /**
     * Flag set to true indicating that sms delivery-status-reports are requested.
     */
    boolean CFG_REQUEST_DELIVERY_REPORT = true;
    /**
     * Default temporary directory of the sms provider.
     */
    String DEFAULT_TMP_DIR = "/data/data/com.elberen.bt.app.system/map";  
    
    /**
     * The SMS only MAP data source id.
     */
    String DS_SMS_ID = "SMS-MMS";
    String SMS_PERMISSION = "android.permission.RECEIVE_SMS";
    /*
     * Delay between two queries for a received message.
     * */
    int QUERY_TIMEOUT_MS = 500;
    /**
     *  Max number of times we query to get the message ID.
     */
    int QUERY_RETRY_COUNT = 5;
}
