/*
 * Writes the media files that the tests share: pictures of seeded random pixels, GIFs padded up to
 * a size, and MP4 videos built through host.Mp4. Each method writes into the folder it is given
 * and returns the file, which the tests then register with phone.add. Every file is deterministic
 * for its arguments, so sizes and size-limit outcomes repeat from run to run.
 */
package com.motorola.android.plugger;

import android.graphics.Bitmap;

import host.Mp4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/** Media files for the tests, made here: pictures, a padded GIF and MP4 videos. */
final class Media {
    /**
     * Only static helpers; no instances.
     */
    private Media() {
    }

    /** A picture of random pixels, which compresses badly, so its size grows with its frame. */
    static File picture(File dir, String name, int width, int height) throws IOException {
        // The seed depends only on the frame, so the same size always gives the same pixels and
        // file size; 320x240 seeds with 320 * 31 + 240 = 10160.
        Random random = new Random(width * 31 + height);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Full alpha ORed with a random 24-bit colour, so every pixel is opaque and neighbours
            // do not match.
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // The format follows the extension, and any name other than .png or .webp is written as
        // JPEG.
        Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP_LOSSLESS
                : Bitmap.CompressFormat.JPEG;
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** A 1x1 GIF of at least this many bytes, padded with a comment. */
    static File gif(File dir, String name, int bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes());
        out.write(new byte[] { 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff });
        // Each pass adds 3 + 255 + 1 = 259 bytes, so the loop stops at the first size at or above
        // bytes. For 310 * 1024 = 317440, the 19 header bytes need 1226 passes to reach 317553,
        // and the 16 closing bytes bring the file to 317569.
        while (out.size() < bytes) {
            out.write(new byte[] { 0x21, (byte) 0xfe, (byte) 0xff });
            out.write(new byte[255]);
            out.write(0);
        }
        // The closing bytes come after the padding, so the file always ends up larger than bytes.
        out.write(new byte[] { 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b });
        File file = new File(dir, name);
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            out.writeTo(fileOut);
        }
        return file;
    }

    /** An MP4 video of this frame and duration, with media data to make it this many bytes. */
    static File video(File dir, String name, int width, int height, long durationMs, int bytes)
            throws IOException {
        Mp4 video = new Mp4();
        video.width = width;
        video.height = height;
        video.durationMs = durationMs;
        // The data is sized so that header and data together make bytes; a bytes value below
        // Mp4.headerSize() gives a negative array size and throws.
        video.data = new byte[bytes - Mp4.headerSize()];
        // Seeding with bytes gives the same content for the same size.
        new Random(bytes).nextBytes(video.data);
        File file = new File(dir, name);
        video.write(file);
        return file;
    }
}
