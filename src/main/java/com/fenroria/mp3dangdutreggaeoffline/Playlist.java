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

    public String id;
    public String name;
    public String folder;
    public String ownerClass;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode;
    // Properties the managers copy from a playlist to its expansion; save/load keep them.
    public String imageUrl;
    public String description;
    public String coverUrl;
    public String tags;
    public String referrer;
    public String recognisedTrackTypes;
    public String author;
    public String album;
    public String genre;
    public String artwork;
    public int downloadPartSize;
    public int httpConnectTimeout;
    public int currentIndex;
    public int currentPosition;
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

    private static String elementOrNull(String[] array, int index) {
        return index < array.length ? array[index] : null;
    }

    /** The track of the screen's arrays at index; a missing title, description or type is null. */
    private static AudioItem entryAt(String[] files, String[] titles, String[] descriptions, String[] types,
                                     int index) {
        return new AudioItem(files[index], elementOrNull(titles, index), elementOrNull(descriptions, index),
                             AudioItem.Type.fromString(elementOrNull(types, index)));
    }

    /** True when an entry of the arrays is a playlist file that has to be expanded. */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        keepContext(ctx);
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistFile(elementOrNull(types, i), files[i])) {
                return true;
            }
        }
        return false;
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
                items.add(entryAt(files, titles, descriptions, types, i));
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

    /** The state that the loader and the expander share; a cancel from another thread is final. */
    abstract static class PlaylistTask {
        volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Changes the state unless a cancel (from another thread) got there first. */
        synchronized void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Reads a playlist from, or saves one to, a JSON file in the app's files dir. A manager opens
     * the file first (to test its age by lastModified) and then loads it.
     */
    static class PlaylistLoader extends PlaylistTask {
        enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        long lastModified;
        private final Playlist toSave;
        private File file;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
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

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder);
            json.put("ownerClass", playlist.ownerClass);
            json.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
            json.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
            json.put("imageUrl", playlist.imageUrl).put("description", playlist.description);
            json.put("coverUrl", playlist.coverUrl).put("tags", playlist.tags).put("referrer", playlist.referrer);
            json.put("recognisedTrackTypes", playlist.recognisedTrackTypes);
            json.put("author", playlist.author).put("album", playlist.album).put("genre", playlist.genre);
            json.put("artwork", playlist.artwork);
            json.put("downloadPartSize", playlist.downloadPartSize);
            json.put("httpConnectTimeout", playlist.httpConnectTimeout);
            json.put("currentIndex", playlist.currentIndex).put("currentPosition", playlist.currentPosition);
            json.put("headRequest", playlist.headRequest);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri).put("title", item.title).put("description", item.description);
                itemJson.put("artist", item.artist).put("album", item.album).put("year", item.year);
                itemJson.put("type", item.type.name());
                array.put(itemJson);
            }
            return json.put("items", array);
        }

        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.name = text(json, "name");
            playlist.folder = text(json, "folder");
            playlist.ownerClass = text(json, "ownerClass");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.loadMode = (json.isNull("loadMode") ? null : LoadMode.valueOf(json.getString("loadMode")));
            playlist.imageUrl = text(json, "imageUrl");
            playlist.description = text(json, "description");
            playlist.coverUrl = text(json, "coverUrl");
            playlist.tags = text(json, "tags");
            playlist.referrer = text(json, "referrer");
            playlist.recognisedTrackTypes = text(json, "recognisedTrackTypes");
            playlist.author = text(json, "author");
            playlist.album = text(json, "album");
            playlist.genre = text(json, "genre");
            playlist.artwork = text(json, "artwork");
            playlist.downloadPartSize = json.getInt("downloadPartSize");
            playlist.httpConnectTimeout = json.getInt("httpConnectTimeout");
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.currentPosition = json.getInt("currentPosition");
            playlist.headRequest = json.getBoolean("headRequest");
            JSONArray array = json.getJSONArray("items");
            for (int index = 0; index < array.length(); index++) {
                JSONObject itemJson = array.getJSONObject(index);
                AudioItem item = new AudioItem(text(itemJson, "uri"), text(itemJson, "title"),
                                               text(itemJson, "description"),
                                               AudioItem.Type.valueOf(itemJson.getString("type")));
                item.artist = text(itemJson, "artist");
                item.album = text(itemJson, "album");
                item.year = text(itemJson, "year");
                playlist.items.add(item);
            }
            return playlist;
        }
    }

    /**
     * Turns the screen's arrays into a playlist, replacing each playlist-file entry (.m3u or .pls,
     * an asset under the playlist folder or an http(s) URL) by the tracks it lists. The copied
     * properties are carried into the result; the http ones are used to fetch remote playlists.
     */
    static class PlaylistExpander extends PlaylistTask {
        String imageUrl;
        String description;
        String coverUrl;
        String tags;
        String referrer;
        String recognisedTrackTypes;
        String author;
        String album;
        String genre;
        String artwork;
        int downloadPartSize;
        int httpConnectTimeout;
        int currentIndex;
        int currentPosition;
        boolean headRequest;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Stops the expansion before its next entry; build() then returns null. */
        synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** A playlist file that cannot be read fails the whole expansion (build() gives null). */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            String folder = folderOf(id);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String file = files[i];
                    if (isPlaylistFile(elementOrNull(types, i), file)) {
                        addListed(folder, file, elementOrNull(titles, i), elementOrNull(descriptions, i));
                    } else {
                        items.add(entryAt(files, titles, descriptions, types, i));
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
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folderOf(id);
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.coverUrl = coverUrl;
            playlist.tags = tags;
            playlist.referrer = referrer;
            playlist.recognisedTrackTypes = recognisedTrackTypes;
            playlist.author = author;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.downloadPartSize = downloadPartSize;
            playlist.httpConnectTimeout = httpConnectTimeout;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            playlist.headRequest = headRequest;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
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
    static byte[] readAll(InputStream in, int partSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[partSize > 0 ? partSize : 8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
