/*
 * Runs playlist load, expand and save requests one at a time on a background service, driven by
 * action intents, and reports each outcome through in-app local broadcasts. Each step records a
 * LoadStatus both in memory and in a private preferences file, so the static isLoading, isSaving
 * and isExpanding checks can read progress without a service instance. A loaded or expanded
 * playlist becomes the shared static current playlist, which later expand and save requests work
 * from. A cancel intent is acted on as it arrives, before queued work, by flagging the service and
 * cancelling any active store or expander.
 */
package com.cyritix.top60simpleringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46437_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names, while EXTRA_PREFIX is used for intent extra keys and
     * PREFS_NAME names the preferences file that holds the status.
     */
    private static final String PREFIX = "com.cyritix.top60simpleringtones.Audio46437.PlaylistManager.";
    private static final String PREFS_NAME = "com.cyritix.top60simpleringtones.Audio46437.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.cyritix.top60simpleringtones.PlaylistManager.";

    private static final String KEY_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String KEY_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String KEY_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String KEY_PLAYLIST_IDENTIFIER = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String KEY_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Key of the persisted status inside the PREFS_NAME preferences file, stored as the enum
     * constant's name.
     */
    private static final String KEY_STATUS_CODE = "STATUS";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Static, so it outlives one service instance: load and expand set it, and expand and save
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read and change them on the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;

    /**
     * In-memory copy of the last status, put into broadcast extras as its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio46437_PlaylistManager() {
        // Names the worker thread that IntentService uses for onHandleIntent.
        super("Audio46437_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio46437_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent is never STALE.
        intent.putExtra(KEY_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the store finished without being cancelled or failing and the
     * data is recent enough. Otherwise it returns null and leaves the reason in status. The time
     * is taken before store.load, so load time isn't counted in the age. Example: with a max age
     * of one day (86,400,000 ms) and a stored timestamp two days old, age is 172,800,000, so the
     * status is STALE and the result is null. A timestamp in the future gives a negative age and
     * is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled or FAILED store returns null without touching status, so a failure
                // that throws nothing leaves the status at LOADING from the caller.
                if (!store.isCancelled() && store.state != Playlist.PlaylistStore.State.FAILED) {
                    long age = currentTime - store.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        result = new Playlist(store, this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told before the caller stores the playlist as current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, so a
                // missing file gets its own NOT_FOUND status.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance is
     * running, and it gives UNKNOWN when nothing was ever stored. LoadStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS_CODE)) {
            result = LoadStatus.valueOf(settings.getString(KEY_STATUS_CODE, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        LoadStatus status = readStatus(context);
        if (status == LoadStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        LoadStatus status = readStatus(context);
        // EXPANDING counts as loading here, and as saving in isSaving, so either check reports an
        // expansion in progress.
        if (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        LoadStatus status = readStatus(context);
        if (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * saveFailed starts true and is cleared only after store.save returns without an exception. So
     * a null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast,
     * and a null filename is then left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveFailed = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            try {
                if (store != null) {
                    store.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saveFailed = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saveFailed) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the preferences copy stay equal.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS_CODE, status);
    }

    private void broadcastError(String filename, String playlistIdentifier) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call is what receivers get, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(KEY_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(KEY_FILENAME, filename);
        }
        if (playlistIdentifier != null) {
            intent.putExtra(KEY_PLAYLIST_IDENTIFIER, playlistIdentifier);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, LoadStatus value) {
        // The status lives in its own private preferences file under KEY_STATUS_CODE.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this LocalBroadcastManager, so only receivers in the same
        // app process get them.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone so an in-progress save can finish. Otherwise an
        // idle or running store or expander is cancelled when the service is destroyed, for
        // example after the stopSelf in onStartCommand.
        if (status != LoadStatus.SAVING
                && store != null
                && (store.state == Playlist.PlaylistStore.State.IDLE
                    || store.state == Playlist.PlaylistStore.State.RUNNING)) {
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.State.IDLE
                || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                // An intent without a max-age extra gets a one-day limit, while createLoadIntent
                // sends 0 to turn the limit off.
                long maxAgeInMillis = intent.getLongExtra(KEY_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // A cancel takes priority: even a playlist that finished loading is dropped
                    // and reported as CANCELLED_LOADING.
                    if (cancelRequested
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled()) ) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast so receivers calling
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        playlistLoadedIntent.putExtra(KEY_FILENAME, filename);
                        playlistLoadedIntent.putExtra(KEY_PLAYLIST_IDENTIFIER, playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the store failed without throwing.
                        playlistNotLoadedIntent.putExtra(KEY_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(KEY_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist from an earlier load or expand, and fails at
                // once with ERROR_EXPANDING when there is none.
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistIdentifier = null;
                if (playlist != null) {
                    playlistIdentifier = playlist.id;
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdentifier);
                    return;
                }
                // Each missing resource-id extra defaults to 0, which getStringArray cannot
                // resolve, so all four ids must be sent.
                int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(KEY_FILENAME);
                // An empty filename turns saving off. A null filename leaves the choice to the
                // flag, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterwards = !"".equals(filename)
                        && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);

                Playlist evolvedPlaylist = null;
                if (cancelRequested) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id, version and
                        // metadata, then adds the four resource arrays as tracks before build.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.version);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.tracksUrl = playlist.tracksUrl;
                            evolvedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The cancel check comes after build, so a cancel that arrives during expansion
                // drops the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdentifier);
                } else {
                    if (evolvedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces the current
                        // one and is broadcast.
                        AudioService.onPlaylistExpanded(evolvedPlaylist);
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(evolvedPlaylist);
                        playlistExpandedIntent.putExtra(KEY_PLAYLIST_IDENTIFIER, evolvedPlaylist.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                        if (saveAfterwards) {
                            // Saving runs on the same worker thread after the expanded broadcast,
                            // moving the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(evolvedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // A null current playlist here ends in ERROR_SAVING through savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(KEY_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running. cancelRequested then stays set for the rest of this instance,
        // and the cancel intent itself still reaches onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
