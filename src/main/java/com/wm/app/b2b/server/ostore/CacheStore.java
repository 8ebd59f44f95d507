package com.wm.app.b2b.server.ostore;

import com.wm.util.Values;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Where the service caches live: each service's cache object by service name, and, in a
 * persistent store, each entry list by its key "service:id". getForRead and getForUpdate take a
 * shared or an exclusive lock that release frees.
 */
public abstract class CacheStore {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ThreadLocal<Deque<Lock>> held = ThreadLocal.withInitial(ArrayDeque::new);

    /** The service cache of that name (under a shared lock), or null. */
    public Object getForRead(String key) throws OStoreException {
        hold(lock.readLock());
        return get(key);
    }

    /** The service cache of that name (under an exclusive lock), or null. */
    public Object getForUpdate(String key) throws OStoreException {
        hold(lock.writeLock());
        return get(key);
    }

    /** Frees the lock this thread took last; does nothing when it holds none. */
    public void release() {
        Lock l = held.get().poll();
        if (l != null) {
            l.unlock();
        }
    }

    private void hold(Lock l) {
        l.lock();
        held.get().push(l);
    }

    protected abstract Object get(String key) throws OStoreException;

    /** The keys "service:id" of the entry lists kept by an earlier run, or null. */
    public abstract String[] restore();

    /** The kept form of the entry list of that key, or null. */
    public abstract Values load(String key);

    /** Keeps a service cache by its name, or an entry list (a CacheEntryList) by its key. */
    public abstract void put(String key, Object value);

    /** Drops the service cache of that name. */
    public abstract void remove(String key);

    /** Drops the kept entry list of that key. */
    public abstract void delete(String key);

    /** Makes the store usable again after a failure. */
    public abstract void reopen();

    /** Drops what no service cache owns any longer. */
    public abstract void gc();

    /** Keeps what is pending and closes the store. */
    public abstract void shutdown();

    /** Writes the entry lists changed since the last commit. */
    public abstract void commit();

    public void refresh() throws OStoreException {
        commit();
    }

    /** The names of the services that have a cache. */
    public abstract Enumeration<String> keys();

    public abstract Enumeration<ServiceCache> elements();

    public abstract boolean isPersistent();
}
