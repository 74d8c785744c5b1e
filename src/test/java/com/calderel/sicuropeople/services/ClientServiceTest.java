/*
 * Tests ClientService under Robolectric: the buttons of its foreground notification, the Realm
 * store of packets it keeps, and a restart that must not store a fix again. Stored records are
 * always read back through the default Realm, sorted by timestamp, so index 0 is the oldest. The
 * capacity test relies on that order and on distinct milliseconds. The same-millisecond test
 * checks that packets whose times coincide are still all kept.
 */
package com.calderel.sicuropeople.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.protocol.Packet;

import com.calderel.sicuropeople.Host;
import com.calderel.sicuropeople.R;
import com.calderel.sicuropeople.providers.GnsProvider;
import com.calderel.sicuropeople.providers.MyWidgetProviderTest;
import com.calderel.sicuropeople.session.SessionRecord;
import com.calderel.sicuropeople.util.SecurePreferences;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationButtonsOpenSplashWithTheirExtra() {
        // The start command is run so that the service has posted the foreground notification the
        // next line reads.
        ClientService service = Robolectric.buildService(ClientService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // RemoteViews.apply inflates the notification's layout into a real view, under a
        // FrameLayout parent, so its text can be read and its buttons clicked.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Tracking is active", ((TextView) view.findViewById(R.id.txt)).getText().toString());
        MyWidgetProviderTest.assertEachButtonOpensSplashWithItsOwnExtra(view);
    }

    private RealmResults<SessionRecord> stored() {
        // Sorting ascending by timestamp puts the oldest record first, which the first() and index
        // checks below depend on.
        return Realm.getDefaultInstance().where(SessionRecord.class).findAll().sort("timestamp");
    }

    @Test
    public void keepsStoredPacketsAndDropsTheOldestPastAThousand() throws InterruptedException {
        ClientService service = Robolectric.buildService(ClientService.class).create().get();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Fills the store to 1000 records with timestamps 1 to 1000. These are far older than any
        // packet the service stores now, so the new packets sort after them.
        for (long t = 1; t <= 1000; t++) realm.createObject(SessionRecord.class, t).setLabel("#M#" + t + ";00\r\n");
        realm.commitTransaction();
        Packet message = Packet.PacketFactory.createMessagesPacket("7");
        service.storePacket(message);
        // The pause puts the next packet in a later millisecond than this one, so the two cannot
        // tie in the timestamp order read below.
        Thread.sleep(2);
        // Worked example: 1000 records plus one stored packet gives 1001, and none is dropped yet,
        // so the oldest is still timestamp 1.
        assertEquals(1001, stored().size());
        assertEquals(1, stored().first().getTimestamp());
        Packet sos = Packet.PacketFactory.createLocationPacket(new Location("gps"), "SOS:1:1");
        service.storePacket(sos);
        Thread.sleep(2);
        RealmResults<SessionRecord> records = stored();
        // At 1001 records, the next packet drops only the oldest, timestamp 1. The count stays
        // 1001 and the first record is now timestamp 2.
        assertEquals(1001, records.size());
        assertEquals(2, records.first().getTimestamp());
        // The two stored packets are the newest, at indices 999 and 1000. Each keeps its packet
        // data as the label, with code 5 for the messages packet and 3 for the SOS location
        // packet.
        assertEquals(message.getData(), records.get(999).getLabel());
        assertEquals(5, records.get(999).getCode());
        assertEquals(sos.getData(), records.get(1000).getLabel());
        assertEquals(3, records.get(1000).getCode());
    }

    @Test
    public void packetsStoredInOneMillisecondAreAllKept() {
        ClientService service = Robolectric.buildService(ClientService.class).create().get();
        // Stored in pairs until a pair falls within one millisecond, or 200 are stored.
        int runs = 0;
        // The loop ends once a whole pair was stored with the clock still at the millisecond read
        // before it, so both packets share that millisecond. Failing that, it stops after 200
        // packets.
        long before;
        do {
            before = System.currentTimeMillis();
            service.storePacket(Packet.PacketFactory.createMessagesPacket("7"));
            service.storePacket(Packet.PacketFactory.createMessagesPacket("8"));
            runs += 2;
        } while (System.currentTimeMillis() != before && runs < 200);
        // Every packet must still be stored; for example, if the first pair already shares a
        // millisecond, runs is 2 and two records are expected.
        assertEquals(runs, stored().size());
    }

    @Test
    public void aRestartedServiceRestoresTheKeptFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // These preference flags are set before any service is created, so both service instances
        // start with them.
        SecurePreferences.writeBoolean(app, "isLoggedIn", true);
        SecurePreferences.writeBoolean(app, "all_permission", true);
        SecurePreferences.writeBoolean(app, "firststart", true);
        // Each run builds a fresh service on the same preferences and default Realm, feeds the
        // same place and sends once.
        for (int run = 0; run < 2; run++) {
            ClientService service = Robolectric.buildService(ClientService.class).create().get();
            Host.idle(100);
            service.updateStatus(GnsProvider.Mode.ACTIVE);
            Host.feedFix(45.46, 9.19, 5);
            Host.idle(1000);
            service.sendLocation(0);
        }
        // In standby the first fix is kept and stored; the restarted service compares the same
        // place with the restored fix and stores nothing.
        assertEquals(1, stored().size());
    }
}
