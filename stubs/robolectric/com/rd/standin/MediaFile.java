/*
 * Sniffs the first 12 bytes of a file and reads its media facts from the headers alone; no samples
 * are decoded. An ftyp box sends the file to readBoxes, which walks moov, trak and mdia
 * recursively, takes the duration from mvhd, and takes the size and rotation from the last trak
 * whose hdlr is vide. A RIFF/WAVE file goes to readWav, and an image header gets only its bounds
 * from BitmapFactory. writeMp4 builds the same boxes with a 1000 timescale and ends with an empty
 * mdat, so the file it writes holds a header and no media samples.
 */
package com.rd.standin;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Part of the native engine stand-in: reads the media facts (duration, size, rotation, sound)
 * from the file itself - an MP4/M4A header (mvhd, tkhd, hdlr), a WAV header or, behind an image
 * header, the image's bounds - and writes the MP4 header of an exported file.
 */
public final class MediaFile {
    public int duration = -1;
    public int width, height, rotation;
    public boolean hasVideo, hasAudio, isImage;

    private MediaFile() {
    }

    /**
     * @return the facts of the file, or null if it is no media the engine reads
     */
    public static MediaFile read(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] head = new byte[12];
            int n = f.read(head);
            MediaFile m = new MediaFile();
            if (n == 12 && "ftyp".equals(new String(head, 4, 4, "ISO-8859-1"))) {
                m.readBoxes(f, 0, f.length(), null);
                return m.duration >= 0 ? m : null;
            }
            if (n == 12 && "RIFF".equals(new String(head, 0, 4, "ISO-8859-1"))
                    && "WAVE".equals(new String(head, 8, 4, "ISO-8859-1"))) {
                return m.readWav(f) ? m : null;
            }
            // Only an image header (JPEG, PNG, GIF, BMP, WebP) is handed to the decoder below.
            String h = new String(head, 0, Math.max(n, 0), "ISO-8859-1");
            if (!(h.startsWith("\u00ff\u00d8") || h.startsWith("\u0089PNG") || h.startsWith("GIF8")
                    || h.startsWith("BM") || h.startsWith("RIFF") && h.startsWith("WEBP", 8))) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth > 0 && o.outHeight > 0) {
            MediaFile m = new MediaFile();
            m.isImage = true;
            m.width = o.outWidth;
            m.height = o.outHeight;
            return m;
        }
        return null;
    }

    /** One track while its boxes are read. */
    private static class Track {
        int width, height, rotation;
        String handler;
    }

    private void readBoxes(RandomAccessFile f, long start, long end, Track track) throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            f.seek(pos);
            long size = f.readInt() & 0xffffffffL;
            byte[] t = new byte[4];
            f.readFully(t);
            String type = new String(t, "ISO-8859-1");
            long header = 8;
            if (size == 1) {
                size = f.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return;
            }
            long body = pos + header;
            long bodyEnd = Math.min(pos + size, end);
            switch (type) {
                case "moov":
                case "mdia":
                    readBoxes(f, body, bodyEnd, track);
                    break;
                case "trak":
                    Track tr = new Track();
                    readBoxes(f, body, bodyEnd, tr);
                    if ("vide".equals(tr.handler)) {
                        hasVideo = true;
                        width = tr.width;
                        height = tr.height;
                        rotation = tr.rotation;
                    } else if ("soun".equals(tr.handler)) {
                        hasAudio = true;
                    }
                    break;
                case "mvhd": {
                    f.seek(body);
                    int version = f.readUnsignedByte();
                    f.skipBytes(3);
                    long timescale, length;
                    if (version == 1) {
                        f.skipBytes(16);
                        timescale = f.readInt() & 0xffffffffL;
                        length = f.readLong();
                    } else {
                        f.skipBytes(8);
                        timescale = f.readInt() & 0xffffffffL;
                        length = f.readInt() & 0xffffffffL;
                    }
                    duration = timescale > 0 ? (int) (length * 1000 / timescale) : 0;
                    break;
                }
                case "tkhd":
                    if (track != null) {
                        f.seek(body);
                        int version = f.readUnsignedByte();
                        f.skipBytes(3 + (version == 1 ? 32 : 20) + 16);
                        int a = f.readInt(), b = f.readInt();
                        f.skipBytes(28);
                        track.width = f.readInt() >>> 16;
                        track.height = f.readInt() >>> 16;
                        track.rotation = a == 0 && b == 0x10000 ? 90
                                : a == -0x10000 && b == 0 ? 180 : a == 0 && b == -0x10000 ? 270 : 0;
                    }
                    break;
                case "hdlr":
                    if (track != null) {
                        f.seek(body + 8);
                        byte[] h = new byte[4];
                        f.readFully(h);
                        track.handler = new String(h, "ISO-8859-1");
                    }
                    break;
                default:
                    break;
            }
            pos += size;
        }
    }

    private boolean readWav(RandomAccessFile f) throws IOException {
        long pos = 12;
        int byteRate = 0;
        while (pos + 8 <= f.length()) {
            f.seek(pos);
            byte[] t = new byte[4];
            f.readFully(t);
            String id = new String(t, "ISO-8859-1");
            long size = Integer.reverseBytes(f.readInt()) & 0xffffffffL;
            if ("fmt ".equals(id)) {
                f.skipBytes(8);
                byteRate = Integer.reverseBytes(f.readInt());
            } else if ("data".equals(id) && byteRate > 0) {
                duration = (int) (size * 1000 / byteRate);
                hasAudio = true;
                return true;
            }
            pos += 8 + size + (size & 1);
        }
        return false;
    }

    /**
     * Writes an MP4 whose header carries the duration (ms), the video size (a video track when
     * width and height are set) and a sound track when asked.
     */
    public static void writeMp4(File file, int duration, int width, int height, boolean sound)
            throws IOException {
        ByteArrayOutputStream tracks = new ByteArrayOutputStream();
        if (width > 0 && height > 0) {
            tracks.write(box("trak", tkhd(1, duration, width, height), box("mdia", hdlr("vide"))));
        }
        if (sound) {
            tracks.write(box("trak", tkhd(2, duration, 0, 0), box("mdia", hdlr("soun"))));
        }
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(1000);
        d.writeInt(duration);
        d.writeInt(0x10000);
        d.writeShort(0x100);
        d.write(new byte[10]);
        writeMatrix(d);
        d.write(new byte[24]);
        d.writeInt(3);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom".getBytes("ISO-8859-1"), new byte[4], "isommp41".getBytes("ISO-8859-1")));
            out.write(box("moov", box("mvhd", mvhd.toByteArray()), tracks.toByteArray()));
            out.write(box("mdat"));
        }
    }

    private static byte[] tkhd(int id, int duration, int width, int height) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(3);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(id);
        d.writeInt(0);
        d.writeInt(duration);
        d.write(new byte[8]);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(width > 0 ? 0 : 0x100);
        d.writeShort(0);
        writeMatrix(d);
        d.writeInt(width << 16);
        d.writeInt(height << 16);
        return box("tkhd", b.toByteArray());
    }

    private static void writeMatrix(DataOutputStream d) throws IOException {
        int[] m = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        for (int v : m) {
            d.writeInt(v);
        }
    }

    private static byte[] hdlr(String type) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[8]);
        b.write(type.getBytes("ISO-8859-1"));
        b.write(new byte[13]);
        return box("hdlr", b.toByteArray());
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        int size = 8;
        for (byte[] p : parts) {
            size += p.length;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream(size);
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(size);
        d.write(type.getBytes("ISO-8859-1"));
        for (byte[] p : parts) {
            d.write(p);
        }
        return b.toByteArray();
    }
}
