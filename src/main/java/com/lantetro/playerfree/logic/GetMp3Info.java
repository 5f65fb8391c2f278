/*
 * Reads tag data for local audio files and looks up their album ids. On construction it loads a
 * map from file path to album id out of the MediaStore, and getAlbumID answers from that map only.
 * Each of the other getters opens a MediaMetadataRetriever on the file, reads one key and releases
 * it, replacing a missing or empty value with a fixed default. Failures are swallowed, so every
 * getter returns a string. getInstance shares one instance, whose map changes only when getSongs
 * is called again.
 */
package com.lantetro.playerfree.logic;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;

import lombok.SneakyThrows;

public class GetMp3Info {

    private Context context;
    private static GetMp3Info singleton=null;
    /**
     * Maps the absolute path, as stored in the MediaStore DATA column, to the album id.
     */
    private HashMap<String, Long> albumIds = new HashMap<>();

    public GetMp3Info(Context context) {
        this.context = context;
        getSongs();
    }

    /**
     * The first Context, and the map it loaded, are reused by every later call.
     */
    public static GetMp3Info getInstance(Context context) {
        if (singleton==null)
            singleton = new GetMp3Info(context);
        return singleton;
    }

    /**
     * Builds a new map on each call; an exception during the query is swallowed, leaving the map
     * empty or partly filled.
     */
    public void getSongs() {
        try {

            albumIds = new HashMap<>();

            // Only rows the MediaStore flags as music are loaded.
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

            String[] projection = {
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM_ID,
            };

            //Cursor to retrieve all the music files from the storage media
            Cursor cursor = context.getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {

                    // Column 0 is the path and column 1 the album id, following the projection
                    // order.
                    albumIds.put(cursor.getString(0), cursor.getLong(1));

                }

                //close the cursor
                cursor.close();
            }

        } catch (Exception ignored) {
        }

    }

    @SneakyThrows
    public String getTitle(File file) {

        String title = "";
        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            md.setDataSource(file.getAbsolutePath());
            title = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null or empty title becomes "", the same result as when reading fails.
        if (title != null && !title.equals(""))
            ;
        else
            title = "";

        md.release();

        return title;
    }

    @SneakyThrows
    public String getArtist(File file) {

        String artist = "";
        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            md.setDataSource(file.getAbsolutePath());

            artist = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (Exception ignored) {

        }
        // A null or empty artist becomes "Unknown Artist"; the album, year and genre getters
        // follow the same pattern with their own defaults.
        if (artist != null && !artist.equals("")) ;
        else
            artist = "Unknown Artist";

        md.release();

        return artist;
    }

    @SneakyThrows
    public String getAlbum(File file) {

        String album = "";
        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            md.setDataSource(file.getAbsolutePath());
            album = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        } catch (Exception ignored) {

        }
        if (album != null && !album.equals("")) ;
        else
            album = "Unknown Album";

        md.release();

        return album;
    }

    @SneakyThrows
    public String getYear(File file) {

        String year = "";
        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            md.setDataSource(file.getAbsolutePath());
            year = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (Exception ignored) {

        }
        if (year != null && !year.equals("")) ;
        else
            year = "Unknown Year";

        md.release();

        return year;
    }

    @SneakyThrows
    public String getBitRate(File file) {

        String bitRate = "";
        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            md.setDataSource(file.getAbsolutePath());
            bitRate = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        } catch (Exception ignored) {

        }
        // A file without a bitrate tag is reported as "128000".
        if (bitRate != null && !bitRate.equals("")) ;
        else
            bitRate = "128000";

        md.release();

        return bitRate;
    }

    @SneakyThrows
    public String getLength(File file) {

        String duration_value = "Unknown Duration";
        long duration = 0;
        long hours = 0, minutes = 0, seconds = 0;

        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            md.setDataSource(file.getAbsolutePath());

            //get the song duration
            String sDuration = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Milliseconds are cut to whole seconds. For example, "3723000" gives 3723 s, which
            // makes hours 1, minutes 2, seconds 3 and the result "1:2:3 min".
            duration = Long.parseLong(sDuration) / 1000;

            hours = duration / (60 * 60);
            minutes = (duration - hours * 60 * 60) / 60;
            seconds = duration - (hours * 60 * 60 + minutes * 60);

            // Parts are not zero-padded, so 185 s reads "3:5 min"; a missing or non-numeric
            // duration leaves "Unknown Duration".
            if (hours == 0)
                duration_value = minutes + ":" + seconds + " min";
            else
                duration_value = hours + ":" + minutes + ":" + seconds + " min";
        } catch (Exception ignored) {

        }
        md.release();

        return duration_value;
    }

    @SneakyThrows
    public String getGenre(File file) {
        String genre = "";
        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            md.setDataSource(file.getAbsolutePath());
            genre = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        } catch (Exception ignored) {

        }
        if (genre != null && !genre.equals("")) ;
        else
            genre = "Unknown Genre";

        md.release();

        return genre;
    }

    /**
     * A path missing from the map makes get return null, whose unboxing throws and is caught, so
     * the result is 0.
     */
    public long getAlbumID(File file) {
        long albumid = 0;
        try {
            if (albumIds != null)
                albumid = albumIds.get(file.getAbsolutePath());
        } catch (Exception ignored) {
        }
        return albumid;
    }
}
