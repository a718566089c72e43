/*
 * Parses a compact binary key-value file into a Hashtable of lowercased dotted keys. The header
 * carries a dictionary of words. Each entry names its key as a list of dictionary indices joined
 * with dots, followed by a type byte and a value. All parsing happens in the constructor, after
 * which the byte array is released, so the getters read only the table and convert between stored
 * types on request.
 */
package unnamed;

import java.util.Hashtable;

public final class ConfigReader {
    private Hashtable entries;
    private byte[] data;
    private int pos = 0;

    public ConfigReader(byte[] data) {
        this.data = data;
        // The capacity is only a size estimate of about one entry per 150 bytes.
        this.entries = new Hashtable(data.length / 150);
        parse();
    }

    public ConfigReader(String path) {
        this.data = ResourceStore.loadBytes(path);
        this.entries = new Hashtable(this.data.length / 150);
        parse();
    }

    private ConfigReader() {
    }

    private void parse() {
        // Eleven header bytes are skipped unread.
        skip(7);
        skip(4);
        String[] dict = new String[readInt()];
        // The index width, 1 or 2 bytes, decides how every later dictionary reference is read,
        // both in keys and in type 11 values.
        byte wordIndexSize = readByte();
        for (int i = 0; i < dict.length; i++) {
            // Each word is stored as an unsigned length byte followed by that many bytes, so a
            // word is at most 255 bytes long.
            dict[i] = readString(readUByte());
        }
        int type = 0;
        Object value = null;
        while (this.pos < this.data.length) {
            byte partCount = readByte();
            StringBuffer key = new StringBuffer();
            // Example: with one-byte indices, a part count of 2 and indices naming "ui" and "font"
            // give the key "ui.font".
            switch (wordIndexSize) {
                case 1:
                    for (int part = 0; part < partCount; part++) {
                        key.append(dict[readUByte()]);
                        if (part < partCount - 1) {
                            key.append('.');
                        }
                    }
                    break;
                case 2:
                    for (int part = 0; part < partCount; part++) {
                        key.append(dict[readUShort()]);
                        if (part < partCount - 1) {
                            key.append('.');
                        }
                    }
                    break;
            }
            // Keys are lowercased when stored, and lookup lowercases too, so lookups ignore case.
            String entryKey = key.toString().toLowerCase();
            type = readByte();
            // Types 1 to 3 become Integer and 6 a String. Types 7, 8 and 13 become byte, short and
            // long arrays, each with an unsigned 16-bit length. Type 11 is a dictionary word and
            // 12 a Long.
            switch (type) {
                case 1:
                    value = new Integer(readByte());
                    break;
                case 2:
                    value = new Integer(readShort());
                    break;
                case 3:
                    value = new Integer(readInt());
                    break;
                case 6:
                    value = readString(readUShort());
                    break;
                case 7:
                    byte[] bytes = new byte[readUShort()];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = readByte();
                    }
                    value = bytes;
                    break;
                case 8:
                    short[] shorts = new short[readUShort()];
                    for (int i = 0; i < shorts.length; i++) {
                        shorts[i] = readShort();
                    }
                    value = shorts;
                    break;
                case 11:
                    if (wordIndexSize == 1) {
                        value = new String(dict[readUByte()]);
                        break;
                    } else {
                        value = new String(dict[readUShort()]);
                        break;
                    }
                case 12:
                    value = new Long(readLong());
                    break;
                case 13:
                    long[] longs = new long[readUShort()];
                    for (int i = 0; i < longs.length; i++) {
                        longs[i] = readLong();
                    }
                    value = longs;
                    break;
            }
            // A later entry with the same key replaces the earlier one.
            this.entries.put(entryKey, value);
        }
        // The buffer is dropped once parsed, so the read helpers cannot run after this point.
        this.data = null;
    }

    /**
     * Missing keys return -911. A Long is divided by 1048576 (2 to the 20th), truncating toward
     * zero, so 3 * 1048576 + 5 yields 3. Other non-Integer values are parsed from their text, with
     * -911 as the fallback.
     */
    public final int getInt(String key) {
        Object val = lookup(key);
        if (val != null) {
            if (val instanceof Integer) {
                return ((Integer) val).intValue();
            }
            if (val instanceof Long) {
                return (int) (((Long) val).longValue() / 1048576);
            }
            return ParseUtil.parseInt(val.toString(), -911);
        }
        return -911;
    }

    /**
     * Scales the opposite way to getInt: an Integer 3 comes back as 3145728, while a stored Long
     * is returned unchanged. Missing keys return -911 unscaled, and text that is not a number
     * throws NumberFormatException from Long.parseLong.
     */
    public final long getLong(String key) {
        Object val = lookup(key);
        if (val != null) {
            if (val instanceof Long) {
                return ((Long) val).longValue();
            }
            return Long.parseLong(val.toString()) * 1048576;
        }
        return -911;
    }

    /**
     * A value starting with a double quote is cut to the text before the next quote, so "abc"x
     * becomes abc.
     */
    public final String getString(String key) {
        String val = null;
        Object o = lookup(key);
        if (o != null) {
            val = o.toString();
        }
        if (val == null) {
            return null;
        }
        if (val.length() > 0 && val.charAt(0) == '\"') {
            return val.substring(1, val.indexOf("\"", 1));
        }
        return val;
    }

    /**
     * Widens short or byte arrays and wraps a single Integer in a one-element array; a missing key
     * or any other type yields null.
     */
    public final int[] getIntArray(String key) {
        Object val = lookup(key);
        if (val instanceof int[]) {
            return (int[]) val;
        }
        int[] ints = null;
        if (val instanceof short[]) {
            short[] shorts = (short[]) val;
            ints = new int[shorts.length];
            for (int i = 0; i < shorts.length; i++) {
                ints[i] = shorts[i];
            }
            return ints;
        } else if (val instanceof byte[]) {
            byte[] bytes = (byte[]) val;
            ints = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                ints[i] = bytes[i];
            }
            return ints;
        } else if (!(val instanceof Integer)) {
            return ints;
        } else {
            ints = new int[1];
            ints[0] = ((Integer) val).intValue();
            return ints;
        }
    }

    /**
     * Array elements are scaled by 1048576, as in getLong, while a stored long[] is returned as
     * is. Missing keys and other types yield null.
     */
    public final long[] getLongArray(String key) {
        Object val = lookup(key);
        if (val == null) {
            return null;
        }
        if (val instanceof long[]) {
            return (long[]) val;
        }
        long[] longs = null;
        if (val instanceof short[]) {
            short[] shorts = (short[]) val;
            longs = new long[shorts.length];
            for (int i = 0; i < shorts.length; i++) {
                longs[i] = ((long) shorts[i]) * 1048576;
            }
            return longs;
        } else if (val instanceof byte[]) {
            byte[] bytes = (byte[]) val;
            longs = new long[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                longs[i] = ((long) bytes[i]) * 1048576;
            }
            return longs;
        } else if (!(val instanceof int[])) {
            return longs;
        } else {
            int[] ints = (int[]) val;
            longs = new long[ints.length];
            for (int i = 0; i < ints.length; i++) {
                longs[i] = ((long) ints[i]) * 1048576;
            }
            return longs;
        }
    }

    private Object lookup(String key) {
        return this.entries.get(key.toLowerCase());
    }

    /**
     * Reads big-endian: the bytes 0xFF 0xFE give the short -2 here, but 65534 from readUShort.
     */
    private short readShort() {
        this.pos += 2;
        return (short) (((this.data[this.pos + -2] & 255) << 8) + (this.data[this.pos + -1] & 255));
    }

    private int readUShort() {
        this.pos += 2;
        return ((this.data[this.pos + -2] & 255) << 8) + (this.data[this.pos + -1] & 255);
    }

    private short readUByte() {
        this.pos++;
        return (short) (this.data[this.pos + -1] & 255);
    }

    /**
     * Each reader advances pos first and then indexes backwards from it.
     */
    private byte readByte() {
        this.pos++;
        return this.data[this.pos + -1];
    }

    private int readInt() {
        this.pos += 4;
        return ((this.data[this.pos + -4] & 255) << 24) + ((this.data[this.pos + -3] & 255) << 16) + ((this.data[this.pos + -2] & 255) << 8) + (this.data[this.pos + -1] & 255);
    }

    /**
     * Each byte is masked with 255L so that sign extension cannot leak into the upper bits.
     */
    private long readLong() {
        this.pos += 8;
        return ((this.data[this.pos + -8] & 255L) << 56) + ((this.data[this.pos + -7] & 255L) << 48) + ((this.data[this.pos + -6] & 255L) << 40)
                + ((this.data[this.pos + -5] & 255L) << 32) + ((this.data[this.pos + -4] & 255L) << 24) + ((this.data[this.pos + -3] & 255L) << 16)
                + ((this.data[this.pos + -2] & 255L) << 8) + (this.data[this.pos + -1] & 255L);
    }

    private void skip(int n) {
        this.pos += n;
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    private String readString(int length) {
        String s = new String(this.data, this.pos, length);
        this.pos += length;
        return s;
    }
}
