/*
 * Stand-in for the device's video editor, which answers the EDIT intent that VideoResizingUtils
 * starts for a result: it cuts the source video to fit the limits (maxSize in KB, maxDuration in s,
 * maxResolution as a level of frame size), writes the result as an MP4 file at outputPath, adds it
 * to the media store, and answers RESULT_SAVE_SUCCEED with the result's figures. It cannot
 * re-encode: it keeps the first part of the media data that fits and gives the frame size of the
 * level, scaled to the source's aspect. Like a real editor, which sets its encoding from the cap,
 * it leaves headroom: its output aims at 95 % of maxSize.
 */
package host;

import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Answers a video edit request from its intent extras with an ActivityResult. It checks the output
 * path and the source first, then shrinks the frame size, data and duration to the limits, and
 * finally writes the file and registers it with the media store.
 */
public class VideoEditor {
    public static final int RESULT_SAVE_SUCCEED = 1;
    /** Error codes that the caller knows: target file exists, size limit too small, bad source. */
    public static final int TARGET_FILE_EXISTS = 3;
    public static final int SIZE_LIMIT_TOO_SMALL = 5;
    public static final int UNSUPPORTED_FORMAT = 6;
    /** The largest frame of each resolution level; level 0 sets no limit. */
    private static final int[][] FRAMES = { { 0, 0 }, { 176, 144 }, { 320, 240 }, { 640, 480 } };

    private final Context context;
    private final MediaStoreProvider media;

    public VideoEditor(Context context, MediaStoreProvider media) {
        this.context = context;
        this.media = media;
    }

    public ActivityResult edit(Intent request) throws IOException {
        Uri source = request.getParcelableExtra(Intent.EXTRA_STREAM);
        File output = new File(request.getStringExtra("outputPath"));
        long maxBytes = request.getLongExtra("maxSize", 0) * 1024;
        long maxDurationMs = request.getIntExtra("maxDuration", 0) * 1000L;
        int level = request.getIntExtra("maxResolution", 0);
        if (output.exists()) {
            return new ActivityResult(TARGET_FILE_EXISTS, null);
        }
        Mp4 video;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            video = Mp4.read(in.readAllBytes());
        }
        if (video == null || video.width == 0) {
            return new ActivityResult(UNSUPPORTED_FORMAT, null);
        }
        if (level > 0 && level < FRAMES.length) {
            double scale = Math.min(1.0, Math.min((double) FRAMES[level][0] / video.width,
                    (double) FRAMES[level][1] / video.height));
            video.width = (int) (video.width * scale);
            video.height = (int) (video.height * scale);
        }
        int length = video.data.length;
        long keep = length;
        if (maxBytes > 0) {
            keep = Math.min(keep, maxBytes * 95 / 100 - Mp4.headerSize());
        }
        if (maxDurationMs > 0 && video.durationMs > maxDurationMs) {
            keep = Math.min(keep, length * maxDurationMs / video.durationMs);
        }
        if (keep <= 0 && length > 0) {
            return new ActivityResult(SIZE_LIMIT_TOO_SMALL, null);
        }
        if (keep < length) {
            video.durationMs = video.durationMs * keep / length;
            byte[] kept = new byte[(int) keep];
            System.arraycopy(video.data, 0, kept, 0, kept.length);
            video.data = kept;
        }
        video.write(output);
        Intent result = new Intent();
        result.setData(media.scan(output));
        result.putExtra("resultFileSize", output.length());
        result.putExtra("resultDuration", (int) video.durationMs);
        result.putExtra("resultFrameWidth", video.width);
        result.putExtra("resultFrameHeight", video.height);
        return new ActivityResult(RESULT_SAVE_SUCCEED, result);
    }
}
