/*
 * Runs one save per queued intent on the IntentService worker: onCreate goes foreground first,
 * then onHandleIntent looks up the registered map, writes it with save and answers by local
 * broadcast. fileName marks a save in progress, so onDestroy on the main thread can answer
 * CANCELLED. startForeground, save and broadcast are static helpers that AudioCacheLoader and
 * AudioCacheUpdater reuse.
 */
package com.welriRia;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name and answers SAVED, or ERROR, with FILENAME; CANCELLED when it is destroyed
 * before the write ends. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Non-null only while a save runs; volatile because the worker writes it and the main thread
     * reads it.
     */
    private volatile String fileName;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done once per service instance, before the first intent reaches the worker.
        AudioCacheSaver.startForeground(this, R.id.audio_cache_save_notification);
    }

    /**
     * A service started with startForegroundService must call startForeground soon: this one shows
     * on the cache's "audio_cache" channel, which AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        // The title is the channel name's string; setOngoing keeps the notification from being
        // swiped away while the service works.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
        service.startForeground(id, notification);
    }

    static void save(Context context, String fileName, AudioCacheMap audioCacheMap) throws IOException {
        // MODE_PRIVATE without MODE_APPEND replaces any earlier content; the stream is closed only
        // after write has flushed into it.
        try (OutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            audioCacheMap.write(outputStream);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.welriRia.extra.FILENAME");
        this.fileName = name;
        // ERROR by default: an unregistered name and a failed write get the same answer.
        String action = "com.welriRia.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(name);
        if (audioCacheMap != null) {
            try {
                AudioCacheSaver.save(this, name, audioCacheMap);
                action = "com.welriRia.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.fileName = null;
        AudioCacheSaver.broadcast(this, action, "com.welriRia.extra.FILENAME", name);
    }

    static void broadcast(Context context, String action, String extra, String value) {
        Intent intent = new Intent(action);
        // With this category a receiver's filter must also list CATEGORY_DEFAULT to match;
        // LocalBroadcastManager keeps the intent inside this process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        String name = this.fileName;
        if (name != null) {
            AudioCacheSaver.broadcast(this, "com.welriRia.AudioCacheSaver.broadcast.CANCELLED", "com.welriRia.extra.FILENAME", name);
        }
        super.onDestroy();
    }
}
