/*
 * Stand-in for the device's media store (authority "media"): the external images, video and video
 * thumbnail tables in SQLite, the files that their _data column names, and the scan that
 * MediaScannerConnection reaches through call("scan_file", path).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.content.Intent;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;
    private File thumbnails;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                + " _size INTEGER, _display_name TEXT)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                + " _size INTEGER, _display_name TEXT, resolution TEXT, duration INTEGER)");
        db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY, _data TEXT,"
                + " video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
        thumbnails = new File(getContext().getCacheDir(), "thumbnails");
        thumbnails.mkdirs();
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    /** The table of a uri: content://media/external/{images/media, video/media, video/thumbnails}[/id]. */
    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/external/images/media")) {
            return "images";
        } else if (path.startsWith("/external/video/media")) {
            return "video";
        } else if (path.startsWith("/external/video/thumbnails")) {
            return "videothumbnails";
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        String id = "_id = " + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    /** Deletes the rows and their files; a video's thumbnails go with it. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String where = where(uri, selection);
        try (Cursor c = db.query(table, new String[] { "_id", "_data" }, where, selectionArgs,
                null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(1)).delete();
                if (table.equals("video")) {
                    // The thumbnail rows are removed by a separate delete whose where clause
                    // matches only on video_id, and that runs before the video rows go, so
                    // thumbnails go even if the delete of the videos then matches nothing.
                    delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "video_id = ?",
                            new String[] { c.getString(0) });
                }
            }
        }
        return db.delete(table, where, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        if (!isItem(uri)) {
            return table.equals("images") ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.dir/video";
        }
        if (table.equals("videothumbnails")) {
            return "image/png";
        }
        try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
            if (!isItem(uri) || !c.moveToFirst()) {
                throw new FileNotFoundException("No item at " + uri);
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        return out;
    }

    /**
     * Adds the file to its table (images or video, by its extension) as the media scanner does, or
     * finds it there already; null when it is missing or of another type. A video gets its frame
     * size and duration from its headers, a thumbnail row and its duration for MediaPlayer.
     */
    public synchronized Uri scan(File file) {
        String type = typeOf(file);
        // An audio file, or any type other than image or video, gives null and no row here,
        // whereas the platform's media scanner would list audio in its audio table.
        if (!file.isFile() || type == null || !(type.startsWith("image/") || type.startsWith("video/"))) {
            return null;
        }
        Uri table = type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = query(table, new String[] { "_id" }, "_data = ?",
                new String[] { file.getAbsolutePath() }, null)) {
            if (c.moveToFirst()) {
                return ContentUris.withAppendedId(table, c.getLong(0));
            }
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("mime_type", type);
        values.put("_size", file.length());
        values.put("_display_name", file.getName());
        Mp4 video = null;
        // The type comes only from the file's extension, so a .mp4 file with no moov box still
        // gets a video row, just without resolution, duration or thumbnail. A file that cannot be
        // read gives null and no row.
        if (type.startsWith("video/")) {
            try {
                video = Mp4.read(file);
            } catch (IOException e) {
                return null;
            }
            if (video != null) {
                values.put("resolution", video.width + "x" + video.height);
                values.put("duration", video.durationMs);
            }
        }
        Uri uri = insert(table, values);
        if (video != null) {
            // Robolectric's MediaPlayer knows the duration only because it is registered here
            // under the content uri; played from its file path or any other uri, the same video
            // would have no media info.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()),
                    new ShadowMediaPlayer.MediaInfo((int) video.durationMs, 0));
            addThumbnail(ContentUris.parseId(uri));
        }
        return uri;
    }

    /** The type of a file by its extension, as the media scanner takes it. */
    public static String typeOf(File file) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    }

    /** A plain grey placeholder picture stands for the video's first frame. */
    private void addThumbnail(long videoId) {
        File file = new File(thumbnails, videoId + ".png");
        Bitmap picture = Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("video_id", videoId);
        values.put("kind", MediaStore.Video.Thumbnails.MINI_KIND);
        values.put("width", 96);
        values.put("height", 72);
        insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
    }
}
