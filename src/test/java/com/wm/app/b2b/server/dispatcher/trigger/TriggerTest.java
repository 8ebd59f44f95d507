/*
 * Exercises trigger delivery on a server started from a new home for each test. Each test writes
 * node.ndf files for document types and triggers into the Demo package, starts TestServer, and
 * hands DispatcherMessages to the default TriggerManager or to one trigger. It then watches RUNS,
 * which the compiled demo.svc:record service fills with each pipeline and user it saw. The
 * @BeforeEach method clears RUNS and builds the home, and the @AfterEach method stops the server,
 * so no trigger or run is carried from one test into the next.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.TestServer;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TriggerTest {

    /** The runs of demo.svc:record: the pipeline it got and the user it ran as. */
    static final BlockingQueue<Values> RUNS = new LinkedBlockingQueue<>();

    /**
     * Compiled into the Demo package as class demo.svc: record reports back through ran, and fail
     * always throws a ServiceException. This gives the tests one trigger service that succeeds and
     * one that fails.
     */
    static final String SVC = "package demo;\n"
            + "import com.wm.data.*;\n"
            + "public class svc {\n"
            + "  public static void record(IData p) {\n"
            + "    com.wm.app.b2b.server.dispatcher.trigger.TriggerTest.ran(p);\n"
            + "  }\n"
            + "  public static void fail(IData p) throws Exception {\n"
            + "    throw new com.wm.app.b2b.server.ServiceException(\"fails\");\n"
            + "  }\n"
            + "}\n";

    /**
     * Called inside the record service, on the thread that runs it, so InvokeState's current user
     * is the user the trigger ran the service as. A missing user is recorded as a null name.
     */
    public static void ran(IData pipeline) {
        RUNS.add(new Values(new Object[][] {{"pipeline", pipeline},
                {"user", InvokeState.getCurrentUser() == null ? null : InvokeState.getCurrentUser().getName()}}));
    }

    /**
     * Server home of the current test; every node and config file below is written under it.
     */
    private File home;

    @BeforeEach
    void home() throws Exception {
        // Cleared first so that nothing queued before this test can satisfy its next().
        RUNS.clear();
        home = TestServer.newHome();
        // Installs SVC as the Java class demo.svc, exposing record and fail as services of package
        // Demo.
        TestServer.addJavaServices(home, "Demo", "demo.svc", SVC, "record", "fail");
        // Order and Payment get a broker event type name and so are publishable; Note gets none,
        // which the invalid-trigger test relies on.
        record("demo.docs:Order", true);
        record("demo.docs:Payment", true);
        record("demo.docs:Note", false);
    }

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    /**
     * When publishable, the event type name is derived by turning each '.' and ':' into '::', so
     * demo.docs:Order becomes wm::is::demo::docs::Order.
     */
    private void record(String name, boolean publishable) throws Exception {
        Values data = new Values(new Object[][] {{"node_type", "record"}});
        if (publishable) {
            data.put("eventDescription", new Values(new Object[][] {
                    {"brokerEventTypeName", "wm::is::" + name.replace(".", "::").replace(":", "::")}}));
        }
        node(name, data);
    }

    private void node(String name, IData data) throws Exception {
        // Maps each '.' and ':' to a folder level, so demo.triggers:onOrder lands at
        // packages/Demo/ns/demo/triggers/onOrder/node.ndf.
        String path = name.replace('.', '/').replace(':', '/');
        new XMLCoder().writeToFile(new File(home, "packages/Demo/ns/" + path + "/node.ndf"), data);
    }

    /**
     * The tests pass an empty filter wherever every document of the type should match; hints are
     * stored as the given string array.
     */
    static IData pair(String type, String filter, String... hints) {
        return new Values(new Object[][] {{"messageType", type}, {"filter", filter}, {"hints", hints}});
    }

    static IData simple(String name, String svc, IData... pairs) {
        return new Values(new Object[][] {{"name", name}, {"serviceName", svc}, {"messageTypeFilterPairs", pairs}});
    }

    /**
     * Joins reuse the simple layout plus type and a string joinType. As the join test shows, 1
     * waits for every listed document and 2 runs on the first one.
     */
    static IData join(String name, int joinType, String svc, IData... pairs) {
        Values c = (Values) simple(name, svc, pairs);
        c.put("type", "join");
        c.put("joinType", String.valueOf(joinType));
        return c;
    }

    /**
     * Settings go into the node's trigger record, for example joinTimeOut or the suspension flags
     * that persisting writes back.
     */
    private void trigger(String name, Values settings, IData... conditions) throws Exception {
        node(name, new Values(new Object[][] {{"node_type", "trigger"}, {"trigger", settings}, {"conditions", conditions}}));
    }

    /**
     * Fields are alternating name/value pairs, so doc(t, "m1", null, "amount", "150") carries
     * {amount=150}. A non-null activation goes into _env, where joins use it to group documents:
     * only documents with the same activation complete a join.
     */
    static DispatcherMessage doc(String type, String id, String activation, Object... fields) {
        Values d = new Values();
        for (int i = 0; i < fields.length; i += 2) {
            d.put((String) fields[i], fields[i + 1]);
        }
        if (activation != null) {
            d.put("_env", new Values(new Object[][] {{"activation", activation}}));
        }
        // The id goes into the header record as msgID, which deliver passes on again.
        return new DispatcherMessage(IDataFactory.create(new Object[][] {{"msgID", id}}), type, d, null);
    }

    /**
     * Returns whether any registered trigger took the message; a rejecting filter or no subscriber
     * gives false.
     */
    static boolean deliver(DispatcherMessage msg) throws Exception {
        return TriggerManager.getDefault().deliverToTriggers(msg, msg.getMsgID(), 0);
    }

    /**
     * Trigger services run on other threads, so this waits up to five seconds for the next run and
     * fails the test if none arrives.
     */
    static Values next() throws InterruptedException {
        Values run = RUNS.poll(5, TimeUnit.SECONDS);
        assertNotNull(run, "the trigger service ran");
        return run;
    }

    @Test
    void deliveredDocumentRunsItsTriggersService() throws Exception {
        // The filter compares amount, which is stored as a string, with 100: 150 and 101 pass and
        // 50 does not.
        trigger("demo.triggers:onOrder", new Values(),
                simple("c1", "demo.svc:record", pair("demo.docs:Order", "amount > 100")));
        TestServer.start(home);

        // true only says the trigger accepted the message; the run itself is awaited by next().
        assertTrue(deliver(doc("demo.docs:Order", "m1", null, "amount", "150")));
        Values run = next();
        IData order = run.getValues("pipeline").getIData("demo.docs:Order");
        assertEquals("150", Values.use(order).getString("amount"));
        // With no trigger user set, the service runs as Administrator.
        assertEquals("Administrator", run.getString("user"));

        assertFalse(deliver(doc("demo.docs:Order", "m2", null, "amount", "50")), "the filter rejects it");
        assertFalse(deliver(doc("demo.docs:Payment", "m3", null)), "no trigger subscribes");
        assertTrue(deliver(doc("demo.docs:Order", "m4", null, "amount", "101")));
        assertEquals("101", Values.use(next().getValues("pipeline").getIData("demo.docs:Order")).getString("amount"));
        // One run for each accepted document and none for m2 or m3.
        assertTrue(RUNS.isEmpty());
    }

    @Test
    void joinsRunTheirServiceWhenTheirDocumentsArrived() throws Exception {
        // Extra publishable types are written before the start so the join triggers can register.
        for (String type : new String[] {"Refund", "Invoice", "Alpha", "Beta"}) {
            record("demo.docs:" + type, true);
        }
        // Three joins: both (type 1, Order and Payment), either (type 2, Refund and Invoice) and
        // soon (type 1, Alpha and Beta, with a 200 ms joinTimeOut).
        trigger("demo.triggers:both", new Values(),
                join("j", 1, "demo.svc:record", pair("demo.docs:Order", ""), pair("demo.docs:Payment", "")));
        trigger("demo.triggers:either", new Values(),
                join("j", 2, "demo.svc:record", pair("demo.docs:Refund", ""), pair("demo.docs:Invoice", "")));
        trigger("demo.triggers:soon", new Values(new Object[][] {{"joinTimeOut", "200"}}),
                join("j", 1, "demo.svc:record", pair("demo.docs:Alpha", ""), pair("demo.docs:Beta", "")));
        TestServer.start(home);

        // Order o1 and Payment p2 carry different activations, a1 and a2, so they do not complete
        // the both join.
        assertTrue(deliver(doc("demo.docs:Order", "o1", "a1", "n", "1")));
        assertTrue(deliver(doc("demo.docs:Payment", "p2", "a2")));
        // Refund and Invoice share activation x1, but only the Refund run appears: the first
        // document of the type 2 join runs it alone.
        assertTrue(deliver(doc("demo.docs:Refund", "r1", "x1")));
        assertTrue(deliver(doc("demo.docs:Invoice", "i1", "x1")));
        // Alpha opens a soon join that will wait only 200 ms for its Beta.
        assertTrue(deliver(doc("demo.docs:Alpha", "al1", "t1")));
        Values xor = next().getValues("pipeline");
        assertNotNull(xor.getIData("demo.docs:Refund"), "the first document of an XOR join runs it");
        assertNull(xor.getIData("demo.docs:Invoice"));

        // Sleeping 400 ms, twice the joinTimeOut, lets the Alpha join expire, so the Beta that
        // follows runs nothing.
        Thread.sleep(400);
        assertTrue(deliver(doc("demo.docs:Beta", "b1", "t1")));
        // Payment p1 shares activation a1 with Order o1 and completes the both join; its pipeline
        // holds both documents, told apart by their n fields.
        assertTrue(deliver(doc("demo.docs:Payment", "p1", "a1", "n", "2")));
        Values and = next().getValues("pipeline");
        assertEquals("1", Values.use(and.getIData("demo.docs:Order")).getString("n"));
        assertEquals("2", Values.use(and.getIData("demo.docs:Payment")).getString("n"));
        // Confirms that Invoice, Beta and Payment p2 caused no further run.
        nothingRuns();
    }

    /**
     * Looks up a loaded trigger by name; the invalid-trigger test shows this also returns triggers
     * that were refused, along with their error.
     */
    private Trigger trigger(String name) {
        return TriggerManager.getDefault().getTrigger(name);
    }

    /**
     * Fails if any run arrives within 300 ms, so it only catches runs that follow promptly.
     */
    private static void nothingRuns() throws InterruptedException {
        assertNull(RUNS.poll(300, TimeUnit.MILLISECONDS), "nothing runs");
    }

    @Test
    void suspendedTriggerHoldsDocumentsBackAndItsSettingsOutliveARestart() throws Exception {
        trigger("demo.triggers:onOrder", new Values(), simple("c1", "demo.svc:record", pair("demo.docs:Order", "")));
        TestServer.start(home);
        Trigger t = trigger("demo.triggers:onOrder");
        TriggerFacade facade = new TriggerFacade(t);

        // With processing suspended, the trigger still accepts the document but holds it; the
        // resume then lets it run.
        facade.setProcessingSuspended(true, false);
        assertTrue(deliver(doc("demo.docs:Order", "m1", null)));
        nothingRuns();
        facade.setProcessingSuspended(false, false);
        assertNotNull(next().getValues("pipeline").getIData("demo.docs:Order"));

        // With false as the second argument the change is written to the node, as the file read
        // after the stop shows. The later call with true resumes without touching the node.
        facade.setRetrievalSuspended(true, false);
        // Writes prefetch max 5, prefetch min 2 and max threads 3 as strings into the node's
        // trigger record.
        t.persistRunTimeProperties("5", "2", "3");
        // Stopping first means the file read next is the one the server left behind.
        TestServer.stop();
        Values settings = Values.use(new XMLCoder().readFromFile(
                new File(home, "packages/Demo/ns/demo/triggers/onOrder/node.ndf"))).getValues("trigger");
        assertEquals("true", settings.getString("retrievalSuspended"));
        assertEquals("false", settings.getString("processingSuspended"));
        assertEquals("5", settings.getString("docsPrefetchMax"));
        assertEquals("2", settings.getString("docsPrefetchMin"));
        assertEquals("3", settings.getString("maxConcurrentThreads"));

        // Restarting reloads the trigger from its node, so retrieval comes back suspended and the
        // prefetch max is 5.
        TestServer.start(home);
        t = trigger("demo.triggers:onOrder");
        facade = new TriggerFacade("demo.triggers:onOrder");
        assertTrue(facade.isRetrievalSuspendedTemp());
        assertEquals(5, t.getMaxDocsPrefetch());
        // While retrieval is suspended, delivery still returns true but nothing runs until the
        // resume.
        assertTrue(deliver(doc("demo.docs:Order", "m2", null)));
        nothingRuns();
        facade.setRetrievalSuspended(false, true);
        next();
        assertEquals("true", Values.use(new XMLCoder().readFromFile(
                new File(home, "packages/Demo/ns/demo/triggers/onOrder/node.ndf"))).getValues("trigger")
                .getString("retrievalSuspended"), "a temporary resume leaves the node as it is");
    }

    @Test
    void invalidTriggersAreNotRegisteredAndKeepTheirError() throws Exception {
        // One pair object is shared by several triggers; each trigger is still validated on its
        // own.
        IData order = pair("demo.docs:Order", "");
        // Four invalid cases: a repeated condition name, a join over the unpublishable Note, Order
        // with two different filters, and a join naming a single type.
        trigger("demo.triggers:twice", new Values(),
                simple("c", "demo.svc:record", order), simple("c", "demo.svc:record", pair("demo.docs:Payment", "")));
        trigger("demo.triggers:notPublishable", new Values(),
                join("j", 1, "demo.svc:record", order, pair("demo.docs:Note", "")));
        trigger("demo.triggers:twoFilters", new Values(),
                simple("a", "demo.svc:record", order), simple("b", "demo.svc:record", pair("demo.docs:Order", "x == 1")));
        trigger("demo.triggers:oneTypeJoin", new Values(), join("j", 1, "demo.svc:record", order));
        TestServer.start(home);

        // Each refused trigger keeps its reason as its last error, with these exact messages.
        assertEquals("Trigger demo.triggers:twice has more than one condition named c",
                trigger("demo.triggers:twice").getLastError().getMessage());
        assertEquals("Document type demo.docs:Note is not publishable",
                trigger("demo.triggers:notPublishable").getLastError().getMessage());
        assertEquals("Document type demo.docs:Order has different filters in the conditions of the trigger",
                trigger("demo.triggers:twoFilters").getLastError().getMessage());
        assertEquals("Join condition j is not valid", trigger("demo.triggers:oneTypeJoin").getLastError().getMessage());
        for (String name : new String[] {"twice", "notPublishable", "twoFilters", "oneTypeJoin"}) {
            assertEquals(Trigger.ErrorType.INVALID, trigger("demo.triggers:" + name).getErrorType());
        }
        // Order is named in all four triggers and Payment in one, yet none took them because none
        // is registered.
        assertFalse(deliver(doc("demo.docs:Order", "m1", null)), "no trigger took it");
        assertFalse(deliver(doc("demo.docs:Payment", "m2", null)));
    }

    @Test
    void servicesRunAsTheTriggerUser() throws Exception {
        // A first start and stop sets up the home; users.cnf is then rewritten with the users
        // Administrator and Dev before the real start.
        TestServer.start(home);
        TestServer.stop();
        java.nio.file.Files.writeString(new File(home, "config/users.cnf").toPath(), "Administrator=enabled\nDev=enabled\n");
        trigger("demo.triggers:onOrder", new Values(), simple("c1", "demo.svc:record", pair("demo.docs:Order", "")));
        TestServer.start(home);
        assertEquals("Administrator", TriggerManager.getTriggerUser().getName());

        // Changing the trigger user changes who the service runs as, and it is also written into
        // the dispatcher's processor properties as TRIGGERUSER.
        TriggerManager.setTriggerUser(com.wm.app.b2b.server.UserManager.getUser("Dev"));
        try {
            deliver(doc("demo.docs:Order", "m1", null));
            assertEquals("Dev", next().getString("user"));
            assertEquals("Dev", Values.use(com.wm.app.b2b.server.dispatcher.Configurator.getProcessorProps())
                    .getString("TRIGGERUSER"));
        } finally {
            // Set back to Administrator even when an assertion fails.
            TriggerManager.setTriggerUser(com.wm.app.b2b.server.UserManager.getUser("Administrator"));
        }
    }

    @Test
    void deletedTriggerGetsNothingAndAChangedDocumentTypeRegistersItsTriggersAgain() throws Exception {
        trigger("demo.triggers:onOrder", new Values(), simple("c1", "demo.svc:record", pair("demo.docs:Order", "")));
        // onLate names demo.docs:Late, a type that has no node at start.
        trigger("demo.triggers:onLate", new Values(), simple("c1", "demo.svc:record", pair("demo.docs:Late", "")));
        TestServer.start(home);
        TriggerManager tm = TriggerManager.getDefault();

        // Once deleted, the trigger no longer exists and its document finds no taker.
        tm.deleteTrigger(trigger("demo.triggers:onOrder"));
        assertFalse(tm.doesTriggerExist("demo.triggers:onOrder"));
        assertFalse(deliver(doc("demo.docs:Order", "m1", null)));

        // A trigger whose document type is missing loads with PDT_DOES_NOT_EXIST and takes
        // nothing.
        assertEquals(Trigger.ErrorType.PDT_DOES_NOT_EXIST, trigger("demo.triggers:onLate").getErrorType());
        assertFalse(deliver(doc("demo.docs:Late", "m2", null)));
        // The same publishable record that record("demo.docs:Late", true) would write, here put
        // into the running namespace.
        Values late = new Values(new Object[][] {{"node_type", "record"},
                {"eventDescription", new Values(new Object[][] {{"brokerEventTypeName", "wm::is::demo::docs::Late"}})}});
        com.wm.app.b2b.server.ns.Namespace.current().putNode(com.wm.app.b2b.server.PackageManager.createNode(
                com.wm.app.b2b.server.PackageManager.getPackage("Demo"), com.wm.lang.ns.NSName.create("demo.docs:Late"), late));
        // Registers the triggers that name the type again, which clears onLate's error and lets m3
        // through.
        tm.reregisterAssociatedTriggers("demo.docs:Late");
        assertNull(trigger("demo.triggers:onLate").getErrorType());
        assertTrue(deliver(doc("demo.docs:Late", "m3", null)));
        assertNotNull(next().getValues("pipeline").getIData("demo.docs:Late"));
        assertTrue(RUNS.isEmpty());
    }

    @Test
    void conditionMatchOfProcessMessage() throws Exception {
        // hints filters Order with the DeadLetterQueue_TRUE hint and Payment with no hint; strict
        // filters Payment with IncludeDeliver_TRUE.
        trigger("demo.triggers:hints", new Values(),
                simple("dlq", "demo.svc:record", pair("demo.docs:Order", "amount > 100", "DeadLetterQueue_TRUE")),
                simple("plain", "demo.svc:record", pair("demo.docs:Payment", "amount > 100")));
        trigger("demo.triggers:strict", new Values(),
                simple("c", "demo.svc:record", pair("demo.docs:Payment", "amount > 100", "IncludeDeliver_TRUE")));
        TestServer.start(home);
        Trigger hints = trigger("demo.triggers:hints");
        Trigger strict = trigger("demo.triggers:strict");

        // Called on the trigger directly: the hint lets an Order with amount 5 through the amount
        // > 100 filter.
        assertTrue(hints.processMessage(doc("demo.docs:Order", "m1", null, "amount", "5")), "the hint skips the filter");
        next();
        // Without a hint, amount 5 fails the filter and nothing runs.
        assertFalse(hints.processMessage(doc("demo.docs:Payment", "m2", "a1", "amount", "5")));
        // Putting destId into _env makes the document a delivered one, which the hints trigger
        // runs without checking the filter.
        DispatcherMessage delivered = doc("demo.docs:Payment", "m3", "a1", "amount", "5");
        ((Values) ((Values) delivered.getData()).get("_env")).put("destId", "hints");
        assertTrue(hints.processMessage(delivered), "a delivered document skips the filter");
        next();
        // The same delivered document fails strict, whose IncludeDeliver_TRUE hint keeps the
        // filter in force for delivered documents.
        assertFalse(strict.processMessage(delivered), "unless the filter includes delivered documents");
        assertTrue(strict.processMessage(doc("demo.docs:Payment", "m4", null, "amount", "500")));
        next();
        assertTrue(RUNS.isEmpty());
    }

    @Test
    void auditErrorSuspensionRules() throws Exception {
        TestServer.start(home);
        // Per these cases, errorAudit true with includePipeline 1 calls for suspension, even for a
        // null exception. includePipeline 0, or errorAudit false, does not.
        com.wm.app.b2b.server.BaseService errorAndPipeline = service(true, 1);
        assertTrue(TriggerManager.isSuspensionRequired(new Exception(), errorAndPipeline));
        assertTrue(TriggerManager.isSuspensionRequired(null, errorAndPipeline));
        assertFalse(TriggerManager.isSuspensionRequired(new Exception(), service(true, 0)));
        assertFalse(TriggerManager.isSuspensionRequired(new Exception(), service(false, 2)));
    }

    /** First, since the trigger manager reads the exception types once, when its class loads. */
    @Test
    @Order(1)
    void suspendingExceptionTypesMayBeSpacedAndOneThatDoesNotLoadIsSkipped() throws Exception {
        // The list has a space after its last comma and an unloadable name in the middle. A plain
        // Exception matches only the spaced java.lang.Exception, so the list must be parsed past
        // both.
        TestServer.start(home, "watt.server.trigger.suspendOnExceptionTypesOnAuditError="
                + "java.lang.RuntimeException,no.such.Exception, java.lang.Exception");
        assertTrue(TriggerManager.isSuspensionRequired(new Exception(), service(true, 1)));
    }

    /**
     * A service built only from the name demo.svc:audited and an audit record with errorAudit and
     * includePipeline as strings.
     */
    private static com.wm.app.b2b.server.BaseService service(boolean errorAudit, int pipeline) {
        return new com.wm.app.b2b.server.BaseService(null, com.wm.lang.ns.NSName.create("demo.svc:audited"),
                new Values(new Object[][] {{"audit", new Values(new Object[][] {
                        {"errorAudit", String.valueOf(errorAudit)}, {"includePipeline", String.valueOf(pipeline)}})}}),
                null);
    }

    @Test
    void triggerSuspendsWhenAFailedServicesAuditRecordCannotBeWritten() throws Exception {
        // Gives demo.svc:fail error auditing with pipeline 1, so its failure must be written to
        // the audit log.
        node("demo.svc:fail", new Values(new Object[][] {{"node_type", "service"}, {"svc_type", "java"},
                {"audit", new Values(new Object[][] {{"errorAudit", "true"}, {"includePipeline", "1"}})}}));
        trigger("demo.triggers:failing", new Values(), simple("c", "demo.svc:fail", pair("demo.docs:Order", "")));
        // logs/audit.log is made a directory, so the audit record of the failure cannot be written
        // as that file.
        assertTrue(new File(home, "logs/audit.log").mkdirs());
        TestServer.start(home);
        Trigger t = trigger("demo.triggers:failing");

        assertTrue(deliver(doc("demo.docs:Order", "m1", null)));
        TriggerFacade facade = new TriggerFacade(t);
        // Suspension follows the failure on the trigger's thread, so this polls every 100 ms, up
        // to 50 times (five seconds), for retrieval to be suspended.
        for (int i = 0; i < 50 && !facade.isRetrievalSuspendedTemp(); i++) {
            Thread.sleep(100);
        }
        assertTrue(facade.isProcessingSuspendedTemp());
        assertTrue(facade.isRetrievalSuspendedTemp());
        // The failed document stays in the trigger's volatile queue instead of being dropped.
        assertEquals(1, facade.getTriggerRunTimeStatus().getVolatileQueueCount(), "the document is kept");
    }
}
