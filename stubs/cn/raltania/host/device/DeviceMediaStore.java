// Stands for the device's media store ("media" authority): the pictures and videos of a folder, served to MediaStore queries.
package cn.raltania.host.device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Rows live in an in-memory SQLite table with MediaStore's column names, so the callers' own
 * selections, projections, sort orders and limits run as they would on a device. Uris look like
 * content://media/&lt;volume&gt;/file[/id] or content://media/&lt;volume&gt;/images|video|audio/media[/id].
 */
public class DeviceMediaStore extends ContentProvider {
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_AUDIO = 2;
    private static final int TYPE_VIDEO = 3;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, media_type INTEGER, _size INTEGER DEFAULT 0, width INTEGER DEFAULT 0,"
                + " height INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, orientation INTEGER DEFAULT 0,"
                + " bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** Adds the pictures and videos of [folder] and its sub-folders (one bucket each). */
    public void addFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addFolder(file);
                continue;
            }
            String mimeType = mimeTypeOf(file.getName());
            if (mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("_display_name", file.getName());
                values.put("mime_type", mimeType);
                values.put("media_type", mimeType.startsWith("image/") ? TYPE_IMAGE : TYPE_VIDEO);
                // date_added here is the file's modification time in seconds, while a device's
                // media store records when the row was added to its database.
                values.put("date_added", file.lastModified() / 1000);
                describe(file, values);
                db.insert("files", null, values);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        Bundle args = queryArgs == null ? Bundle.EMPTY : queryArgs;
        String limit = args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT);
        if (limit == null && args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            limit = args.getInt(ContentResolver.QUERY_ARG_LIMIT) + " OFFSET " + args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0);
        }
        return select(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return select(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs,
                          String sortOrder, String limit) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args, true);
        if (where == null) return null;
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM files WHERE " + where
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder) + (limit == null ? "" : " LIMIT " + limit);
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    /** The rows of [uri]; null for a uri that names no media table (e.g. thumbnails). */
    private String where(Uri uri, String selection, String[] selectionArgs, List<String> args, boolean listing) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) return null;
        String kind = segments.get(1);
        int mediaType = kind.equals("images") ? TYPE_IMAGE : kind.equals("video") ? TYPE_VIDEO : kind.equals("audio") ? TYPE_AUDIO : 0;
        int idIndex = mediaType == 0 ? 2 : 3;
        if (mediaType == 0 ? !kind.equals("file") : segments.size() < 3 || !segments.get(2).equals("media")) return null;
        StringBuilder where = new StringBuilder("1");
        if (mediaType != 0) {
            where.append(" AND media_type=?");
            args.add(String.valueOf(mediaType));
        }
        if (segments.size() > idIndex) {
            where.append(" AND _id=?");
            args.add(segments.get(idIndex));
        } else if (listing) {
            // Pending rows stay out of listings until their writer marks them done.
            where.append(" AND is_pending=0");
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return where.toString();
    }

    @Override
    public String getType(Uri uri) {
        // A directory uri such as images/media gets null in this stub, while a device's media
        // provider answers it with a directory type such as vnd.android.cursor.dir/image.
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && uri.getLastPathSegment().matches("\\d+") ? cursor.getString(0) : null;
        }
    }

    /** A new row names its file from relative_path and _display_name under external storage. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String mimeType = row.getAsString("mime_type") == null ? "" : row.getAsString("mime_type");
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "file";
        boolean video = kind.equals("video") || mimeType.startsWith("video/");
        String relativePath = row.getAsString("relative_path") != null ? row.getAsString("relative_path")
                : video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        String name = row.getAsString("_display_name") != null ? row.getAsString("_display_name") : "media_" + System.currentTimeMillis();
        // A file already at this path is taken over by the new row, while a device's media
        // provider picks a unique name instead, for example by adding " (1)".
        File file = new File(Environment.getExternalStoragePublicDirectory(relativePath), name);
        file.getParentFile().mkdirs();
        row.put("_data", file.getAbsolutePath());
        // Any mime type other than video or audio gets the image type in this stub, so a document
        // inserted under file is listed with the pictures, while a device gives such files media
        // type 0.
        row.put("media_type", video ? TYPE_VIDEO : mimeType.startsWith("audio/") ? TYPE_AUDIO : TYPE_IMAGE);
        row.put("date_added", System.currentTimeMillis() / 1000);
        describe(file, row);
        long id = db.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** Applies [values], then reads the rows' files again (a writer may have filled them). */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args, false);
        if (where == null) return 0;
        String[] whereArgs = args.toArray(new String[0]);
        int count = values.size() == 0 ? 0 : db.update("files", values, where, whereArgs);
        try (Cursor cursor = db.rawQuery("SELECT _id, _data FROM files WHERE " + where, whereArgs)) {
            while (cursor.moveToNext()) {
                ContentValues described = new ContentValues();
                describe(new File(cursor.getString(1)), described);
                db.update("files", described, "_id=?", new String[]{cursor.getString(0)});
            }
        }
        return count;
    }

    /** Removes the rows and, as a device does, their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args, false);
        if (where == null) return 0;
        String[] whereArgs = args.toArray(new String[0]);
        try (Cursor cursor = db.rawQuery("SELECT _data FROM files WHERE " + where, whereArgs)) {
            while (cursor.moveToNext()) new File(cursor.getString(0)).delete();
        }
        return db.delete("files", where, whereArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor == null || !uri.getLastPathSegment().matches("\\d+") || !cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Size, date, bucket and, for pictures, dimensions or, for videos, duration read from the file. */
    private static void describe(File file, ContentValues values) {
        File parent = file.getParentFile();
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        // datetaken always comes from the modification time in this stub, while a device prefers a
        // picture's EXIF capture time when it has one.
        values.put("datetaken", file.lastModified());
        values.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        values.put("bucket_display_name", parent.getName());
        String mimeType = mimeTypeOf(file.getName());
        // Orientation always stays 0, videos keep width and height 0 and audio gets no duration in
        // this stub, while a device reads EXIF orientation, video dimensions and audio durations.
        if (mimeType.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            values.put("width", Math.max(options.outWidth, 0));
            values.put("height", Math.max(options.outHeight, 0));
        } else if (mimeType.startsWith("video/")) {
            values.put("duration", videoDurationMs(file));
        }
    }

    private static String mimeTypeOf(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType == null ? "" : mimeType;
    }

    /** The duration in the movie header (moov/mvhd) of an MP4, 3GP or MOV file; 0 without one. */
    private static long videoDurationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return movieDurationMs(in, 0, in.length());
        } catch (IOException e) {
            return 0;
        }
    }

    private static long movieDurationMs(RandomAccessFile in, long from, long to) throws IOException {
        long pos = from;
        while (pos + 8 <= to) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            String box = new String(type, "ISO-8859-1");
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < header) return 0;
            if (box.equals("moov")) return movieDurationMs(in, pos + header, pos + size);
            if (box.equals("mvhd")) {
                int version = in.readUnsignedByte();
                in.skipBytes(3 + (version == 1 ? 16 : 8));
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                return timescale == 0 ? 0 : duration * 1000 / timescale;
            }
            pos += size;
        }
        return 0;
    }
}
