/*
 * A Playlist cannot be changed once built. PlaylistStore holds it as a JSONObject: load reads a
 * file into it and records the file's modification time, save writes it back, and the store
 * constructor of Playlist reads its fields with opt getters, so missing keys become empty strings
 * or 0. PlaylistExpander gathers the header fields and tracks, and build then makes the Playlist.
 * Both helpers keep a volatile state that starts IDLE and goes to RUNNING and then to a final
 * value.
 */
package com.cyritix.top60simpleringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
* A playlist of audio tracks. PlaylistStore saves it as JSON in a file of the app's files and loads
* it back; PlaylistExpander builds a new playlist from the app's track arrays.
*/
public class Playlist {
    final String id;
    final int version;
    final String title;
    final String description;
    final String imageUrl;
    final String tracksUrl;
    final List<Track> tracks;

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, int version, String title, String description, String imageUrl, String tracksUrl, List<Track> tracks) {
        this.id = id;
        this.version = version;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.tracksUrl = tracksUrl;
        // The list is copied and then wrapped, so later changes to an expander's list never reach
        // a built playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist that the store has loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        // The store must have data: after the no-argument constructor without a successful load,
        // data is null and these calls throw NullPointerException.
        this(store.data.optString("id"), store.data.optInt("version"), store.data.optString("title"),
                store.data.optString("description"), store.data.optString("imageUrl"),
                store.data.optString("tracksUrl"), readTracks(store.data.optJSONArray("tracks")));
    }

    private static List<Track> readTracks(JSONArray array) {
        List<Track> result = new ArrayList<>();
        // A missing tracks array gives an empty list. Each entry must be a JSON object, since
        // optJSONObject returns null otherwise and the next line dereferences it.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            result.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
        return result;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        // The keys match those the store constructor reads, so a save followed by a load keeps
        // every field.
        return new JSONObject().put("id", id).put("version", version).put("title", title)
                .put("description", description).put("imageUrl", imageUrl).put("tracksUrl", tracksUrl)
                .put("tracks", array);
    }

    static final class PlaylistStore {
        enum State { IDLE, RUNNING, FINISHED, CANCELLED, FAILED }

        volatile State state = State.IDLE;
        /**
         * When the loaded file was saved, in milliseconds.
         */
        long timestamp;
        private JSONObject data;

        PlaylistStore() {
        }

        /**
         * If conversion fails, data stays null and the state is FAILED, so a later save throws "No
         * playlist to save".
         */
        PlaylistStore(Playlist playlist) {
            try {
                data = playlist.toJson();
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file of the app's files; a missing file throws FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                // File.lastModified gives 0 when the file's time cannot be read.
                timestamp = context.getFileStreamPath(filename).lastModified();
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                finish();
            } catch (IOException | JSONException e) {
                fail();
                // JSON errors are wrapped so callers catch only IOException. FileNotFoundException
                // from openFileInput passes through unwrapped, so a missing file can be told apart
                // from a bad one.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            if (data == null)
                throw new IOException("No playlist to save");
            state = State.RUNNING;
            // MODE_PRIVATE replaces the contents of any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        private void finish() {
            // Only a running task moves on, so a state set elsewhere in the meantime is kept.
            if (state == State.RUNNING)
                state = State.FINISHED;
        }

        private void fail() {
            if (state == State.RUNNING)
                state = State.FAILED;
        }
    }

    static final class PlaylistExpander {
        enum State { IDLE, RUNNING, FINISHED, CANCELLED }

        volatile State state = State.IDLE;
        String title;
        String description;
        String imageUrl;
        String tracksUrl;
        private final String id;
        private final int version;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, int version) {
            this.id = id;
            this.version = version;
        }

        /**
         * Adds a track for each file; the other arrays give its title, description and type, and
         * a missing entry is empty.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled or finished expander is not set back to RUNNING.
            if (state == State.IDLE)
                state = State.RUNNING;
            // The loop stops once cancelled, and tracks added before that stay. For example, three
            // files with a one-entry titles array get the titles t0, "" and "".
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // A null or short array gives an empty string rather than an exception, but files
            // itself must not be null.
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * The new playlist, or null once cancelled.
         */
        Playlist build() {
            // Callers must handle a null result after a cancel.
            if (isCancelled())
                return null;
            state = State.FINISHED;
            // The header fields are read as they stand at build time, so unset ones stay null,
            // unlike in a loaded playlist, where missing fields are empty strings.
            return new Playlist(id, version, title, description, imageUrl, tracksUrl, tracks);
        }

        void cancel() {
            // This may be called at any time; a running addTracks loop stops at its next step.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
