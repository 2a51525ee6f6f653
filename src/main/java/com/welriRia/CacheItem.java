/*
 * One mutable cache entry per URI, whose public fields the cache's index reads and sets directly.
 * A new item starts with an empty file name, size 0, status READY and downloaded false.
 */
package com.welriRia;

/**
 * One entry of the audio cache: the file a URI is stored under, its size, its download status and
 * whether its file was downloaded.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    /**
     * A fresh item for a URI the cache doesn't know: no file, nothing downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
