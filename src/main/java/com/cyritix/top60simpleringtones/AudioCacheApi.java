/*
 * Declares lookups and per-key setters of cache items, download and delete requests, and a
 * listener for status changes; what each call does comes from the class that implements it.
 */
package com.cyritix.top60simpleringtones;

import android.app.PendingIntent;

/*
* What the audio cache service offers its bound clients.
*/
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this after each status change, passing the item's key as the first
     * argument.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    boolean downloadDefault(String url);

    boolean queueDownload(String fullUri, boolean overwrite, boolean setAsAutoplayRingtone, PendingIntent intent);

    boolean deleteCache(String key);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    /**
     * In AudioCacheMap, hasItem also needs the item to have a non-empty path, while containsItem
     * needs only the key.
     */
    boolean hasItem(String key);

    boolean containsItem(String key);

    String getItemPath(String key);

    String getItemName(String key);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemRetained(String key, boolean retained);
}
