package com.wm.app.b2b.server.ostore;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The cache entries of one service that share an id, under the store key "service:id". access
 * locks the list; release frees it and hands a changed list to the store, which keeps it at its
 * next commit.
 */
public class CacheEntryList {

    private final String key;
    private final CacheStore store = ServerCache.getCacheStore();
    private final List<CacheEntry> entries = new ArrayList<>();
    private final ReentrantLock lock = new ReentrantLock();
    private boolean dirty;

    public CacheEntryList(String key) {
        this.key = key;
    }

    /** The list kept by an earlier run (see getAsData). */
    public CacheEntryList(String key, Values persisted) {
        this(key);
        Object[] kept = persisted == null ? null : (Object[]) persisted.get("entries");
        for (int i = 0; kept != null && i < kept.length; i++) {
            entries.add(new CacheEntry(Values.use((IData) kept[i])));
        }
    }

    public void access() {
        lock.lock();
    }

    public void release() {
        if (dirty) {
            dirty = false;
            store.put(key, this);
        }
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public int size() {
        return entries.size();
    }

    public Object getAt(int i) {
        return entries.get(i);
    }

    public void setAt(CacheEntry entry, int i) {
        entries.set(i, entry);
        dirty = true;
    }

    public void add(CacheEntry entry) {
        entries.add(entry);
        dirty = true;
    }

    public void removeAt(int i) {
        entries.remove(i);
        dirty = true;
    }

    /** Drops the list from the store and frees it. */
    public void delete() {
        entries.clear();
        dirty = false;
        store.delete(key);
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /** Marks an entry changed in place, so that release hands the list to the store. */
    public void dirty() {
        dirty = true;
    }

    /** The kept form: "entries", one record per entry. */
    Values getAsData() {
        lock.lock();
        try {
            IData[] kept = new IData[entries.size()];
            for (int i = 0; i < kept.length; i++) {
                kept[i] = entries.get(i).getAsData();
            }
            return new Values(new Object[][] {{"entries", kept}});
        } finally {
            lock.unlock();
        }
    }
}
