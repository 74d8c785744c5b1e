/*
 * Drains stored SessionRecord packets to the server one at a time, oldest first, and relays server
 * messages as local broadcasts. sendingRecord is the shared gate: it blocks a second send while
 * one is outstanding, and every outcome clears it. An acknowledgement deletes the record and
 * starts the next send, so the store empties in a chain. After a failure or timeout the remaining
 * records stay stored until onPacketsChanged runs again.
 */
package com.calderel.sicuropeople.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.loader.ObservableLoader;
import app.loader.ResponseHandler;
import app.protocol.Packet;

import com.calderel.sicuropeople.session.SessionRecord;
import com.calderel.sicuropeople.util.DebugLog;

import io.realm.RealmResults;

/**
 * The registered service: BaseClientService with its packet queue and server messages joined.
 */
public class ClientService extends BaseClientService {

    /**
     * The record whose packet is with the server; null while nothing is being sent.
     */
    private SessionRecord sendingRecord;

    private final ResponseHandler<ObservableLoader> packetHandler = new ResponseHandler<ObservableLoader>() {
        @Override
        public void handleResponse(ObservableLoader loader) {
            // Acknowledged: the record is done with, and the next one goes.
            realm.beginTransaction();
            // The record must be deleted before sendStoredPackets runs; otherwise it would still
            // be the oldest and would be sent again.
            sendingRecord.deleteFromRealm();
            realm.commitTransaction();
            sendingRecord = null;
            sendStoredPackets();
        }

        @Override
        public void handleFailure(ObservableLoader loader) {
            // The rest wait for the next change.
            sendingRecord = null;
        }

        @Override
        public void handleTimeout(ObservableLoader loader) {
            // A timeout is handled like a failure: the record stays stored and is retried on a
            // later change.
            sendingRecord = null;
        }
    };

    /**
     * Sends the oldest stored packet, unless one is already with the server.
     */
    private void sendStoredPackets() {
        if (sendingRecord != null)
            return;
        // Sorting ascending by timestamp makes first() the oldest stored packet.
        RealmResults<SessionRecord> records = realm.where(SessionRecord.class).findAll().sort("timestamp");
        if (records.size() == 0)
            return;
        sendingRecord = records.first();
        DebugLog.log("Send packet " + sendingRecord.getLabel());
        // The record's label is parsed back into the Packet that is sent, and the same
        // packetHandler receives every outcome.
        packetQueue.load(session, Packet.PacketHelper.parse(sendingRecord.getLabel()), packetHandler);
    }

    @Override
    void onPacketsChanged() {
        sendStoredPackets();
    }

    /**
     * Server messages arrive on the connection's reader thread; the FirebaseMessages receiver shows
     * them on the main thread.
     */
    @Override
    public void onMessage(String message) {
        Intent intent = new Intent("FirebaseMessages");
        intent.putExtra("text", message);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
