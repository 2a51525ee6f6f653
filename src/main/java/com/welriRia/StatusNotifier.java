/*
 * Lets one listener be registered for status changes of cache entries.
 */
package com.welriRia;

/**
 * Lets a caller hear each status change of the cache's entries.
 */
public interface StatusNotifier {
    void setStatusListener(StatusListener statusListener);
}
