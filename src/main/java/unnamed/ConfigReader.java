package unnamed;

import java.util.Hashtable;

public final class ConfigReader {
    private Hashtable entries;
    private byte[] data;
    private int pos = 0;

    public ConfigReader(byte[] data) {
        this.data = data;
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
        skip(7);
        skip(4);
        String[] dict = new String[readInt()];
        byte wordIndexSize = readByte();
        for (int i = 0; i < dict.length; i++) {
            dict[i] = readString(readUByte());
        }
        int type = 0;
        Object value = null;
        while (this.pos < this.data.length) {
            byte partCount = readByte();
            StringBuffer key = new StringBuffer();
            switch (wordIndexSize) {
                case 1:
                    for (int i2 = 0; i2 < partCount; i2++) {
                        key.append(dict[readUByte()]);
                        if (i2 < partCount - 1) {
                            key.append('.');
                        }
                    }
                    break;
                case 2:
                    for (int i3 = 0; i3 < partCount; i3++) {
                        key.append(dict[readUShort()]);
                        if (i3 < partCount - 1) {
                            key.append('.');
                        }
                    }
                    break;
            }
            String entryKey = key.toString().toLowerCase();
            type = readByte();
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
                    byte[] barr = new byte[readUShort()];
                    for (int i4 = 0; i4 < barr.length; i4++) {
                        barr[i4] = readByte();
                    }
                    value = barr;
                    break;
                case 8:
                    short[] sarr = new short[readUShort()];
                    for (int i5 = 0; i5 < sarr.length; i5++) {
                        sarr[i5] = readShort();
                    }
                    value = sarr;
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
                    long[] larr = new long[readUShort()];
                    for (int i6 = 0; i6 < larr.length; i6++) {
                        larr[i6] = readLong();
                    }
                    value = larr;
                    break;
            }
            this.entries.put(entryKey, value);
        }
        this.data = null;
    }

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

    public final long getLong(String key) {
        Object val = lookup(key);
        if (val != null) {
            if (val instanceof Long) {
                return ((Long) val).longValue();
            }
            return Long.parseLong(val.toString()) * 1048576;
        }
        return (long) -911;
    }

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

    public final int[] getIntArray(String key) {
        Object val = lookup(key);
        if (val instanceof int[]) {
            return (int[]) val;
        }
        int[] iarr = null;
        if (val instanceof short[]) {
            short[] sarr = (short[]) val;
            iarr = new int[sarr.length];
            for (int i = 0; i < sarr.length; i++) {
                iarr[i] = sarr[i];
            }
            return iarr;
        } else if (val instanceof byte[]) {
            byte[] barr = (byte[]) val;
            iarr = new int[barr.length];
            for (int i2 = 0; i2 < barr.length; i2++) {
                iarr[i2] = barr[i2];
            }
            return iarr;
        } else if (!(val instanceof Integer)) {
            return iarr;
        } else {
            iarr = new int[1];
            iarr[0] = ((Integer) val).intValue();
            return iarr;
        }
    }

    public final long[] getLongArray(String key) {
        Object val = lookup(key);
        if (val == null) {
            return null;
        }
        if (val instanceof long[]) {
            return (long[]) val;
        }
        long[] larr = null;
        if (val instanceof short[]) {
            short[] sarr = (short[]) val;
            larr = new long[sarr.length];
            for (int i = 0; i < sarr.length; i++) {
                larr[i] = ((long) sarr[i]) * 1048576;
            }
            return larr;
        } else if (val instanceof byte[]) {
            byte[] barr = (byte[]) val;
            larr = new long[barr.length];
            for (int i2 = 0; i2 < barr.length; i2++) {
                larr[i2] = ((long) barr[i2]) * 1048576;
            }
            return larr;
        } else if (!(val instanceof int[])) {
            return larr;
        } else {
            int[] iarr = (int[]) val;
            larr = new long[iarr.length];
            for (int i3 = 0; i3 < iarr.length; i3++) {
                larr[i3] = ((long) iarr[i3]) * 1048576;
            }
            return larr;
        }
    }

    private Object lookup(String key) {
        return this.entries.get(key.toLowerCase());
    }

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

    private byte readByte() {
        this.pos++;
        return this.data[this.pos + -1];
    }

    private int readInt() {
        this.pos += 4;
        return ((this.data[this.pos + -4] & 255) << 24) + ((this.data[this.pos + -3] & 255) << 16) + ((this.data[this.pos + -2] & 255) << 8) + (this.data[this.pos + -1] & 255);
    }

    private long readLong() {
        this.pos += 8;
        return ((this.data[this.pos + -8] & 255L) << 56) + ((this.data[this.pos + -7] & 255L) << 48) + ((this.data[this.pos + -6] & 255L) << 40)
                + ((this.data[this.pos + -5] & 255L) << 32) + ((this.data[this.pos + -4] & 255L) << 24) + ((this.data[this.pos + -3] & 255L) << 16)
                + ((this.data[this.pos + -2] & 255L) << 8) + (this.data[this.pos + -1] & 255L);
    }

    private void skip(int n) {
        this.pos += n;
    }

    private String readString(int length) {
        String s = new String(this.data, this.pos, length);
        this.pos += length;
        return s;
    }
}
