/*
 * A stateless utility: one static call folds a whole byte array into an int from 0 to 0xFFFF, and
 * an empty array yields 0.
 */
package app.loader;

/**
 * CRC-16/ARC (polynomial 0x8005, reflected as 0xA001, initial value 0, no final xor), the check
 * sum of the telematics frames and image parts. The check value of "123456789" is 0xBB3D.
 */
public class Checksum {

    private Checksum() { }

    public static int calculate(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            // The mask stops negative bytes from sign-extending, so byte -1 enters the register as
            // 255.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc & 0xFFFF;
    }
}
