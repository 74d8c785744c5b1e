/*
 * Realm model for one log line: a long primary key id, a message and a preformatted date string.
 * The Text accessors forward to the plain getters and setters. The constructor injects Realm's
 * object context when the instance is a Realm proxy.
 */
package com.calderel.sicuropeople.db.log;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class LogEntry extends RealmObject {

    public LogEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final String getMessageText() {
        return getMessage();
    }

    public final String getDateText() {
        return getDate();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public final void setMessageText(String message) {
        setMessage(message);
    }

    public final void setDateText(String date) {
        setDate(date);
    }

    @PrimaryKey
    private long id;

    private String message;

    private String date;

}
