/*
 * Checks how Packet's factory builds text frames from a location, how PacketHelper.append grows a
 * frame's message slot, and that the frame checksum is CRC-16/ARC. Every frame test starts from
 * the one Location that fix() builds, so the expected strings differ only in position, frame type
 * and message.
 */
package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Bundle;

import app.loader.Checksum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    // 2026-12-15 23:30:06 UTC, 36 km/h, course 90, 121 m, 7 satellites.
    static Location fix(double lat, double lon) {
        Location loc = new Location("gps");
        loc.setTime(1797377406000L);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // 10 m/s times 3.6 gives the 36 km/h in the frames. Bearing 90.4 and altitude 120.6 come
        // out as the whole numbers 90 and 121.
        loc.setSpeed(10f);
        loc.setBearing(90.4f);
        loc.setAltitude(120.6);
        Bundle extras = new Bundle();
        // The satellite count travels in the fix's extras bundle under this key. It gives the 7
        // after the altitude in both frame types.
        extras.putInt("com.sicuro.tracker.extra.SATELLITES", 7);
        loc.setExtras(extras);
        return loc;
    }

    @Test
    public void framesFollowTheFieldLayoutInUtc() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is moved nine hours ahead of UTC, where this instant already falls on
        // the next day. The day and time fields therefore show that the frame is formatted in UTC.
        // The finally block puts the zone back so later tests see the usual default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Latitude -45.46 gives 45 degrees and 0.46 × 60 = 27.6 minutes, hemisphere S.
            // Longitude -9.19 gives 0.19 × 60 = 11.4 minutes with the degrees padded to three
            // digits, hemisphere W. The short #SD# frame ends with the satellite count and the
            // checksum.
            assertEquals("#SD#151226;233006;4527.6000;S;00911.4000;W;36;90;121;7;7692\r\n",
                    Packet.PacketFactory.createSimplePacket(fix(-45.46, -9.19)).getData());
            // 9.99999999 degrees rounds up to 10 degrees 0 minutes, not 9 degrees 60 minutes.
            assertEquals("#D#151226;233006;4527.6000;N;01000.0000;E;36;90;121;7;NA;NA;NA;;NA;SOS:1:1;7F41\r\n",
                    Packet.PacketFactory.createLocationPacket(fix(45.46, 9.99999999), "SOS:1:1").getData());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void appendFillsTheMessageSlotThenAddsAfterAComma() {
        Location loc = fix(45.46, 9.19);
        Packet full = Packet.PacketFactory.createLocationPacket(loc, null);
        // A full frame built with a null message has an empty slot. The first append fills it, so
        // the result equals a frame built with that message.
        assertTrue(Packet.PacketHelper.append(full, "SOS:1:1"));
        assertEquals(Packet.PacketFactory.createLocationPacket(loc, "SOS:1:1").getData(), full.getData());
        // A second append joins with a comma, giving "SOS:1:1,mcc:1:222" in the slot.
        assertTrue(Packet.PacketHelper.append(full, "mcc:1:222"));
        assertEquals(Packet.PacketFactory.createLocationPacket(loc, "SOS:1:1,mcc:1:222").getData(), full.getData());
    }

    @Test
    public void appendTurnsASimpleFrameIntoAFullOne() {
        Location loc = fix(45.46, 9.19);
        Packet packet = Packet.PacketFactory.createSimplePacket(loc);
        // Appending to an #SD# frame rebuilds it as the #D# frame of the same fix, switches its
        // type to FULL and sets its ack to "#AD#1".
        assertTrue(Packet.PacketHelper.append(packet, "CHECK_IN:1:1"));
        Packet expected = Packet.PacketFactory.createLocationPacket(loc, "CHECK_IN:1:1");
        assertEquals(expected.getData(), packet.getData());
        assertEquals(Packet.PacketType.FULL, packet.getType());
        assertEquals("#AD#1", packet.getAck());
        // A ping frame does not take a message: append returns false.
        assertFalse(Packet.PacketHelper.append(Packet.PacketFactory.createPingPacket(), "CHECK_IN:1:1"));
    }

    @Test
    public void checksumIsCrc16Arc() {
        // "123456789" is the standard check input, and 0xBB3D is the known CRC-16/ARC result for
        // it. PacketCodec.checksum gives the same value as lowercase hex.
        assertEquals(0xBB3D, Checksum.calculate("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("bb3d", PacketCodec.checksum("123456789"));
    }
}
