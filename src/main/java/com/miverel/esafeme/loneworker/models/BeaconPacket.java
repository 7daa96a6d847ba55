/*
 * Recognises a raw Bluetooth Low Energy advertisement and extracts beacon fields from it. The
 * constructor accepts a packet only if it is at least 30 bytes long, starts with the flags
 * structure 02 01 06, and either carries the fixed manufacturer header checked below or contains
 * the text "BlueUp-". Accepted packets go to parsePacket, which walks the length-prefixed
 * structures and fills the UUID, major, minor, calibrated RSSI, local name and battery. Any field
 * not found keeps -1 or null.
 */
package com.miverel.esafeme.loneworker.models;

import java.io.UnsupportedEncodingException;

public class BeaconPacket {

    private byte[] iBeaconPacket = null;
    private byte[] advPacket = null;
    private String uuid;
    private int major = -1;
    private int minor = -1;
    private int rssiCalibrated = -1;
    private int battery = -1;
    private String localName;
    private static final int SIZE_UUID = 16;
    private static final int SIZE_LOCAL_NAME = 16;


    public BeaconPacket(byte[] mBeaconPacket) {
        if (mBeaconPacket != null && mBeaconPacket.length >= 30) {
            // Bytes 3 to 8 must be a 26-byte manufacturer-specific structure header, and bytes 9
            // to 16 must equal a fixed prefix at the start of its UUID field.
            if ((mBeaconPacket[0] == 0x02 && mBeaconPacket[1] == 0x01 && mBeaconPacket[2] == 0x06) &&
                    (mBeaconPacket[3] == 0x1a && mBeaconPacket[4] == (byte) 0xff
                            && mBeaconPacket[5] == 0x4c && mBeaconPacket[6] == 0x00
                            && mBeaconPacket[7] == 0x02 && mBeaconPacket[8] == 0x15
                            && mBeaconPacket[9] == 78 && mBeaconPacket[10] == 69
                            && mBeaconPacket[11] == 79 && mBeaconPacket[12] == 83
                            && mBeaconPacket[13] == 65 && mBeaconPacket[14] == 70
                            && mBeaconPacket[15] == 69 && mBeaconPacket[16] == 45)) {
                iBeaconPacket = mBeaconPacket;
                parsePacket(iBeaconPacket);
            } else if (mBeaconPacket[0] == 0x02 && mBeaconPacket[1] == 0x01 && mBeaconPacket[2] == 0x06) {
                String packetText;
                try {
                    // The whole packet, binary parts included, is decoded as text only so it can
                    // be searched for the marker.
                    packetText = new String(mBeaconPacket, "UTF-8");
                    if (packetText.contains("BlueUp-")) {
                        advPacket = mBeaconPacket;
                        parsePacket(advPacket);
                    }
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
    }

    /**
     * True when the fixed-header form matched.
     */
    public boolean getiBeaconPacket() {
        return (iBeaconPacket != null);
    }

    /**
     * True when the marker-text form matched; the else-if means the two forms are never both set.
     */
    public boolean getAdvPacket() {
        return (advPacket != null);
    }

    public String getUuid() {
        return (uuid);
    }

    public int getRssiCalibrated() {
        return (rssiCalibrated);
    }

    public int getMinor() {
        return (minor);
    }

    public int getMajor() {
        return (major);
    }

    public String getLocalName() {
        return (localName);
    }

    public int getBattery() {
        return (battery);
    }

    private void parsePacket(byte[] data) {

        if (data != null) {
            int dataSize = 0;
            // Walk the advertising structures: each one is [length][type][payload]
            for (int i = 0; i < data.length && data[i] > 0; i += dataSize) {
                // The +1 counts the length byte itself. For the manufacturer structure at i = 3,
                // data[3] = 26 gives 27, so the next structure would start at 30.
                dataSize = data[i] + 1;
                if (i + dataSize < data.length) {
                    byte typeFlag = data[i + 1];
                    if (typeFlag == (byte) 0xFF && i + 26 < data.length) {
                        // These offsets assume the fixed manufacturer layout; reading a signed
                        // byte keeps a calibrated power such as -59 negative.
                        rssiCalibrated = data[i + 26];
                        byte[] bytesUuid = new byte[SIZE_UUID];
                        for (int k = 0; k < SIZE_UUID; k++) {
                            bytesUuid[k] = data[i + 6 + k];
                        }
                        try {
                            // The 16 UUID bytes are turned into text, not hex.
                            uuid = new String(bytesUuid, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        // Big-endian unsigned 16-bit value: bytes 0x01 and 0x02 give 1 * 256 + 2 =
                        // 258.
                        major = (data[i + 22] & 0xFF) * 256 + (data[i + 23] & 0xFF);
                        minor = (data[i + 24] & 0xFF) * 256 + (data[i + 25] & 0xFF);
                    }
                    else if (typeFlag == 0x09 && i + 2 + SIZE_LOCAL_NAME <= data.length)
                    {
                        byte[] bytesLocalName = new byte[SIZE_LOCAL_NAME];
                        for (int k = 0; k < SIZE_LOCAL_NAME; k++)
                        {
                            // Copies exactly 16 bytes after the type byte, regardless of the
                            // structure's own length byte.
                            bytesLocalName[k] = data[i + 2 + k];
                        }
                        try {
                            localName = new String(bytesLocalName, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e) {}
                    } else if (typeFlag == (byte)0x16 && i + 4 < data.length && data[i + 2] == 0x0F && data[i + 3] == 0x18) {
                        // Reached only for service data whose 16-bit UUID 0x180F is stored
                        // little-endian as 0F 18. The following byte is read as a signed value, so
                        // only levels 0 to 127 stay non-negative.
                        battery = data[i + 4];
                    }
                }
            }
        }
    }
}
