package com.welriRia;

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
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements StatusNotifier {
    private static final String tag = "AudioCacheService";
    /**
     * Static registry from cache file name to map, which outlives any one instance of this
     * service. It is created lazily on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private static final String SPREF_PREFIX = "notfound_";
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private int activeDownloadCount;
    private StatusListener statusListener;
    private String currentFileName = "";
    private String pendingFileName = "";
    private String savingFileName;
    private String loadingFileName;
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private ConnectivityChecker connectivityChecker;
    private AudioCacheMap cacheMap;
    private Set<String> pendingDownloads;
    /**
     * Reports the outcome of a delete done by the map. Success sends a DELETED broadcast with the
     * key and path; failure sends an ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = (string, string2, bl) -> {
        if (bl) {
            this.broadcastDeleted(string, string2);
        } else {
            this.broadcastErrorMessage(string, this.getString(R.string.unable_to_delete_file, string2));
        }
    };
    /**
     * Every status change in the map stamps lastChangeTime, which makes needsSave true. The change
     * is relayed both as a local STATUS_CHANGE broadcast and to the status listener, if one is
     * set.
     */
    private StatusListener mapStatusListener = (string, status) -> {
        this.lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.STATUS", status.name());
        intent.putExtra("com.welriRia.extra.FILE", string);
        this.localBroadcastManager.sendBroadcast(intent);
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(string, status);
        }
    };

    /**
     * Field initialisers have already run, so deleteCallback is set when this map is built.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), this.deleteCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW makes no sound, and VISIBILITY_SECRET hides the channel on a locked
            // screen. Creating a channel with an existing id does not add a second channel.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The map is replaced when it is missing or is the shared EMPTY instance, so the listener
        // set below is never attached to EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), this.deleteCallback);
        }
        this.cacheMap.statusListener = this.mapStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welriRia.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welriRia.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.welriRia.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.welriRia.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.welriRia.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welriRia.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.welriRia.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.welriRia.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welriRia.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.welriRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.welriRia.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.welriRia.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welriRia.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.welriRia.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.welriRia.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
        // Registered here, since a manifest receiver gets no connectivity broadcast from API 24 on.
        if (this.connectivityChecker == null) {
            this.connectivityChecker = new ConnectivityChecker();
            this.registerReceiver(this.connectivityChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int n, int n2) {
        String string;
        String string2 = intent.getAction();
        if (string2.equals("com.welriRia.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (string2.equals("com.welriRia.AudioCache.action.SAVE_CACHE")) {
            string = intent.getStringExtra("com.welriRia.extra.FILENAME");
            // An empty FILENAME falls back to the current cache file. When both are empty, no save
            // is started.
            if ((string == null || string.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                string = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
            // the last confirmed save. Without it, the save always starts.
            if (!(intent.getBooleanExtra("com.welriRia.extra.ONLY_IF_CHANGED", false) && !this.needsSave())) {
                this.queueSave(string);
            }
        } else if (string2.equals("com.welriRia.AudioCache.action.LOAD_CACHE")) {
            string = intent.getStringExtra("com.welriRia.extra.FILENAME");
            if ((string == null || string.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                string = this.currentFileName;
            }
            this.startLoad(string);
        } else if (string2.equals("com.welriRia.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (string2.equals("com.welriRia.AudioCache.action.DOWNLOAD")) {
            string = intent.getStringExtra("com.welriRia.extra.FROM_URI");
            boolean bl = intent.getBooleanExtra("com.welriRia.extra.OVERWRITE", false);
            boolean bl2 = intent.getBooleanExtra("com.welriRia.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.welriRia.extra.AUTOPLAY_INTENT");
            this.startDownload(string, bl, bl2, pendingIntent);
        } else if (string2.equals("com.welriRia.AudioCache.action.DELETE")) {
            String string4 = intent.getStringExtra("com.welriRia.extra.FROM_URI");
            this.deleteCachedFile(string4);
        }
        // With START_NOT_STICKY, the system does not recreate a killed service until another start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

    private void startForegroundNotification(Notification notification) {
        // Each call adds one to the counter that finishActiveDownload takes back. The foreground
        // notification stays up until the counter returns to zero.
        ++this.activeDownloadCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        if (this.needsSave()) {
            System.currentTimeMillis();
            this.startSave(this.currentFileName, this.cacheMap);
        }
    }

    private void queueSave(String string) {
        this.startSave(string, this.cacheMap);
    }

    private void startSave(String string, AudioCacheMap audioCacheMap) {
        // savingFileName stops a second save of the same file while one is running. It is cleared
        // only by a SAVED, CANCELLED or ERROR broadcast carrying that name. An empty name or a
        // null map starts nothing.
        if (string != null && string.length() > 0 && audioCacheMap != null && !string.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is published in the static
            // registry under that name first, where it can be found by name.
            AudioCacheService.putCacheMap(string, audioCacheMap);
            intent.putExtra("com.welriRia.extra.FILENAME", string);
            this.savingFileName = string;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void startLoad(String string) {
        // Works like the save guard: loadingFileName blocks a repeat load of the file already
        // being loaded, and empty or null names are ignored.
        if (string != null && string.length() > 0 && !string.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.welriRia.extra.FILENAME", string);
            this.loadingFileName = string;
            this.startService(intent);
            if (string.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored.
     */
    public static void putCacheMap(String string, AudioCacheMap audioCacheMap) {
        if (string != null && string.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(string, audioCacheMap);
                } else {
                    cacheMaps.remove(string);
                }
            }
        }
    }

    /**
     * Returns null for an empty or unknown name, or before anything was registered.
     */
    public static AudioCacheMap getCacheMap(String string) {
        if (string != null && string.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(string);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file and fold it into the current one. Names marked
     * not found are skipped, and so is the current file itself. The result arrives as a LOADED
     * broadcast with MERGE_AND_DELETE set, which is handled by finishMerge.
     */
    public void mergeAndDelete(String string) {
        if (string.length() > 0) {
            boolean bl = false;
            SharedPreferences sharedPreferences = this.getSharedPreferences(tag, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                bl = sharedPreferences.getBoolean(SPREF_PREFIX + string, false);
            }
            if (!(bl || string.equals(this.currentFileName))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.welriRia.extra.FILENAME", string);
                intent.putExtra("com.welriRia.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Makes the named cache file current. If no map is registered for it, a new empty map becomes
     * current at once and is filled by a load started here. If one is registered, the listeners
     * move onto it, and when merge is true the previous map's entries are merged into it first.
     */
    private void selectCacheFile(String string, boolean bl) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(string);
        if (audioCacheMap == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), this.deleteCallback);
            this.cacheMap.statusListener = this.mapStatusListener;
            AudioCacheService.putCacheMap(string, this.cacheMap);
            this.startLoad(string);
        } else {
            audioCacheMap.deleteListener = this.deleteCallback;
            audioCacheMap.statusListener = this.mapStatusListener;
            if (bl && this.cacheMap != null && audioCacheMap != this.cacheMap) {
                audioCacheMap.merge(this.cacheMap);
            }
            this.cacheMap = audioCacheMap;
        }
        this.currentFileName = string;
    }

    /**
     * Switching to the same file does nothing. If no file was current yet, the map built so far is
     * merged into the new one. Otherwise the old map is registered and saved under the old name,
     * and the switch happens without a merge.
     */
    public void changeCacheFile(String string) {
        if (string.length() > 0) {
            if (this.cacheMap != null) {
                if (string.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.selectCacheFile(string, true);
                    return;
                }
                AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
                this.queueSave(this.currentFileName);
            }
            this.selectCacheFile(string, false);
        }
    }

    /**
     * lastChangeTime is stamped on every status change and after each load. lastSaveTime is
     * stamped only when the saver confirms. Example: a change at 1000 and a save confirmed at 1200
     * give false; a new change at 1300 gives true.
     */
    private boolean needsSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void addPendingDownload(String string) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(string);
    }

    boolean isPendingDownload(String string) {
        return this.pendingDownloads != null && string != null && this.pendingDownloads.contains(string);
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public boolean requestDownload(String string) {
        return this.startDownload(string, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Only-alert-once keeps repeated progress updates from alerting again, and ongoing
            // keeps the notification from being swiped away.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    public boolean startDownload(String string, boolean bl, boolean bl2, PendingIntent pendingIntent) {
        // A URI that is already pending is reported as accepted. No second download starts and the
        // counter is not touched.
        if (this.isPendingDownload(string)) {
            return true;
        }
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        this.startForegroundNotification(notification);
        if (this.cacheMap != null && string != null && string.length() > 0) {
            // Unless overwrite was asked for, a URI marked downloaded is trusted only while its
            // file still exists. Otherwise it is downloaded again.
            if (!bl && this.cacheMap.isDownloaded(string)) {
                String string2 = this.cacheMap.getFilePath(string);
                if (new File(string2).exists()) {
                    this.cacheMap.setStatus(string, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(string, string2);
                    this.finishActiveDownload();
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                this.cacheMap.setStatus(string, CacheItem.Status.QUEUED);
                // The directory must exist before the downloader writes into it. mkdirs returns
                // false when it already exists, and that result is not checked.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The generated name is stored in the map before getFilePath is read below, so
                // TO_PATH points at the new name.
                String string3 = this.cacheMap.generateFileName(string);
                this.cacheMap.setFileName(string, string3);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.welriRia.extra.FROM_URI", string);
                intent.putExtra("com.welriRia.extra.TO_PATH", this.cacheMap.getFilePath(string));
                intent.putExtra("com.welriRia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.welriRia.extra.AUTOPLAY", bl2);
                // Recorded so the receiver can tell, when the result arrives, whether the cache
                // file was switched in the meantime.
                intent.putExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.welriRia.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.welriRia.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The caller's overwrite flag only bypasses the cache check above. The downloader
                // is always told false.
                intent.putExtra("com.welriRia.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.add("text/html");
                // An HTML response is refused rather than stored as an audio file.
                intent.putStringArrayListExtra("com.welriRia.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                this.startService(intent);
                this.addPendingDownload(string);
                return true;
            }
        }
        // Returns false when there is no connection, no map, or an empty URI.
        this.finishActiveDownload();
        return false;
    }

    /**
     * Only a queued or running download is cancelled. The downloader answers with a CANCELLED
     * broadcast, and that is where the counter is released.
     */
    public void cancelDownload(String string) {
        if (this.cacheMap != null && string != null && string.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(string);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.welriRia.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.welriRia.extra.FROM_URI", string);
                intent.putExtra("com.welriRia.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true when a delete was started or the file was already gone. The outcome of a
     * started delete arrives later as a DELETED or ERROR broadcast. Nothing is done without a
     * reported connection, or for a key not marked downloaded.
     */
    public boolean deleteCachedFile(String string) {
        if (this.cacheMap != null && string != null && string.length() > 0 && ConnectivityChecker.isAvailable() && this.cacheMap.isDownloaded(string)) {
            final String string2 = this.cacheMap.getFilePath(string);
            if (string2 != null && string2.length() > 0) {
                File file = new File(string2);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean bl) {
                            if (bl) {
                                AudioCacheService.this.cacheMap.setDownloaded(string, false);
                                AudioCacheService.this.cacheMap.setStatus(string, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(string, string2);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(string, AudioCacheService.this.getString(R.string.unable_to_delete_file, string2));
                        }
                    }).execute(new String[]{string2});
                } else {
                    // A file that is already missing only clears the downloaded flag. No DELETED
                    // broadcast is sent.
                    this.cacheMap.setDownloaded(string, false);
                    this.cacheMap.setStatus(string, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    public CacheItem getItem(String string) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(string);
        }
        return CacheItem.empty();
    }

    public boolean isKnown(String string) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(string);
        }
        return false;
    }

    public boolean isAvailable(String string) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(string);
        }
        return false;
    }

    public void setKeepFlag(String string, boolean bl) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(string, bl);
        }
    }

    public void setSize(String string, int n) {
        if (this.cacheMap != null) {
            this.cacheMap.setSize(string, n);
        }
    }

    public void setStatus(String string, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(string, status);
        }
    }

    public void setSizeAndStatus(String string, int n, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setSizeAndStatus(string, n, status);
        }
    }

    public String getFilePath(String string) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(string);
        }
        return "";
    }

    public String getAlternatePath(String string) {
        if (this.cacheMap != null) {
            return this.cacheMap.getAlternatePath(string);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        if (this.connectivityChecker != null) {
            this.unregisterReceiver(this.connectivityChecker);
            this.connectivityChecker = null;
        }
        // Unsaved changes are written once more on the way out.
        this.saveIfChanged();
        // Listeners are detached because the map can stay in the static registry after this
        // service is gone.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // With no map, the public getters return their empty defaults.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    final void broadcastDownloaded(String string, String string2) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FROM_URI", string);
        intent.putExtra("com.welriRia.extra.TO_PATH", string2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String string, String string2) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FROM_URI", string);
        intent.putExtra("com.welriRia.extra.TO_PATH", string2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String string) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FILENAME", string);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String string) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FILENAME", string);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String string, String string2) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FROM_URI", string);
        intent.putExtra("com.welriRia.extra.TO_PATH", string2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String string, String string2) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.ERROR_MESSAGE", string2);
        intent.putExtra("com.welriRia.extra.FILE", string);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private static void markNotFound(Context context, String string) {
        if (string != null && string.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(AudioCacheService.SPREF_PREFIX + string, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds a map loaded by mergeAndDelete into the session. The current map's entries are merged
     * into the loaded map, which then becomes the current map and is registered under
     * currentFileName. Nothing happens for an empty name, for the current file, or when no map is
     * registered under the name.
     */
    private boolean finishMerge(String string) {
        boolean bl = false;
        if (string != null && string.length() > 0 && !string.equals(this.currentFileName)) {
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(string);
            if (audioCacheMap != null) {
                if (audioCacheMap != null) {
                    audioCacheMap.deleteListener = this.deleteCallback;
                    audioCacheMap.statusListener = this.mapStatusListener;
                    if (audioCacheMap != this.cacheMap && this.cacheMap != null) {
                        audioCacheMap.merge(this.cacheMap);
                    }
                    this.cacheMap = audioCacheMap;
                    AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
                }
                // The merged source file is removed from the app's private files directory. The
                // delete runs in the background and its result is ignored.
                File file = this.getFileStreamPath(string);
                String string2 = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean bl) {
                            // the result of deleting the merged file is ignored
                        }
                    }).execute(new String[]{string2});
                }
                // Once the name is marked as not found, mergeAndDelete skips it from now on.
                AudioCacheService.markNotFound(this, string);
                if (string != null && string.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(string);
                }
                bl = true;
            }
        }
        return bl;
    }

    private void removePendingDownload(String string) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(string);
            // The set is dropped when it becomes empty and recreated on the next add.
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * The counter is clamped at zero, so extra completion broadcasts cannot push it negative. When
     * the last download ends, unsaved changes are written before the service leaves the
     * foreground.
     */
    private void finishActiveDownload() {
        --this.activeDownloadCount;
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    private void updateDownloaded(String string, String string2, String string3, Intent intent) {
        if (string == null || string.isEmpty() || string2 == null || string2.isEmpty() || string3 == null || string3.isEmpty()) {
            return;
        }
        // All three strings must be non-empty, or nothing is sent. The downloader's extras are
        // copied first, so the three explicit values below override any extra with the same name.
        Intent intent2 = new Intent("com.welriRia.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME", string);
        intent2.putExtra("com.welriRia.extra.KEY", string2);
        intent2.putExtra("com.welriRia.extra.PATH", string3);
        ContextCompat.startForegroundService(this, intent2);
    }

    /**
     * Takes the part after the last '/', or after the last '\' only when there is no '/'.
     * Examples: "/data/x/a.mp3" gives "a.mp3", "C:\a\b.mp3" gives "b.mp3", and null gives "".
     */
    private static String getFileName(String string) {
        if (string == null) {
            return "";
        }
        int n = string.lastIndexOf('/');
        if (n < 0) {
            n = string.lastIndexOf('\\');
        }
        if (n >= 0) {
            return string.substring(n + 1);
        }
        return string;
    }

    /**
     * Matches the capacity of every map created in this class.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bl;
            String string;
            String string2 = intent.getAction();
            String string3 = intent.getStringExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME");
            // True when the broadcast concerns the cache file in use. Events for another cache
            // file still update this map, but only for keys it already holds.
            bl = string3 != null && string3.equals(AudioCacheService.this.currentFileName);
            if ("com.welriRia.FileDownloader.broadcast.DOWNLOADING".equals(string2)) {
                String string4 = intent.getStringExtra("com.welriRia.extra.FROM_URI");
                // A DOWNLOADING broadcast also marks the key pending, so startDownload treats a
                // later request for it as already running.
                if (!(string4 == null || string4.length() <= 0 || !bl && !AudioCacheService.this.cacheMap.contains(string4))) {
                    String string5 = intent.getStringExtra("com.welriRia.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(string4, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(string4);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.welriRia.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.welriRia.extra.FROM_URI", string4);
                    intent2.putExtra("com.welriRia.extra.TO_PATH", string5);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(intent2);
                }
            }
            if ("com.welriRia.FileDownloader.broadcast.DOWNLOADED".equals(string2)) {
                String string6 = intent.getStringExtra("com.welriRia.extra.FROM_URI");
                if (!(string6 == null || string6.length() <= 0)) {
                    if (bl || AudioCacheService.this.cacheMap.contains(string6)) {
                        String string7 = intent.getStringExtra("com.welriRia.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(string6, true);
                        AudioCacheService.this.cacheMap.setStatus(string6, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only after the file is marked downloaded. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.welriRia.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.welriRia.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }
                        // Computed before removePendingDownload, which would make
                        // isPendingDownload false. A download holds a slot in activeDownloadCount
                        // when it belongs to the current cache file or was registered here as
                        // pending, and only then is the slot released.
                        boolean bl3 = bl || AudioCacheService.this.isPendingDownload(string6);
                        AudioCacheService.this.removePendingDownload(string6);
                        AudioCacheService.this.broadcastDownloaded(string6, string7);
                        if (bl3) {
                            AudioCacheService.this.finishActiveDownload();
                        }
                    }
                    // A download recorded for another cache file is written into that file through
                    // AudioCacheUpdater, because the map in memory is not that file's map. This
                    // happens even when the key was also updated in the current map above.
                    if (!bl) {
                        string = intent.getStringExtra("com.welriRia.extra.TO_PATH");
                        AudioCacheService.this.updateDownloaded(string3, string6, string, intent);
                    }
                }
            }
            if ("com.welriRia.FileDownloader.broadcast.PROGRESS".equals(string2)) {
                String string8 = intent.getStringExtra("com.welriRia.extra.FROM_URI");
                // The action checks are separate ifs, but only one of them can match, so returning
                // here skips no other branch.
                if (string8 == null || string8.length() <= 0 || !bl && !AudioCacheService.this.cacheMap.contains(string8)) {
                    return;
                }
                long l = intent.getLongExtra("com.welriRia.extra.PROGRESS_BYTES", 0L);
                long l2 = intent.getLongExtra("com.welriRia.extra.TOTAL_BYTES", 0L);
                String string9 = intent.getStringExtra("com.welriRia.extra.TO_PATH");
                String string10 = "";
                if (string9 != null) {
                    string10 = AudioCacheService.getFileName(string9);
                }
                // This uses the same builder and notification id as the foreground notification,
                // so progress updates replace it rather than posting a second notification.
                Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(string10).setProgress((int)l2, (int)l, false).build();
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.welriRia.FileDownloader.broadcast.CANCELLED".equals(string2)) {
                String string11 = intent.getStringExtra("com.welriRia.extra.FROM_URI");
                if (string11 == null || string11.length() <= 0 || !bl && !AudioCacheService.this.cacheMap.contains(string11)) {
                    return;
                }
                AudioCacheService.this.cacheMap.setStatus(string11, CacheItem.Status.CANCELLED);
                // The counter is released only for downloads counted here, under the same rule as
                // for DOWNLOADED.
                if (bl || AudioCacheService.this.isPendingDownload(string11)) {
                    AudioCacheService.this.removePendingDownload(string11);
                    AudioCacheService.this.finishActiveDownload();
                }
            }
            if ("com.welriRia.FileDownloader.broadcast.ERROR".equals(string2)) {
                String string12 = intent.getStringExtra("com.welriRia.extra.FROM_URI");
                if (string12 == null || string12.length() <= 0 || !bl && !AudioCacheService.this.cacheMap.contains(string12)) {
                    return;
                }
                AudioCacheService.this.cacheMap.setStatus(string12, CacheItem.Status.ERROR);
                String string13 = intent.getStringExtra("com.welriRia.extra.ERROR_MESSAGE");
                if (string13 != null && string13.length() > 0) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.welriRia.AudioCache.broadcast.ERROR");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.welriRia.extra.ERROR_MESSAGE", string13);
                    intent2.putExtra("com.welriRia.extra.FILE", string12);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(intent2);
                } else {
                    AudioCacheService.this.broadcastError();
                }
                if (bl || AudioCacheService.this.isPendingDownload(string12)) {
                    AudioCacheService.this.removePendingDownload(string12);
                    AudioCacheService.this.finishActiveDownload();
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            if ("com.welriRia.AudioCacheLoader.broadcast.LOADED".equals(string)) {
                String string2 = intent.getStringExtra("com.welriRia.extra.FILENAME");
                if (string2 != null && string2.length() > 0) {
                    if (intent.getBooleanExtra("com.welriRia.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.finishMerge(string2)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(string2);
                        }
                        return;
                    }
                    if (string2.equals(AudioCacheService.this.currentFileName)) {
                        // A load takes effect only for the file that is still current. Selecting
                        // it with merge folds the entries gathered during the load into the loaded
                        // map.
                        AudioCacheService.this.selectCacheFile(string2, true);
                        if (string2.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        // Stamped so the merged result counts as unsaved.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(string2);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.welriRia.AudioCacheLoader.broadcast.CANCELLED".equals(string)) {
                String string3 = intent.getStringExtra("com.welriRia.extra.FILENAME");
                if (string3 != null && string3.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(string3);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.welriRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(string)) {
                String string4 = intent.getStringExtra("com.welriRia.extra.FILENAME");
                boolean bl = intent.getBooleanExtra("com.welriRia.extra.MERGE_AND_DELETE", false);
                // A file missing during a merge is marked so it is not asked for again. No error
                // is broadcast, because no load of the current file failed.
                if (bl) {
                    AudioCacheService.markNotFound(AudioCacheService.this, string4);
                } else if (string4 != null && string4.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.welriRia.AudioCacheLoader.broadcast.ERROR".equals(string)) {
                String string5 = intent.getStringExtra("com.welriRia.extra.FILENAME");
                boolean bl = intent.getBooleanExtra("com.welriRia.extra.MERGE_AND_DELETE", false);
                // Merge failures stay silent. Only the load being waited for reports an error.
                if (!bl && string5 != null && string5.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            if ("com.welriRia.AudioCacheSaver.broadcast.SAVED".equals(string)) {
                String string2 = intent.getStringExtra("com.welriRia.extra.FILENAME");
                if (string2 != null && string2.equals(AudioCacheService.this.savingFileName)) {
                    // Only a confirmed save moves lastSaveTime, so needsSave stays true after a
                    // cancelled or failed save.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.welriRia.AudioCache.broadcast.SAVED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.welriRia.extra.FILENAME", string2);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(intent2);
                    AudioCacheService.this.savingFileName = "";
                    // A load deferred until the save ends starts here, whatever the outcome of the
                    // save.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.welriRia.AudioCacheSaver.broadcast.CANCELLED".equals(string)) {
                String string3 = intent.getStringExtra("com.welriRia.extra.FILENAME");
                if (string3 != null && string3.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(string3);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.welriRia.AudioCacheSaver.broadcast.ERROR".equals(string)) {
                String string4 = intent.getStringExtra("com.welriRia.extra.FILENAME");
                if (string4 != null && string4.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            if ("com.welriRia.AudioCacheUpdater.broadcast.SAVED".equals(string)) {
                String string2 = intent.getStringExtra("com.welriRia.extra.KEY");
                if (!(string2 == null || string2.length() <= 0)) {
                    String string3 = intent.getStringExtra("com.welriRia.extra.PATH");
                    if (intent.getBooleanExtra("com.welriRia.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.welriRia.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // The counter is released only for keys still pending here. A key already
                    // removed has released its slot earlier.
                    if (AudioCacheService.this.isPendingDownload(string2)) {
                        AudioCacheService.this.removePendingDownload(string2);
                        AudioCacheService.this.broadcastDownloaded(string2, string3);
                        AudioCacheService.this.finishActiveDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(string2, string3);
                    }
                }
            } else if ("com.welriRia.AudioCacheUpdater.broadcast.CANCELLED".equals(string)) {
                String string4 = intent.getStringExtra("com.welriRia.extra.KEY");
                if (!(string4 == null || string4.length() <= 0) && AudioCacheService.this.isPendingDownload(string4)) {
                    AudioCacheService.this.removePendingDownload(string4);
                    AudioCacheService.this.finishActiveDownload();
                }
            } else if ("com.welriRia.AudioCacheUpdater.broadcast.ERROR".equals(string)) {
                String string5 = intent.getStringExtra("com.welriRia.extra.KEY");
                if (!(string5 == null || string5.length() <= 0) && AudioCacheService.this.isPendingDownload(string5)) {
                    AudioCacheService.this.removePendingDownload(string5);
                    AudioCacheService.this.finishActiveDownload();
                }
            }
        }
    }

}
