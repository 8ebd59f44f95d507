/*
 * Static front end over a single CacheStore that holds one ServiceCache per service, keyed by the
 * service name string. init picks the store from config: an Ehcache-backed store, or a RepoStore
 * given storePath only when persistence is on. load must follow init; it rebuilds persisted
 * entries into the per-service caches. The enable, disable, prefetch, TTL and reset methods take
 * the service's cache with getForUpdate or getForRead and pair each lookup with release. Only
 * init, load, gc, shutdown and getCacheStore check initialized; the other methods use cacheStore
 * directly, so they need a prior successful init.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;

/*
 * ServerCache.java
 * static cache interface
 */
public class ServerCache {
	/**
	 * The only storeType that load acts on; init always assigns it.
	 */
	final static int FILE_STORE = 1;

	static int storeType;

	static CacheStore cacheStore;

	static boolean initialized;

	final static transient String storePath = "datastore/" + "ServiceCache";

	/**
	 * Runs once per start (shutdown ends it). If the store cannot be built, the failure is only
	 * logged and initialized stays false. load, gc, shutdown and getCacheStore then do nothing or
	 * return null, and a later init can try again.
	 */
	public static void init() {
		if (initialized) {
			JournalLogger.logDebugPlus(3, 9999, 16, "Already initialized");
			return;
		}

		// The property defaults to "true"; Boolean.valueOf is true only for "true" in any case, so
		// a value such as "yes" turns persistence off.
		String persistentProp = Config.getProperty("true", "watt.server.cache.isPersistent");
		boolean isPersistent = Boolean.valueOf(persistentProp);
		JournalLogger.logDebugPlus(3, 9999, 16, "isPersistent=" + isPersistent);
		storeType = FILE_STORE;
		// Defaults to "ehcache", compared ignoring case; any other value selects RepoStore, the
		// only store that isPersistent affects.
		String storeCacheType = Config.getProperty("ehcache", "watt.server.cache.storeType");
		try {
			cacheStore = (("ehcache".equalsIgnoreCase(storeCacheType)) ? new EhcacheStore()
					: new RepoStore(isPersistent ? storePath : null));
		} catch (Throwable e) {
			// Throwable is caught so that even an Error while building the store leaves
			// initialized false rather than escaping init.
			JournalLogger.log(9998, 16, e);
			return;
		}
		initialized = true;
	}

	public static void load() {
		if (!initialized) {
			JournalLogger.logDebugPlus(3, 9999, 16, "Not initialized");
			return;
		}
		switch (storeType) {
		case FILE_STORE: {
			// restore data from repository
			String[] keys = cacheStore.restore();
			if (keys == null)
				return;
			for (int i = 0; i < keys.length; i++) {
				Values values = cacheStore.load(keys[i]);
				ServiceCacheImpl fc = null;
				try {
					// parse out the service name
					String svcName = ServiceCacheImpl.getKeySvc(keys[i]);
					// Entries are restored only into a service cache that already exists in the
					// store; keys with no owning cache are deleted from the store.
					fc = (ServiceCacheImpl) cacheStore.getForUpdate(svcName);
					if (fc != null) {
						fc.restore(keys[i], values);
						NSName name;
						if ((name = NSName.create(svcName)) != null)
							Statistics.addCacheEntry(name);
					} else
						cacheStore.delete(keys[i]);
				} catch (OStoreException e) {
					JournalLogger.log(9998, 16, e);
					// A failed key is logged, the store is reopened, and the loop goes on to the
					// next key; the finally still releases.
					cacheStore.reopen();
				} finally {
					cacheStore.release();
				}
			}
		}
			break;
		default:
			// do nothing
		}
	}

	private static ServiceCache makeServiceCache(NSName svc) {
		// The new cache starts disabled, with the 15-minute default TTL and prefetch off.
		return new ServiceCacheImpl(svc);
	}

	public static void gc() {
		if(initialized)
			cacheStore.gc();
	}

	public static void shutdown() {
		if(initialized)
			cacheStore.shutdown();
		// Cleared even when init never succeeded, so the next init builds a fresh store.
		initialized = false;
	}

	public static CacheStore getCacheStore() {
		return initialized ? cacheStore : null;
	}

	public static boolean isEnabled(NSName name) throws OStoreException {
		try {
			ServiceCache sc = (ServiceCache) cacheStore.getForRead(name.toString());
			return (sc != null) && sc.isEnabled();
		} finally {
			cacheStore.release();
		}
	}

	public static boolean isPrefetch(NSName name) throws OStoreException {
		try {
			ServiceCache sc = (ServiceCache) cacheStore.getForRead(name.toString());
			// A threshold of -1 means prefetch is off; 0 or more means it is on.
			return (sc != null) && (sc.getPrefetchThreshold() >= 0);
		} finally {
			cacheStore.release();
		}
	}

	public static int getPrefetchThreshold(NSName name) throws OStoreException {
		try {
			ServiceCache sc = (ServiceCache) cacheStore.getForRead(name.toString());
			return (sc != null) ? sc.getPrefetchThreshold() : 0;
		} finally {
			cacheStore.release();
		}
	}

	public static long getTTLInMillis(NSName name) throws OStoreException {
		try {
			ServiceCache sc = (ServiceCache) cacheStore.getForRead(name.toString());
			// Milliseconds; 0 only when the service has no cache, since ServiceCacheImpl always
			// keeps a positive TTL.
			return (sc != null) ? sc.getTTL() : 0;
		} finally {
			cacheStore.release();
		}
	}

	public static void setTTLInMins(NSName name, int minutes) throws OStoreException {
		try {
			ServiceCache sc = (ServiceCache) cacheStore.getForUpdate(name.toString());
			// ServiceCacheImpl hands the TTL to each CacheEntry when it is put, so entries already
			// cached keep their old expiry.
			if (sc != null)
				sc.setTTL(minutes);
		} finally {
			cacheStore.release();
		}
	}

	public static void enableCache(NSName name, int minutes) throws OStoreException {
		ServiceCache sc = null;
		try {
			sc = (ServiceCache) cacheStore.getForUpdate(name.toString());
			// A missing cache is created here, so enabling works for a service that has never been
			// cached.
			if (sc == null)
				sc = makeServiceCache(name);
			sc.setTTL(minutes);
			// The TTL is updated even when the cache is already enabled, but this early return
			// skips the statistics update and the log line.
			if (sc.isEnabled())
				// already enabled
				return;
			cacheStore.put(name.toString(), sc);
			sc.setEnabled(true);
		} finally {
			cacheStore.release();
		}
		Statistics.setCacheParams(name, true, false);
		JournalLogger.logDebugPlus(3, 9999, 16, "Cache Enabled (" + name + ") TTL=" + minutes + " minutes");
	}

	public static void disableCache(NSName name) throws OStoreException {
		ServiceCache sc = null;
		try {
			sc = (ServiceCache) cacheStore.getForUpdate(name.toString());
			// No cache means nothing to disable; the finally still releases the lock.
			if (sc == null)
				return;
			sc.setEnabled(false);
			// Dropping the cache from the store means a later enableCache builds its own cache;
			// prefetch is reset and entries cleared on the detached object.
			cacheStore.remove(name.toString());
            sc.setPrefetchThreshold(-1);
            sc.clearEntries();
		} finally {
			cacheStore.release();
		}
		Statistics.setCacheParams(name, false, false);
		JournalLogger.logDebugPlus(3, 9999, 16, "Cache Disabled (" + name.toString() + ")");
	}

	public static void enablePrefetch(NSName name, int threshold) throws OStoreException {
		ServiceCache sc = null;
		try {
			sc = (ServiceCache) cacheStore.getForUpdate(name.toString());
			if (sc == null || !sc.isEnabled())
				// must enable first
				return;
			// A negative threshold leaves the current threshold as it is.
			if (threshold >= 0)
				sc.setPrefetchThreshold(threshold);
		} finally {
			cacheStore.release();
		}
		// Reached only when the cache exists and is enabled; the early returns skip this line.
		Statistics.setCacheParams(name, true, true);
	}

	public static void disablePrefetch(NSName name) throws OStoreException {
		ServiceCache sc = null;
		try {
			sc = (ServiceCache) cacheStore.getForUpdate(name.toString());
			if (sc == null || !sc.isEnabled())
				// must enable first
				return;
			sc.setPrefetchThreshold(-1); // turn-off prefetch
		} finally {
			cacheStore.release();
		}
		Statistics.setCacheParams(name, true, false);
	}

	public static void refreshCacheStore() throws OStoreException {
		cacheStore.refresh();
	}

	public static void resetCache() throws OStoreException {
		// The keys are service name strings as stored by enableCache; each reset takes and
		// releases its own lock.
		Enumeration<String> names = cacheStore.keys();
		while (names.hasMoreElements()) {
			resetCache(NSName.create(names.nextElement()));
		}
	}

	public static void resetCache(NSName name) throws OStoreException {
		ServiceCache sc = null;
		try {
			sc = (ServiceCache) cacheStore.getForUpdate(name.toString());
			if (sc == null || !sc.isEnabled())
				// nothing to reset
				return;
			sc.clearEntries();
			Statistics.clearCacheEntry(name);
			JournalLogger.logDebug(5, 16, name.toString());
		} finally {
			cacheStore.release();
		}
	}

	/**
	 * Returns null on a miss, when the service has no cache, or when the store throws.
	 */
	public static Values get(NSName name, String id, Values input) {
		ServiceCache sc = null;
		Values out = null;
		try {
			sc = (ServiceCache) cacheStore.getForRead(name.toString());
			// cache get via key; input is compared against the cached entries
			if (sc != null)
				out = sc.get(id, input);
			cacheStore.release();
		} catch (OStoreGCException e) {
			JournalLogger.logDebugPlus(3, 9999, 16, "[Get/GC] " + e.getMessage());
		} catch (OStoreException e) {
			// For a plain OStoreException the store is released in this handler; an
			// OStoreGCException is only logged.
			JournalLogger.logDebugPlus(3, 9998, 16, e);
			cacheStore.release();
		}
		return out;
	}

	public static void put(NSName name, String id, Values input, Values output) {
		ServiceCache sc = null;
		try {
			// getForRead is used even though this stores data; ServiceCacheImpl.put synchronizes
			// on the service cache itself.
			sc = (ServiceCache) cacheStore.getForRead(name.toString());
			if (sc != null)
				sc.put(id, input, output);
			cacheStore.release();
		} catch (OStoreGCException e) {
			JournalLogger.logDebugPlus(3, 9999, 16, "[Put/GC] " + e.getMessage());
		} catch (OStoreException e) {
			JournalLogger.logDebugPlus(3, 9998, 16, e);
			cacheStore.release();
		}
	}

	/**
	 * Sweeps every service cache, which may re-invoke services for prefetch, and then commits the
	 * store once for the whole pass.
	 */
	public static void sweep() {
		long start = System.currentTimeMillis();
		// iterate over services
		Enumeration<ServiceCache> caches = cacheStore.elements();
		while (caches.hasMoreElements()) {
			caches.nextElement().sweepEntries();
		}
		cacheStore.commit();
		long end = System.currentTimeMillis();
		// Integer division: a 90-second sweep logs 1 minute, and a sweep under 60 seconds logs
		// nothing.
		long mins = (end - start) / (1000 * 60L);
		if (mins > 0)
			JournalLogger.logDebugPlus(3, 9999, 16, "Cache Sweep minutes=" + mins);
	}
}
