/*
 * Keeps an in-memory map of downloaded audio files, keyed by source URI, and drives separate
 * services that download files and load, save or update named cache files. It reacts to their
 * local broadcasts by updating item status and sending its own AudioCache broadcasts to the rest
 * of the app. A static registry holds maps by cache name, so the loader, saver and this service
 * can exchange them. loadingName and pendingSaveName block a repeat start of the same load or
 * save, and a queued load starts once the pending save ends. A count of open download requests
 * keeps the service in the foreground, and when the count drops to zero the current map is saved
 * if it changed. onCreate must run before any request is handled, because it creates the broadcast
 * manager and registers every receiver.
 */
package com.cyritix.top60simpleringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
* A service that manages the application's cache of downloaded audio files.
*/
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry shared by every instance and keyed by cache name. It is created on the first
     * registerCacheMap call, and getCacheMap returns null until then. A ConcurrentHashMap allows
     * reads and writes from different threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose contents are in cacheMap, empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no name is given. Each download is tagged
     * with it, so the receivers can tell whether a result belongs to the current cache.
     */
    String currentCacheName = "";
    /**
     * Name of the load in flight. loadCache refuses to start the same name again while it is set.
     * The loader receiver clears it on LOADED, CANCELLED, ERROR and FILE_NOT_FOUND, and it stays
     * null until onCreate sets it to empty.
     */
    private String loadingName;
    /**
     * Name of the save in flight. startSaver skips a second save of the same name, and the saver
     * receiver acts only on results that carry this name.
     */
    private String pendingSaveName;
    /**
     * Load that waits for the pending save. Any save outcome starts it and then clears it.
     */
    private String queuedLoadName = "";
    /**
     * URIs whose downloads this instance is waiting on. The set is set back to null whenever it
     * becomes empty, so every reader has to accept null, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver is non-null only while it is registered with localBroadcastManager. onCreate
     * creates and registers them, and onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so none of
     * them leave the app's process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Optional second listener that gets each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Time in milliseconds of the last SAVED result received for the pending save name.
     */
    private long lastSaveTime;
    /**
     * Time in milliseconds of the last status change or the last accepted load. With a change at
     * 1000 and a save at 900, hasUnsavedChanges returns true.
     */
    private long lastChangeTime;
    private int activeDownloads;
    /**
     * Built once, the first time a notification is needed, then reused. Progress updates change
     * the text and progress on this same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
    * Moves the service to the foreground with the given download notification.
    */
    private void showForegroundNotification(Notification notification) {
        // Every download request that gets past the duplicate check adds one to this count. Each
        // DOWNLOADED, CANCELLED or ERROR outcome that belongs to this instance takes one off, as
        // does a request that starts no download, and the service leaves the foreground only when
        // the count reaches zero.
        ++this.activeDownloads;
        // Because the same notification id is used each time, repeated calls replace the shown
        // notification rather than adding another one.
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
    * Takes back the count of a download request that started no download.
    */
    private void releaseForegroundNotification() {
        // Takes one off the count but never lets it go below zero. A count of 1 drops to 0 and
        // removes the notification, and a count that is already 0 stays at 0.
        this.activeDownloads -= this.activeDownloads > 0 ? 1 : 0;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            // Passing true removes the download notification along with the foreground state.
            this.stopForeground(true);
        }
    }

    /**
     * Used as the first constructor argument of every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to every map this service adopts. It turns the map's delete results into a DELETED
     * broadcast, or into an ERROR broadcast that carries the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String fullPath, boolean success) {
            if (!success) {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, fullPath));
            } else {
                AudioCacheService.this.broadcastDeleted(key, fullPath);
            }
        }
    };
    /**
     * This initializer runs after deleteListener is assigned, because fields are initialized in
     * declaration order. Moving this field above the listener would pass null. onCreate then
     * attaches the status listener, or replaces the map if it is null or the EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
    /**
     * Attached to every map this service adopts. Each status change records the time, which marks
     * the cache as changed for hasUnsavedChanges, and then sends a STATUS_CHANGE broadcast with
     * the status name and the item key.
     */
    private AudioCacheApi.StatusListener broadcastStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.cyritix.top60simpleringtones.extra.STATUS", status.name());
            intent.putExtra("com.cyritix.top60simpleringtones.extra.FILE", fileName);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Ignores a null or empty name. A null map removes that name's entry, which is how a map is
     * dropped from the registry.
     */
    public static void registerCacheMap(String name, AudioCacheMap cacheMap) {
        if (name != null && name.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }

            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(name, cacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound stores in this service's private preferences. An empty name
     * returns false, and cacheName must not be null because its length is read first.
     */
    static boolean isNotFound(Context context, String cacheName) {
        boolean notFound = false;
        if (cacheName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + cacheName, false);
            }
        }
        return notFound;
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name that is already being saved.
     * The map is put in the static registry under the name before the saver starts, because the
     * saver's intent carries only the name. ContextCompat starts it as a foreground service on
     * Android O and later.
     */
    private void startSaver(String name, AudioCacheMap cacheMap) {
        if (name != null && name.length() > 0 && cacheMap != null && !name.equals(this.pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(name, cacheMap);
            intent.putExtra("com.cyritix.top60simpleringtones.extra.FILENAME", name);
            pendingSaveName = name;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles results from the cache saver service. A result is used only when its name matches
     * pendingSaveName. On every outcome it clears the pending name first, so a later save is not
     * blocked, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyritix.top60simpleringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheName = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FILENAME");
                if (cacheName != null && cacheName.equals(pendingSaveName)) {
                    // Recording the save time makes hasUnsavedChanges false until the next status
                    // change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.cyritix.top60simpleringtones.extra.FILENAME", cacheName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load is started, so a save triggered later is not
                    // taken for a duplicate.
                    pendingSaveName = "";
                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        // loadCache clears queuedLoadName itself when the names match; the line
                        // below also clears it when loadCache skipped the start because that name
                        // was already loading.
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            } else if ("com.cyritix.top60simpleringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FILENAME");
                if (cacheName != null && cacheName.equals(pendingSaveName)) {
                    AudioCacheService.this.broadcastCancelled(cacheName);
                    pendingSaveName = "";
                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            } else if ("com.cyritix.top60simpleringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FILENAME");
                if (cacheName != null && cacheName.equals(pendingSaveName)) {
                    // A failed save is reported as the generic error with an empty FILE extra,
                    // which carries no cache name.
                    AudioCacheService.this.broadcastError();
                    pendingSaveName = "";
                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String name) {
        return name != null && name.length() > 0 && AudioCacheService.cacheMaps != null ? AudioCacheService.cacheMaps.get(name) : null;
    }

    /**
     * Stores a "notfound_" flag for the name in private preferences; apply writes it to disk
     * asynchronously. A null or empty name stores nothing.
     */
    private static void markNotFound(Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentCacheName, so nothing is written while that name is still empty, because
     * startSaver ignores empty names.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentCacheName, this.cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Sets up everything the request paths depend on: the broadcast manager, the notification
        // channel, the map's listeners and all four receivers.
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the
        // channel id given to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Ensures there is a real map to work with, replacing a null map or the shared EMPTY map
        // with a new one.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
        }

        this.cacheMap.statusListener = this.broadcastStatusListener;
        // The null checks keep each receiver from being registered twice if onCreate runs again on
        // the same instance.
        if (this.downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.cyritix.top60simpleringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyritix.top60simpleringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyritix.top60simpleringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyritix.top60simpleringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyritix.top60simpleringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyritix.top60simpleringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyritix.top60simpleringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyritix.top60simpleringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // No save is pending at start, so the first save of any name is allowed to go
                // ahead.
                this.pendingSaveName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyritix.top60simpleringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyritix.top60simpleringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyritix.top60simpleringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyritix.top60simpleringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // No load is in flight at start.
                this.loadingName = "";
            }
        }
        if (this.updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.cyritix.top60simpleringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyritix.top60simpleringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyritix.top60simpleringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered before the final save. As a result, this instance never sees
     * the outcome of that save, and pendingSaveName has already been cleared.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // startSaver registers the map in the static registry. That keeps the map reachable for
        // the saver after the cacheMap field is set to null below.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // Detaches the listeners, because the map may live on in the registry and must not
            // call back into a destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must be non-null, because the action is compared directly. START
     * only makes sure the service is running. Every path returns START_NOT_STICKY, so the system
     * does not restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cyritix.top60simpleringtones.AudioCache.action.START")) {return Service.START_NOT_STICKY;}
        if (action.equals("com.cyritix.top60simpleringtones.AudioCache.action.SAVE_CACHE")) {
            String cacheName = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FILENAME");
            // A request without a name works on the current cache, if there is one.
            if ((cacheName == null || cacheName.length() == 0)
             && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                cacheName = this.currentCacheName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change has come after the
            // last recorded save. Without it, the save always runs.
            if (!intent.getBooleanExtra("com.cyritix.top60simpleringtones.extra.ONLY_IF_CHANGED", false)
                    || this.hasUnsavedChanges()) {
                this.saveCache(cacheName);
            }
        } else if (action.equals("com.cyritix.top60simpleringtones.AudioCache.action.LOAD_CACHE")) {
            String cacheName = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FILENAME");
            if ((cacheName == null || cacheName.length() == 0)
             && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                cacheName = this.currentCacheName;
            }
            this.loadCache(cacheName);

        } else if (action.equals("com.cyritix.top60simpleringtones.AudioCache.action.SET_ITEM")) {
            // This action is accepted but does nothing.

        } else if (action.equals("com.cyritix.top60simpleringtones.AudioCache.action.DOWNLOAD")) {
            // Passes the source URI, the overwrite and autoplay flags, and an optional
            // PendingIntent to send once the file is downloaded.
            this.queueDownload(intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FROM_URI"), intent.getBooleanExtra("com.cyritix.top60simpleringtones.extra.OVERWRITE", false), intent.getBooleanExtra("com.cyritix.top60simpleringtones.extra.AUTOPLAY", false), intent.getParcelableExtra("com.cyritix.top60simpleringtones.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.cyritix.top60simpleringtones.AudioCache.action.DELETE")) {
            // The FROM_URI extra is the item key, and the result is reported through the DELETED
            // or ERROR broadcasts.
            this.deleteCache(intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name. The same guards as startSaver apply.
     */
    final void saveCache(String cacheName) {
        this.startSaver(cacheName, this.cacheMap);
    }

    /**
     * Ignores a null or empty name, or one that is already loading. The loader is started with
     * startService, not as a foreground service. Its result arrives through
     * AudioCacheLoaderReceiver, which clears loadingName.
     */
    final void loadCache(String cacheName) {
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(this.loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyritix.top60simpleringtones.extra.FILENAME", cacheName);
            loadingName = cacheName;
            this.startService(intent);
            if (cacheName.equals(this.queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * If no map is registered under the new name, a new empty map is made current, registered, and
     * a load of that name is requested. When called from the loader receiver, loadingName still
     * equals that name, so loadCache does nothing. Otherwise the registered map adopts this
     * service's listeners, optionally takes in the old map's entries through mergeFrom, and
     * becomes the current map.
     */
    final void switchCache(String newCacheName, boolean mergeOldWithNew) {
        AudioCacheMap newCacheFileMap = AudioCacheService.getCacheMap(newCacheName);
        if (newCacheFileMap == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
            this.cacheMap.statusListener = this.broadcastStatusListener;
            AudioCacheService.registerCacheMap(newCacheName, this.cacheMap);
            this.loadCache(newCacheName);
        } else {
            newCacheFileMap.deleteListener = this.deleteListener;
            newCacheFileMap.statusListener = this.broadcastStatusListener;
            // Merging a map into itself is skipped, and so is merging when there is no old map.
            if (mergeOldWithNew && this.cacheMap != null && newCacheFileMap != this.cacheMap) {
                newCacheFileMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = newCacheFileMap;
        }
        this.currentCacheName = newCacheName;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true if you want onRebind called on next bind
        return true;
    }

    /**
     * A change is unsaved if it came after the last save. Both times start at 0, so a fresh
     * instance has nothing to save until its first change.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The builder shows the downloading title and the system download icon. setOnlyAlertOnce keeps
     * the frequent progress updates from alerting again, and setOngoing keeps the user from
     * dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Creates the set when needed. Adding a key that is already in the set leaves it unchanged.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Starts a download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadDefault(String url) {
        return this.queueDownload(url, false, false, null);
    }

    /**
     * Returns true if the URI is already pending (counted only once), if the file is already
     * cached and present on disk, or if a download was started. It returns false for a null map, a
     * null or empty URI, or no network connection. Each started download stays counted until a
     * download or updater result for it takes the count back off.
     */
    public final boolean queueDownload(final String fullUri, boolean overwrite, boolean setAsAutoplayRingtone, PendingIntent intent) {
        if (this.isPendingDownload(fullUri)) {
            return true;
        }
        // The notification is shown and counted before the URI and connectivity are checked, and
        // taken back when no download starts.
        this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        if (this.cacheMap != null && fullUri != null && fullUri.length() > 0) {
            // An entry is reused only if its file still exists. A stale entry whose file is gone
            // is downloaded again.
            if (!overwrite && this.cacheMap.containsItem(fullUri)) {
                String path = this.cacheMap.getItemPath(fullUri);
                if (new File(path).exists()) {
                    // The item is marked READY and ALREADY_IN_CACHE is broadcast. No download
                    // starts, so the count is taken back.
                    this.cacheMap.setStatus(fullUri, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(fullUri, path);
                    this.releaseForegroundNotification();
                    return true;
                }
            }
            if (NetworkChecker.isConnected()) {
                // The item is marked QUEUED first, which counts as a change and is broadcast to
                // listeners.
                this.cacheMap.setStatus(fullUri, CacheItem.Status.QUEUED);
                new File(this.cacheMap.getCacheDirectory()).mkdirs();
                // A new path is assigned to the item and stored in the map, and TO_PATH below is
                // read back from the map.
                String fullPath = this.cacheMap.getNewPath(fullUri);
                this.cacheMap.setPath(fullUri, fullPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.cyritix.top60simpleringtones.extra.FROM_URI", fullUri);
                downloadIntent.putExtra("com.cyritix.top60simpleringtones.extra.TO_PATH", this.cacheMap.getItemPath(fullUri));
                downloadIntent.putExtra("com.cyritix.top60simpleringtones.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.cyritix.top60simpleringtones.extra.AUTOPLAY", setAsAutoplayRingtone);
                // This tag tells the receivers whether the result belongs to the cache that was
                // current when the download was requested.
                downloadIntent.putExtra("com.cyritix.top60simpleringtones.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                downloadIntent.putExtra("com.cyritix.top60simpleringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloadIntent.putExtra("com.cyritix.top60simpleringtones.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether an existing cache entry is reused above.
                downloadIntent.putExtra("com.cyritix.top60simpleringtones.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable to the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.cyritix.top60simpleringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(downloadIntent);
                // The URI is recorded as pending, so a repeat request returns early without being
                // counted twice.
                this.addPendingDownload(fullUri);
                return true;
            }
        }
        this.releaseForegroundNotification();
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getCacheDirectory() : "";
    }

    /**
     * Returns false with no map, a null or empty key, no network connection, or a key the map does
     * not contain. Otherwise it returns true, even when the item has an empty path and nothing is
     * changed. A file on disk is deleted asynchronously; if there is no file, the item is reset at
     * once.
     */
    public final boolean deleteCache(final String key) {
        if (this.cacheMap == null || key == null || key.length() <= 0 || !NetworkChecker.isConnected()
                || !this.cacheMap.containsItem(key)) {
            return false;
        } else {
            final String path = this.cacheMap.getItemPath(key);
            // The map is captured here, so the callback updates the map that held the item even if
            // cacheMap is switched before the delete finishes.
            final AudioCacheMap map = this.cacheMap;
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                // After a successful delete the entry, in the map that held it
                                // when the delete began, is kept but no longer retained, and its
                                // status goes back to READY.
                                map.setRetained(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // With no file left to delete, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    this.cacheMap.setRetained(key, false);
                    this.cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
    }

    /**
     * Each of these accessors forwards to the current map and does nothing when it is null.
     */
    public final void setItemProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    public final void setItemRetained(String key, boolean retained) {
        if (this.cacheMap != null) {
            this.cacheMap.setRetained(key, retained);
        }
    }

    /**
     * Without a map, the item getters return CacheItem.empty(), false, or an empty string rather
     * than null.
     */
    public final CacheItem getCacheItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return this.cacheMap != null ? this.cacheMap.hasItem(key) : false;
    }

    public final boolean containsItem(String key) {
        return this.cacheMap != null ? this.cacheMap.containsItem(key) : false;
    }

    public final String getItemPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getItemPath(key) : "";
    }

    public final String getItemName(String key) {
        return this.cacheMap != null ? this.cacheMap.getItemName(key) : "";
    }

    /**
     * Handles FileDownloader broadcasts. A result acts on the current map if it is tagged with the
     * current cache name, or if the current map already has the key. A download tagged with
     * another cache name is also passed on to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String action;
            boolean isCurrentCache;
            String errorMessage;
            long bytesDownloaded;
            Notification progressNotification;
            long bytesTotal;
            String fullDownloadPath;
            boolean decrementCount;
            String downloadCacheName;

            action = intent.getAction();
            downloadCacheName = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.AUDIO_CACHE_FILENAME");
            // A null tag counts as another cache, and so does a download requested before the
            // current cache was switched.
            if (downloadCacheName != null && downloadCacheName.equals(currentCacheName)) {
                isCurrentCache = true;
            } else {
                isCurrentCache = false;
            }

            // Marks the item DOWNLOADING and records the key as pending, so the later outcome for
            // it takes the count back off. It then re-broadcasts with the target path.
            if ("com.cyritix.top60simpleringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(key))) {
                    fullDownloadPath = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.cyritix.top60simpleringtones.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.cyritix.top60simpleringtones.extra.TO_PATH", fullDownloadPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.cyritix.top60simpleringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FROM_URI");
                if (key != null && key.length() > 0
                 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(key))) {
                    fullDownloadPath = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.TO_PATH");
                    // A finished download is retained and marked DOWNLOADED. Both are status
                    // changes, which makes the cache unsaved.
                    AudioCacheService.this.cacheMap.setRetained(key, true);
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // The PendingIntent is sent only if autoplay was requested. A cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.cyritix.top60simpleringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.top60simpleringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Decided before the key is removed from the pending set below, because
                    // removing it first would make isPendingDownload return false.
                    decrementCount = isCurrentCache || isPendingDownload(key);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, fullDownloadPath);
                    if (decrementCount) {
                        // When the last open download ends, the changed map is saved first and
                        // then the service leaves the foreground.
                        AudioCacheService.this.activeDownloads -= activeDownloads > 0 ? 1 : 0;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // A download for another cache file is recorded in that file by the updater service.
                if (!isCurrentCache) {
                    fullDownloadPath = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.TO_PATH");
                    // Sent to the updater only when the cache name, key and path are all
                    // non-empty.
                    if (downloadCacheName != null && !downloadCacheName.isEmpty() && key != null && !key.isEmpty() && fullDownloadPath != null && !fullDownloadPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.cyritix.top60simpleringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied, so the AUTOPLAY flag and
                            // PendingIntent travel through the updater and come back on its SAVED
                            // broadcast.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.cyritix.top60simpleringtones.extra.AUDIO_CACHE_FILENAME", downloadCacheName);
                        updaterIntent.putExtra("com.cyritix.top60simpleringtones.extra.KEY", key);
                        updaterIntent.putExtra("com.cyritix.top60simpleringtones.extra.PATH", fullDownloadPath);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.cyritix.top60simpleringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the foreground notification with the file name and byte progress. Item
                // status and the count are left untouched.
                key = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FROM_URI");
                if (key != null && key.length() > 0
                 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(key))) {
                    bytesDownloaded = intent.getLongExtra("com.cyritix.top60simpleringtones.extra.PROGRESS_BYTES", 0);
                    bytesTotal = intent.getLongExtra("com.cyritix.top60simpleringtones.extra.TOTAL_BYTES", 0);
                    fullDownloadPath = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.TO_PATH");
                    if (fullDownloadPath != null) {
                        // Keeps only the part after the last '/' or, failing that, the last '\\'.
                        // For example, "/data/cache/a1.mp3" becomes "a1.mp3", and a path with
                        // neither separator is shown unchanged.
                        int lastSlash = fullDownloadPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = fullDownloadPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            fullDownloadPath = fullDownloadPath.substring(lastSlash + 1);
                        }
                    } else {
                        fullDownloadPath = "";
                    }
                    // Byte counts are cast to int for setProgress, and a missing extra reads as 0.
                    progressNotification = AudioCacheService.this.getNotificationBuilder().setContentText(fullDownloadPath).setProgress((int) bytesTotal, (int) bytesDownloaded, false).build();
                    // Reusing the id of the foreground notification updates it in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            } else if ("com.cyritix.top60simpleringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the item CANCELLED. The count is reduced only for a current-cache or
                // pending download, the same rule used for DOWNLOADED.
                key = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FROM_URI");
                if (key != null && key.length() > 0
                 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads -= activeDownloads > 0 ? 1 : 0;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyritix.top60simpleringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                // Marks the item ERROR. A message from the downloader goes out in the FILE extra
                // of the ERROR broadcast; without one, the generic error with an empty FILE is
                // sent.
                key = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    errorMessage = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.cyritix.top60simpleringtones.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Takes the count off by the same rule as the cancelled branch, saving the map
                    // and leaving the foreground when it reaches zero.
                    if (isCurrentCache || isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads -= activeDownloads > 0 ? 1 : 0;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records a download into another cache file.
     * The count is taken off only for keys this instance still holds as pending. SAVED broadcasts
     * DOWNLOADED for any non-empty key, pending or not.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyritix.top60simpleringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.PATH");
                    // Sends the autoplay PendingIntent that was copied through from the
                    // downloader's extras, if autoplay was requested. A cancelled PendingIntent is
                    // ignored.
                    if (intent.getBooleanExtra("com.cyritix.top60simpleringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.top60simpleringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads -= activeDownloads > 0 ? 1 : 0;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cyritix.top60simpleringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.KEY");
                // A cancelled or failed update only releases the pending key and its count. No
                // AudioCache broadcast is sent.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads -= activeDownloads > 0 ? 1 : 0;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.cyritix.top60simpleringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads -= activeDownloads > 0 ? 1 : 0;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each broadcast helper sends a local broadcast in the DEFAULT category, with the key in
     * FROM_URI and the path in TO_PATH, or with the cache name in FILENAME.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyritix.top60simpleringtones.extra.FROM_URI", key);
        intent.putExtra("com.cyritix.top60simpleringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyritix.top60simpleringtones.extra.FROM_URI", key);
        intent.putExtra("com.cyritix.top60simpleringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyritix.top60simpleringtones.extra.FROM_URI", key);
        intent.putExtra("com.cyritix.top60simpleringtones.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyritix.top60simpleringtones.extra.FILENAME", cacheName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyritix.top60simpleringtones.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used for failed saves and loads and for download
     * errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyritix.top60simpleringtones.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key in FILE and the text in ERROR_MESSAGE. The download-error path puts its
     * message in FILE instead.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.top60simpleringtones.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyritix.top60simpleringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyritix.top60simpleringtones.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader results. A normal load is accepted only for the name in loadingName and is
     * switched in with merging. A MERGE_AND_DELETE load folds another cache file into the current
     * one and does not touch loadingName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyritix.top60simpleringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    if (intent.getBooleanExtra("com.cyritix.top60simpleringtones.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file.
                        boolean merged = false;
                        String oldCachePath;
                        // Example: with "A" current and a loaded "B" registered, B adopts the
                        // listeners and takes in A's entries. B then becomes the current map and
                        // is registered under "A". B's file is deleted, B is flagged not-found and
                        // removed from the registry. A name equal to the current one, or with no
                        // registered map, is ignored.
                        if (cacheName.length() > 0 && !cacheName.equals(currentCacheName)) {
                            File oldCacheFile;
                            AudioCacheMap oldCacheMap = AudioCacheService.getCacheMap(cacheName);
                            if (oldCacheMap != null) {
                                oldCacheMap.deleteListener = deleteListener;
                                oldCacheMap.statusListener = broadcastStatusListener;
                                if (oldCacheMap != cacheMap && cacheMap != null) {
                                    oldCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = oldCacheMap;
                                AudioCacheService.registerCacheMap(currentCacheName, cacheMap);
                                oldCacheFile = AudioCacheService.this.getFileStreamPath(cacheName);
                                oldCachePath = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    }).execute(oldCachePath);
                                }
                                markNotFound(AudioCacheService.this, cacheName);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(cacheName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Counting the merge as a change makes the merged map unsaved, so it
                            // is written under the current name at the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                        }
                    } else if (cacheName.equals(loadingName)) {
                        switchCache(cacheName, true);
                        if (cacheName.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        // A load is treated as a change, so the switched-in map is saved again on
                        // the next save or when the last download ends.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheName);
                        loadingName = "";
                    }
                }
            } else if ("com.cyritix.top60simpleringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FILENAME");
                if (cacheName != null && cacheName.equals(loadingName)) {
                    broadcastCancelled(cacheName);
                    loadingName = "";
                }
            } else if ("com.cyritix.top60simpleringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FILENAME");
                // When merging, a missing file is only flagged as not found. No error is broadcast
                // and loadingName is left as it is.
                if (intent.getBooleanExtra("com.cyritix.top60simpleringtones.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheName);
                } else if (cacheName != null && cacheName.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            } else if ("com.cyritix.top60simpleringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.cyritix.top60simpleringtones.extra.FILENAME");
                // A loader error during a merge is not reported. Otherwise only the load in flight
                // is reported and cleared.
                if (!intent.getBooleanExtra("com.cyritix.top60simpleringtones.extra.MERGE_AND_DELETE", false)
                 && cacheName != null && cacheName.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }
}
