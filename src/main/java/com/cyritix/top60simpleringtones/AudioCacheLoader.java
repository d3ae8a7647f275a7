package com.cyritix.top60simpleringtones;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
* Reads the cache file FILENAME of the app's files into a map and registers it under that name.
* It replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras, FILENAME and
* MERGE_AND_DELETE among them.
*/
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String name = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String reply;
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(this, name);
            if (cancelled) {
                reply = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(name, cacheMap);
                reply = "LOADED";
            }
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        reply(new Intent(PREFIX + "AudioCacheLoader.broadcast." + reply), intent);
    }
}
