/*
 * Writes small media files into the cache directory of the Robolectric application, giving tests
 * real paths to feed the editor. mp4 hands the work to MediaFile.writeMp4. wav builds a PCM WAV
 * header by hand. image compresses a filled bitmap and can tag it with an EXIF orientation. Every
 * method returns the absolute path of the file it wrote.
 */
package com.rd.xpk.editor;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.rd.standin.MediaFile;

import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tiny media files written at run time.
 */
public final class TestMedia {
    public static File dir() {
        return RuntimeEnvironment.getApplication().getCacheDir();
    }

    public static String mp4(String name, int duration, int width, int height, boolean sound) throws IOException {
        File f = new File(dir(), name);
        MediaFile.writeMp4(f, duration, width, height, sound);
        return f.getAbsolutePath();
    }

    /** 8 kHz mono 8-bit PCM of the given length. */
    public static String wav(String name, int duration) throws IOException {
        File f = new File(dir(), name);
        // At 8000 one-byte samples a second the data is 8 bytes per millisecond; for example, 1000
        // ms gives 8000 bytes.
        int size = 8 * duration;
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f))) {
            d.writeBytes("RIFF");
            // WAV fields are little-endian while DataOutputStream writes big-endian, hence
            // reverseBytes on each field. The RIFF size is the 36 header bytes that follow it plus
            // the data.
            d.writeInt(Integer.reverseBytes(36 + size));
            d.writeBytes("WAVEfmt ");
            // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000, block
            // align 1 and 8 bits per sample.
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 8));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(size));
            // The samples are all zero bytes.
            d.write(new byte[size]);
        }
        return f.getAbsolutePath();
    }

    /** A one-colour PNG, or a JPEG carrying an EXIF orientation when orientation is not 0. */
    public static String image(String name, int width, int height, int color, int orientation) throws IOException {
        File f = new File(dir(), name);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The quality of 90 only affects JPEG; PNG is lossless and ignores it.
            b.compress(orientation == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The EXIF tag is written after the file exists, because ExifInterface edits the saved
        // JPEG in place.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return f.getAbsolutePath();
    }
}
