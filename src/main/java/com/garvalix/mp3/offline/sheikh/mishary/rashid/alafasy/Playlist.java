package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of an audio screen, in the order of its resource arrays, with the current index and
 * the listening modes. Shuffling keeps the track order (and so the row indices the screens and the
 * service exchange) and only changes the order in which advance() visits the tracks.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    public String playlistId;
    public String title;
    /** asset folder: asset tracks are opened as folder + "/" + uri */
    public String folder;
    public PlaylistSource source;
    /** class name of the activity that shows the list */
    public String ownerClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> tracks;
    private int currentIndex;
    /** play order of the track indices in SHUFFLE mode; null until the first shuffle */
    private List<Integer> order;

    Playlist(String playlistId, String title, List<AudioItem> tracks) {
        this.playlistId = playlistId;
        this.title = title;
        this.tracks = tracks;
        this.currentIndex = tracks.isEmpty() ? -1 : 0;
    }

    /**
     * Lists are built on the playlist managers' worker threads and handed over through a static
     * field; build() and readPlaylist() publish them under this lock, so a caller on another
     * thread sees them whole after sync().
     */
    public static void sync() {
        synchronized (Playlist.class) {
        }
    }

    /** true when an entry of the arrays is an .m3u/.pls list the playlist manager must expand */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isExpandable(files[i], AudioItem.TrackType.fromString(i < types.length ? types[i] : null))) {
                return true;
            }
        }
        return false;
    }

    static boolean isExpandable(String uri, AudioItem.TrackType type) {
        if (type == AudioItem.TrackType.PLAYLIST) {
            return true;
        }
        if (type == AudioItem.TrackType.ASSET || uri == null) {
            return false;
        }
        String path = uri.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    /** -1 when the list is empty or has run past its end */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** the same logical list (same id); false for null */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /** this very list object */
    public boolean isSame(Playlist other) {
        return this == other;
    }

    /** the same tracks in the same play order */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.tracks.size() != tracks.size()
                || (order == null ? other.order != null : !order.equals(other.order))) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!AudioItem.areSame(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** the cache key under which the track's play position is kept (its uri); null if none */
    public String getTrackKey(int index) {
        AudioItem track = getTrack(index);
        return track != null ? track.uri : null;
    }

    /** draws a new play order for SHUFFLE mode */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    /** position of the current track in the play order */
    private int playPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.size() != tracks.size()) {
                shuffle();
            }
            return order.indexOf(currentIndex);
        }
        return currentIndex;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** goes back one track in play order, from the first to the last */
    public void moveToPrevious() {
        int count = tracks.size();
        if (count > 0) {
            int position = playPosition();
            currentIndex = trackAt(position <= 0 ? count - 1 : position - 1);
        }
    }

    /**
     * Moves to the next track in play order. MANUAL always moves and wraps from the last to the
     * first. AUTOMATIC stays on the track with ONE_TRACK, wraps with ALL_TRACKS, and with OFF
     * leaves the list past its end (index -1). Returns false when there is no track to play.
     */
    public boolean advance(TrackAdvance advance) {
        int count = tracks.size();
        if (count == 0) {
            return false;
        }
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= count) {
            if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Builds a Playlist from the four index-aligned arrays (files, titles, descriptions, types).
     * build() replaces each expandable entry (.m3u/.pls, type "playlist") by the tracks of the
     * list it fetches over HTTP; it returns null when a list cannot be fetched or the build was
     * cancelled.
     */
    public static class PlaylistBuilder {
        private enum BuildState { WAITING, RUNNING, FINISHED, CANCELLED }

        private final String playlistId;
        private final String title;
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        private volatile BuildState state = BuildState.WAITING;

        /** the asset folder; also the list's id when the builder was made without one */
        public String path;
        public String ownerClass;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return withTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", files[i],
                        AudioItem.TrackType.fromString(i < types.length ? types[i] : null)));
            }
            return this;
        }

        public boolean isWaiting() {
            return state == BuildState.WAITING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public synchronized void cancel() {
            state = BuildState.CANCELLED;
        }

        private synchronized boolean moveTo(BuildState newState) {
            if (state == BuildState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public Playlist build() {
            if (!moveTo(BuildState.RUNNING)) {
                return null;
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                for (AudioItem entry : entries) {
                    if (isExpandable(entry.uri, entry.type)) {
                        tracks.addAll(expand(entry));
                    } else {
                        tracks.add(entry);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                moveTo(BuildState.FINISHED);
                return null;
            }
            if (!moveTo(BuildState.FINISHED)) {
                return null;
            }
            synchronized (Playlist.class) {
                Playlist playlist = new Playlist(playlistId != null ? playlistId : path, title, tracks);
                playlist.folder = path;
                playlist.ownerClass = ownerClass;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                return playlist;
            }
        }

        /**
         * The tracks of an .m3u (#EXTINF:length,title before each location) or .pls (FileN,
         * TitleN, LengthN) list. Locations are resolved against the list's URL; a length of -1
         * marks a live stream.
         */
        private static List<AudioItem> expand(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri);
            List<String> lines = fetchLines(url);
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            if (!lines.isEmpty() && lines.get(0).trim().equalsIgnoreCase("[playlist]")) {
                Map<Integer, String[]> pls = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    String lower = line.toLowerCase(Locale.US);
                    int eq = line.indexOf('=');
                    int field = lower.startsWith("file") ? 0 : lower.startsWith("title") ? 1 : lower.startsWith("length") ? 2 : -1;
                    if (field == -1 || eq == -1) {
                        continue;
                    }
                    try {
                        int n = Integer.parseInt(line.substring(field == 0 ? 4 : field == 1 ? 5 : 6, eq).trim());
                        if (!pls.containsKey(n)) {
                            pls.put(n, new String[3]);
                        }
                        pls.get(n)[field] = line.substring(eq + 1).trim();
                    } catch (NumberFormatException ignored) {
                    }
                }
                for (String[] values : pls.values()) {
                    if (values[0] != null) {
                        tracks.add(listTrack(url, values[0], values[1], values[2], entry));
                    }
                }
            } else {
                String extTitle = null;
                String extLength = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        extLength = (comma >= 0 ? info.substring(0, comma) : info).trim().split(" ")[0];
                        extTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(listTrack(url, line, extTitle, extLength, entry));
                        extTitle = null;
                        extLength = null;
                    }
                }
            }
            if (tracks.isEmpty()) {
                throw new IOException("No tracks in " + entry.uri);
            }
            return tracks;
        }

        private static AudioItem listTrack(URL list, String location, String title, String length, AudioItem entry)
                throws IOException {
            String uri = new URL(list, location).toString();
            if (TextUtils.isEmpty(title)) {
                String name = Uri.parse(uri).getLastPathSegment();
                title = TextUtils.isEmpty(name) ? entry.title : name;
            }
            return new AudioItem(title, entry.description, uri,
                    "-1".equals(length) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE);
        }

        private static List<String> fetchLines(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                List<String> lines = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        lines.add(line);
                    }
                } finally {
                    reader.close();
                }
                return lines;
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON to a file of the app's files dir, with the time it was written,
     * and reads it back: open() reads the file and its timestamp, readPlaylist() makes the list.
     */
    public static class PlaylistLoader {
        public enum LoaderState { WAITING, LOADING, LOADED, SAVING, SAVED, CANCELLED }

        volatile LoaderState state = LoaderState.WAITING;
        /** when the opened or saved file was written (ms since the epoch) */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;
        private boolean error;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** the opened file was no playlist */
        public boolean hasError() {
            return error;
        }

        private synchronized boolean moveTo(LoaderState newState) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void open(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            InputStream in = context.openFileInput(filename);
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                json = null;
                error = true;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist opened");
            }
            try {
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
                            t.getString("uri"), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    tracks.add(item);
                }
                synchronized (Playlist.class) {
                    Playlist list = new Playlist(json.optString("playlistId", null), json.optString("title", null), tracks);
                    list.folder = json.optString("folder", null);
                    list.ownerClass = json.optString("ownerClass", null);
                    list.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                    list.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                    list.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                    list.setCurrentIndex(json.optInt("currentIndex", 0));
                    playlist = list;
                }
                moveTo(LoaderState.LOADED);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.SAVING)) {
                throw new IOException("Cancelled");
            }
            String text;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("playlistId", playlist.playlistId)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("ownerClass", playlist.ownerClass)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null)
                        .put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null)
                        .put("currentIndex", playlist.currentIndex).put("tracks", array).toString();
            } catch (JSONException e) {
                throw new IOException("Playlist not writable", e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            moveTo(LoaderState.SAVED);
        }
    }
}
