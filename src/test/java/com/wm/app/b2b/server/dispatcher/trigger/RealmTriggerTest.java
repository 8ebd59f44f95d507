/*
 * Tests connection aliases to an in-JVM messaging realm and the triggers that consume from it, on
 * a server started per test. Each test gets a realm under a random name and a home with package
 * Demo, whose Java services call back into static methods here, and whose document type Order is
 * bound to alias UMA. Triggers and aliases are written as files before the server starts. The
 * services add each document they see to the RUNS queue, which next() and nothingRuns() poll,
 * while FAILS and ASKED steer and count them across threads. Only one test has an order, so it
 * runs first and the rest run afterwards.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.pcbsys.nirvana.client.InJvmRealm;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.TestServer;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMClientAuthSettings;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Connection aliases to a messaging realm and triggers fed by it, from the server's start, on the
 * in-JVM realm.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RealmTriggerTest {

    /**
     * The Order type's event name; the alias maps it to channel wm/is/demo/docs/Order, and a
     * trigger's durable is the client prefix, "##", and its name with "." and ":" as "__", e.g.
     * is1##demo__triggers__onOrder.
     */
    static final String ORDERS = "wm::is::demo::docs::Order";
    /**
     * Static, since trigger services run on server threads and reach the test only through static
     * methods; each entry is one document that a service saw.
     */
    static final BlockingQueue<Values> RUNS = new LinkedBlockingQueue<>();
    /**
     * Failures left for flaky and bounce; every run decrements it, so it goes below 0 once they
     * pass, which available treats as available too.
     */
    static final AtomicInteger FAILS = new AtomicInteger();
    static final AtomicInteger ASKED = new AtomicInteger();
    /**
     * Set per test before the server starts; bounce and alias() read it, bounce from a server
     * thread.
     */
    static volatile String rname;
    static volatile String user;

    /**
     * Source of class realm.svc; each of its methods hands the pipeline to the static method of
     * the same name in this class.
     */
    static final String SVC = "package realm;\n"
            + "public class svc {\n"
            + "  public static void record(com.wm.data.IData p) { " + RealmTriggerTest.class.getName() + ".record(p); }\n"
            + "  public static void flaky(com.wm.data.IData p) { " + RealmTriggerTest.class.getName() + ".flaky(p); }\n"
            + "  public static void bounce(com.wm.data.IData p) { " + RealmTriggerTest.class.getName() + ".bounce(p); }\n"
            + "  public static void available(com.wm.data.IData p) { " + RealmTriggerTest.class.getName() + ".available(p); }\n"
            + "  public static void resolve(com.wm.data.IData p) { " + RealmTriggerTest.class.getName() + ".resolve(p); }\n"
            + "}\n";

    /**
     * The run-as user is kept for the test to check, and the document is queued as the service got
     * it under demo.docs:Order.
     */
    public static void record(IData pipeline) {
        user = InvokeState.getCurrentUser().getName();
        RUNS.add(Values.use(Values.use(pipeline).getIData("demo.docs:Order")));
    }

    /** Fails with a transient error while FAILS is above 0. */
    public static void flaky(IData pipeline) {
        // It records before it may throw, so failed attempts show up in RUNS too: with FAILS at 5,
        // runs one to five fail and the sixth passes.
        record(pipeline);
        if (FAILS.getAndDecrement() > 0) {
            throw new ISRuntimeException("not now");
        }
    }

    /** A resource monitoring service: the resource is there once flaky stops failing. */
    public static void available(IData pipeline) {
        ASKED.incrementAndGet();
        // "true" once FAILS is 0 or less.
        Values.use(pipeline).put("isAvailable", String.valueOf(FAILS.get() <= 0));
    }

    /** A document resolver service: records the document, whose n is its status. */
    public static void resolve(IData pipeline) {
        Values doc = Values.use(Values.use(pipeline).getIData("document"));
        RUNS.add(doc);
        // The tests publish n as "DUPLICATE" or "NEW"; the trigger is expected to skip a
        // redelivery resolved as DUPLICATE and to run one resolved as NEW.
        Values.use(pipeline).put("status", doc.getString("n"));
    }

    /**
     * The first run takes the realm down and back, so that its acknowledgement is lost; it is
     * recorded after that, so that the test sees it once the sessions were dropped.
     */
    public static void bounce(IData pipeline) {
        // The realm is stopped and started again under the same name, from inside the running
        // service.
        if (FAILS.getAndDecrement() > 0) {
            InJvmRealm realm = InJvmRealm.start(rname);
            realm.stop();
            InJvmRealm.start(rname);
        }
        record(pipeline);
    }

    private File home;
    private InJvmRealm realm;

    @BeforeEach
    void home() throws Exception {
        // A unique realm name per test keeps channels and durables of earlier tests away.
        RUNS.clear();
        rname = "nsp://realm-" + UUID.randomUUID();
        realm = InJvmRealm.start(rname);
        home = TestServer.newHome();
        TestServer.addJavaServices(home, "Demo", "realm.svc", SVC, "record", "flaky", "bounce", "available", "resolve");
        // Order names alias UMA and storage type "1"; one test overwrites it with no alias named.
        node("demo.docs:Order", new Values(new Object[][] {{"node_type", "record"}, {"eventDescription",
                new Values(new Object[][] {{"brokerEventTypeName", ORDERS}, {"connectionAliasName", "UMA"},
                        {"storageType", "1"}})}}));
    }

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    private void node(String name, IData data) throws Exception {
        // The node name becomes a folder path, e.g. demo.docs:Order gives
        // packages/Demo/ns/demo/docs/Order/node.ndf.
        new XMLCoder().writeToFile(new File(home, "packages/Demo/ns/" + name.replace('.', '/').replace(':', '/')
                + "/node.ndf"), data);
    }

    private void trigger(String name, Values settings, String svc, String umFilter) throws Exception {
        // One condition, c1, runs svc for Order documents; umFilter is tested against the
        // published _properties, e.g. "_properties.amount > 100", and null sets none.
        IData pair = TriggerTest.pair("demo.docs:Order", "");
        ((Values) pair).put("umFilter", umFilter);
        node(name, new Values(new Object[][] {{"node_type", "trigger"}, {"trigger", settings},
                {"conditions", new IData[] {TriggerTest.simple("c1", svc, pair)}}}));
    }

    /** The aliases' file: UMA (user is, password secret) and the others given, and the default alias. */
    private void aliases(String defaultAlias, IData... more) throws Exception {
        // UMA is always at index 0 and the others follow in order, so aliases(null, WRONG, SHARED)
        // puts SHARED at index 2.
        IData[] list = new IData[more.length + 1];
        list[0] = alias("UMA", "secret");
        System.arraycopy(more, 0, list, 1, more.length);
        new XMLCoder().writeToFile(new File(home, "config/messaging.cnf"),
                new Values(new Object[][] {{"aliases", list}, {"defaultAlias", defaultAlias}}));
    }

    private static Values alias(String name, String password) {
        // Client prefix is1 starts every durable name; basic authentication uses user is with the
        // given password.
        return new Values(new Object[][] {{"aliasName", name}, {"um_rname", rname}, {"enabled", "true"},
                {"CLIENTPREFIX", "is1"}, {"um_tryAgainMaxAttempts", "50"}, {"clientAuthType", "BASIC"},
                {"umUser", "is"}, {"umPassword", password}});
    }

    private static UMConnectionAlias uma() throws MessagingSubsystemException {
        return (UMConnectionAlias) DispatchFacade.getRuntimeConfiguration().getConnectionAlias("UMA");
    }

    private void createOrderChannel() throws Exception {
        // The channel is created through the realm's admin API as user is, under the name the
        // alias maps ORDERS to.
        new nRealmNode(new nSessionAttributes(rname), "is", "secret")
                .createChannel(new nChannelAttributes("wm/is/demo/docs/Order"), 0, null);
    }

    private static void publish(Object... fields) throws Exception {
        // fields[0] becomes n, what next() returns, and fields[1] the amount that trigger filters
        // test.
        Values doc = new Values(new Object[][] {{"n", fields[0]}, {"_properties", new Values(new Object[][] {{"amount", fields[1]}})}});
        uma().lookupChannel(ORDERS).publish(new MessageCoder().encode(doc));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, about 10 s, then asserts once more, so a timeout
        // fails as an assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean connected() {
        // uma() can throw while the alias is not available; that counts as not connected.
        try {
            return uma().isConnected();
        } catch (MessagingSubsystemException e) {
            return false;
        }
    }

    private static boolean durable(String name) {
        try {
            // The durable exists when its lookup on the Order channel does not throw.
            uma().lookupChannel(ORDERS).getNamedObject(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String next() throws InterruptedException {
        // Waits up to 10 s for one run and returns its n.
        Values run = RUNS.poll(10, TimeUnit.SECONDS);
        assertNotNull(run, "the trigger service ran");
        return run.getString("n");
    }

    private static void nothingRuns() throws InterruptedException {
        // Only a 300 ms window: a later run passes unseen.
        assertNull(RUNS.poll(300, TimeUnit.MILLISECONDS), "nothing runs");
    }

    private static Trigger trigger(String name) {
        return TriggerManager.getDefault().getTrigger(name);
    }

    @Test
    void aliasConnectsReconnectsAndStops() throws Exception {
        // The realm now demands user is with password secret, so WRONG, whose password is guess,
        // stays unconnected.
        realm.setUser("is", "secret");
        Values shared = alias("SHARED", "secret");
        shared.put("isClientPrefixShared", "true");
        aliases(null, alias("WRONG", "guess"), shared);
        TestServer.start(home, "watt.server.messaging.connectionAlias.retryPeriod=1");

        UMConnectionAlias uma = uma();
        assertTrue(uma.isConnected());
        assertFalse(DispatchFacade.getRuntimeConfiguration().getConnectionAlias("WRONG").isConnected(), "a wrong password");
        IData[] saved = (IData[]) new XMLCoder().readFromFile(new File(home, "config/messaging.cnf")).get("aliases");
        // The file keeps the password masked, while the alias's secret stays readable through
        // UMClientAuthSettings.
        assertEquals("*****", Values.use(saved[0]).getString("umPassword"));
        assertEquals("true", Values.use(saved[2]).get("isClientPrefixShared"));
        assertEquals("secret", UMClientAuthSettings.retrievePassword("UMA"));

        BlockingQueue<Object> notices = new LinkedBlockingQueue<>();
        uma.addObserver((o, state) -> notices.add(state));
        uma.stop();
        assertEquals(ConnectionAlias.RUNTIME_STATE.STOPPED, notices.poll(5, TimeUnit.SECONDS));
        assertFalse(uma.isConnected());
        uma.start();
        assertEquals(ConnectionAlias.RUNTIME_STATE.STARTED, notices.poll(5, TimeUnit.SECONDS));
        assertTrue(uma.isConnected());

        realm.stop();
        // While within its tries the alias cannot be started and sends no notice; it reconnects by
        // itself once the realm is back.
        waitFor(() -> !uma.isConnected() && !uma.canStart()); // it reconnects
        InJvmRealm.start(rname);
        waitFor(uma::isConnected);
        assertTrue(notices.isEmpty());

        // With a single try, losing the realm stops the alias with a notice, and it starts again
        // with the realm.
        uma.setTryAgainMaxAttempts(1);
        realm.stop();
        assertEquals(ConnectionAlias.RUNTIME_STATE.STOPPED, notices.poll(5, TimeUnit.SECONDS), "past its tries");
        InJvmRealm.start(rname);
        assertEquals(ConnectionAlias.RUNTIME_STATE.STARTED, notices.poll(5, TimeUnit.SECONDS), "started again");
    }

    @Test
    void channelsOfDocumentTypes() throws Exception {
        aliases(null);
        TestServer.start(home);
        UMConnectionAlias uma = uma();
        NSRecord order = (NSRecord) Namespace.current().getNode(NSName.create("demo.docs:Order"));

        // true only when the channel was made; the is user gets full rights, and no entry exists
        // for every user.
        assertTrue(uma.createChannel(order.getEventDescription()));
        assertEquals("wm/is/demo/docs/Order", uma.lookupChannel(ORDERS).getName());
        assertNull(realm.getACL("wm/is/demo/docs/Order").find("*@*"), "no rights for every user");
        assertTrue(realm.getACL("wm/is/demo/docs/Order").find("is@*").getFullPrivileges(), "the alias's user");
        assertFalse(uma.createChannel(order.getEventDescription()), "the existing channel is kept");
        assertNotNull(uma.lookupChannel(ORDERS));
        assertTrue(uma.deleteChannel(order.getEventDescription()));
        assertThrows(MessagingSubsystemException.class, () -> uma.lookupChannel(ORDERS));
        assertFalse(uma.deleteChannel(order.getEventDescription()));
    }

    /** First, since suspendAndRetryOnError is read once, by the first trigger task of the JVM. */
    @Test
    @Order(1)
    void anEventThatCannotBeDecodedIsRolledBackAndItsTriggerSuspended() throws Exception {
        aliases(null);
        createOrderChannel();
        trigger("demo.triggers:onOrder", new Values(), "realm.svc:record", null);
        TestServer.start(home, "watt.server.trigger.preprocess.suspendAndRetryOnError=true");
        waitFor(() -> durable("is1##demo__triggers__onOrder"));
        // Without its type the event cannot be decoded, which suspends the trigger's processing
        // for the time being.
        NSNode type = Namespace.current().removeNode(NSName.create("demo.docs:Order"));

        publish("1", 1);
        TriggerFacade facade = new TriggerFacade("demo.triggers:onOrder");
        waitFor(facade::isProcessingSuspendedTemp);
        Namespace.current().putNode(type);
        // Tasks that decoded before may still be active; resuming waits until none is.
        waitFor(() -> trigger("demo.triggers:onOrder").getUMTriggerActive() == 0); // tasks that decoded before
        facade.setRetrievalSuspended(false, false);
        facade.setProcessingSuspended(false, false);
        assertEquals("1", next(), "it runs once its type is back");
    }

    @Test
    void realmEventsThatPassTheFilterRunTheTriggersService() throws Exception {
        aliases(null);
        createOrderChannel();
        trigger("demo.triggers:onOrder", new Values(), "realm.svc:record", "_properties.amount > 100");
        // The realm is down at server start, and with a retry period of 1 the alias connects once
        // it is up.
        realm.stop();
        TestServer.start(home, "watt.server.messaging.connectionAlias.retryPeriod=1");
        assertFalse(uma().isConnected());

        InJvmRealm.start(rname);
        waitFor(() -> durable("is1##demo__triggers__onOrder"));
        // Amounts 150 and 101 pass the filter, 50 does not, so runs 1 and 3 follow.
        publish("1", 150);
        publish("2", 50);
        publish("3", 101);
        assertEquals("1", next());
        assertEquals("Administrator", user, "the trigger user");
        assertEquals("3", next());
        nothingRuns();

        // After a restart the acknowledged events are not delivered again, while a new one runs.
        TestServer.stop();
        TestServer.start(home);
        waitFor(() -> trigger("demo.triggers:onOrder").isUMConsumerStarted());
        nothingRuns();
        publish("4", 500);
        assertEquals("4", next(), "acknowledged events are not delivered again");
    }

    @Test
    void transientErrorsRedeliverUntilTheTriggerSuspendsAndDuplicatesRunOnce() throws Exception {
        aliases(null);
        createOrderChannel();
        // flaky takes amounts under 10 and gives up after 3 attempts; once takes amounts over 10
        // and keeps a history of processed documents for 60 s.
        trigger("demo.triggers:flaky", new Values(new Object[][] {{"maxDeliveryAttempts", "3"},
                {"redeliveryFailureAction", "1"}}), "realm.svc:flaky", "_properties.amount < 10");
        trigger("demo.triggers:once", new Values(new Object[][] {{"inDoubtDetection", "true"},
                {"resolveWithHistory", "true"}, {"resolutionHistoryTTL", "60000"}}), "realm.svc:bounce", "_properties.amount > 10");
        TestServer.start(home);
        waitFor(() -> durable("is1##demo__triggers__flaky") && durable("is1##demo__triggers__once"));

        // Five failures: three attempts fail and flaky is suspended; with FAILS then 0 the resumed
        // redelivery passes.
        FAILS.set(5);
        publish("1", 1);
        assertEquals("1", next());
        assertEquals("1", next());
        assertEquals("1", next());
        TriggerFacade flaky = new TriggerFacade("demo.triggers:flaky");
        waitFor(flaky::isRetrievalSuspendedTemp);
        assertTrue(flaky.isProcessingSuspendedTemp(), "suspended after its third attempt");
        nothingRuns();
        FAILS.set(0);
        flaky.setRetrievalSuspended(false, false);
        flaky.setProcessingSuspended(false, false);
        assertEquals("1", next(), "delivered again once resumed");
        waitFor(() -> trigger("demo.triggers:flaky").getUMTriggerActive() == 0); // acknowledged

        // One failure for bounce, which drops the realm before event 2 is acknowledged; its
        // redelivery is found in the history and does not run.
        FAILS.set(1);
        publish("2", 20);
        assertEquals("2", next());
        waitFor(RealmTriggerTest::connected);
        publish("3", 30);
        assertEquals("3", next(), "the redelivered event 2 was processed before: it does not run again");
        nothingRuns();
    }

    @Test
    void aTriggerSuspendedForWantOfAResourceResumesOnceItsMonitorFindsIt() throws Exception {
        aliases(null);
        createOrderChannel();
        trigger("demo.triggers:flaky", new Values(new Object[][] {{"redeliveryFailureAction", "1"},
                {"resourceMonitoringSvcName", "realm.svc:available"}}), "realm.svc:flaky", null);
        TestServer.start(home, "watt.server.trigger.monitoringInterval=1");
        waitFor(() -> durable("is1##demo__triggers__flaky"));

        // flaky never passes, so the trigger is suspended and the monitor service is polled every
        // second; two polls prove it was asked while unavailable.
        FAILS.set(Integer.MAX_VALUE);
        ASKED.set(0);
        publish("1", 1);
        assertEquals("1", next());
        waitFor(() -> ASKED.get() >= 2);
        TriggerFacade flaky = new TriggerFacade("demo.triggers:flaky");
        assertTrue(flaky.isRetrievalSuspendedTemp() && flaky.isProcessingSuspendedTemp(), "suspended while unavailable");
        nothingRuns();
        FAILS.set(0);
        assertEquals("1", next(), "resumed once available");
    }

    @Test
    void monitorHistoryDBOverHttp() throws Exception {
        TestServer.start(home);
        // No aliases are set up; the service is invoked over HTTP and its XML answer decoded.
        IData out = new IDataXMLCoder().decode(new URL("http://127.0.0.1:" + Config.getProperty("watt.server.port")
                + "/invoke/wm.server.triggers/monitorHistoryDB").openStream());
        assertEquals("true", Values.use(out).getString("isAvailable"));
    }

    @Test
    void aResolverServiceDecidesOnRedeliveriesWithoutHistory() throws Exception {
        aliases(null);
        createOrderChannel();
        trigger("demo.triggers:resolved", new Values(new Object[][] {{"maxDeliveryAttempts", "2"},
                {"inDoubtDetection", "true"}, {"resolverServiceName", "realm.svc:resolve"}}), "realm.svc:flaky", null);
        TestServer.start(home);
        waitFor(() -> durable("is1##demo__triggers__resolved"));

        // Two attempts and no history: DUPLICATE fails once and its redelivery goes to the
        // resolver, which records it and skips the service; NEW runs flaky, then the resolver,
        // then flaky again.
        FAILS.set(1);
        publish("DUPLICATE", 1);
        assertEquals("DUPLICATE", next(), "fails, and comes again");
        assertEquals("DUPLICATE", next(), "the resolver service is asked");
        nothingRuns();
        FAILS.set(1);
        publish("NEW", 2);
        assertEquals("NEW", next());
        assertEquals("NEW", next());
        assertEquals("NEW", next(), "a new document runs");
    }

    @Test
    void triggersOfTheDefaultAliasAreSuspendedResumedThrottledStoppedAndUnsubscribed() throws Exception {
        aliases("UMA");
        // Order is rewritten without an alias, so it goes to the default alias UMA.
        node("demo.docs:Order", new Values(new Object[][] {{"node_type", "record"}, {"eventDescription",
                new Values(new Object[][] {{"brokerEventTypeName", ORDERS}, {"storageType", "1"}})}}));
        createOrderChannel();
        trigger("demo.triggers:onOrder", new Values(new Object[][] {{"docsPrefetchMax", "4"}}), "realm.svc:record", null);
        TestServer.start(home);
        waitFor(() -> durable("is1##demo__triggers__onOrder"));
        TriggerFacade facade = new TriggerFacade("demo.triggers:onOrder");

        facade.setProcessingSuspended(true, true);
        publish("0", 0); // a poll under way may still take it
        // Event 0 is either run or waiting in the trigger's queue.
        waitFor(() -> RUNS.size() + facade.getTriggerRunTimeStatus().getVolatileQueueCount() == 1);
        // Throttled to 50%, the queue of at most 4 prefetched documents takes 2.
        TriggerManager.getDefault().throttleDocumentRetrieval(50);
        for (int i = 1; i <= 4; i++) {
            publish(String.valueOf(i), i);
        }
        waitFor(() -> facade.getTriggerRunTimeStatus().getVolatileQueueCount() == 2);
        RUNS.clear();
        nothingRuns();
        assertEquals(2, facade.getTriggerRunTimeStatus().getVolatileQueueCount(), "half of the queue");
        // Runs are gathered until event 4, and any run of event 0 is dropped from the check.
        facade.setProcessingSuspended(false, true);
        StringBuilder ran = new StringBuilder();
        while (ran.indexOf("4") < 0) {
            ran.append(next());
        }
        assertEquals("1234", ran.toString().replace("0", ""));
        TriggerManager.getDefault().throttleDocumentRetrieval(100);

        facade.setRetrievalSuspended(true, true);
        assertTrue(facade.isRetrievalSuspendedTemp());
        publish("5", 5);
        nothingRuns();
        facade.setRetrievalSuspended(false, true);
        assertEquals("5", next());

        Trigger t = trigger("demo.triggers:onOrder");
        // A stopped trigger receives nothing; deleting it also removes its durable from the realm.
        t.stopUMTrigger(false);
        publish("6", 6);
        nothingRuns();
        TriggerManager.getDefault().deleteTrigger(t);
        assertFalse(durable("is1##demo__triggers__onOrder"), "the durable is removed from the realm");
    }

    @Test
    void inDoubtResolutionByDeliveryCount() throws Exception {
        aliases(null);
        TestServer.start(home);
        RedeliveryCountInDoubtResolver resolver = RedeliveryCountInDoubtResolver.getInstance();
        // Same message id m1; the last argument is its delivery count, 0 for the first delivery
        // and 2 for a redelivery.
        UMMessage first = new UMMessage(null, "demo.docs:Order", null, new Values(), "m1", 0);
        UMMessage again = new UMMessage(null, "demo.docs:Order", null, new Values(), "m1", 2);

        assertTrue(resolver.resolveDocument(first, conditions("0", "N")), "a first delivery is new");
        assertFalse(resolver.resolveDocument(again, conditions(">0", "N")), "in doubt without a history");
        assertTrue(resolver.resolveDocument(again, conditions(">0", "Y")), "not in the history");
        HashMap<String, String> done = new HashMap<>();
        done.put("TRIG_NAME", "t1");
        // A history entry for t1 that expires in 60 s, so the redelivery counts as processed.
        done.put("EXP_TIME", String.valueOf(System.currentTimeMillis() + 60000));
        resolver.markComplete(again, done);
        assertFalse(resolver.resolveDocument(again, conditions(">0", "Y")), "processed before");
        assertTrue(resolver.resolveDocument(first, conditions("0", "Y")), "the history is read for redeliveries only");
        done.put("TRIG_NAME", "t2");
        // An entry for t2 that expired 1 ms ago, which resolution ignores.
        done.put("EXP_TIME", String.valueOf(System.currentTimeMillis() - 1));
        resolver.markComplete(again, done);
        HashMap<String, Object> t2 = conditions(">0", "Y");
        t2.put("TRIG_NAME", "t2");
        assertTrue(resolver.resolveDocument(again, t2), "an expired entry is forgotten");
    }

    /**
     * Resolution input for trigger t1: RED_COUNT "0" or ">0", and MSG_HIST "Y" when the history is
     * used, "N" when not.
     */
    private static HashMap<String, Object> conditions(String redeliveries, String history) {
        HashMap<String, Object> c = new HashMap<>();
        c.put("TRIG_NAME", "t1");
        c.put("TRIG_DISP_NAME", "demo.triggers:t1");
        c.put("RED_COUNT", redeliveries);
        c.put("MSG_HIST", history);
        return c;
    }
}
