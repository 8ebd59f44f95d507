/*
 * Per-service cache contract used by ServerCache: an enabled flag, a TTL set in minutes but read
 * in milliseconds, a prefetch threshold where a negative value means off, and get and put of
 * input/output Values by id.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.util.Values;

import java.util.Hashtable;

/*
 * ServiceCache.java
 */
public interface ServiceCache {
	boolean isEnabled();

	void setEnabled(boolean enabled);

	long getTTL();

	void setTTL(int minutes); // set time to live

	int getPrefetchThreshold();

	void setPrefetchThreshold(int threshold);

	Values get(String id, Values input);

	void put(String id, Values input, Values output);

	void clearEntries();

	void sweepEntries();

	String toString();

	void setServiceInputModel(Hashtable<String, Integer> svcIpSig);

	Hashtable<String, Integer> getServiceInputModel();

}
