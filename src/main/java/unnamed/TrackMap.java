/*
 * Loads a map resource from the track name plus .m2d: a three-short header, vertex triples, an int
 * table, shapes built from length-prefixed strings, a byte script and a looping flag. After
 * loading, the script is walked one command at a time through readCommand, and each command with
 * opcode 6 or 7 rebuilds its target shape with Shape.create from that shape's own table, header
 * and flag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

public final class TrackMap {
    public String name;
    public boolean looping = true;
    public boolean hidden = false;
    public boolean enabled = true;
    public short[] header = new short[3];
    public short[] vertices;
    public int[] intTable;
    public Shape[] shapes;
    private byte[] script;
    public boolean converted = false;
    private static final int[] argCounts;
    public static int argCount;
    private static int[] commandBuf;

    static {
        new Hashtable();
        // Argument count for each opcode, indexed by opcode minus 1, so valid opcodes run from 1
        // to 10.
        argCounts = new int[]{3, 4, 5, 5, 5, 3, 3, 3, 3, 3};
        commandBuf = new int[16];
    }

    public static void releaseMemory() {
        new Hashtable();
        System.gc();
    }

    public TrackMap(String name) {
        this.name = name;
        this.load(name + ".m2d");
    }

    private void convertShapes() {
        try {
            int[] cmd = null;
            int i = 0;

            while((cmd = this.readCommand(i)) != null) {
                // readCommand leaves the command's total length, opcode included, in the static
                // argCount, which is how the offset advances.
                i += argCount;
                if (cmd[0] == 7 || cmd[0] == 6) {
                    long heightDiff = Math.abs(this.vertices[cmd[1] * 3 + 1] - this.vertices[cmd[2] * 3 + 1]);
                    // cmd[3] indexes shapes, while cmd[1] and cmd[2] index vertex triples; the
                    // shape's int table is dropped once its body is built.
                    Shape shape = this.shapes[cmd[3]];
                    shape.body = Shape.create(shape.intTable, shape.header, shape.flag);
                    this.converted = true;
                    shape.intTable = null;
                }
            }
        } catch (Exception e) {
            System.out.println("this.erro" + this.name);
            e.printStackTrace();
        }

    }

    private void load(String path) {
        try {
            // Counts are signed shorts and strings use one byte per character, read in the order
            // below.
            ByteArrayInputStream bis = new ByteArrayInputStream(ResourceStore.loadBytes("/" + path));
            DataInputStream dis = new DataInputStream(bis);
            this.header[0] = dis.readShort();
            this.header[1] = dis.readShort();
            this.header[2] = dis.readShort();
            short count = dis.readShort();
            this.vertices = new short[count * 3];

            for(int i = 0; i < count * 3; ++i) {
                this.vertices[i] = dis.readShort();
            }

            count = dis.readShort();
            this.intTable = new int[count];

            for(int i = 0; i < count; ++i) {
                this.intTable[i] = dis.readInt();
            }

            count = dis.readShort();
            this.shapes = new Shape[count];

            int i;
            for(i = 0; i < count; ++i) {
                short size = dis.readShort();
                byte[] bytes = new byte[size];
                char[] chars = new char[size];
                dis.read(bytes);

                // Bytes are read as Latin-1 characters.
                for(int j = 0; j < size; ++j) {
                    chars[j] = (char)(bytes[j] & 255);
                }

                this.shapes[i] = Shape.create(String.valueOf(chars));
            }

            this.script = new byte[dis.readShort()];
            dis.read(this.script);
            this.looping = dis.readByte() != 0;
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.convertShapes();
    }

    public final int[] readCommand(int offset) {
        if (offset >= this.script.length) {
            return null;
        } else {
            // The opcode and every argument are single unsigned bytes. Example: opcode 7 has
            // argCounts[6] = 3, so argCount is 4 and the buffer holds the opcode plus three
            // arguments.
            int cmd = this.script[offset++] & 255;
            argCount = argCounts[cmd - 1] + 1;
            commandBuf[0] = cmd;

            for(int i = 1; i < argCount; ++i) {
                commandBuf[i] = this.script[offset++] & 255;
            }

            // The returned buffer is static and shared, so its contents change on the next call.
            return commandBuf;
        }
    }
}
