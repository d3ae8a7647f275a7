package com.cyritix.top60simpleringtones;

import android.content.Intent;

import java.io.IOException;

/*
* Writes the cache map registered under FILENAME to the file of that name in the app's files, and
* replies SAVED or ERROR with FILENAME. It is started as a foreground service.
*/
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String name = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(name);
        String reply = "ERROR";
        try {
            if (cacheMap != null) {
                cacheMap.save(this, name);
                reply = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        reply(new Intent(PREFIX + "AudioCacheSaver.broadcast." + reply), intent);
    }
}
