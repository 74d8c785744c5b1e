/*
 * Builds the text fields of telematics frames from a Location and computes a frame's check string.
 * formatLocation emits the ten-field prefix, using formatDate for the date and time fields and
 * formatCoordinate for latitude and longitude. checksum hashes the UTF-8 bytes through
 * Checksum.calculate. Every method is static, and formatDate makes a new SimpleDateFormat on each
 * call, so no formatter is shared across threads.
 */
package app.protocol;

import android.location.Location;
import android.os.Bundle;

import app.loader.Checksum;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Field formats of the telematics line protocol 2.0. All times are UTC.
 */
class PacketCodec {

    /**
     * Bundle key in the Location extras for the satellite count; a missing key or missing extras
     * give 0.
     */
    static final String EXTRA_SATELLITES = "com.sicuro.tracker.extra.SATELLITES";

    private PacketCodec() { }

    /**
     * The ten leading fields of a data frame, each followed by ";": date, time, latitude, N/S,
     * longitude, E/W, speed (km/h), course (degrees), altitude (m), satellites.
     */
    static String formatLocation(Location loc) {
        StringBuilder sb = new StringBuilder();
        sb.append(formatDate(new Date(loc.getTime()))).append(';');

        double lat = loc.getLatitude();
        // The sign goes into the hemisphere letter, so only the magnitude is formatted: -45.5
        // prints as 4530.0000 followed by S.
        sb.append(formatCoordinate(Math.abs(lat), 2)).append(';');
        sb.append(lat < 0 ? 'S' : 'N').append(';');

        double lon = loc.getLongitude();
        sb.append(formatCoordinate(Math.abs(lon), 3)).append(';');
        sb.append(lon < 0 ? 'W' : 'E').append(';');

        // getSpeed() is in m/s.
        sb.append(String.format(Locale.US, "%d", Math.round(loc.getSpeed() * 3.6))).append(';');
        sb.append(String.format(Locale.US, "%d", Math.round(loc.getBearing()))).append(';');
        sb.append(String.format(Locale.US, "%d", Math.round(loc.getAltitude()))).append(';');

        int satellites = 0;
        Bundle extras = loc.getExtras();
        if (extras != null) {
            satellites = extras.getInt(EXTRA_SATELLITES, 0);
        }
        sb.append(String.format(Locale.US, "%d", satellites)).append(';');

        return sb.toString();
    }

    /**
     * "DDMMYY;HHMMSS" in UTC.
     */
    static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("ddMMyy;HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * CRC-16/ARC of the text in lower-case hex without zero padding; callers upper-case it.
     */
    static String checksum(String text) {
        // A CRC of 0x00FF comes out as "ff", two characters rather than four.
        return Integer.toHexString(Checksum.calculate(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Degrees as DDMM.MMMM (or DDDMM.MMMM for longitude). Rounding is done on whole 1/10000
     * minutes first, so 59.99999' carries over into the degrees instead of printing "60.0000".
     */
    private static String formatCoordinate(double degrees, int degreeDigits) {
        // Example: 45.5 degrees gives 27300000 ten-thousandths of a minute, so 45 whole degrees
        // with a rest of 300000, which is 30 minutes and 0000, printed as 4530.0000.
        long tenThousandthsOfMinute = Math.round(degrees * 60.0 * 10000.0);
        long wholeDegrees = tenThousandthsOfMinute / 600000L;
        long rest = tenThousandthsOfMinute % 600000L;
        return String.format(Locale.US, "%0" + degreeDigits + "d%02d.%04d",
                wholeDegrees, rest / 10000L, rest % 10000L);
    }
}
