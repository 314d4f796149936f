/*
 * Holds one vCard as a version index into VERSIONS and an ordered list of properties, which
 * BMessage writes and parses.
 */
package com.elberen.bt.util.bmsg;

import java.util.ArrayList;
import java.util.List;

/**
 * An originator or recipient vCard of a bMessage (version 2.1 or 3.0).
 */
public class BMessageVCard {
    static final String[] VERSIONS = { "2.1", "3.0" };

    /**
     * An index into VERSIONS; the default 0 is written as 2.1.
     */
    byte mVersion;
    List<BMessageVCardProperty> mProperties = new ArrayList<BMessageVCardProperty>();

    public void setVersion(byte version) {
        mVersion = version;
    }

    public void addProperty(byte propertyId, String value, String parameter) {
        mProperties.add(new BMessageVCardProperty(propertyId, value, parameter));
    }

    /**
     * Returns the first property of the given type, or null.
     */
    public BMessageVCardProperty getProperty(byte propertyId) {
        for (BMessageVCardProperty p : mProperties) {
            if (p.mPropertyId == propertyId) {
                return p;
            }
        }
        return null;
    }
}
