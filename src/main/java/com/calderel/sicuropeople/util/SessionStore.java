package com.calderel.sicuropeople.util;

import app.protocol.Packet;

import com.calderel.sicuropeople.session.SessionRecord;

import io.realm.Realm;

public class SessionStore {

    /**
     * @return unique timestamp of session record, or 0 on failure
     */
    public static long saveSession(Packet packet) {

        try {
            final Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            // This millisecond timestamp is both the record key and the return value.
            SessionRecord sessionRecord = realm.createObject(SessionRecord.class, System.currentTimeMillis());
            // SessionRecord discards the reserved value, so the ack is not saved.
            sessionRecord.setReserved(packet.getAck());
            sessionRecord.setLabel(packet.getData());
            sessionRecord.setCode(packet.getType().getCode());
            sessionRecord.setState(0);
            realm.commitTransaction();

            realm.close();

            return sessionRecord.getTimestamp();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

}
