package com.cyritix.top60simpleringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/*
* The base of the audio cache's helper services: each handles its requests one at a time on a
* worker thread, knows when it is being destroyed, and replies with local broadcasts that carry the
* request's extras back.
*/
abstract class AudioCacheWorker extends IntentService {
    static final String PREFIX = "com.cyritix.top60simpleringtones.";

    volatile boolean cancelled;
    private final int notificationId;

    /**
     * A notification id other than 0 marks a service that is started with startForegroundService:
     * it goes to the foreground with that id, as Android requires.
     */
    AudioCacheWorker(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    void reply(Intent broadcast, Intent request) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
