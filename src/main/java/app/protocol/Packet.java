/*
 * Builds and reads the text frames of a line-based server protocol. Most frames are a tag such as
 * #D#, #SD#, #M#, #L# or #P#, then semicolon-separated fields, then the upper-cased result of
 * PacketCodec.checksum over those fields, then CRLF. A Packet holds the frame text, its type and
 * the reply text that confirms it. PacketFactory creates outgoing packets, and PacketHelper.parse
 * rebuilds one from stored frame text by looking for its tag. PacketHelper.append adds a message
 * to a location packet and turns a SIMPLE packet into a FULL one.
 */
package app.protocol;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Packet {

    private String data;
    private byte[] bytes;
    private PacketType type;
    private boolean acknowledged = false;

    /**
     * Set only for image packets; getTimeString formats it through PacketCodec.
     */
    private Date time;

    private boolean sent;

    /**
     * The exact reply text that confirms this packet, for example "#AD#1" for a FULL location
     * frame.
     */
    private String ack;

    /**
     * Instances come only from PacketFactory.create, which sets data, type and ack together.
     */
    private Packet() { }

    // GETTER

    public byte[] getBytes() {
        return bytes;
    }

    public String getData() {
        return data;
    }

    public String getTimeString() {
        return PacketCodec.formatDate(time);
    }

    public String getAck() {
        return ack;
    }

    public PacketType getType() {
        return type;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    // END GETTER

    public enum PacketType {
        PING(0), LOGIN(1), SIMPLE(2), FULL(3), BLACK_BOX(4), MESSAGES(5), IMAGE(6);

        private final int code;

        PacketType(int _code) {
            code = _code;
        }

        public int getCode() {
            return code;
        }
    }

    public static class PacketFactory {

        private static Packet create(String data, PacketType type, String ack) {
            Packet packet = new Packet();
            packet.data = data;
            packet.type = type;
            packet.ack = ack;

            return packet;
        }

        public static Packet createLocationPacket(Location loc, String msg) {
            String data = PacketCodec.formatLocation(loc);

            if(msg != null) {
                // Six fields follow the location fields, the fifth of them left empty. A message
                // fills the sixth field; with no message it holds "NA", e.g. "hello" gives
                // "NA;NA;NA;;NA;hello;".
                data = data + "NA;NA;NA;;NA;" + msg + ";";
            } else {
                data = data + "NA;NA;NA;;NA;NA;";
            }

            // The checksum covers only the fields, not the "#D#" tag or the CRLF.
            return create("#D#" + data + PacketCodec.checksum(data).toUpperCase() + "\r\n", PacketType.FULL, "#AD#1");
        }

        public static Packet createSimplePacket(Location loc) {
            String data = PacketCodec.formatLocation(loc);

            return create("#SD#" + data + PacketCodec.checksum(data).toUpperCase() + "\r\n", PacketType.SIMPLE, "#ASD#1");
        }

        public static Packet createMessagesPacket(String msgID) {
            // The semicolon is added first, so the checksum covers "id;" and not just the id.
            msgID +=  ";";
            return create("#M#" + msgID + PacketCodec.checksum(msgID).toUpperCase() + "\r\n", PacketType.MESSAGES, "#AM#1");
        }

        public static Packet createPingPacket() {
            return create("#P#\r\n", PacketType.PING, "#AP#");
        }

        public static Packet createLoginPacket(String username, String password) {
            String data = "2.0;" + username + ";" + password + ";";
            return create("#L#" + data + PacketCodec.checksum(data).toUpperCase() + "\r\n", PacketType.LOGIN, "#AL#1");
        }

        public static Packet createImagePacket(String base64Image, Date photoDate) {
            // Image data is the raw base64 payload, with no tag, checksum or CRLF.
            Packet p = create(base64Image, PacketType.IMAGE, "#AI#1");
            p.time = photoDate;
            p.sent = false;

            return p;
        }
    }

    public static class PacketHelper {

        public static Packet parse(String data) {
            // Parse Type
            PacketType type;
            String ack;

            // Text with neither the "#SD#" nor the "#M#" tag becomes FULL, including ping, login
            // or image text.
            if(data.contains("#SD#")) { // Simple
                type = PacketType.SIMPLE;
                ack = "#ASD#1";
            } else if(data.contains("#M#")) { // Messages
                type = PacketType.MESSAGES;
                ack = "#AM#1";
            } else { // Assume Full
                type = PacketType.FULL;
                ack = "#AD#1";
            }

            return PacketFactory.create(data, type, ack);
        }

        // Drops the packet prefix and the last field (the checksum line)
        private static String stripTrailingField(Packet packet) {
            // The tag is 4 characters for "#SD#" and 3 for "#D#" or "#M#". Example:
            // "#SD#a;b;XY\r\n" becomes "a;b;XY\r\n", which splits to [a, b, XY\r\n] and joins back
            // as "a;b".
            String body = packet.getData().substring(packet.getType() == PacketType.SIMPLE ? 4 : 3);
            String[] fields = body.split(";");

            // split drops trailing empty strings, so the array is empty only when the body holds
            // nothing but semicolons.
            if(fields.length >= 1) {
                List<String> list = new ArrayList<>();
                Collections.addAll(list, fields);
                list.remove(fields.length - 1);

                return TextUtils.join(";", list.toArray(new String[list.size()]));
            }

            return "";
        }

        public static boolean append(Packet packet, String msg) {
            if(packet.getType() == PacketType.SIMPLE || packet.getType() == PacketType.FULL) {
                String body = stripTrailingField(packet);
                if(body == "")
                    return false;

                if(packet.getType() == PacketType.SIMPLE) {
                    // Uses the same six-field layout as createLocationPacket, so the message lands
                    // where a FULL packet keeps it. The ack then switches to FULL's reply text.
                    body = body + ";NA;NA;NA;;NA;" + msg + ";";
                    packet.data = "#D#" + body + PacketCodec.checksum(body).toUpperCase() + "\r\n";
                    packet.type = PacketType.FULL;
                    packet.ack = "#AD#1";
                } else { // Assume Full
                    String[] fields = body.split(";");

                    // Index 15 is used as the message field. An "NA" there is replaced; otherwise
                    // the message is appended after a comma, e.g. "a" plus "b" gives "a,b". A body
                    // with fewer than 16 fields is left unchanged.
                    if(fields.length >= 16) {
                        if(fields[15].equals("NA")) {
                            fields[15] = msg;
                        } else {
                            fields[15] += ("," + msg);
                        }

                        // The stripped body has no trailing semicolon, so one is added back before
                        // the checksum.
                        body = TextUtils.join(";", fields) + ";";
                        packet.data = "#D#" + body + PacketCodec.checksum(body).toUpperCase() + "\r\n";
                    } else {
                        return false;
                    }
                }

                return true;
            }

            // Ping, login, messages and image packets cannot take a message.
            return false;
        }
    }
}
