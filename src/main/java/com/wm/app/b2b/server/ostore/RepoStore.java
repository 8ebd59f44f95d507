/*
 * Holds the service caches in a map. When it is built with a path, it keeps entry lists as files
 * under the server home, one file per key, with the key URL-encoded as the file name. put queues
 * changed lists, commit writes them and empties the queue, and restore and load read them back.
 * Without a path, lists are never queued and restore returns null.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file cache store: the service caches in memory and, when it has a folder (a path under the
 * server home), each changed entry list written at commit to a file of that folder, so that the
 * entries outlive a restart.
 */
public class RepoStore extends CacheStore {

    private final Map<String, ServiceCache> caches = new ConcurrentHashMap<>();
    /**
     * Lists handed over by CacheEntryList.release that wait for the next commit; a second put of
     * the same key before then replaces the first.
     */
    private final Map<String, CacheEntryList> pending = new ConcurrentHashMap<>();
    private final File dir;

    public RepoStore(String path) {
        dir = path == null ? null : new File(Server.getHomeDir(), path);
        reopen();
    }

    protected Object get(String key) {
        return caches.get(key);
    }

    public String[] restore() {
        String[] files = dir == null ? null : dir.list();
        if (files == null) {
            return null;
        }
        for (int i = 0; i < files.length; i++) {
            // Reverses the encoding that file applies, so a file named a%3Ab gives the key a:b.
            files[i] = URLDecoder.decode(files[i], StandardCharsets.UTF_8);
        }
        return files;
    }

    public Values load(String key) {
        try {
            return new IDataBinCoder().readFromFile(file(key));
        } catch (IOException e) {
            JournalLogger.log(9998, 16, e);
            return null;
        }
    }

    public void put(String key, Object value) {
        if (value instanceof ServiceCache) {
            caches.put(key, (ServiceCache) value);
        } else if (dir != null && value instanceof CacheEntryList) {
            pending.put(key, (CacheEntryList) value);
        }
    }

    public void remove(String key) {
        caches.remove(key);
    }

    public void delete(String key) {
        // The pending list is dropped first, so a later commit cannot write the file back.
        pending.remove(key);
        if (dir != null) {
            file(key).delete();
        }
    }

    public void reopen() {
        if (dir != null) {
            dir.mkdirs();
        }
    }

    public void gc() {
        String[] keys = restore();
        for (int i = 0; keys != null && i < keys.length; i++) {
            // A file is deleted when the service name that getKeySvc takes from its key has no
            // entry in caches.
            if (!caches.containsKey(ServiceCacheImpl.getKeySvc(keys[i]))) {
                delete(keys[i]);
            }
        }
    }

    public void shutdown() {
        commit();
    }

    public synchronized void commit() {
        // Loops over a copy of the keys and removes each list before writing it, so a list put
        // again during the write stays queued for the next commit. A failed write is only logged.
        for (String key : new ArrayList<>(pending.keySet())) {
            CacheEntryList list = pending.remove(key);
            try {
                new IDataBinCoder().writeToFile(file(key), list.getAsData());
            } catch (IOException e) {
                JournalLogger.log(9998, 16, e);
            }
        }
    }

    public Enumeration<String> keys() {
        return Collections.enumeration(new ArrayList<>(caches.keySet()));
    }

    public Enumeration<ServiceCache> elements() {
        List<ServiceCache> list = new ArrayList<>(caches.values());
        return Collections.enumeration(list);
    }

    public boolean isPersistent() {
        return dir != null;
    }

    private File file(String key) {
        return new File(dir, URLEncoder.encode(key, StandardCharsets.UTF_8));
    }
}
