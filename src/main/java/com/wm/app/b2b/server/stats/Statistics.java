package com.wm.app.b2b.server.stats;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's counters of the service cache, per service: whether caching and prefetch are on,
 * the entries held, the hits and the prefetches.
 */
public class Statistics {

    private static final int ENABLED = 0, PREFETCH = 1, ENTRIES = 2, HITS = 3, PREFETCHES = 4;

    private static final Map<NSName, long[]> CACHE = new ConcurrentHashMap<>();

    /** Sets a counter to value, or adds delta to it (never below zero). */
    private static void count(NSName svc, int counter, long delta, Long value) {
        long[] c = CACHE.computeIfAbsent(svc, k -> new long[5]);
        synchronized (c) {
            c[counter] = value != null ? value : Math.max(0, c[counter] + delta);
        }
    }

    public static void addCacheEntry(NSName svc) {
        count(svc, ENTRIES, 1, null);
    }

    public static void delCacheEntry(NSName svc) {
        count(svc, ENTRIES, -1, null);
    }

    public static void clearCacheEntry(NSName svc) {
        count(svc, ENTRIES, 0, 0L);
    }

    public static void cacheHit(NSName svc) {
        count(svc, HITS, 1, null);
    }

    public static void prefetch(NSName svc) {
        count(svc, PREFETCHES, 1, null);
    }

    public static void setCacheParams(NSName svc, boolean enabled, boolean prefetch) {
        count(svc, ENABLED, 0, enabled ? 1L : 0L);
        count(svc, PREFETCH, 0, prefetch ? 1L : 0L);
    }

    /** The counters of a service: enabled, prefetch, entries, hits, prefetches. */
    public static IData getCacheStats(NSName svc) {
        long[] c = CACHE.getOrDefault(svc, new long[5]);
        synchronized (c) {
            return new Values(new Object[][] {{"enabled", c[ENABLED] == 1}, {"prefetch", c[PREFETCH] == 1},
                    {"entries", c[ENTRIES]}, {"hits", c[HITS]}, {"prefetches", c[PREFETCHES]}});
        }
    }
}
