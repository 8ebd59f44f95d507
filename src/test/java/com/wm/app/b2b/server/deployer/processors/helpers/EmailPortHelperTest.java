/*
 * Tests the helper that turns an email listener port record into deployable properties and back.
 * The port's password is stored with the outbound password manager under the handle of the port's
 * key; extractParameters reads it back as a secure property. substituteParameters writes changed
 * properties into the same Values record, and how it sets the enable flag depends on whether a
 * composite config was set. addReferences lists the port's services and run-as user.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.TestServer;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfig.Reference;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.net.email.EMailTLSType;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EmailPortHelperTest {

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    @Test
    void emailPortGivesPropertiesTakesChangesBackAndNamesItsReferences() throws Exception {
        TestServer.start();
        // The key is built from protocol, user, host, port and TLS type; the password is filed
        // under the handle of this key, which is where extractParameters looks for it.
        String key = ListenerKeyGenerator.getEmailPortKey("POP3", "joe", "mail.test", 110, EMailTLSType.None);
        OutboundPasswordManager.storePassword(ListenerManager.keyToHandle(key), new WmSecureString("s3cret"));
        // The record as the port holds it: "enabled" false, hosts denied through the "include"
        // access mode, and two services that are not properties.
        Values port = new Values(new Object[][] {{"key", key}, {"type", "POP3"}, {"pkg", "WmRoot"}, {"enabled", "false"},
                {"hostAccessMode", "include"}, {"hostDeny", new String[] {"a", "b"}}, {"host", "mail.test"},
                {"server_port", "110"}, {"user", "joe"}, {"runuser", "Administrator"},
                {"gservice", "demo.mail:global"}, {"dservice", "demo.mail:default"}});
        ComponentConfig cc = ComponentConfigFactory.createComponentConfig("ISPort:" + key, "isport");
        EmailPortHelper helper = new EmailPortHelper(port, cc);

        helper.extractParameters();
        // Only these nine names become properties, in this order; type, key, gservice and dservice
        // stay out, and "enabled" is published as "enable".
        assertEquals(List.of("pkg", "enable", "hostAccessMode", "hostList", "host", "server_port", "user", "password", "runuser"),
                List.copyOf(cc.getPropertiesAsMap().keySet()));
        // The port's "include" mode is published as "allow", and the hostDeny array is joined with
        // commas, e.g. {"a","b"} gives "a,b".
        assertEquals("allow", cc.getProperty("hostAccessMode").getValue());
        assertEquals("a,b", cc.getProperty("hostList").getValue());
        assertEquals("s3cret", cc.getProperty("password").getValue());
        assertTrue(cc.getProperty("password").isSecure());
        assertFalse(cc.getProperty("host").isSecure());
        assertEquals(key, helper.getKey());

        // Adding a property of an existing name replaces its value; an empty user is carried over
        // as an empty string, not dropped.
        cc.addProperty(new PropertyConfig("host", "mail2.test", null));
        cc.addProperty(new PropertyConfig("user", "", null));
        cc.addProperty(new PropertyConfig("password", "new", null));
        helper.substituteParameters();
        assertEquals("mail2.test", port.get("host"));
        assertEquals("", port.get("user"));
        assertEquals("new", port.get("password"));
        // A new password is written in clear to the record and also flags passwordChanged "true".
        assertEquals("true", port.get("passwordChanged"));
        // Without a composite config the port is deployed disabled, as "no"; the composite's
        // enablePortsAfterDeploy "yes" turns that into "yes".
        assertEquals("no", port.get("enable"));
        CompositeConfig composite = new CompositeConfig(List.of(cc));
        composite.addProperty(new PropertyConfig("enablePortsAfterDeploy", "yes", null));
        helper.setCompositeConfig(composite);
        helper.substituteParameters();
        assertEquals("yes", port.get("enable"));

        helper.addReferences();
        // The global and default services become design references, keyed by their own names; the
        // run-as user becomes a runtime ISUser reference.
        assertEquals(List.of(new Reference("demo.mail:global", "demo.mail:global", "demo.mail:global", "design"),
                new Reference("demo.mail:default", "demo.mail:default", "demo.mail:default", "design"),
                new Reference("Administrator", "ISUser:Administrator", "Administrator", "runtime")), cc.getReferences());
    }
}
