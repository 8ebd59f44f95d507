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
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

public class TriggerTest {

    /** The runs of demo.svc:record: the pipeline it got and the user it ran as. */
    static final BlockingQueue<Values> RUNS = new LinkedBlockingQueue<>();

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

    public static void ran(IData pipeline) {
        RUNS.add(new Values(new Object[][] {{"pipeline", pipeline},
                {"user", InvokeState.getCurrentUser() == null ? null : InvokeState.getCurrentUser().getName()}}));
    }

    private File home;

    @BeforeEach
    void home() throws Exception {
        RUNS.clear();
        home = TestServer.newHome();
        TestServer.addJavaServices(home, "Demo", "demo.svc", SVC, "record", "fail");
        record("demo.docs:Order", true);
        record("demo.docs:Payment", true);
        record("demo.docs:Note", false);
    }

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    private void record(String name, boolean publishable) throws Exception {
        Values data = new Values(new Object[][] {{"node_type", "record"}});
        if (publishable) {
            data.put("eventDescription", new Values(new Object[][] {
                    {"brokerEventTypeName", "wm::is::" + name.replace(".", "::").replace(":", "::")}}));
        }
        node(name, data);
    }

    private void node(String name, IData data) throws Exception {
        String path = name.replace('.', '/').replace(':', '/');
        new XMLCoder().writeToFile(new File(home, "packages/Demo/ns/" + path + "/node.ndf"), data);
    }

    static IData pair(String type, String filter, String... hints) {
        return new Values(new Object[][] {{"messageType", type}, {"filter", filter}, {"hints", hints}});
    }

    static IData simple(String name, String svc, IData... pairs) {
        return new Values(new Object[][] {{"name", name}, {"serviceName", svc}, {"messageTypeFilterPairs", pairs}});
    }

    static IData join(String name, int joinType, String svc, IData... pairs) {
        Values c = (Values) simple(name, svc, pairs);
        c.put("type", "join");
        c.put("joinType", String.valueOf(joinType));
        return c;
    }

    private void trigger(String name, Values settings, IData... conditions) throws Exception {
        node(name, new Values(new Object[][] {{"node_type", "trigger"}, {"trigger", settings}, {"conditions", conditions}}));
    }

    static DispatcherMessage doc(String type, String id, String activation, Object... fields) {
        Values d = new Values();
        for (int i = 0; i < fields.length; i += 2) {
            d.put((String) fields[i], fields[i + 1]);
        }
        if (activation != null) {
            d.put("_env", new Values(new Object[][] {{"activation", activation}}));
        }
        return new DispatcherMessage(IDataFactory.create(new Object[][] {{"msgID", id}}), type, d, null);
    }

    static boolean deliver(DispatcherMessage msg) throws Exception {
        return TriggerManager.getDefault().deliverToTriggers(msg, msg.getMsgID(), 0);
    }

    static Values next() throws InterruptedException {
        Values run = RUNS.poll(5, TimeUnit.SECONDS);
        assertNotNull(run, "the trigger service ran");
        return run;
    }

    @Test
    void deliveredDocumentRunsItsTriggersService() throws Exception {
        trigger("demo.triggers:onOrder", new Values(),
                simple("c1", "demo.svc:record", pair("demo.docs:Order", "amount > 100")));
        TestServer.start(home);

        assertTrue(deliver(doc("demo.docs:Order", "m1", null, "amount", "150")));
        Values run = next();
        IData order = run.getValues("pipeline").getIData("demo.docs:Order");
        assertEquals("150", Values.use(order).getString("amount"));
        assertEquals("Administrator", run.getString("user"));

        assertFalse(deliver(doc("demo.docs:Order", "m2", null, "amount", "50")), "the filter rejects it");
        assertFalse(deliver(doc("demo.docs:Payment", "m3", null)), "no trigger subscribes");
        assertTrue(deliver(doc("demo.docs:Order", "m4", null, "amount", "101")));
        assertEquals("101", Values.use(next().getValues("pipeline").getIData("demo.docs:Order")).getString("amount"));
        assertTrue(RUNS.isEmpty());
    }
}
