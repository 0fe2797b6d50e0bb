/*
 * Wraps an open-id string as a user identity whose equality and hash depend only on that string,
 * so instances can serve as set members and keys. validate throws error code -9 when the value is
 * absent.
 */
package com.taptap.taprtc;

import android.text.TextUtils;

import java.util.Objects;

public class UserID {
    private final String openIdString;

    public UserID(String openIdString) {
        this.openIdString = openIdString;
    }

    public String value() {
        return openIdString;
    }

    public void validate() throws TapRTCException {
        // TextUtils.isEmpty is true for null as well as a zero-length string, so both throw here.
        if (TextUtils.isEmpty(openIdString)) {
            throw new TapRTCException(-9, "null open id!");
        }
    }

    @Override
    public String toString() {
        return openIdString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so an instance of a subclass never equals a UserID.
        if (o == null || getClass() != o.getClass()) return false;
        UserID userID = (UserID) o;
        return Objects.equals(openIdString, userID.openIdString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(openIdString);
    }
}
