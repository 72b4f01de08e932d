/*
 * Stand-in for the device's telephony provider (authorities "mms" and "mms-sms"), in SQLite: the
 * message rows, parts (text in the row, media in files), addresses and threads that the framework's
 * PduPersister writes, and the MMS parts that a user shares from a message (content://mms/part/N).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps MMS messages, parts, addresses and thread ids in one SQLite database. Insert, query,
 * update and delete all map a uri path to a table and a where clause, so a path can name a box,
 * one message's part or addr rows, or a single part by its id.
 */
public class TelephonyProvider extends ContentProvider {
    private SQLiteDatabase db;
    private File parts;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so every message, part row and thread is lost once
        // the provider shuts down, unlike the device's provider, which keeps them on disk; part
        // files under app_parts stay.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, msg_box INTEGER, thread_id INTEGER, sub TEXT)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, cl TEXT,"
                + " name TEXT, text TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)");
        parts = new File(getContext().getFilesDir(), "app_parts");
        parts.mkdirs();
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    /** The message box that an insert uri names, as PduPersister's destinations are. */
    private static int box(String name) {
        switch (name) {
            case "inbox": return Telephony.Mms.MESSAGE_BOX_INBOX;
            case "sent": return Telephony.Mms.MESSAGE_BOX_SENT;
            case "drafts": return Telephony.Mms.MESSAGE_BOX_DRAFTS;
            case "outbox": return Telephony.Mms.MESSAGE_BOX_OUTBOX;
            default: return -1;
        }
    }

    /** Adds the columns that a row brings and the table lacks, as the real schema has them all. */
    private long insertRow(String table, ContentValues values) {
        Set<String> columns = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
        return db.insert(table, null, values);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && box(path.get(0)) > 0) {
            values.put("msg_box", box(path.get(0)));
            return Uri.parse("content://mms/" + insertRow("pdu", values));
        } else if (path.size() == 2 && path.get(1).equals("part")) {
            values.put("mid", Long.parseLong(path.get(0)));
            String type = values.getAsString("ct");
            if (!"application/smil".equals(type) && !"text/plain".equals(type)) {
                values.put("_data", new File(parts, "PART_" + System.nanoTime()).getAbsolutePath());
            }
            return Uri.parse("content://mms/part/" + insertRow("part", values));
        } else if (path.size() == 2 && path.get(1).equals("addr")) {
            values.put("msg_id", Long.parseLong(path.get(0)));
            return ContentUris.withAppendedId(uri, insertRow("addr", values));
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    /**
     * A user's shared MMS part: a part row (content type and file) that belongs to no message yet.
     */
    public synchronized Uri addPart(File file, String contentType) throws IOException {
        File data = new File(parts, "PART_" + System.nanoTime());
        Files.copy(file.toPath(), data.toPath());
        ContentValues values = new ContentValues();
        values.put("ct", contentType);
        values.put("cl", file.getName());
        values.put("_data", data.getAbsolutePath());
        return Uri.parse("content://mms/part/" + insertRow("part", values));
    }

    /** The table and the rows that a uri names. */
    private static String[] target(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        String where;
        String table;
        if (first.equals("part")) {
            table = "part";
            where = path.size() > 1 ? "_id = " + Long.parseLong(path.get(1)) : null;
        } else if (path.size() == 2 && (path.get(1).equals("part") || path.get(1).equals("addr"))) {
            table = path.get(1);
            where = (table.equals("part") ? "mid = " : "msg_id = ") + Long.parseLong(path.get(0));
        } else {
            table = "pdu";
            int box = box(first);
            where = box > 0 ? "msg_box = " + box : null;
            String id = path.isEmpty() ? null : path.get(path.size() - 1);
            if (id != null && TextUtils.isDigitsOnly(id)) {
                where = (where == null ? "" : where + " AND ") + "_id = " + id;
            }
        }
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
        }
        return new String[] { table, where };
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority())) {
            return threadId(uri.getQueryParameters("recipient"));
        }
        String[] target = target(uri, selection);
        return db.query(target[0], projection, target[1], selectionArgs, null, null, sortOrder);
    }

    /** content://mms-sms/threadID?recipient=...: the id of the thread of these recipients. */
    private Cursor threadId(List<String> recipients) {
        // Recipients are joined in the order given, so the same recipients in another order get a
        // new thread here, unlike the device's provider, which sorts the recipients' address ids
        // before matching a thread.
        String key = TextUtils.join(" ", recipients);
        ContentValues values = new ContentValues();
        values.put("recipients", key);
        db.insertWithOnConflict("threads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
        try (Cursor c = db.query("threads", new String[] { "_id" }, "recipients = ?",
                new String[] { key }, null, null, null)) {
            c.moveToFirst();
            cursor.addRow(new Object[] { c.getLong(0) });
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // A resetFilePerm uri changes nothing here and reports 0 rows; the device's provider uses
        // it to reset the permissions of a part file.
        if (uri.getPathSegments().get(0).equals("resetFilePerm")) {
            return 0;
        }
        String[] target = target(uri, selection);
        return db.update(target[0], values, target[1], selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting messages removes only the pdu rows named; their part and addr rows and part
        // files stay, whereas the device's provider deletes a message's parts along with it.
        String[] target = target(uri, selection);
        return db.delete(target[0], target[1], selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] { "ct" }, null, null, null)) {
            return uri.getPathSegments().get(0).equals("part") && c.moveToFirst() ? c.getString(0)
                    : "vnd.android.cursor.dir/mms";
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
            if (!uri.getPathSegments().get(0).equals("part") || !c.moveToFirst() || c.isNull(0)) {
                throw new FileNotFoundException("No part data at " + uri);
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }
}
