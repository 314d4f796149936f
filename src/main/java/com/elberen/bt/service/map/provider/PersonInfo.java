/*
 * Holds a person's name parts and builds a single display name from them.
 */
package com.elberen.bt.service.map.provider;

/**
 * Name of a contact (or the phone's owner) as read from the contacts provider.
 */
public class PersonInfo {
    public String mGivenName;
    public String mFamilyName;
    public String mDisplayName;

    /**
     * The display name, else the given and family names joined.
     */
    public String getDisplayName() {
        // Example: with an empty display name, given name "Ann" and family name "Lee" give "Ann
        // Lee", a family name alone gives "Lee", and all null gives "".
        if (mDisplayName != null && mDisplayName.length() > 0) {
            return mDisplayName;
        }
        String name = (mGivenName == null ? "" : mGivenName);
        if (mFamilyName != null && mFamilyName.length() > 0) {
            name = (name.length() > 0 ? name + " " : "") + mFamilyName;
        }
        return name;
    }
}
