package com.calderel.sicuropeople.util;

import app.protocol.Packet;

import com.calderel.sicuropeople.session.SessionRecord;

import io.realm.Realm;

public class SessionStore {

    /**
     * The last key given out, so that two saves in the same millisecond get different keys.
     */
    private static long lastTimestamp;

    /**
     * @return unique timestamp of session record, or 0 on failure
     */
    public static long saveSession(Packet packet) {

        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            // This millisecond timestamp, or one past the last key when that is not later, is both
            // the record key and the return value.
            lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            SessionRecord sessionRecord = realm.createObject(SessionRecord.class, lastTimestamp);
            // SessionRecord discards the reserved value, so the ack is not saved.
            sessionRecord.setReserved(packet.getAck());
            sessionRecord.setLabel(packet.getData());
            sessionRecord.setCode(packet.getType().getCode());
            sessionRecord.setState(0);
            realm.commitTransaction();

            // Read while the realm is still open; the finally block closes it.
            return sessionRecord.getTimestamp();
        } catch (Exception e) {
            e.printStackTrace();
            // A transaction that a failure left open is cancelled, so later writes can begin.
            if (realm != null && realm.isInTransaction())
                realm.cancelTransaction();
            return 0;
        } finally {
            if (realm != null)
                realm.close();
        }

    }

}
