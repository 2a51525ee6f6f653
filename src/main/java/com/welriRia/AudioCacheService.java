/*
 * Keeps an in-memory map from audio URIs to cached files, starts downloads for them, loads, saves
 * and merges the map's persisted cache files, and reports every outcome as a local broadcast.
 * Callers reach it through onStartCommand actions or, when bound, through its public methods.
 * These hand work to separate services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) by intent, and those answer with local broadcasts that four inner receivers,
 * registered in onCreate, turn into changes to cacheMap, pendingDownloads, activeDownloadCount and
 * the saving and loading names. The static cacheMaps registry lets map objects be found by cache
 * file name alone. Each startForegroundNotification must be balanced by one finishActiveDownload,
 * and the last one drops the foreground state and saves the map if lastChangeTime is newer than
 * lastSaveTime.
 */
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

/**
 * Acts as the StatusNotifier through setStatusListener, whose listener is called after each
 * STATUS_CHANGE broadcast that mapStatusListener sends.
 */
public class AudioCacheService
extends Service
implements StatusNotifier {
    /**
     * Also serves as the SharedPreferences file name that holds the not-found flags written by
     * markNotFound and read by mergeAndDelete.
     */
    private static final String tag = "AudioCacheService";
    /**
     * Static, so it is shared by every instance and outlives onDestroy; created lazily by
     * putCacheMap. startSave stores a map here under its file name before starting the saver,
     * whose intent carries only that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Prefix of the persistent not-found flag keys; for a cache file named "old" the key is
     * "notfound_old".
     */
    private static final String SPREF_PREFIX = "notfound_";
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised once per startForegroundNotification and lowered by finishActiveDownload, which
     * clamps it at zero; the foreground notification stays up while it is above zero.
     */
    private int activeDownloadCount;
    private StatusListener statusListener;
    /**
     * Name of the persisted cache file behind cacheMap; an empty string means none has been chosen
     * yet, and SAVE_CACHE and LOAD_CACHE fall back to it when no FILENAME extra is given.
     */
    private String currentFileName = "";
    /**
     * A load deferred until the running save finishes; every saver outcome starts it and clears
     * it, and startLoad clears it when it starts that same name itself.
     */
    private String pendingFileName = "";
    /**
     * Save and load started but not yet answered; startSave and startLoad refuse a second start
     * for the same name, and the receivers ignore replies whose name does not match. Both stay
     * null until onCreate sets them to an empty string.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * needsSave compares these two: mapStatusListener and the loader receiver stamp
     * lastChangeTime, and a SAVED reply stamps lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private ConnectivityChecker connectivityChecker;
    private AudioCacheMap cacheMap;
    /**
     * URIs with a downloader run in flight, used to decide whether a finishing download must
     * release an activeDownloadCount slot; null whenever it would be empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to every AudioCacheMap this service creates or adopts, so the map's own deletions end
     * in a DELETED broadcast or an ERROR broadcast carrying the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteListener deleteCallback = (uri, path, deleted) -> {
        if (deleted) {
            this.broadcastDeleted(uri, path);
        } else {
            this.broadcastErrorMessage(uri, this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Whenever invoked, marks the map as changed so the next saveIfChanged writes it, then sends
     * STATUS_CHANGE with the status enum's name and the URI, and last calls the listener set
     * through setStatusListener, if any.
     */
    private StatusListener mapStatusListener = (uri, status) -> {
        this.lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.STATUS", status.name());
        intent.putExtra("com.welriRia.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(intent);
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Field initializers run before this body, so deleteCallback is already set; the map gets no
     * status listener until onCreate attaches mapStatusListener.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), this.deleteCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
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
        // onDestroy sets cacheMap to null, and the shared EMPTY sentinel is also replaced here, so
        // the service never works on either.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), this.deleteCallback);
        }
        this.cacheMap.statusListener = this.mapStatusListener;
        // Each registration is guarded by its field, so a receiver is registered at most once per
        // instance, and onDestroy nulls the field again after unregistering it. The DEFAULT
        // category is added because every category on an intent must appear in the filter for it
        // to match.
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
                // Starting from an empty name lets the first startSave for any nonempty name pass
                // its duplicate check.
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
                // Same reset for loads, so the first startLoad passes its duplicate check.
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
            // Registered on the context itself rather than through LocalBroadcastManager, since
            // the connectivity action is a system broadcast.
            this.registerReceiver(this.connectivityChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileOrUri;
        String action = intent.getAction();
        if (action.equals("com.welriRia.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.welriRia.AudioCache.action.SAVE_CACHE")) {
            fileOrUri = intent.getStringExtra("com.welriRia.extra.FILENAME");
            if ((fileOrUri == null || fileOrUri.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileOrUri = this.currentFileName;
            }
            // Saves unless ONLY_IF_CHANGED is set and nothing changed since the last save; for
            // example, with ONLY_IF_CHANGED true, lastChangeTime 1000 and lastSaveTime 1500, no
            // save starts.
            if (!(intent.getBooleanExtra("com.welriRia.extra.ONLY_IF_CHANGED", false) && !this.needsSave())) {
                this.queueSave(fileOrUri);
            }
        } else if (action.equals("com.welriRia.AudioCache.action.LOAD_CACHE")) {
            fileOrUri = intent.getStringExtra("com.welriRia.extra.FILENAME");
            if ((fileOrUri == null || fileOrUri.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileOrUri = this.currentFileName;
            }
            this.startLoad(fileOrUri);
        } else if (action.equals("com.welriRia.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.welriRia.AudioCache.action.DOWNLOAD")) {
            fileOrUri = intent.getStringExtra("com.welriRia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welriRia.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.welriRia.extra.AUTOPLAY", false);
            // Passed through to the downloader and sent by FileDownloaderReceiver once the file
            // arrives with AUTOPLAY set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.welriRia.extra.AUTOPLAY_INTENT");
            this.startDownload(fileOrUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.welriRia.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.welriRia.extra.FROM_URI");
            this.deleteCachedFile(uri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Calling startForeground again with the same id replaces the notification shown, so
     * overlapping downloads share one notification while the counter tracks how many there are.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloadCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes to currentFileName; startSave ignores the call while that name is empty or a save of
     * it is still running.
     */
    private void saveIfChanged() {
        if (this.needsSave()) {
            System.currentTimeMillis();
            this.startSave(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Nothing is queued here: the call goes straight to startSave with the current map and is
     * dropped if a save of the same name is running.
     */
    private void queueSave(String fileName) {
        this.startSave(fileName, this.cacheMap);
    }

    private void startSave(String fileName, AudioCacheMap audioCacheMap) {
        // Requires a nonempty name and a map, and refuses a name whose save is already running
        // until the saver receiver clears savingFileName.
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Must come before the start, so a lookup of this name through getCacheMap finds the
            // map being saved.
            AudioCacheService.putCacheMap(fileName, audioCacheMap);
            intent.putExtra("com.welriRia.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // On API 26 and up this uses startForegroundService, which obliges the started service
            // to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips a name that is already loading; the loader's answer arrives at
     * AudioCacheLoaderReceiver, which clears loadingFileName again.
     */
    void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.welriRia.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(intent);
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * An empty or null name does nothing; a null map removes the entry for that name instead of
     * storing null.
     */
    public static void putCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(fileName, audioCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything was stored, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file so its entries can be combined with the current
     * map; the LOADED reply carrying MERGE_AND_DELETE goes to finishMerge. Files already flagged
     * not found, and the current file itself, are skipped.
     */
    public void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPreferences = this.getSharedPreferences(tag, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean(SPREF_PREFIX + fileName, false);
            }
            if (!(notFound || fileName.equals(this.currentFileName))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.welriRia.extra.FILENAME", fileName);
                intent.putExtra("com.welriRia.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * With nothing registered under the name, a fresh empty map is registered and becomes current
     * while the file loads; its LOADED reply calls back here with merge set. With a map
     * registered, that map adopts this service's listeners and, when merge is set and it is a
     * different object, takes in the current map's entries before replacing it.
     */
    private void selectCacheFile(String fileName, boolean merge) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
        if (audioCacheMap == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), this.deleteCallback);
            this.cacheMap.statusListener = this.mapStatusListener;
            AudioCacheService.putCacheMap(fileName, this.cacheMap);
            this.startLoad(fileName);
        } else {
            audioCacheMap.deleteListener = this.deleteCallback;
            audioCacheMap.statusListener = this.mapStatusListener;
            if (merge && this.cacheMap != null && audioCacheMap != this.cacheMap) {
                audioCacheMap.merge(this.cacheMap);
            }
            this.cacheMap = audioCacheMap;
        }
        this.currentFileName = fileName;
    }

    /**
     * An empty name or the current name does nothing. With no file chosen yet, the entries
     * gathered so far are merged into the new file's map. Otherwise the current map is published
     * and saved under its old name first; for example, going from "a" to "b" saves "a" and then
     * selects "b" without merging.
     */
    public void changeCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.selectCacheFile(fileName, true);
                    return;
                }
                AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
                this.queueSave(this.currentFileName);
            }
            this.selectCacheFile(fileName, false);
        }
    }

    /**
     * True only after a change stamped later than the last SAVED reply.
     */
    private boolean needsSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Safe on a null set or null URI, both of which return false.
     */
    boolean isPendingDownload(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Downloads without overwriting or autoplay, returning startDownload's result.
     */
    public boolean requestDownload(String uri) {
        return this.startDownload(uri, false, false, null);
    }

    /**
     * Built once and reused, so later downloads keep the title, icon and flags; only the content
     * text and progress change. setOnlyAlertOnce stops each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * A URI already in flight returns true without touching the counter. Otherwise a foreground
     * slot is taken first, and each path then either keeps it for the started download or gives it
     * back through finishActiveDownload. The result is true when the file is already cached or a
     * download started, and false for an empty URI, no map, or no network.
     */
    public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (this.isPendingDownload(uri)) {
            return true;
        }
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        this.startForegroundNotification(notification);
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // An entry marked downloaded whose file is gone falls through and is downloaded again.
            if (!overwrite && this.cacheMap.isDownloaded(uri)) {
                String filePath = this.cacheMap.getFilePath(uri);
                if (new File(filePath).exists()) {
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(uri, filePath);
                    this.finishActiveDownload();
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // mkdirs' result is not checked; a failure would show up in the downloader.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The new file name is recorded before getFilePath is read, so TO_PATH points at
                // the name just generated.
                String fileName = this.cacheMap.generateFileName(uri);
                this.cacheMap.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.welriRia.extra.FROM_URI", uri);
                intent.putExtra("com.welriRia.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                intent.putExtra("com.welriRia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.welriRia.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at start; FileDownloaderReceiver
                // compares it with currentFileName to tell whether the file has changed since.
                intent.putExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.welriRia.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.welriRia.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.welriRia.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.welriRia.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                this.startService(intent);
                // Added after the start; the DOWNLOADING broadcast adds the same URI again, which
                // the set ignores.
                this.addPendingDownload(uri);
                return true;
            }
        }
        // Gives back the foreground slot taken above, since no download is running for this call.
        this.finishActiveDownload();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the downloader's CANCELLED broadcast then
     * sets the status and frees the foreground slot.
     */
    public void cancelDownload(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.welriRia.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.welriRia.extra.FROM_URI", uri);
                intent.putExtra("com.welriRia.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true once the entry is marked downloaded and the network is up, even when the path
     * is empty or the later delete fails; otherwise false. The file is deleted off the calling
     * thread, and its callback resets the entry to not downloaded and READY, then broadcasts
     * DELETED, or broadcasts ERROR on failure. A file already missing is reset without any
     * broadcast.
     */
    public boolean deleteCachedFile(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0 && ConnectivityChecker.isAvailable() && this.cacheMap.isDownloaded(uri)) {
            final String filePath = this.cacheMap.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(uri, filePath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(new String[]{filePath});
                } else {
                    this.cacheMap.setDownloaded(uri, false);
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Empty string once onDestroy has cleared the map.
     */
    public String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map.
     */
    public CacheItem getItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public boolean isKnown(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(uri);
        }
        return false;
    }

    public boolean isAvailable(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Stores keep as the map's downloaded flag, the same flag that isAvailable, startDownload and
     * deleteCachedFile read.
     */
    public void setKeepFlag(String uri, boolean keep) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(uri, keep);
        }
    }

    public void setSize(String uri, int size) {
        if (this.cacheMap != null) {
            this.cacheMap.setSize(uri, size);
        }
    }

    public void setStatus(String uri, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Sets size and status in one map call; ignored when there is no map.
     */
    public void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setSizeAndStatus(uri, size, status);
        }
    }

    public String getFilePath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(uri);
        }
        return "";
    }

    public String getAlternatePath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getAlternatePath(uri);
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
        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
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
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sent after a download is recorded, by FileDownloaderReceiver directly or by the updater
     * receiver after a hand-off.
     */
    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FROM_URI", uri);
        intent.putExtra("com.welriRia.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the file is already on disk and overwrite is off.
     */
    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FROM_URI", uri);
        intent.putExtra("com.welriRia.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load or a successful merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the save or load being tracked is cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FROM_URI", uri);
        intent.putExtra("com.welriRia.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so listeners of ERROR must allow the message to
     * be absent.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.welriRia.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.welriRia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.welriRia.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the flag with apply, which returns at once and stores it in the background; an empty
     * or null name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(AudioCacheService.SPREF_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name, the current name, or a name with no registered map.
     * Otherwise the loaded map absorbs the current entries, becomes current and is registered
     * under currentFileName; the merged file is deleted, flagged not found and dropped from the
     * registry. Example: current "main", merging "old": old's map takes main's entries, is stored
     * under "main", the file "old" is deleted and "notfound_old" is set.
     */
    private boolean finishMerge(String fileName) {
        boolean merged = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
            if (audioCacheMap != null) {
                if (audioCacheMap != null) {
                    audioCacheMap.deleteListener = this.deleteCallback;
                    audioCacheMap.statusListener = this.mapStatusListener;
                    if (audioCacheMap != this.cacheMap && this.cacheMap != null) {
                        audioCacheMap.merge(this.cacheMap);
                    }
                    this.cacheMap = audioCacheMap;
                    // Keeps the registry entry for the current name on the same object as
                    // cacheMap.
                    AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = this.getFileStreamPath(fileName);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean deleted) {
                            // the result of deleting the merged file is ignored
                        }
                    }).execute(new String[]{filePath});
                }
                // The flag stops mergeAndDelete from requesting this file again.
                AudioCacheService.markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                merged = true;
            }
        }
        return merged;
    }

    /**
     * Resets the set to null once empty, matching the null checks in isPendingDownload and
     * addPendingDownload.
     */
    private void removePendingDownload(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * When the last counted download ends, the map is saved if it changed, and the foreground
     * state is dropped with its notification removed.
     */
    private void finishActiveDownload() {
        --this.activeDownloadCount;
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Used for a download that finished under a cache file other than the current one:
     * AudioCacheUpdater is asked to record it in that file. All the original extras are copied
     * first, then the file, KEY and PATH extras are set over them. Any empty argument drops the
     * request.
     */
    private void updateDownloaded(String cacheFileName, String uri, String filePath, Intent intent) {
        if (cacheFileName == null || cacheFileName.isEmpty() || uri == null || uri.isEmpty() || filePath == null || filePath.isEmpty()) {
            return;
        }
        Intent updateIntent = new Intent("com.welriRia.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        updateIntent.putExtra("com.welriRia.extra.KEY", uri);
        updateIntent.putExtra("com.welriRia.extra.PATH", filePath);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Cuts at the last '/', and only if there is none, at the last '\'. For example
     * "/music/a/song.mp3" gives "song.mp3", "dir\x.ogg" gives "x.ogg", and "song.mp3" is returned
     * unchanged.
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int separator = path.lastIndexOf('/');
        if (separator < 0) {
            separator = path.lastIndexOf('\\');
        }
        if (separator >= 0) {
            return path.substring(separator + 1);
        }
        return path;
    }

    /**
     * The same fixed capacity is used for every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean currentFile;
            String toPath;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME");
            currentFile = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.welriRia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.welriRia.extra.FROM_URI");
                // For example, a download tagged "a" while "b" is current is skipped unless b's
                // map contains the URI.
                if (!(uri == null || uri.length() <= 0 || !currentFile && !AudioCacheService.this.cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.welriRia.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(uri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.welriRia.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.welriRia.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.welriRia.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // Unlike the other actions, a download under a different cache file is still forwarded
            // to updateDownloaded, whether or not the current map knows the URI.
            if ("com.welriRia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.welriRia.extra.FROM_URI");
                if (!(uri == null || uri.length() <= 0)) {
                    if (currentFile || AudioCacheService.this.cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.welriRia.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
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
                        // Read before removePendingDownload, which would make isPendingDownload
                        // false. Downloads under the current file took a slot in startDownload, so
                        // they also release one.
                        boolean counted = currentFile || AudioCacheService.this.isPendingDownload(uri);
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (counted) {
                            AudioCacheService.this.finishActiveDownload();
                        }
                    }
                    // Records the download in the cache file it was started for, which is no
                    // longer current.
                    if (!currentFile) {
                        toPath = intent.getStringExtra("com.welriRia.extra.TO_PATH");
                        AudioCacheService.this.updateDownloaded(cacheFileName, uri, toPath, intent);
                    }
                }
            }
            if ("com.welriRia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.welriRia.extra.FROM_URI");
                // Returns here, so no action check after this one runs for the same intent.
                if (uri == null || uri.length() <= 0 || !currentFile && !AudioCacheService.this.cacheMap.contains(uri)) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.welriRia.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.welriRia.extra.TOTAL_BYTES", 0L);
                String path = intent.getStringExtra("com.welriRia.extra.TO_PATH");
                String fileName = "";
                if (path != null) {
                    fileName = AudioCacheService.getFileName(path);
                }
                // totalBytes and progressBytes are cast to int for setProgress. With TO_PATH
                // "/cache/song.mp3" the text becomes "song.mp3"; a missing path leaves it empty.
                Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                // Uses the foreground notification's id, so the shown notification is updated in
                // place.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.welriRia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.welriRia.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !currentFile && !AudioCacheService.this.cacheMap.contains(uri)) {
                    return;
                }
                // The status is set even when no foreground slot is released, for example for an
                // uncounted download the map knows.
                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                if (currentFile || AudioCacheService.this.isPendingDownload(uri)) {
                    AudioCacheService.this.removePendingDownload(uri);
                    AudioCacheService.this.finishActiveDownload();
                }
            }
            if ("com.welriRia.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.welriRia.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !currentFile && !AudioCacheService.this.cacheMap.contains(uri)) {
                    return;
                }
                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                // A nonempty message is sent with the URI; otherwise broadcastError sends a bare
                // ERROR with an empty FILE.
                String message = intent.getStringExtra("com.welriRia.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.welriRia.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.welriRia.extra.ERROR_MESSAGE", message);
                    broadcastIntent.putExtra("com.welriRia.extra.FILE", uri);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    AudioCacheService.this.broadcastError();
                }
                if (currentFile || AudioCacheService.this.isPendingDownload(uri)) {
                    AudioCacheService.this.removePendingDownload(uri);
                    AudioCacheService.this.finishActiveDownload();
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welriRia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.welriRia.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.welriRia.extra.MERGE_AND_DELETE", false)) {
                        // A failed merge sends nothing; on success the merged map counts as
                        // changed, so it is saved later.
                        if (AudioCacheService.this.finishMerge(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // A load for a name that is no longer current is ignored, and loadingFileName
                    // stays set to it.
                    if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // Merge is set so that entries gathered while the load ran are merged into
                        // the loaded map if the registry now holds a different object.
                        AudioCacheService.this.selectCacheFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.welriRia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load being tracked is reported; cancelled merge loads are not tracked
                // here.
                String fileName = intent.getStringExtra("com.welriRia.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.welriRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.welriRia.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.welriRia.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged, so mergeAndDelete stops asking
                // for it.
                if (merging) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.welriRia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.welriRia.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.welriRia.extra.MERGE_AND_DELETE", false);
                // Merge errors are ignored and leave no flag, so a later mergeAndDelete tries that
                // file again.
                if (!merging && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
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
            String action = intent.getAction();
            if ("com.welriRia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.welriRia.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Stamped when the reply arrives, so needsSave stays false until a later
                    // change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.welriRia.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.welriRia.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.welriRia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.welriRia.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.welriRia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.welriRia.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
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
            String action = intent.getAction();
            if ("com.welriRia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.welriRia.extra.KEY");
                if (!(uri == null || uri.length() <= 0)) {
                    String path = intent.getStringExtra("com.welriRia.extra.PATH");
                    // The autoplay extras are read from the reply, as they were copied onto the
                    // updater's request.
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
                    // DOWNLOADED is sent either way; a foreground slot is released only for a URI
                    // still marked in flight.
                    if (AudioCacheService.this.isPendingDownload(uri)) {
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        AudioCacheService.this.finishActiveDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.welriRia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.welriRia.extra.KEY");
                // No broadcast is sent for a cancelled or failed update; only the in-flight mark
                // and its foreground slot are released.
                if (!(uri == null || uri.length() <= 0) && AudioCacheService.this.isPendingDownload(uri)) {
                    AudioCacheService.this.removePendingDownload(uri);
                    AudioCacheService.this.finishActiveDownload();
                }
            } else if ("com.welriRia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.welriRia.extra.KEY");
                if (!(uri == null || uri.length() <= 0) && AudioCacheService.this.isPendingDownload(uri)) {
                    AudioCacheService.this.removePendingDownload(uri);
                    AudioCacheService.this.finishActiveDownload();
                }
            }
        }
    }

}
