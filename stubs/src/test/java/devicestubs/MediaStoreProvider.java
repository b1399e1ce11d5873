/*
 * Stand-in for the phone's MediaStore (authority "media"), for starts and tests: video rows
 * (_id, datetaken, duration, _data) for real video files on this machine, kept in an in-memory
 * SQLite table; delete removes the row and the file; the file of a row opens as the real
 * provider's does; thumbnail requests get a real frame of the video, taken by the machine's ffmpeg.
 */
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetaken INTEGER, duration INTEGER, _data TEXT)");
        return true;
    }

    /** Adds a row for a video file; its duration is read by the machine's ffprobe. Returns the id. */
    public long addVideo(File file, long dateTaken) throws IOException {
        String seconds = new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath())).trim();
        ContentValues values = new ContentValues();
        values.put("datetaken", dateTaken);
        values.put("duration", (long) (Double.parseDouble(seconds) * 1000));
        values.put("_data", file.getAbsolutePath());
        return db.insert("video", null, values);
    }

    /** Makes a small test-pattern video of the given length with the machine's ffmpeg. */
    public static File makeSampleVideo(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "mpeg4", "-c:a", "aac", "-shortest", file.getPath());
        return file;
    }

    private static byte[] run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        try {
            if (process.waitFor() != 0) {
                throw new IOException(Arrays.toString(command) + " failed: " + new String(output));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return output;
    }

    private String where(Uri uri, String selection, List<String> args) {
        List<String> segments = uri.getPathSegments();
        String last = segments.get(segments.size() - 1);
        if (!last.matches("\\d+")) {
            return selection;
        }
        args.add(0, last);
        return "_id = ?" + (selection != null ? " AND (" + selection + ")" : "");
    }

    private static List<String> list(String[] args) {
        return args != null ? new ArrayList<>(Arrays.asList(args)) : new ArrayList<String>();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = list(selectionArgs);
        String where = where(uri, selection, args);
        return db.query("video", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = list(selectionArgs);
        String where = where(uri, selection, args);
        String[] whereArgs = args.toArray(new String[0]);
        try (Cursor cur = db.query("video", new String[] { "_data" }, where, whereArgs, null, null, null)) {
            while (cur.moveToNext()) {
                new File(cur.getString(0)).delete();
            }
        }
        return db.delete("video", where, whereArgs);
    }

    private File file(Uri uri) throws FileNotFoundException {
        try (Cursor cur = query(uri, new String[] { "_data" }, null, null, null)) {
            if (!cur.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return new File(cur.getString(0));
        }
    }

    /**
     * Opens read-only whatever the mode, unlike the real MediaStore, which honours write modes
     * such as "w" and "rw".
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        if (!mimeTypeFilter.startsWith("image/")) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        File video = file(uri);
        File frame = new File(getContext().getCacheDir(), "thumbnail" + uri.getLastPathSegment() + ".png");
        frame.getParentFile().mkdirs();
        try {
            run("ffmpeg", "-y", "-v", "error", "-i", video.getPath(), "-frames:v", "1", "-vf", "scale=96:96", frame.getPath());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(frame, ParcelFileDescriptor.MODE_READ_ONLY), 0, frame.length());
    }

    /**
     * Gives one type for every uri, where the real MediaStore returns distinct types for
     * collection and item uris.
     */
    @Override
    public String getType(Uri uri) {
        return "video/*";
    }

    /**
     * Refuses inserts, unlike the real MediaStore, which adds rows through insert; here rows come
     * only from addVideo.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    /**
     * Refuses updates, unlike the real MediaStore, which changes a row's columns through update.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
