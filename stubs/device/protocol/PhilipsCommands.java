/*
 * Stand-in for the display vendor's serial-over-IP command set, which no registry serves: builds
 * the packet for one of the player's command codes. A packet is its size, the monitor id (1), the
 * group (0), the data bytes and an XOR checksum of all of them. The power bytes are the protocol's
 * power-state command; the other data bytes must be checked against the vendor's protocol document.
 */
package protocol;

public final class PhilipsCommands {
    // data bytes by command code: 2 power off, 3 power on, 4/5 backlight off/on, 6/7 unmute/mute,
    // 9/10 LED strip on/off, 11-14 LED strip white, red, green, blue
    private static final byte[][] DATA = {
            null, null,
            {0x18, 0x01}, {0x18, 0x02},
            {0x71, 0x00}, {0x71, 0x01},
            {0x46, 0x00}, {0x46, 0x01},
            null,
            {(byte) 0xF3, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, {(byte) 0xF3, 0x00, 0x00, 0x00, 0x00},
            {(byte) 0xF3, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, {(byte) 0xF3, 0x01, (byte) 0xFF, 0x00, 0x00},
            {(byte) 0xF3, 0x01, 0x00, (byte) 0xFF, 0x00}, {(byte) 0xF3, 0x01, 0x00, 0x00, (byte) 0xFF},
    };

    public static byte[] build(int code) {
        byte[] data = DATA[code];
        byte[] packet = new byte[data.length + 4];
        packet[0] = (byte) packet.length;
        packet[1] = 0x01;
        packet[2] = 0x00;
        System.arraycopy(data, 0, packet, 3, data.length);
        byte checksum = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            checksum ^= packet[i];
        }
        packet[packet.length - 1] = checksum;
        return packet;
    }
}
