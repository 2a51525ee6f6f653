/*
 * Runs one load per queued intent on the IntentService worker thread: load fills a fresh map from
 * the private file, onHandleIntent registers it and answers by local broadcast, and onDestroy, on
 * the main thread, answers CANCELLED while fileName still marks a request. AudioCacheUpdater
 * reuses load directly.
 */
package com.welriRia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name
 * (AudioCacheService.putCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the request's MERGE_AND_DELETE flag; CANCELLED when it is destroyed before the read ends.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Non-null only while a request runs; volatile because the worker writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile String fileName;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map has no delete listener, so evictions during the read go unreported;
     * try-with-resources closes the stream even when read throws.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (InputStream inputStream = context.openFileInput(fileName)) {
            audioCacheMap.read(inputStream);
        }
        return audioCacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.welriRia.extra.FILENAME");
        this.fileName = name;
        String action;
        try {
            AudioCacheService.putCacheMap(name, AudioCacheLoader.load(this, name));
            action = "com.welriRia.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.welriRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.welriRia.AudioCacheLoader.broadcast.ERROR";
        }
        // Cleared before answering, so a destroy after this point sends no CANCELLED on top.
        this.fileName = null;
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.welriRia.extra.FILENAME", name);
        result.putExtra("com.welriRia.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.welriRia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // Read once into a local, so the check and the broadcast see the same value.
        String name = this.fileName;
        if (name != null) {
            AudioCacheSaver.broadcast(this, "com.welriRia.AudioCacheLoader.broadcast.CANCELLED", "com.welriRia.extra.FILENAME", name);
        }
        super.onDestroy();
    }
}
