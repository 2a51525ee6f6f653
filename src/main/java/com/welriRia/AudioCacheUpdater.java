/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker: it takes the
 * registered map or loads the file, records the file name and downloaded flag for KEY, saves, and
 * answers by local broadcast. It reuses the loader's and saver's static helpers and, like them,
 * marks work in progress in a volatile field that onDestroy checks.
 */
package com.welriRia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Action com.welriRia.AudioCacheUpdater.action.SET_DOWNLOADED: marks KEY downloaded, under the
 * file name of PATH, in the cache file AUDIO_CACHE_FILENAME (its registered map, else the file
 * as stored) and writes that file back. Answers SAVED or ERROR, carrying the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); CANCELLED with KEY when it is destroyed before the
 * write ends. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile String key;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return at once, with no answer and no CANCELLED later, since key stays
        // unset.
        if (!"com.welriRia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME");
        this.key = intent.getStringExtra("com.welriRia.extra.KEY");
        String action = "com.welriRia.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(name);
            // A map loaded here serves this write only and is not registered; a missing file
            // throws FileNotFoundException and the answer is ERROR.
            if (audioCacheMap == null) {
                audioCacheMap = AudioCacheLoader.load(this, name);
            }
            // Only the last path segment is kept, e.g. "/sdcard/Music/a.mp3" gives "a.mp3",
            // because getFilePath joins it to getDirectory.
            audioCacheMap.setFileName(this.key, new File(intent.getStringExtra("com.welriRia.extra.PATH")).getName());
            audioCacheMap.setDownloaded(this.key, true);
            AudioCacheSaver.save(this, name, audioCacheMap);
            action = "com.welriRia.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.key = null;
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied into the answer unchanged.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        String key = this.key;
        if (key != null) {
            AudioCacheSaver.broadcast(this, "com.welriRia.AudioCacheUpdater.broadcast.CANCELLED", "com.welriRia.extra.KEY", key);
        }
        super.onDestroy();
    }
}
