/*
 * Holds one service's cached results: entryLists maps an id to a CacheEntryList of CacheEntry
 * objects, each pairing an input with an output and an expiry. put replaces the entry whose input
 * equals the new input, or appends one. get returns the first unexpired entry with equal input and
 * counts hits per entry id in cacheEntryInvokes. sweepList removes expired entries, or, when
 * prefetch is on and an entry triggers it, re-invokes the service and resets the entry in place.
 * Each list is bracketed by access and then release, dirty or delete; persisted lists are keyed
 * "service:id".
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/*
 * ServiceCacheImpl.java
 * per-service cache of expiring entries
 */
public class ServiceCacheImpl implements ServiceCache {
	// cache entry lists indexed by id
	private Hashtable<String, CacheEntryList> entryLists;

	/**
	 * Set by callers outside this class; clearEntries drops it.
	 */
	private Hashtable<String, Integer> svcIpModel;

	private NSName svcName;
	private boolean enabled;
	/**
	 * Always positive, because setTTL replaces a non-positive value with the default.
	 */
	private long ttlInMillis;
	/**
	 * Passed to CacheEntry.triggerPrefetch when it is 0 or more.
	 */
	private int prefetchThreshold;
	/**
	 * Hit count per entry id since that entry was last put or prefetched; a plain HashMap that is
	 * touched only from synchronized methods.
	 */
	private Map<String, InvokeCounter> cacheEntryInvokes;

	public ServiceCacheImpl(NSName svcName) {
		this.svcName = svcName;
		enabled = false;
		// 0 selects the default: 15 × 60 × 1000 = 900000 ms.
		setTTL(0);
		prefetchThreshold = -1; // no prefetch
		entryLists = new Hashtable<String, CacheEntryList>(10);
		cacheEntryInvokes = new HashMap<String, InvokeCounter>();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getTTL() {
		return ttlInMillis;
	}

	final public void setTTL(int minutes) {
		if (minutes > 0) {
			// The long cast avoids int overflow: 40000 minutes is 2,400,000,000 ms, above the int
			// maximum.
			ttlInMillis = (((long) minutes) * 60) * 1000;
		} else {
			// we do need a TTL, so a non-positive value defaults to 15 minutes
			ttlInMillis = 15 * 60 * 1000;
		}
	}

	public int getPrefetchThreshold() {
		return prefetchThreshold;
	}

	public void setPrefetchThreshold(int threshold) {
		this.prefetchThreshold = threshold;
	}

	public void setServiceInputModel(Hashtable<String, Integer> svcIpSig) {
		svcIpModel = svcIpSig;
	}

	public Hashtable<String, Integer> getServiceInputModel() {
		return svcIpModel;
	}

	public synchronized void clearEntries() {
		// A new empty table is swapped in first, so later gets already see no entries while the
		// old lists are deleted from the store.
		Hashtable<String, CacheEntryList> tmp = entryLists;
		entryLists = new Hashtable<String, CacheEntryList>(10);
		Enumeration<CacheEntryList> buckets = tmp.elements();
		while (buckets.hasMoreElements()) {
            CacheEntryList bucket = buckets.nextElement();
            bucket.delete();
		}
		svcIpModel = null;
		// clear invokes
		cacheEntryInvokes.clear();
	}

	public synchronized Values get(String id, Values input) {
		if (!enabled)
			return null;
		boolean isLog = JournalLogger.getLevel() > 6;
		CacheEntryList entryList = entryLists.get(id);
		if (entryList == null) {
			logMessage("Cache Miss (hit list) for " + svcName + "(id=" + id + ")");
			return null;
		}
		entryList.access();
		int len = entryList.size();
		if (len <= 0) {
			if (isLog)
				logMessage("Empty list for " + svcName + "(id=" + id + ")");
			entryList.release();
			return null;
		}
		if (isLog && len > 1)
			logMessage("Get ListLen=" + len + " for " + svcName + "(id=" + id + ")");
		// find the first non-expired entry whose input matches
		int i = 0;
		CacheEntry entry = null, cex = null;
		// Stays true only while every scanned entry is expired; the first unexpired entry sets it
		// false.
		boolean isExpired = true;
		while (i < len) {
			cex = (CacheEntry) entryList.getAt(i++);
			if (!cex.isExpired()) {
				// if compare fails then go to next entry
				isExpired = false;
				if (cex.equals(input)) {
					entry = cex;
					break;
				}
			}
			if (isLog) {
				if (cex.isExpired())
					logMessage("Cache Miss for " + svcName + "(id=" + id + ") is expired");
				else
					logMessage("Cache missed due to different inputs:: " + input.toString() + " -- vs. -- "
							+ cex.getInput().toString());
			}
		}
		if (entry == null) {
			if (isLog)
				logMessage("Cache Miss(Idx, cache entry) for " + svcName + "(id=" + id + ")");
			entryList.release();
			return null;
		} else if ((prefetchThreshold < 0) && isExpired) {
			// without prefetch an expired entry is a miss
			if (isLog)
				logMessage("Cache Miss for " + svcName + "(id=" + id + ") is expired");
			entryList.release();
			return null;
		}
		// The counter is created lazily, for example for restored entries that never went through
		// put.
		InvokeCounter invokeCounter = getInvokeCounter(entry.getId());

		if (isLog)
			logMessage(
					"Cache Hit for " + svcName + "(id=" + id + ") [hits=" + (invokeCounter.getInvokes() + 1) + "]");
		// report stats for a hit
		Statistics.cacheHit(svcName);
		Values out = entry.getOutput();
		invokeCounter.increment();
		// For a non-persistent store the output is deep-cloned so the caller gets its own copy; a
		// failed clone is treated as a miss.
		if (!ServerCache.getCacheStore().isPersistent()) {
			try {
				// need true copy for in-memory cache
				out = (Values) IDataUtil.deepClone(out);
			} catch (IOException ioe) {
				if (isLog)
					logMessage("Cloning failed for " + svcName + "(id=" + id + ")");
				entryList.release();
				return null;
			}
		}
		entryList.release();
		return out;
	}

	private InvokeCounter getInvokeCounter(String id) {
		InvokeCounter invokeCounter = cacheEntryInvokes.get(id);
		if (invokeCounter == null) {
			// add an invoke counter
			invokeCounter = addInvokeCounter(id);
		}
		return invokeCounter;
	}

	private InvokeCounter addInvokeCounter(String id) {
		InvokeCounter invokeCounter = new InvokeCounter();
		cacheEntryInvokes.put(id, invokeCounter);
		return invokeCounter;
	}

	public synchronized void put(String id, Values input, Values output) {
		if (!enabled)
			return;
		logMessage("Put id=" + id);
		CacheEntryList entryList = entryLists.get(id);
		if (entryList == null) {
			entryList = new CacheEntryList(makeKey(id));
			entryLists.put(id, entryList);
		}
		CacheEntry entry = null, cex = null;
		try {
			entry = new CacheEntry(input, output, ttlInMillis);
			// Registers a fresh zero counter under the new entry's id.
			addInvokeCounter(entry.getId());
		} catch (NotPersistenceCapableException e) {
			// object is not cacheable
			logMessage("Cache Entry not cacheable for " + e.getMessage());
			return;
		}
		entryList.access();
		// replace an entry with equal input, otherwise add
		for (int i = 0; i < entryList.size(); i++) {
			cex = (CacheEntry) entryList.getAt(i);
			// Matching on input keeps at most one entry per distinct input among entries added
			// here.
			if (cex.equals(input)) {
				entryList.setAt(entry, i);
				logMessage("Cache Update id=" + id + " for " + svcName);
				// save
				entryList.release();
				// A replacement leaves the statistics count unchanged; only the insert path below
				// calls addCacheEntry.
				return;
			}
		}
		// add
		entryList.add(entry);
		entryList.release();
		Statistics.addCacheEntry(svcName);
		logMessage("Cache Insert id=" + id + " for " + svcName);
	}

	public String toString() {
		return "" + svcName + " " + entryLists.toString();
	}

	private String makeKey(String id) {
		// For service "pkg:svc" and id "42" this gives "pkg:svc:42".
		return new StringBuffer(svcName.toString()).append(":").append(id).toString();
	}

	public static String getKeySvc(String key) {
		// key has service name first and then entry id
		int i = key.lastIndexOf(':');
		// "pkg:svc:42" yields "pkg:svc"; an id containing ':' would split wrongly, and a key with
		// no ':' makes substring(0, -1) throw StringIndexOutOfBoundsException.
		return key.substring(0, i);
	}

	private String getKeyId(String key) {
		// key has service name first and then entry id
		int i = key.lastIndexOf(':');
		return key.substring(i + 1);
	}

	public void restore(String key, Values v) {
		// Replaces any list already held under the same id; called by ServerCache.load.
		entryLists.put(getKeyId(key), new CacheEntryList(key, v));
	}

	public void sweepEntries() {
		// The service is looked up once per sweep and passed to every list for prefetch invokes.
		BaseService service = Namespace.getService(svcName);
		// iterate over ids and check
		Enumeration<String> ids = entryLists.keys();
		while (ids.hasMoreElements()) {
			sweepList(service, ids.nextElement(), entryLists);
		}
	}

	public synchronized void sweepList(BaseService service, String id,
			Hashtable<String, CacheEntryList> entryLists) {
		CacheEntryList entryList = entryLists.get(id);
		if (entryList == null)
			return;
		CacheEntry entry = null;
		entryList.access();
		for (int i = 0; i < entryList.size(); i++) {
			entry = (CacheEntry) entryList.getAt(i);
			if (entry.isExpired()) {

				// check prefetch counter
				InvokeCounter invokeCounter = getInvokeCounter(entry.getId());
				// Re-invokes only when prefetch is on and the entry decides, from its hit count,
				// that it is worth refreshing.
				if ((prefetchThreshold >= 0) && entry.triggerPrefetch(prefetchThreshold, invokeCounter.getInvokes())) {
					// invoke again on a copy of the cached input
					Values output = CacheManager.prefetchInvoke(service,
							(entry.getInput() != null) ? entry.getInput().clone() : null);
					if (output != null) {
						try {
							entry.reset(output, ttlInMillis);
							// The hit count restarts at 0, so the next prefetch needs new hits.
							invokeCounter.setInvokes(0);
							entryList.dirty();
						} catch (NotPersistenceCapableException e) {
							// object is not cacheable
							logMessage("[Cache Sweep] Entry not cacheable for id=" + id + " for " + svcName
									+ " and object " + e.getMessage());
							// When the new output cannot be cached, the expired entry is kept;
							// continue skips the removal below.
							continue;
						}
						Statistics.prefetch(svcName); // prefetch done
						logMessage("[Cache Sweep] Reset id=" + id + " for " + svcName);
						continue;
					} else {
						logMessage("[Cache Sweep] Failed to prefetch id=" + id + " for " + svcName);
					}
				}
				// remove the entry
				entryList.removeAt(i--);
				cacheEntryInvokes.remove(entry.getId());
				Statistics.delCacheEntry(svcName);
				logMessage("[Cache Sweep] Remove CacheEntry id=" + id + " for " + svcName);
			}
		}
		// An emptied list is removed from the map and deleted from the store instead of being
		// released.
		if (entryList.size() == 0) {
			entryLists.remove(id);
			entryList.delete(); // remove
			logMessage("[Cache Sweep] Remove List for id=" + id + " for " + svcName);
		} else {
			entryList.release();
		}
	}

	private void logMessage(String msg) {
		JournalLogger.logDebugPlus(3, 9999, 16, msg);
	}

	private class InvokeCounter {
		private long invokes = 0;

		public long getInvokes() {
			return invokes;
		}

		public void setInvokes(long cnt) {
			invokes = cnt;
		}

		public void increment() {
			invokes++;
		}
	}
}
