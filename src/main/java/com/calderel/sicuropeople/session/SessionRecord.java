/*
 * Realm model for a stored session entry, keyed by a millisecond timestamp and holding a label, an
 * integer code and an integer state. Each public getter or setter forwards to a Value method that
 * reads or writes the field. The constructor injects Realm's object context when the instance is a
 * Realm proxy.
 */
package com.calderel.sicuropeople.session;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class SessionRecord extends RealmObject {
    public SessionRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Because this is the primary key, no two records can share a timestamp; Realm refuses to
     * create a second object with the same key.
     */
    @PrimaryKey
    private long timestamp;

    private String label;

    private int code;

    private int state;

    public int getState() {
        return getStateValue();
    }

    public long getTimestamp() {
        return getTimestampValue();
    }

    public String getLabel() {
        return getLabelValue();
    }

    public int getCode() {
        return getCodeValue();
    }

    public int getStateValue() {
        return state;
    }

    public long getTimestampValue() {
        return timestamp;
    }

    public String getLabelValue() {
        return label;
    }

    public int getCodeValue() {
        return code;
    }

    public void setStateValue(int state) {
        this.state = state;
    }

    public void setLabelValue(String label) {
        this.label = label;
    }

    // The value is not stored
    public void setReservedValue(String reserved) {
    }

    public void setCodeValue(int code) {
        this.code = code;
    }

    public void setState(int state) {
        setStateValue(state);
    }

    public void setLabel(String label) {
        setLabelValue(label);
    }

    public void setReserved(String reserved) {
        setReservedValue(reserved);
    }

    public void setCode(int code) {
        setCodeValue(code);
    }
}
