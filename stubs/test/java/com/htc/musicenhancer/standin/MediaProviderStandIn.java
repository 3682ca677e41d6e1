// Stand-in for Android's media provider (authority "media"), which Robolectric does not have:
// a ContentProvider over an in-memory SQLite database serving MediaStore.Audio.Albums and
// MediaStore.Audio.Media external URIs with the columns the app reads, read-only. scan() fills it
// from a music folder laid out <artist>/<album>/<title>.<ext>; an image file (png, jpg, jpeg) in
// an album folder is that album's current art (album_art = its path).
// Register it with Robolectric.setupContentProvider(MediaProviderStandIn.class, "media").
package com.htc.musicenhancer.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaProviderStandIn extends ContentProvider {
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these two list URIs are matched. Android's media provider also serves single rows
        // such as external/audio/media/<id> and the internal volume, which throw here.
        URI_MATCHER.addURI("media", "external/audio/albums", 1);
        URI_MATCHER.addURI("media", "external/audio/media", 2);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT,"
                + " album_key TEXT, album_art TEXT)");
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, album_id INTEGER,"
                + " album_key TEXT, album TEXT, artist TEXT, title TEXT)");
        return true;
    }

    /**
     * Replaces the content with the music folder's, as a media scan would. Album ids are given in
     * the order of the sorted folder names, starting again from 1.
     */
    public void scan(File musicFolder) {
        mDb.delete("audio", null, null);
        mDb.delete("albums", null, null);
        for (File artist : sorted(musicFolder)) {
            for (File album : sorted(artist)) {
                String art = null;
                List<File> tracks = new ArrayList<File>();
                for (File f : sorted(album)) {
                    if (f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g)")) {
                        art = f.getAbsolutePath();
                    } else if (f.isFile()) {
                        tracks.add(f);
                    }
                }
                if (tracks.isEmpty()) {
                    continue;
                }
                // album_key is the album folder name in lower case. Android derives it with
                // MediaStore.Audio.keyFor, a collation key, so these values differ from a
                // device's.
                String key = album.getName().toLowerCase(Locale.ROOT);
                ContentValues a = new ContentValues();
                a.put("album", album.getName());
                a.put("artist", artist.getName());
                a.put("album_key", key);
                a.put("album_art", art);
                long albumId = mDb.insert("albums", null, a);
                for (File track : tracks) {
                    String name = track.getName();
                    ContentValues t = new ContentValues();
                    t.put("_data", track.getAbsolutePath());
                    t.put("album_id", albumId);
                    t.put("album_key", key);
                    t.put("album", album.getName());
                    t.put("artist", artist.getName());
                    // Android takes the title from the file's tags when they have one; here it is
                    // always the file name without its extension.
                    t.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
                    mDb.insert("audio", null, t);
                }
            }
        }
    }

    private static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
        case 1:
            qb.setTables("albums");
            break;
        case 2:
            qb.setTables("audio");
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here. Android's provider returns a MIME type for the audio URIs it matches.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write throws here. Android's provider accepts inserts, updates and deletes from
        // callers that hold the needed permission.
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
