/*
 * Keeps the service caches in one ehcache cache that is held by its own cache manager, and both
 * are named ServiceCache. The constructor calls reopen to build them. Only ServiceCache values are
 * stored, so entry lists are never kept, and restore, load, delete and commit keep nothing.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.util.Values;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The in-memory cache store: the service caches held in an ehcache cache. Entries live only as
 * long as the server runs.
 */
public class EhcacheStore extends CacheStore {

    static final String NAME = "ServiceCache";

    private net.sf.ehcache.CacheManager manager;
    private Cache cache;

    public EhcacheStore() {
        reopen();
    }

    protected Object get(String key) throws OStoreException {
        try {
            Element e = cache.get(key);
            return e == null ? null : e.getObjectValue();
        } catch (IllegalStateException | CacheException e) {
            throw new OStoreException(e);
        }
    }

    public String[] restore() {
        return null;
    }

    public Values load(String key) {
        return null;
    }

    public void put(String key, Object value) {
        // A CacheEntryList that its release hands over lands here and is dropped.
        if (value instanceof ServiceCache) {
            cache.put(new Element(key, value));
        }
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public void delete(String key) {
    }

    public synchronized void reopen() {
        // A live cache is left as it is, so calling reopen again keeps the cached services.
        if (cache != null && cache.getStatus() == net.sf.ehcache.Status.STATUS_ALIVE) {
            return;
        }
        shutdown();
        manager = new net.sf.ehcache.CacheManager(new Configuration().name(NAME).updateCheck(false));
        // Eternal elements never expire, so gc's evictExpiredElements finds nothing to evict and
        // entries leave through remove or shutdown.
        cache = new Cache(new CacheConfiguration(NAME, 0).eternal(true));
        manager.addCache(cache);
    }

    public void gc() {
        cache.evictExpiredElements();
    }

    public synchronized void shutdown() {
        if (manager != null) {
            manager.shutdown();
        }
    }

    public void commit() {
    }

    public Enumeration<String> keys() {
        List<String> names = new ArrayList<>();
        for (Object key : cache.getKeys()) {
            names.add((String) key);
        }
        return Collections.enumeration(names);
    }

    public Enumeration<ServiceCache> elements() {
        List<ServiceCache> caches = new ArrayList<>();
        for (Object key : cache.getKeys()) {
            // An element can disappear between getKeys and get, hence the null check.
            Element e = cache.get(key);
            if (e != null) {
                caches.add((ServiceCache) e.getObjectValue());
            }
        }
        return Collections.enumeration(caches);
    }

    public boolean isPersistent() {
        return false;
    }
}
