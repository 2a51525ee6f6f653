/*
 * Callback that gets a cache URI and its new status each time it changes.
 */
package com.welriRia;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
