/*
 * Tests of the playlist manager service, driven by handing intents straight to one created service
 * instance and waiting for the local broadcast that answers each of them. Every test starts from a
 * cleared broadcast manager, a fresh listener for the manager's five broadcast actions and no
 * current playlist, so a static playlist from an earlier test cannot leak in. The tests cover
 * saving and loading back, the failure statuses of a load, saving without a playlist or name,
 * expanding from resource arrays, cancelling, and the helpers that read the stored status
 * preference.
 */
package com.cyritix.top60simpleringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio46437_PlaylistManagerTest {
    /**
     * Actions and broadcasts are named under this prefix, and extras under EXTRA, which has no
     * Audio46437 segment, so each name must be built from the right one.
     */
    private static final String PREFIX = "com.cyritix.top60simpleringtones.Audio46437.PlaylistManager.";
    private static final String EXTRA = "com.cyritix.top60simpleringtones.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio46437_PlaylistManager service;
    private List<Intent> broadcasts;
    /**
     * Raised before every start so each onStartCommand call gets a new start id, as Android gives
     * one per start request.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Cleared before listening so the receiver registered next is the only one on a new
        // broadcast manager.
        AppHost.resetLocalBroadcasts();
        broadcasts = AppHost.listen(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED");
        // Created once per test; send and the cancel test pass intents straight to this instance
        // rather than through startService.
        service = Robolectric.buildService(Audio46437_PlaylistManager.class).create().get();
        // The current playlist is static state, so clearing it keeps a playlist set by another
        // test from being saved or expanded here.
        Audio46437_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the service with the intent and returns the broadcast that answers it. */
    private Intent send(Intent intent) throws Exception {
        // The count is taken first so the wait ends at the first broadcast after this start, and
        // that one is returned; if none comes within ten seconds, runUntil fails the test.
        int before = broadcasts.size();
        service.onStartCommand(intent, 0, ++startId);
        AppHost.runUntil(() -> broadcasts.size() > before);
        return broadcasts.get(before);
    }

    /**
     * An explicit intent for the service with the action under PREFIX; a null filename still puts
     * the FILENAME extra, with a null value.
     */
    private Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name, null, app, Audio46437_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private static Playlist playlist() {
        // A one-track playlist with id top60 and version 3, the values the round-trip test checks
        // after saving and loading.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("top60", 3);
        expander.title = "Top 60";
        return expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"first"}, new String[]{"audio"}).build();
    }

    /**
     * Points the four resource-id extras at the app's Audio46437 arrays; with saveAfterwards true,
     * a save broadcast follows the expand broadcast.
     */
    private Intent expand(boolean saveAfterwards, String filename) {
        return action("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio46437_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio46437_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio46437_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio46437_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveAfterwards);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Audio46437_PlaylistManager.setCurrentPlaylist(playlist());
        // Saving answers PLAYLIST_SAVED and leaves SAVED as the status read back from the app.
        Intent saved = send(action("SAVE", "list.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(LoadStatus.SAVED, Audio46437_PlaylistManager.readStatus(app));

        // Clearing the playlist before loading makes the checks below prove that the values came
        // from the file and not from memory.
        Audio46437_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = send(Audio46437_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("top60", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audio46437_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, current.version);
        assertEquals("Top 60", current.title);
        assertEquals("a.mp3", current.tracks.get(0).file);
        assertEquals("first", current.tracks.get(0).description);
        // The loaded playlist is also handed to the audio service as the very same object.
        assertSame(current, AudioService.getPlaylist());
        // After a successful load the stored status is FRESH rather than SAVED.
        assertEquals(LoadStatus.FRESH, Audio46437_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsMissingStaleDamagedAndUnnamedFiles() throws Exception {
        // A file that was never written answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Intent missing = send(Audio46437_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Audio46437_PlaylistManager.setCurrentPlaylist(playlist());
        send(action("SAVE", "old.json"));
        // Sets the saved file's modification time two days back, 2 × 86,400,000 ms, past the
        // one-day age that a plain LOAD allows.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86_400_000L));
        // without MAX_AGE a playlist may be one day old
        Intent stale = send(action("LOAD", "old.json"));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // The intent from createLoadIntent loads the same two-day-old file, so it is not held to
        // the one-day limit.
        Intent anyAge = send(Audio46437_PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", anyAge.getAction());

        // An empty file exists but holds no playlist, so the status is ERROR_LOADING and not
        // NOT_FOUND.
        app.openFileOutput("bad.json", 0).close();
        Intent damaged = send(action("LOAD", "bad.json"));
        assertEquals("ERROR_LOADING", damaged.getStringExtra(EXTRA + "STATUS"));

        // An empty filename answers with the generic ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, though the status is still ERROR_LOADING.
        Intent unnamed = send(action("LOAD", ""));
        assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistOrNameFails() throws Exception {
        // setUp cleared the current playlist, so this save has nothing to write.
        Intent noPlaylist = send(action("SAVE", "list.json"));
        assertEquals(PREFIX + "broadcast.ERROR", noPlaylist.getAction());
        assertEquals("ERROR_SAVING", noPlaylist.getStringExtra(EXTRA + "STATUS"));

        Audio46437_PlaylistManager.setCurrentPlaylist(playlist());
        // With a playlist but a null filename the save fails too, and the failure is also stored
        // as the status.
        Intent noName = send(action("SAVE", null));
        assertEquals("ERROR_SAVING", noName.getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.ERROR_SAVING, Audio46437_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandMakesANewPlaylistOfTheArraysAndSavesIt() throws Exception {
        Audio46437_PlaylistManager.setCurrentPlaylist(playlist());
        // Expanding with saving on answers first with PLAYLIST_EXPANDED, which carries the earlier
        // playlist's id.
        Intent expanded = send(expand(true, "expanded.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("top60", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The save comes after the expand answer, so the test waits again for a second broadcast,
        // PLAYLIST_SAVED.
        AppHost.runUntil(() -> broadcasts.size() == 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());

        // The title is kept from the earlier playlist, while the tracks come from the arrays: two
        // of them, replacing the single a.mp3 track.
        Playlist current = Audio46437_PlaylistManager.getCurrentPlaylist();
        assertEquals("Top 60", current.title);
        assertEquals(2, current.tracks.size());
        assertEquals("ringtone_02.mp3", current.tracks.get(1).file);
        assertEquals("Ringtone 2", current.tracks.get(1).title);
        assertSame(current, AudioService.getPlaylist());

        // Loading the expanded file back shows that the save wrote the new tracks.
        Audio46437_PlaylistManager.setCurrentPlaylist(null);
        send(Audio46437_PlaylistManager.createLoadIntent(app, "expanded.json"));
        assertEquals("Ringtone 2", Audio46437_PlaylistManager.getCurrentPlaylist().tracks.get(1).title);
    }

    @Test
    public void expandWithoutPlaylistFails() throws Exception {
        // With no current playlist an expand fails with ERROR_EXPANDING; no filename is needed
        // because saving is off.
        Intent error = send(expand(false, null));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheServiceAndLaterWorkReportsCancelled() throws Exception {
        Audio46437_PlaylistManager.setCurrentPlaylist(playlist());
        send(action("SAVE", "list.json"));
        // CANCEL is passed directly and no broadcast is awaited; the only check is that the
        // service stopped itself.
        service.onStartCommand(action("CANCEL", null), 0, ++startId);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Requests after a cancel are still answered, each with an ERROR broadcast carrying the
        // CANCELLED status for its kind of work.
        Intent load = send(Audio46437_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals(PREFIX + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        // The expand and the load are sent one after the other, so the last two broadcasts answer
        // them in that order.
        send(expand(false, null));
        send(Audio46437_PlaylistManager.createLoadIntent(app, "list.json"));
        int last = broadcasts.size() - 1;
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(last - 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", broadcasts.get(last).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusHelpersReadTheSavedStatus() {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, Audio46437_PlaylistManager.readStatus(app));
        // The status helpers read the key STATUS from this preferences file, so writing it here
        // sets the state without running the service.
        String prefs = "com.cyritix.top60simpleringtones.Audio46437.PlaylistManager";
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as expanding, loading and saving at once, while LOADING below counts
        // only as loading.
        assertTrue(Audio46437_PlaylistManager.isExpanding(app));
        assertTrue(Audio46437_PlaylistManager.isLoading(app));
        assertTrue(Audio46437_PlaylistManager.isSaving(app));
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue(Audio46437_PlaylistManager.isLoading(app));
        assertFalse(Audio46437_PlaylistManager.isSaving(app));
        assertFalse(Audio46437_PlaylistManager.isExpanding(app));
    }
}
