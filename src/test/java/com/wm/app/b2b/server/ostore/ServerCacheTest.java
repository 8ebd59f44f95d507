/*
 * Checks service result caching end to end on a test server started per test and stopped after
 * each. home adds three Java services built from SOURCE, whose output carries a fresh random
 * stamp, and writes cache settings into the node files of the named ones. run invokes a service
 * and stamp returns that value, so two equal stamps mean the second call was answered from the
 * cache. stat reads the cache statistics, and liveFor shortens entry lifetime by reflection so
 * expiry can be tested in milliseconds.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.TestServer;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ServerCacheTest {

    /**
     * Each call writes a new random UUID as stamp plus the current user's name, so a repeated
     * stamp can only come from a cached result; fetch and kept only delegate to stamp so each has
     * its own node and cache settings.
     */
    static final String SOURCE = "package demo;\n"
            + "import com.wm.data.*;\nimport com.wm.app.b2b.server.*;\n"
            + "public class cached {\n"
            + "  public static void stamp(IData p) {\n"
            + "    User u = InvokeState.getCurrentUser();\n"
            + "    IDataUtil.put(p.getCursor(), \"user\", u == null ? null : u.getName());\n"
            + "    IDataUtil.put(p.getCursor(), \"stamp\", java.util.UUID.randomUUID().toString());\n"
            + "  }\n"
            + "  public static void fetch(IData p) { stamp(p); }\n"
            + "  public static void kept(IData p) { stamp(p); }\n"
            + "}\n";

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    /** A home with the demo services; each name in cached gets the node settings. */
    static File home(Object[][] settings, String... cached) throws Exception {
        File home = TestServer.newHome();
        TestServer.addJavaServices(home, "Demo", "demo.cached", SOURCE, "stamp", "fetch", "kept");
        for (String svc : cached) {
            // Each node starts as a Java service node and the given settings are laid over it, so
            // a test can add or replace keys such as svc_cache.
            Values node = new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "java"}});
            for (Object[] kv : settings) {
                node.put((String) kv[0], kv[1]);
            }
            new XMLCoder().writeToFile(new File(home, "packages/Demo/ns/demo/cached/" + svc + "/node.ndf"), node);
        }
        return home;
    }

    static IData run(String svc, Object... kv) throws Exception {
        Values in = new Values();
        // Arguments come in key/value pairs, key first.
        for (int i = 0; i < kv.length; i += 2) {
            in.put((String) kv[i], kv[i + 1]);
        }
        return InvokeManager.getDefault().invoke(NSName.create("demo.cached:" + svc), in);
    }

    static String stamp(String svc, Object... kv) throws Exception {
        return IDataUtil.getString(run(svc, kv).getCursor(), "stamp");
    }

    static Object stat(String svc, String key) {
        return IDataUtil.get(Statistics.getCacheStats(NSName.create("demo.cached:" + svc)).getCursor(), key);
    }

    /** Entries put from now on live ms milliseconds (the node's time to live is whole minutes). */
    static void liveFor(String svc, long ms) throws Exception {
        // getForRead takes the store's read lock, so release must follow at once; the cache object
        // is kept only for the field write below.
        ServiceCacheImpl sc = (ServiceCacheImpl) ServerCache.getCacheStore().getForRead("demo.cached:" + svc);
        ServerCache.getCacheStore().release();
        Field ttl = ServiceCacheImpl.class.getDeclaredField("ttlInMillis");
        ttl.setAccessible(true);
        ttl.setLong(sc, ms);
    }

    @Test
    void cachesAServicesResults() throws Exception {
        // svc_cache_ttl "5" is read as minutes, so the time to live is 5 × 60000 = 300000 ms.
        TestServer.start(home(new Object[][] {{"svc_cache", Boolean.TRUE}, {"svc_cache_ttl", "5"}}, "stamp"));
        NSName name = NSName.create("demo.cached:stamp");
        assertTrue(ServerCache.isEnabled(name));
        assertEquals(5 * 60000L, ServerCache.getTTLInMillis(name));

        String first = stamp("stamp", "a", "1");
        // The same input gives the cached stamp and another value of a makes a separate entry;
        // only this second call is a hit, hence hits is 1.
        assertEquals(first, stamp("stamp", "a", "1"));
        assertNotEquals(first, stamp("stamp", "a", "2"));
        assertEquals(1L, stat("stamp", "hits"));

        ServerCache.resetCache();
        assertNotEquals(first, stamp("stamp", "a", "1"));

        // "Aa" and "BB" hash alike: two entries of one list, both expired, both swept
        liveFor("stamp", 300);
        String aa = stamp("stamp", "Aa", "1");
        stamp("stamp", "BB", "1");
        assertEquals(aa, stamp("stamp", "Aa", "1"));
        // Three entries: a=1, put after the reset with the five-minute lifetime, plus Aa and BB
        // with 300 ms each.
        assertEquals(3L, stat("stamp", "entries"));
        Thread.sleep(400);
        // After 400 ms the Aa entry has expired, so the call runs again and puts a new 300 ms
        // entry.
        assertNotEquals(aa, stamp("stamp", "Aa", "1"));
        Thread.sleep(400);
        // After another 400 ms both Aa and BB are expired and the sweep removes them; only the
        // five-minute a=1 entry is left.
        ServerCache.sweep();
        assertEquals(1L, stat("stamp", "entries"));

        ServerCache.disableCache(name);
        assertFalse(ServerCache.isEnabled(name));
        // With the cache off each call runs the service, so the two stamps differ.
        assertNotEquals(stamp("stamp", "a", "1"), stamp("stamp", "a", "1"));
    }

    @Test
    void prefetchRefreshesAnExpiringEntryThatWasHitEnough() throws Exception {
        TestServer.start(home(new Object[][] {{"svc_cache", "true"}, {"svc_prefetch", "true"},
                {"svc_prefetch_activation", 1}}, "fetch"));
        assertEquals(1, ServerCache.getPrefetchThreshold(NSName.create("demo.cached:fetch")));
        // Activation 1 means one hit makes an entry eligible; the lifetime is again cut to 300 ms.
        liveFor("fetch", 300);
        String first = stamp("fetch", "a", "1");
        assertEquals(first, stamp("fetch", "a", "1"));
        // a=2 is put but never hit, so it stays below the threshold.
        stamp("fetch", "a", "2");
        Thread.sleep(400);
        // Both entries have expired; the test expects the sweep to refresh the hit a=1 entry by
        // running the service again and to drop a=2, leaving one entry and one prefetch.
        ServerCache.sweep();

        IData out = run("fetch", "a", "1");
        String refreshed = IDataUtil.getString(out.getCursor(), "stamp");
        assertNotEquals(first, refreshed);
        // The refreshed output was produced under the Administrator user.
        assertEquals("Administrator", IDataUtil.getString(out.getCursor(), "user"));
        assertEquals(refreshed, stamp("fetch", "a", "1"));
        assertEquals(1L, stat("fetch", "prefetches"));
        assertEquals(1L, stat("fetch", "entries"));
    }

    @Test
    void persistentStoreKeepsEntriesAcrossARestart() throws Exception {
        File home = home(new Object[][] {{"svc_cache", "true"}}, "kept");
        new File(home, "config").mkdirs();
        // The file store type is set before the first start, so the cache is backed by RepoStore.
        Files.writeString(new File(home, "config/server.cnf").toPath(), "watt.server.cache.storeType=file\n");
        TestServer.start(home);
        assertTrue(ServerCache.getCacheStore() instanceof RepoStore);
        String first = stamp("kept", "a", "1");
        TestServer.stop();
        // After the stop the store holds exactly one file, for the a=1 entry.
        assertEquals(1, new File(home, "datastore/ServiceCache").list().length);

        TestServer.start(home);
        // The second start reads the entry back: the same input gets the first stamp while a new
        // input runs.
        assertEquals(first, stamp("kept", "a", "1"));
        assertNotEquals(first, stamp("kept", "a", "2"));
    }

    @Test
    void uncachableInputsAndServicesWithoutACacheAreRun() throws Exception {
        TestServer.start(home(new Object[][] {{"svc_cache", "true"}}, "stamp"));
        Object unserializable = new Object();
        // A plain Object in the input cannot be serialized, so the call is not cached and each
        // call runs.
        assertNotEquals(stamp("stamp", "o", unserializable), stamp("stamp", "o", unserializable));
        // fetch has no cache settings in this home, so it runs every time.
        assertNotEquals(stamp("fetch", "a", "1"), stamp("fetch", "a", "1"));
        // a service with no cache object misses and frees the store's lock
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            NSName none = NSName.create("demo.cached:fetch");
            assertNull(ServerCache.get(none, "1", new Values()));
            ServerCache.put(none, "1", new Values(), new Values());
            // enableCache with 1 must also return within the limit, and leaves the service
            // enabled.
            ServerCache.enableCache(none, 1);
        });
        assertTrue(ServerCache.isEnabled(NSName.create("demo.cached:fetch")));
    }

    @Test
    void aServiceWhoseOutputCannotBeKeptAnswersEveryCall() throws Exception {
        TestServer.start(home(new Object[][] {{"svc_cache", "true"}}, "stamp"));
        Object unserializable = new Object();
        for (int i = 0; i < 5; i++) {
            // Each call runs on its own thread with a five-second limit, so a call left blocked by
            // an earlier one fails the test instead of hanging it.
            FutureTask<String> call = new FutureTask<>(() -> stamp("stamp", "o", unserializable));
            new Thread(call).start();
            assertNotNull(call.get(5, TimeUnit.SECONDS));
        }
    }
}
