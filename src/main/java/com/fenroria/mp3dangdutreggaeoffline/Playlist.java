package com.fenroria.mp3dangdutreggaeoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of an audio screen in play order, with the current track and the shuffle and repeat
 * modes that move it. Built from the screen's four string arrays (files, titles, descriptions,
 * track types) by {@link PlaylistBuilder}, or by {@link PlaylistExpander} when an entry is an
 * .m3u/.pls playlist file to expand; {@link PlaylistLoader} keeps it in a JSON file in the app's
 * files dir.
 *
 * <p>The expander reads asset playlists but its callers (the playlist managers) hand it no
 * Context. Every entry point that is given one ({@link #isExpandable}, {@link PlaylistBuilder},
 * {@link PlaylistLoader}) keeps the application context in {@link #appContext}; Audio571365 calls
 * isExpandable and creates a PlaylistBuilder before it asks a manager to expand.</p>
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the current track moves on: a user's "next" or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The application context for reading asset playlists (see the class comment). */
    private static Context appContext;

    public String id, name, folder, ownerClass;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode;
    // Properties the managers copy from a playlist to its expansion; save/load keep them.
    public String imageUrl, description, coverUrl, tags, referrer, recognisedTrackTypes;
    public String author, album, genre, artwork;
    public int downloadPartSize, httpConnectTimeout, currentIndex, currentPosition;
    public boolean headRequest;

    private final List<AudioItem> items = new ArrayList<AudioItem>();

    private static void keepContext(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    /** The folder of a playlist id: "Audio571365/playlist_1" gives "Audio571365". */
    private static String folderOf(String id) {
        int slash = (id != null ? id.lastIndexOf('/') : -1);
        return slash >= 0 ? id.substring(0, slash) : "";
    }

    private static boolean isPlaylistFile(String type, String file) {
        String lower = (file != null ? file.toLowerCase() : "");
        return AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST
                || lower.endsWith(".m3u") || lower.endsWith(".pls");
    }

    private static String at(String[] array, int i) {
        return i < array.length ? array[i] : null;
    }

    /** True when an entry of the arrays is a playlist file that has to be expanded. */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        keepContext(ctx);
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistFile(at(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean supportsShuffle() {
        return true;
    }

    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSame(Object other) {
        return other == this;
    }

    public boolean sameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(uriAt(i), other.uriAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current at its new place. */
    public void shuffle() {
        AudioItem current = currentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String uriAt(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isPlayable(int i) {
        return isValidIndex(i) && items.get(i).type != AudioItem.Type.PLAYLIST && items.get(i).hasUri();
    }

    public int size() {
        return items.size();
    }

    /** The current track's index, or -1 when there is none. */
    public int currentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex());
    }

    /**
     * Moves back one track. Before the first track it wraps to the last with ALL_TRACKS and stays
     * at the first otherwise.
     */
    public int previous() {
        int i = currentIndex();
        if (i > 0) {
            currentIndex = i - 1;
        } else {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        }
        return currentIndex();
    }

    /**
     * Moves to the next track. A track that completed under ONE_TRACK plays again. Past the last
     * track, ALL_TRACKS starts over at the first (in a new order when shuffling) and otherwise no
     * track is current.
     */
    public int advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex();
        }
        int next = currentIndex() + 1;
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    Collections.shuffle(items);
                }
                next = 0;
            } else {
                next = -1;
            }
        }
        currentIndex = next;
        return currentIndex();
    }

    /**
     * Builds a playlist straight from the screen's arrays, or (without resources) the empty base
     * playlist that a manager expands. The playlist id is playlistKey.
     */
    static class PlaylistBuilder {
        String playlistKey;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistBuilder(Context ctx) {
            keepContext(ctx);
        }

        PlaylistBuilder withResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                        AudioItem.Type.fromString(at(types, i))));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistKey;
            playlist.folder = folderOf(playlistKey);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or saves one to, a JSON file in the app's files dir. A manager opens
     * the file first (to test its age by lastModified) and then loads it.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile LoaderState state = LoaderState.PENDING;
        long lastModified;
        private final Playlist toSave;
        private File file;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Changes the state unless a cancel (from another thread) got there first. */
        private synchronized void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        void open(Context ctx, String filename) throws IOException {
            keepContext(ctx);
            moveTo(LoaderState.RUNNING);
            file = new File(ctx.getFilesDir(), filename);
            if (!file.isFile()) {
                moveTo(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
        }

        Playlist load(Context ctx) throws IOException {
            keepContext(ctx);
            InputStream in = new FileInputStream(file);
            try {
                Playlist playlist = fromJson(new JSONObject(new String(readAll(in, 0), "UTF-8")));
                moveTo(LoaderState.DONE);
                return playlist;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + file, e);
            } finally {
                in.close();
            }
        }

        /** Writes to a temporary file first, so a failed or cancelled save keeps the old file. */
        void save(Context ctx, String filename) throws IOException {
            keepContext(ctx);
            moveTo(LoaderState.RUNNING);
            file = new File(ctx.getFilesDir(), filename);
            File temp = new File(file.getPath() + ".tmp");
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(toJson(toSave).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + toSave.id, e);
            }
            if (isCancelled() || !temp.renameTo(file)) {
                temp.delete();
                moveTo(LoaderState.FAILED);
                throw new IOException("Playlist not saved to " + file);
            }
            moveTo(LoaderState.DONE);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id).put("name", p.name).put("folder", p.folder).put("ownerClass", p.ownerClass);
            o.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
            o.put("loadMode", p.loadMode != null ? p.loadMode.name() : null);
            o.put("imageUrl", p.imageUrl).put("description", p.description).put("coverUrl", p.coverUrl);
            o.put("tags", p.tags).put("referrer", p.referrer).put("recognisedTrackTypes", p.recognisedTrackTypes);
            o.put("author", p.author).put("album", p.album).put("genre", p.genre).put("artwork", p.artwork);
            o.put("downloadPartSize", p.downloadPartSize).put("httpConnectTimeout", p.httpConnectTimeout);
            o.put("currentIndex", p.currentIndex).put("currentPosition", p.currentPosition);
            o.put("headRequest", p.headRequest);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("uri", item.uri).put("title", item.title).put("description", item.description);
                i.put("artist", item.artist).put("album", item.album).put("year", item.year);
                i.put("type", item.type.name());
                array.put(i);
            }
            return o.put("items", array);
        }

        private static String text(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(o, "id");
            p.name = text(o, "name");
            p.folder = text(o, "folder");
            p.ownerClass = text(o, "ownerClass");
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.loadMode = (o.isNull("loadMode") ? null : LoadMode.valueOf(o.getString("loadMode")));
            p.imageUrl = text(o, "imageUrl");
            p.description = text(o, "description");
            p.coverUrl = text(o, "coverUrl");
            p.tags = text(o, "tags");
            p.referrer = text(o, "referrer");
            p.recognisedTrackTypes = text(o, "recognisedTrackTypes");
            p.author = text(o, "author");
            p.album = text(o, "album");
            p.genre = text(o, "genre");
            p.artwork = text(o, "artwork");
            p.downloadPartSize = o.getInt("downloadPartSize");
            p.httpConnectTimeout = o.getInt("httpConnectTimeout");
            p.currentIndex = o.getInt("currentIndex");
            p.currentPosition = o.getInt("currentPosition");
            p.headRequest = o.getBoolean("headRequest");
            JSONArray array = o.getJSONArray("items");
            for (int n = 0; n < array.length(); n++) {
                JSONObject i = array.getJSONObject(n);
                AudioItem item = new AudioItem(text(i, "uri"), text(i, "title"), text(i, "description"),
                                               AudioItem.Type.valueOf(i.getString("type")));
                item.artist = text(i, "artist");
                item.album = text(i, "album");
                item.year = text(i, "year");
                p.items.add(item);
            }
            return p;
        }
    }

    /**
     * Turns the screen's arrays into a playlist, replacing each playlist-file entry (.m3u or .pls,
     * an asset under the playlist folder or an http(s) URL) by the tracks it lists. The copied
     * properties are carried into the result; the http ones are used to fetch remote playlists.
     */
    static class PlaylistExpander {
        String imageUrl, description, coverUrl, tags, referrer, recognisedTrackTypes;
        String author, album, genre, artwork;
        int downloadPartSize, httpConnectTimeout, currentIndex, currentPosition;
        boolean headRequest;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final String id, name;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops the expansion before its next entry; build() then returns null. */
        synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private synchronized void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        /** A playlist file that cannot be read fails the whole expansion (build() gives null). */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            String folder = folderOf(id);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String file = files[i];
                    if (isPlaylistFile(at(types, i), file)) {
                        addListed(folder, file, at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(file, at(titles, i), at(descriptions, i),
                                                AudioItem.Type.fromString(at(types, i))));
                    }
                }
                moveTo(PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        Playlist build() {
            if (state != PlaylistLoader.LoaderState.DONE) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.folder = folderOf(id);
            p.imageUrl = imageUrl;
            p.description = description;
            p.coverUrl = coverUrl;
            p.tags = tags;
            p.referrer = referrer;
            p.recognisedTrackTypes = recognisedTrackTypes;
            p.author = author;
            p.album = album;
            p.genre = genre;
            p.artwork = artwork;
            p.downloadPartSize = downloadPartSize;
            p.httpConnectTimeout = httpConnectTimeout;
            p.currentIndex = currentIndex;
            p.currentPosition = currentPosition;
            p.headRequest = headRequest;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            return p;
        }

        private static boolean isHttp(String location) {
            String lower = location.toLowerCase();
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        /**
         * Adds the tracks of one playlist file. Entries are resolved against the file's place:
         * "b.wav" in the asset "list.m3u" stays "b.wav" (under the playlist folder), in
         * "sub/list.m3u" it is "sub/b.wav", and in a remote file it is a URL beside that file.
         * An entry without its own title takes the array's title.
         */
        private void addListed(String folder, String file, String title, String desc) throws IOException {
            boolean remote = isHttp(file);
            String text;
            if (remote) {
                text = new String(fetch(file), "UTF-8");
            } else {
                if (appContext == null) {
                    throw new IOException("No context to read asset " + file);
                }
                InputStream in = appContext.getAssets().open(folder.isEmpty() ? file : folder + "/" + file);
                try {
                    text = new String(readAll(in, 0), "UTF-8");
                } finally {
                    in.close();
                }
            }
            String baseDir = file.substring(0, file.lastIndexOf('/') + 1);
            for (String[] entry : parse(text)) {
                String location = entry[0];
                boolean http = isHttp(location);
                if (!http) {
                    location = (remote ? new URL(new URL(file), location).toString() : baseDir + location);
                    http = remote;
                }
                AudioItem.Type type = !http ? AudioItem.Type.LOCAL
                        : ("-1".equals(entry[2]) ? AudioItem.Type.LIVE : AudioItem.Type.REMOTE);
                items.add(new AudioItem(location, entry[1] != null ? entry[1] : title, desc, type));
            }
        }

        /** Entries of an .m3u or .pls text as {location, title or null, length or null}. */
        private static List<String[]> parse(String text) {
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            String[] lines = text.split("\r?\n|\r");
            List<String[]> entries = new ArrayList<String[]>();
            if (text.trim().toLowerCase().startsWith("[playlist]")) {
                // .pls: FileN=, TitleN=, LengthN= lines, in the order of N.
                Map<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    String key = (eq > 0 ? line.substring(0, eq).trim().toLowerCase() : "");
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
                            : key.startsWith("length") ? 2 : -1;
                    String digits = (field < 0 ? "" : key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                    if (field >= 0 && digits.matches("\\d+")) {
                        Integer n = Integer.valueOf(digits);
                        if (!byNumber.containsKey(n)) {
                            byNumber.put(n, new String[3]);
                        }
                        byNumber.get(n)[field] = line.substring(eq + 1).trim();
                    }
                }
                for (String[] entry : byNumber.values()) {
                    if (entry[0] != null && !entry[0].isEmpty()) {
                        entries.add(entry);
                    }
                }
            } else {
                // .m3u: each location may follow an "#EXTINF:length,title" line.
                String title = null, length = null;
                for (String raw : lines) {
                    String line = raw.trim();
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        String head = (comma >= 0 ? info.substring(0, comma) : info).trim();
                        length = head.split("\\s")[0];
                        title = (comma >= 0 ? info.substring(comma + 1).trim() : null);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        entries.add(new String[] {line, title, length});
                        title = null;
                        length = null;
                    }
                }
            }
            return entries;
        }

        /** GETs a remote playlist, after a HEAD request when headRequest is set. */
        private byte[] fetch(String location) throws IOException {
            URL url = new URL(location);
            if (headRequest) {
                HttpURLConnection head = connect(url);
                head.setRequestMethod("HEAD");
                try {
                    checkResponse(head, location);
                } finally {
                    head.disconnect();
                }
            }
            HttpURLConnection connection = connect(url);
            try {
                checkResponse(connection, location);
                InputStream in = connection.getInputStream();
                try {
                    return readAll(in, downloadPartSize);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        private HttpURLConnection connect(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (httpConnectTimeout > 0) {
                connection.setConnectTimeout(httpConnectTimeout);
            }
            if (referrer != null && !referrer.isEmpty()) {
                connection.setRequestProperty("Referer", referrer);
            }
            return connection;
        }

        private static void checkResponse(HttpURLConnection connection, String location) throws IOException {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + location);
            }
        }
    }

    /** Reads a stream to its end in parts of partSize bytes (8 KB when partSize is 0 or less). */
    private static byte[] readAll(InputStream in, int partSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[partSize > 0 ? partSize : 8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
