/*
 * Keeps per-URI entries in an access-ordered LinkedHashMap whose removeEldestEntry hook evicts and
 * deletes files, so every put made through item, merge or read can drop the least recently used
 * entry. Public methods lock on the map instance; item and isUsedByOther rely on the caller
 * holding that lock. Lookups through get move an entry to most recent, while containsKey and
 * iteration do not. write and read go in iteration order, so a round trip keeps the recency order.
 */
package com.welriRia;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index, URI to CacheItem. It holds at most capacity entries: past that the
 * least recently used entry goes, and its downloaded file is deleted. The saver and loader use it
 * on their worker threads, hence the locking.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean deleted);
    }

    /**
     * With capacity 0 each put is evicted by the same put, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    /**
     * Called with the map's lock held, from the eviction hook, which any put can trigger, during
     * read and merge too.
     */
    public volatile DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Kept in access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put, and a put adds at most one entry, so removing one eldest
                // keeps size at capacity; e.g. with capacity 2, putting a third URI evicts the
                // less recently used of the first two.
                if (this.size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * The outcome of deleting an evicted entry's downloaded file goes to the delete listener. An
     * entry with no downloaded file on disk deletes nothing and reports nothing.
     */
    private void deleteFile(String uri, CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            File file = new File(this.getDirectory(), item.fileName);
            // The listener hears only about files that existed; deleted is false when the delete
            // fails.
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDelete(uri, file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Creates the entry on first use, which can evict another; the caller must hold this map's
     * lock, as every caller here does.
     */
    private CacheItem item(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    /**
     * containsKey is not an access, so this check leaves the recency order alone.
     */
    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    /**
     * get counts as an access, so reading an entry makes it most recent and the last to be
     * evicted; an unknown URI creates no entry.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return this.getItem(uri).status;
    }

    /**
     * Only a status that differs from the entry's current one reaches the status listener.
     */
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = this.item(uri);
        if (item.status != status) {
            item.status = status;
            StatusListener listener = this.statusListener;
            if (listener != null) {
                // The listener runs while this map's lock is held.
                listener.onStatusChanged(uri, status);
            }
        }
    }

    public boolean isDownloaded(String uri) {
        return this.getItem(uri).downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        this.item(uri).downloaded = downloaded;
    }

    public synchronized void setSize(String uri, int size) {
        this.item(uri).size = size;
    }

    public synchronized void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        this.item(uri).size = size;
        // setStatus re-enters the monitor already held, so size and status change under one hold.
        this.setStatus(uri, status);
    }

    public synchronized void setFileName(String uri, String fileName) {
        this.item(uri).fileName = fileName;
    }

    /**
     * The name the URI suggests, numbered before its extension ("a.mp3", "a_1.mp3", ...) until no
     * other entry uses it.
     */
    public synchronized String generateFileName(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        // lastIndexOf finds the final dot, so "x.tar.gz" splits into "x.tar" and ".gz"; with no
        // dot the number goes at the end.
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? "" : name.substring(dot);
        // The URI's own entry is skipped, so it keeps its current name; every try is rebuilt from
        // the first base and extension.
        for (int n = 1; this.isUsedByOther(uri, name); ++n) {
            name = base + "_" + n + extension;
        }
        return name;
    }

    private boolean isUsedByOther(String uri, String fileName) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cache directory plus the entry's file name, or "" when the entry has no file name.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(this.getDirectory(), item.fileName).getPath();
    }

    /**
     * Ignores any stored name, so it can differ from getFilePath once generateFileName has added a
     * number.
     */
    public String getAlternatePath(String uri) {
        return new File(this.getDirectory(), URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * The device's public music folder, found without a Context.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * Folds the other map's entries in, least recently used first; theirs win on the same URI.
     */
    public void merge(AudioCacheMap audioCacheMap) {
        Map<String, CacheItem> theirs;
        // Copied under their lock, then added under ours, so the two locks are never held together
        // and two maps merging into each other can't deadlock.
        synchronized (audioCacheMap) {
            // The copy keeps their order, least recent first; it copies references, so both maps
            // then share the same CacheItem objects.
            theirs = new LinkedHashMap<String, CacheItem>(audioCacheMap.items);
        }
        synchronized (this) {
            // Each put can evict, so a merged total over capacity drops this map's untouched
            // entries first, and their files.
            this.items.putAll(theirs);
        }
    }

    /**
     * The cache file's format: the entry count, then each entry, least recently used first, as
     * URI, file name, size, status name and downloaded flag.
     */
    synchronized void write(OutputStream outputStream) throws IOException {
        // Not closed, so the caller's stream stays open; flush pushes the buffered bytes out
        // before the caller closes it.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(outputStream));
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException above 65535 encoded bytes; fileName and
            // status must not be null here.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
        out.flush();
    }

    synchronized void read(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream));
        // A count of zero or less reads nothing; a file cut short throws EOFException partway and
        // leaves the entries read so far in the map.
        for (int n = in.readInt(); n > 0; --n) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.size = in.readInt();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            // Putting in file order, least recent first, rebuilds the saved recency; with more
            // saved entries than capacity the oldest are evicted as they come, files deleted, e.g.
            // capacity 100 and 120 entries keeps the last 100.
            this.items.put(uri, item);
        }
    }
}
