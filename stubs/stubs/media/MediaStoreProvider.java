/*
 * Stand-in for the device's media store, the host's provider for authority "media" that
 * Robolectric does not have. Runs and tests register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 * It answers content://media/<volume>/audio/media[/<id>]. Before each call it brings its rows in
 * line with the audio files on the emulated sdcard: a new file gets a row with its tags (read with
 * MediaMetadataRetriever), a row whose file is gone is dropped. Inserted rows are kept beside them.
 * Selections are terms joined by AND, each "column op value" with op =, !=, <> or LIKE and value
 * a number, a 'quoted' text or ?; the sort order is "column [ASC|DESC], ...". Text compares as
 * SQLite's BINARY collation does, and NULL sorts first.
 * It also answers audio/albumart/<album id> as the platform's media store does: the image
 * inserted for the album (album_id, _data), else an image in the folder of the album's first
 * track (AlbumArt.jpg, then a .jpg with "albumart" in its name, then any .jpg, then any .png),
 * else FileNotFoundException.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_PODCAST,
            MediaStore.Audio.Media.VOLUME_NAME};
    private static final Set<String> KNOWN = new HashSet<String>(Arrays.asList(COLUMNS));
    private static final Map<String, String> MIME = new HashMap<String, String>();
    static {
        MIME.put("mp3", "audio/mpeg");
        MIME.put("m4a", "audio/mp4");
        MIME.put("aac", "audio/aac");
        MIME.put("wav", "audio/x-wav");
        MIME.put("ogg", "audio/ogg");
        MIME.put("flac", "audio/flac");
        MIME.put("amr", "audio/amr");
        MIME.put("mid", "audio/midi");
        MIME.put("midi", "audio/midi");
        MIME.put("wma", "audio/x-ms-wma");
    }
    private static final String EXTERNAL = MediaStore.VOLUME_EXTERNAL_PRIMARY;
    private static final Pattern TERM = Pattern.compile(
            "\\s*(\\w+)\\s*(=|==|!=|<>|(?i:like))\\s*(\\?|'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?)\\s*");

    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    private final Map<String, Long> albumIds = new HashMap<String, Long>();
    private final Map<Long, String> albumArt = new HashMap<Long, String>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        for (String column : columns)
            checkColumn(column);
        List<Map<String, Object>> found = select(uri, selection, selectionArgs);
        if (sortOrder != null && !sortOrder.trim().isEmpty())
            found.sort(order(sortOrder));
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : found) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns)
                builder.add(row.get(column));
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (isAlbumArt(uri)) {
            albumArt.put(values.getAsLong("album_id"), values.getAsString(MediaStore.MediaColumns.DATA));
            return ContentUris.withAppendedId(uri, values.getAsLong("album_id"));
        }
        String volume = volume(uri);
        if (id(uri) != null)
            throw new IllegalArgumentException("Insert into an item uri: " + uri);
        Map<String, Object> row = emptyRow();
        for (String key : values.keySet())
            row.put(checkColumn(key), normalize(values.get(key)));
        Object data = row.get(MediaStore.Audio.Media.DATA);
        if (data != null && row.get(MediaStore.Audio.Media.DISPLAY_NAME) == null)
            row.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(data.toString()).getName());
        if (row.get(MediaStore.Audio.Media.DATE_ADDED) == null)
            row.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = nextId++;
        row.put(MediaStore.Audio.Media._ID, id);
        row.put(MediaStore.Audio.Media.VOLUME_NAME, volume.equals(MediaStore.VOLUME_EXTERNAL) ? EXTERNAL : volume);
        rows.add(row);
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Map<String, Object>> found = select(uri, selection, selectionArgs);
        for (Map<String, Object> row : found) {
            for (String key : values.keySet())
                row.put(checkColumn(key), normalize(values.get(key)));
        }
        if (!found.isEmpty())
            getContext().getContentResolver().notifyChange(uri, null);
        return found.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map<String, Object>> found = select(uri, selection, selectionArgs);
        rows.removeAll(found);
        if (!found.isEmpty())
            getContext().getContentResolver().notifyChange(uri, null);
        return found.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        if (isAlbumArt(uri))
            return "image/jpeg";
        if (id(uri) == null) {
            volume(uri);
            return "vnd.android.cursor.dir/audio";
        }
        List<Map<String, Object>> found = select(uri, null, null);
        return found.isEmpty() ? null : (String) found.get(0).get(MediaStore.Audio.Media.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Object data = null;
        synchronized (this) {
            if (isAlbumArt(uri))
                data = albumArtFile(ContentUris.parseId(uri));
            else if (id(uri) != null) {
                List<Map<String, Object>> found = select(uri, null, null);
                if (!found.isEmpty())
                    data = found.get(0).get(MediaStore.Audio.Media.DATA);
            }
        }
        if (data == null)
            throw new FileNotFoundException("No file for " + uri);
        return ParcelFileDescriptor.open(new File(data.toString()), ParcelFileDescriptor.parseMode(mode));
    }

    private static boolean isAlbumArt(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 3 && segments.get(1).equals("audio") && segments.get(2).equals("albumart");
    }

    private File albumArtFile(long albumId) {
        if (albumArt.containsKey(albumId))
            return new File(albumArt.get(albumId));
        scan();
        for (Map<String, Object> row : rows) {
            if (Long.valueOf(albumId).equals(row.get(MediaStore.Audio.Media.ALBUM_ID))) {
                File[] list = new File(row.get(MediaStore.Audio.Media.DATA).toString()).getParentFile().listFiles();
                if (list != null)
                    Arrays.sort(list);
                File best = null;
                int bestRank = 4;
                for (File f : list == null ? new File[0] : list) {
                    String name = f.getName().toLowerCase(Locale.ROOT);
                    int rank = name.equals("albumart.jpg") ? 0 : name.endsWith(".jpg") && name.contains("albumart") ? 1
                            : name.endsWith(".jpg") ? 2 : name.endsWith(".png") ? 3 : 4;
                    if (f.isFile() && rank < bestRank) {
                        best = f;
                        bestRank = rank;
                    }
                }
                return best;
            }
        }
        return null;
    }

    /** The rows of the uri's volume (and item) that the selection keeps, in row order. */
    private List<Map<String, Object>> select(Uri uri, String selection, String[] args) {
        String volume = volume(uri);
        Long id = id(uri);
        scan();
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            String rowVolume = (String) row.get(MediaStore.Audio.Media.VOLUME_NAME);
            boolean inVolume = volume.equals(MediaStore.VOLUME_EXTERNAL)
                    ? !rowVolume.equals(MediaStore.VOLUME_INTERNAL) : rowVolume.equals(volume);
            if (inVolume && (id == null || id.equals(row.get(MediaStore.Audio.Media._ID)))
                    && matches(row, selection, args))
                found.add(row);
        }
        return found;
    }

    private static String volume(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if ((segments.size() != 3 && segments.size() != 4) || !segments.get(1).equals("audio")
                || !segments.get(2).equals("media"))
            throw new IllegalArgumentException("Unknown uri: " + uri);
        return segments.get(0);
    }

    private static Long id(Uri uri) {
        return volume(uri) != null && uri.getPathSegments().size() == 4 ? ContentUris.parseId(uri) : null;
    }

    private static String checkColumn(String column) {
        if (!KNOWN.contains(column))
            throw new IllegalArgumentException("no such column: " + column);
        return column;
    }

    private static Map<String, Object> emptyRow() {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (String column : COLUMNS)
            row.put(column, null);
        for (String flag : new String[]{MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_PODCAST})
            row.put(flag, 0L);
        return row;
    }

    /** Booleans are stored as 1 and 0, whole numbers as long, as SQLite does. */
    private static Object normalize(Object value) {
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1L : 0L;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float)
            return ((Float) value).doubleValue();
        return value;
    }

    // Scanning

    private void scan() {
        File root = Environment.getExternalStorageDirectory();
        Set<String> onDisk = new HashSet<String>();
        walk(root, root, onDisk);
        for (Iterator<Map<String, Object>> it = rows.iterator(); it.hasNext(); ) {
            Object data = it.next().get(MediaStore.Audio.Media.DATA);
            if (data != null && !new File(data.toString()).exists())
                it.remove();
        }
        Set<String> known = new HashSet<String>();
        for (Map<String, Object> row : rows) {
            if (!MediaStore.VOLUME_INTERNAL.equals(row.get(MediaStore.Audio.Media.VOLUME_NAME)))
                known.add(String.valueOf(row.get(MediaStore.Audio.Media.DATA)));
        }
        List<String> paths = new ArrayList<String>(onDisk);
        paths.sort(null);
        for (String path : paths) {
            if (!known.contains(path))
                rows.add(scanFile(new File(path)));
        }
    }

    /** Adds every audio file under dir, leaving out hidden names and apps' private folders. */
    private static void walk(File root, File dir, Set<String> found) {
        File[] list = dir.listFiles();
        if (list == null)
            return;
        for (File f : list) {
            if (f.getName().startsWith("."))
                continue;
            if (f.isDirectory()) {
                if (!f.equals(new File(root, "Android/data")) && !f.equals(new File(root, "Android/obb")))
                    walk(root, f, found);
            } else if (MIME.containsKey(extension(f.getName()))) {
                found.add(f.getAbsolutePath());
            }
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private Map<String, Object> scanFile(File file) {
        String name = file.getName();
        String title = null, artist = null, album = null, year = null, duration = null;
        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            md.setDataSource(file.getAbsolutePath());
            title = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            duration = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException unreadable) {
            // a file without readable tags is listed with the fallbacks below
        }
        try {
            md.release();
        } catch (Exception ignored) {
        }
        if (title == null || title.isEmpty())
            title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (artist == null || artist.isEmpty())
            artist = MediaStore.UNKNOWN_STRING;
        if (album == null || album.isEmpty())
            album = file.getParentFile().getName();
        Long albumId = albumIds.get(album);
        if (albumId == null) {
            albumId = (long) albumIds.size() + 1;
            albumIds.put(album, albumId);
        }
        String lower = file.getAbsolutePath().toLowerCase(Locale.ROOT);
        boolean ringtone = lower.contains("/ringtones/"), notification = lower.contains("/notifications/"),
                alarm = lower.contains("/alarms/"), podcast = lower.contains("/podcasts/");

        Map<String, Object> row = emptyRow();
        row.put(MediaStore.Audio.Media._ID, nextId++);
        row.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.ARTIST, artist);
        row.put(MediaStore.Audio.Media.ALBUM, album);
        row.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        row.put(MediaStore.Audio.Media.YEAR, parseLong(year));
        row.put(MediaStore.Audio.Media.DURATION, parseLong(duration));
        row.put(MediaStore.Audio.Media.SIZE, file.length());
        row.put(MediaStore.Audio.Media.MIME_TYPE, MIME.get(extension(name)));
        row.put(MediaStore.Audio.Media.DATE_ADDED, file.lastModified() / 1000);
        row.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.Audio.Media.IS_MUSIC, ringtone || notification || alarm || podcast ? 0L : 1L);
        row.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone ? 1L : 0L);
        row.put(MediaStore.Audio.Media.IS_NOTIFICATION, notification ? 1L : 0L);
        row.put(MediaStore.Audio.Media.IS_ALARM, alarm ? 1L : 0L);
        row.put(MediaStore.Audio.Media.IS_PODCAST, podcast ? 1L : 0L);
        row.put(MediaStore.Audio.Media.VOLUME_NAME, EXTERNAL);
        return row;
    }

    private static Long parseLong(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Selection and order

    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty())
            return true;
        int arg = 0;
        for (String term : selection.split("(?i)\\s+AND\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches())
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            String literal = m.group(3);
            Object value;
            if (literal.equals("?"))
                value = args[arg++];
            else if (literal.startsWith("'"))
                value = literal.substring(1, literal.length() - 1).replace("''", "'");
            else
                value = literal.contains(".") ? (Object) Double.valueOf(literal) : (Object) Long.valueOf(literal);
            Object cell = row.get(checkColumn(m.group(1)));
            String op = m.group(2).toLowerCase(Locale.ROOT);
            // A comparison with NULL is never true.
            if (cell == null || value == null)
                return false;
            boolean ok;
            if (op.equals("like"))
                ok = like(String.valueOf(cell), String.valueOf(value));
            else if (op.equals("=") || op.equals("=="))
                ok = compare(cell, value) == 0;
            else
                ok = compare(cell, value) != 0;
            if (!ok)
                return false;
        }
        return true;
    }

    /** SQL LIKE: % is any run, _ any one character, letters match in either case. */
    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%')
                regex.append(".*");
            else if (c == '_')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    /**
     * A number column compares numerically with a number or a text that reads as one; text
     * compares as text. Numbers sort before text.
     */
    private static int compare(Object cell, Object value) {
        if (cell instanceof Number) {
            Double number = value instanceof Number
                    ? Double.valueOf(((Number) value).doubleValue()) : parseDouble(value.toString());
            if (number == null)
                return -1;
            return Double.compare(((Number) cell).doubleValue(), number);
        }
        if (value instanceof Number)
            return 1;
        return cell.toString().compareTo(value.toString());
    }

    private static Double parseDouble(String text) {
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Comparator<Map<String, Object>> order(String sortOrder) {
        Comparator<Map<String, Object>> result = null;
        for (String part : sortOrder.trim().split("\\s*,\\s*")) {
            String[] words = part.trim().split("\\s+");
            final String column = checkColumn(words[0]);
            final boolean desc = words.length > 1 && words[1].equalsIgnoreCase("DESC");
            if (words.length > 2 || (words.length == 2 && !desc && !words[1].equalsIgnoreCase("ASC")))
                throw new IllegalArgumentException("Unsupported sort order: " + sortOrder);
            Comparator<Map<String, Object>> one = new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    Object x = a.get(column), y = b.get(column);
                    int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : MediaStoreProvider.compare(x, y);
                    return desc ? -c : c;
                }
            };
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }
}
