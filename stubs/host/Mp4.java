/*
 * Stand-in for the device's media framework as far as video headers go: reads the frame size and
 * duration of an MP4/3GP file from its boxes (moov/mvhd, trak/tkhd, mdat), and writes such a file
 * around media data. No video is decoded or encoded here.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public final class Mp4 {
    public int width;
    public int height;
    public long durationMs;
    /** The payload of the mdat box. */
    public byte[] data = new byte[0];

    /** Reads the headers of the file; null when it has no moov box. */
    public static Mp4 read(File file) throws IOException {
        return read(Files.readAllBytes(file.toPath()));
    }

    public static Mp4 read(byte[] bytes) {
        Mp4 info = new Mp4();
        boolean found = info.boxes(ByteBuffer.wrap(bytes), 0, bytes.length);
        return found ? info : null;
    }

    private boolean boxes(ByteBuffer b, int start, int end) {
        boolean moov = false;
        int pos = start;
        while (pos + 8 <= end) {
            long size = b.getInt(pos) & 0xffffffffL;
            String type = new String(new byte[] { b.get(pos + 4), b.get(pos + 5), b.get(pos + 6), b.get(pos + 7) });
            int header = 8;
            if (size == 1) {
                size = b.getLong(pos + 8);
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) {
                break;
            }
            int body = pos + header;
            int bodyEnd = (int) (pos + size);
            // Only moov and trak are walked into; mdia, stbl and the sample tables that a real
            // parser reads are never looked at, so any frame size or duration they hold is
            // ignored.
            if (type.equals("moov") || type.equals("trak")) {
                moov |= boxes(b, body, bodyEnd) || type.equals("moov");
            } else if (type.equals("mvhd")) {
                boolean v1 = b.get(body) == 1;
                long timescale = b.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                long duration = v1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                durationMs = timescale == 0 ? 0 : duration * 1000 / timescale;
            } else if (type.equals("tkhd")) {
                int at = body + (b.get(body) == 1 ? 88 : 76);
                int w = b.getInt(at) >>> 16;
                int h = b.getInt(at + 4) >>> 16;
                // A tkhd with zero width or height is skipped, and when several tracks carry a
                // size, the last one in the file wins.
                if (w > 0 && h > 0) {
                    width = w;
                    height = h;
                }
            } else if (type.equals("mdat")) {
                data = new byte[bodyEnd - body];
                b.position(body);
                b.get(data);
            }
            pos = bodyEnd;
        }
        return moov;
    }

    /** Writes an MP4 file (ftyp, moov with mvhd and one video trak's tkhd, mdat) of these values. */
    public void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes());
        }
    }

    public byte[] bytes() throws IOException {
        byte[] ftyp = box("ftyp", "3gp4".getBytes(), new byte[4], "isom3gp4".getBytes());
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(12, 1000).putInt(16, (int) durationMs).putInt(20, 0x10000).putShort(24, (short) 0x100);
        mvhd.putInt(36, 0x10000).putInt(52, 0x10000).putInt(68, 0x40000000).putInt(96, 2);
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        tkhd.putInt(0, 7).putInt(12, 1).putInt(20, (int) durationMs);
        tkhd.putInt(40, 0x10000).putInt(56, 0x10000).putInt(72, 0x40000000);
        tkhd.putInt(76, width << 16).putInt(80, height << 16);
        // The written trak holds only a tkhd, with no mdia or sample tables, so the file carries
        // headers and raw bytes but nothing a real player could decode.
        byte[] moov = box("moov", box("mvhd", mvhd.array()), box("trak", box("tkhd", tkhd.array())));
        return concat(ftyp, moov, box("mdat", data));
    }

    /** The size of the file that write gives for data of this many bytes. */
    public static int headerSize() throws IOException {
        return new Mp4().bytes().length;
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = concat(parts);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(body.length + 8);
        out.writeBytes(type);
        out.write(body);
        return bytes.toByteArray();
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
