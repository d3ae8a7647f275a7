package com.cyritix.top60simpleringtones;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
* Records a finished download in a cache that is not the current one (SET_DOWNLOADED): KEY is
* marked downloaded and retained at PATH in the cache AUDIO_CACHE_FILENAME, which is then saved to
* its file. It replies SAVED or ERROR with the request's extras, KEY, PATH, AUTOPLAY and
* AUTOPLAY_INTENT among them. It is started as a foreground service.
*/
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;
        String name = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String reply = "ERROR";
        try {
            // A registered map of that cache is kept up to date too, so a later switch to it
            // does not lose the download.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(name);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, name);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            cacheMap.setRetained(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, name);
            reply = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        reply(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + reply), intent);
    }
}
