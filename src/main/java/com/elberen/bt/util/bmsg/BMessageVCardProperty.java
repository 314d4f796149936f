/*
 * Stores one parsed or built vCard line as an index into NAMES, plus its value and parameter.
 */
package com.elberen.bt.util.bmsg;

/**
 * One property line of a bMessage vCard: N, FN, TEL or EMAIL, with its value and optional
 * parameters.
 */
public class BMessageVCardProperty {
    /**
     * mPropertyId indexes this array; for example, 2 is written as TEL.
     */
    static final String[] NAMES = { "N", "FN", "TEL", "EMAIL" };

    byte mPropertyId;
    String mValue;
    String mParameter;

    BMessageVCardProperty(byte propertyId, String value, String parameter) {
        mPropertyId = propertyId;
        mValue = value;
        mParameter = parameter;
    }

    public String getValue() {
        return mValue;
    }
}
