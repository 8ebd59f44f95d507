package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.TestServer;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.ValidationException;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class SFTPClientTest {

    /**
     * TestServer home directory, under which the tests inspect config/sftp and
     * config/proxyAliases.cnf.
     */
    static File home;
    /**
     * Temp directory holding the generated key files; it is also the root every SFTP session sees,
     * so uploads land here.
     */
    static File files;
    static SshServer sshd;
    /**
     * Public half of the EC host key, compared with what the manager fetches and stores.
     */
    static PublicKey hostKey;
    /**
     * SSH wire encoding of the RSA client public key; bob authenticates only with a key whose
     * encoding matches these bytes.
     */
    static byte[] clientKeyBlob;
    static File clientKeyFile;

    @BeforeAll
    static void startServers() throws Exception {
        files = Files.createTempDirectory("sftp-files").toFile();
        // The private key is written encrypted with "phrase", which is why key-based user aliases
        // built from clientKeyFile pass that passphrase.
        KeyPair clientKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        clientKeyFile = new File(files, "id_rsa");
        try (OutputStream out = new FileOutputStream(clientKeyFile)) {
            clientKey.writePrivateKey(out, "phrase".getBytes(StandardCharsets.UTF_8));
        }
        clientKeyBlob = clientKey.getPublicKeyBlob();
        // A 256-bit EC key makes the server offer an ecdsa-sha2-nistp256 host key, the prefix the
        // fetch test expects in the stored key file.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        java.security.KeyPair host = gen.generateKeyPair();
        hostKey = host.getPublic();

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port; port() reads the bound port after start().
        sshd.setPort(0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(host));
        sshd.setPasswordAuthenticator((user, pw, s) -> "alice".equals(user) && "secret".equals(pw));
        // Keys from MINA and JSch are different objects, so they are compared by their SSH
        // encoding via blob().
        sshd.setPublickeyAuthenticator((user, key, s) -> "bob".equals(user) && Arrays.equals(blob(key), clientKeyBlob));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Roots every SFTP session at the files directory, so "up.txt" in the connection test
        // appears as files/up.txt.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(files.toPath()));
        sshd.start();
        home = TestServer.start();
    }

    @AfterAll
    static void stopServers() throws Exception {
        TestServer.stop();
        // true asks MINA to stop the server immediately rather than waiting for sessions to close.
        sshd.stop(true);
    }

    static SFTPClientManager mgr() {
        return SFTPClientManager.getInstance();
    }

    /**
     * Pairs up alternating key/value arguments; kv.length / 2 rounds down, so a trailing odd
     * argument is dropped, e.g. data("a", 1, "b") yields only a=1.
     */
    static IData data(Object... kv) {
        Object[][] pairs = new Object[kv.length / 2][];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = new Object[] {kv[2 * i], kv[2 * i + 1]};
        }
        return IDataFactory.create(pairs);
    }

    /**
     * Writes the key in SSH raw public-key form (type name, then key parameters); getCompactData
     * returns just the written bytes, giving comparable blobs from both libraries.
     */
    static byte[] blob(PublicKey key) {
        ByteArrayBuffer b = new ByteArrayBuffer();
        b.putRawPublicKey(key);
        return b.getCompactData();
    }

    /**
     * The manager takes ports as strings in its IData input, hence the conversion.
     */
    static String port() {
        return String.valueOf(sshd.getPort());
    }

    /** Adds a server alias for the running server, with the host key fetched from it. */
    static void addServerAlias(String alias) throws Exception {
        // getSFTPServerHostKey connects to the server and returns the path of a file with the
        // fetched key, which becomes the alias's hostKeyLocation.
        String keyFile = mgr().getSFTPServerHostKey(data("hostName", "127.0.0.1", "port", port()));
        mgr().addServerAlias(data("alias", alias, "hostName", "127.0.0.1", "port", port(), "hostKeyLocation", keyFile));
    }

    /**
     * Extra key/value pairs in more are appended after the fixed ones, e.g. "proxyAlias", "p1";
     * the user is always alice, so only the password "secret" can log in.
     */
    static void passwordAlias(String alias, String server, String password, Object... more) throws Exception {
        Object[] kv = {"alias", alias, "userName", "alice", "authenticationType", "password", "password", password,
                "sftpServerAlias", server};
        Object[] all = Arrays.copyOf(kv, kv.length + more.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        mgr().createUserAlias(data(all));
    }

    static File writeKeyLine(String name, String line) throws Exception {
        File f = new File(files, name);
        // Writes the line exactly as given, with no newline added.
        Files.writeString(f.toPath(), line);
        return f;
    }

    @Test
    void fetchesTheHostKeyOfARunningServer() throws Exception {
        String path = mgr().getSFTPServerHostKey(data("hostName", "127.0.0.1", "port", port()));
        // The fetched key goes to a file under config/sftp/temp whose text starts with the key
        // type name and whose decoded blob equals the server's key.
        assertTrue(path.startsWith(new File(home, "config/sftp/temp").getAbsolutePath()), path);
        assertTrue(Files.readString(new File(path).toPath()).startsWith("ecdsa-sha2-nistp256 "));
        assertArrayEquals(blob(hostKey), SFTPClientUtil.getPublicKeyFromFile(path));
        // An alias containing "../" is refused with ValidationException.
        assertThrows(ValidationException.class, () -> mgr().getSFTPServerHostKey(data("alias", "../up", "hostName", "127.0.0.1", "port", port())));

        int closed;
        // Binding a port and closing it at once leaves a loopback port with no listener, giving a
        // connection failure whose message must name the target as [host]:port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        SFTPClientException e = assertThrows(SFTPClientException.class,
                () -> mgr().getSFTPServerHostKey(data("hostName", "127.0.0.1", "port", String.valueOf(closed))));
        assertTrue(e.getMessage().contains("[127.0.0.1]:" + closed), e.getMessage());
    }

    @Test
    void serverAliasesAreKeptAndSurviveARestart() throws Exception {
        addServerAlias("srvA");
        // A second key of another type, so a switch of host key is visible after the restart.
        File other = writeKeyLine("other.pub", "ssh-ed25519 " + Base64.getEncoder().encodeToString(ed25519Blob()) + " x\n");
        // Updating without hostKeyLocation keeps the stored host key, as the next assertion shows.
        mgr().updateServerAlias(data("alias", "srvA", "hostName", "localhost", "port", "2222"));
        assertArrayEquals(blob(hostKey), mgr().getServerAliasInfo(data("alias", "srvA")).getHostKey());
        mgr().updateServerAlias(data("alias", "srvA", "hostName", "127.0.0.1", "port", port(),
                "hostKeyLocation", other.getPath()));
        // A duplicate alias is refused with SFTPClientException, while a port of 70000, above
        // 65535, is refused with ValidationException.
        assertThrows(SFTPClientException.class, () -> mgr().addServerAlias(data("alias", "srvA", "hostName", "h",
                "port", "22", "hostKeyLocation", other.getPath())));
        assertThrows(ValidationException.class, () -> mgr().addServerAlias(data("alias", "srvB", "hostName", "h",
                "port", "70000", "hostKeyLocation", other.getPath())));

        // Listed aliases leave out the raw host key but carry a fingerprint equal to
        // getHostKeyFingerprint: sixteen lowercase hex pairs joined by colons.
        Values listed = Arrays.stream(mgr().listServerAliases()).map(Values::use)
                .filter(v -> "srvA".equals(v.getString("alias"))).findFirst().orElseThrow();
        assertNull(listed.get("hostKey"));
        assertEquals(mgr().getServerAliasInfo(data("alias", "srvA")).getHostKeyFingerprint(), listed.get("fingerprint"));
        assertTrue(listed.getString("fingerprint").matches("([0-9a-f]{2}:){15}[0-9a-f]{2}"));

        // A server alias referenced by a user alias cannot be deleted; the error names the user
        // alias and the config file still holds srvA.
        passwordAlias("usesA", "srvA", "secret");
        SFTPClientException inUse = assertThrows(SFTPClientException.class,
                () -> mgr().deleteServerAlias(data("alias", "srvA")));
        assertTrue(inUse.getMessage().contains("usesA"), inUse.getMessage());
        assertTrue(Files.readString(new File(home, "config/sftp/sftpServerAliases.cnf").toPath()).contains("srvA"));

        // Restarting with the same home reloads aliases from the config files; srvA keeps the key
        // and port set by the second update.
        TestServer.stop();
        TestServer.start(home);
        SFTPServerAlias again = mgr().getServerAliasInfo(data("alias", "srvA"));
        assertArrayEquals(ed25519Blob(), again.getHostKey());
        assertEquals(sshd.getPort(), again.getPort());
        assertEquals("srvA", mgr().getUserAlias(data("alias", "usesA")).getSftpServerAlias());
        // The user alias goes first, since deleting srvA is refused while usesA refers to it.
        mgr().removeUserAlias(data("alias", "usesA"));
        mgr().deleteServerAlias(data("alias", "srvA"));
        assertFalse(mgr().sftpServerAliasExists("srvA"));
    }

    @Test
    void userAliasesKeepSecretsInThePasswordStore() throws Exception {
        addServerAlias("srvU");
        passwordAlias("pwUser", "srvU", "s3cr3t!");
        // Passwords are kept under the handle wm.is.admin.sftpclient.password.<alias>; the user
        // alias config holds the handle, never the secret.
        assertEquals("s3cr3t!", OutboundPasswordManager.retrievePassword("wm.is.admin.sftpclient.password.pwUser").toString());
        String cnf = Files.readString(new File(home, "config/sftp/sftpUserAliases.cnf").toPath());
        assertTrue(cnf.contains("wm.is.admin.sftpclient.password.pwUser") && !cnf.contains("s3cr3t!"));
        assertThrows(SFTPClientException.class, () -> passwordAlias("pwUser", "srvU", "x"));

        // For a key-based alias the manager copies the private key into config/sftp/identities
        // under a name starting with id_rsa_ and stores the passphrase under
        // wm.is.admin.sftpclient.pass.phrase.<alias>.
        mgr().createUserAlias(data("alias", "keyUser", "userName", "bob", "authenticationType", "publicKey",
                "privateKeyFileLocation", clientKeyFile.getPath(), "passPhrase", "phrase", "sftpServerAlias", "srvU"));
        SFTPUserAlias key = mgr().getUserAlias(data("alias", "keyUser"));
        // getKeyFileLocation holds only the stored file name; getPrivateKeyFile resolves it to a
        // path in the identities directory.
        File stored = new File(mgr().getPrivateKeyFile(key.getKeyFileLocation()));
        assertEquals(new File(home, "config/sftp/identities").getAbsoluteFile(), stored.getParentFile());
        assertTrue(stored.getName().startsWith("id_rsa_"));
        assertEquals("phrase", OutboundPasswordManager.retrievePassword("wm.is.admin.sftpclient.pass.phrase.keyUser").toString());

        // resubmitting the stored key keeps its file; switching to a password drops the key and its passphrase
        mgr().updateUserAlias(data("alias", "keyUser", "userName", "bob", "authenticationType", "publicKey",
                "privateKeyFileLocation", stored.getPath(), "sftpServerAlias", "srvU", "maximumRetries", "3"));
        assertEquals(stored.getName(), mgr().getUserAlias(data("alias", "keyUser")).getKeyFileLocation());
        assertEquals(3, mgr().getUserAlias(data("alias", "keyUser")).getNoOfRetries());
        mgr().updateUserAlias(data("alias", "keyUser", "userName", "bob", "authenticationType", "password",
                "password", "pw", "sftpServerAlias", "srvU"));
        assertFalse(stored.exists());
        assertNull(OutboundPasswordManager.retrievePassword("wm.is.admin.sftpclient.pass.phrase.keyUser"));
        assertTrue(Arrays.stream(mgr().listUserAliases()).map(d -> Values.use(d).getString("alias")).toList()
                .containsAll(List.of("pwUser", "keyUser")));

        // Removing a user alias also deletes its stored password, and later lookups of the alias
        // throw SFTPClientException.
        mgr().removeUserAlias(data("alias", "keyUser"));
        mgr().removeUserAlias(data("alias", "pwUser"));
        assertNull(OutboundPasswordManager.retrievePassword("wm.is.admin.sftpclient.password.pwUser"));
        assertFalse(mgr().sftpUserAliasExists("pwUser"));
        assertThrows(SFTPClientException.class, () -> mgr().getUserAlias(data("alias", "pwUser")));

        // refusals leave neither a key file nor a secret behind
        int identities = new File(home, "config/sftp/identities").list().length;
        // An alias name the manager does not accept is refused with ValidationException, while an
        // unknown server alias is refused with SFTPClientException; the file count and password
        // check below show neither refusal left anything behind.
        assertThrows(ValidationException.class, () -> passwordAlias("bad-name", "srvU", "x"));
        assertThrows(SFTPClientException.class, () -> mgr().createUserAlias(data("alias", "noServer",
                "userName", "bob", "authenticationType", "publicKey", "privateKeyFileLocation", clientKeyFile.getPath(),
                "passPhrase", "phrase", "sftpServerAlias", "unknown")));
        assertEquals(identities, new File(home, "config/sftp/identities").list().length);
        assertNull(OutboundPasswordManager.retrievePassword("wm.is.admin.sftpclient.pass.phrase.noServer"));
    }

    @Test
    void connectsWithPasswordOrKeyAndChecksTheHostKey() throws Exception {
        addServerAlias("srvC");
        passwordAlias("connPw", "srvC", "secret");
        // testConnection returns 1 when login succeeds, for password and for public-key aliases
        // alike.
        assertEquals(1, mgr().testConnection("connPw"));
        mgr().createUserAlias(data("alias", "connKey", "userName", "bob", "authenticationType", "publicKey",
                "privateKeyFileLocation", clientKeyFile.getPath(), "passPhrase", "phrase", "sftpServerAlias", "srvC",
                "compression", "zlib", "compressionLevel", "6"));
        assertEquals(1, mgr().testConnection("connKey"));

        Session session = mgr().login("connKey");
        try {
            // At least one active server session must have negotiated zlib for client-to-server
            // data, showing the alias's compression setting reached the handshake.
            assertTrue(sshd.getActiveSessions().stream()
                    .anyMatch(s -> "zlib".equals(s.getNegotiatedKexParameter(KexProposalOption.C2SCOMP))));
            // login returns a connected JSch Session; the caller owns it and disconnects it in the
            // finally block.
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
            // Uploading then downloading "hello" checks the round trip and, through the virtual
            // root, that the file really sits in files.
            sftp.put(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), "up.txt");
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            sftp.get("up.txt", got);
            assertEquals("hello", got.toString(StandardCharsets.UTF_8));
            assertTrue(new File(files, "up.txt").exists());
            sftp.disconnect();
        } finally {
            session.disconnect();
        }

        passwordAlias("connBadPw", "srvC", "wrong");
        assertThrows(SFTPClientException.class, () -> mgr().testConnection("connBadPw"));
        // A host key file holding an unrelated RSA key makes the manager's host key check fail
        // with a "HostKey has been changed" message.
        KeyPair other = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 1024);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        other.writePublicKey(line, "other");
        mgr().addServerAlias(data("alias", "srvWrongKey", "hostName", "127.0.0.1", "port", port(),
                "hostKeyLocation", writeKeyLine("wrong.pub", line.toString()).getPath()));
        passwordAlias("connWrongKey", "srvWrongKey", "secret");
        SFTPClientException changed = assertThrows(SFTPClientException.class, () -> mgr().testConnection("connWrongKey"));
        assertTrue(changed.getMessage().contains("HostKey has been changed"), changed.getMessage());
    }

    @Test
    void connectsThroughAProxyAlias() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        try (ServerSocket proxy = startProxy(requests)) {
            // The stored password's handle matches the handle proxyAlias writes, so the manager
            // can find it for alias p1.
            OutboundPasswordManager.storePassword("wm.is.admin.proxy.p1", new WmSecureString("ppw"));
            writeProxyAliases(proxyAlias("p1", proxy.getLocalPort(), false));
            addServerAlias("srvP");
            passwordAlias("viaProxy", "srvP", "secret", "proxyAlias", "p1");
            assertEquals(1, mgr().testConnection("viaProxy"));
            // The first request head must be a CONNECT to the SSH server's address with Basic
            // credentials made from "pu:ppw".
            assertTrue(requests.get(0).startsWith("CONNECT 127.0.0.1:" + port() + " "), requests.get(0));
            assertTrue(requests.get(0).contains("Proxy-Authorization: Basic "
                    + Base64.getEncoder().encodeToString("pu:ppw".getBytes(StandardCharsets.UTF_8))));
        } finally {
            // Deleting the proxy file keeps its aliases away from later tests.
            new File(home, "config/proxyAliases.cnf").delete();
        }
    }

    @Test
    void loginsAtTheSameTimeEachKeepTheirOwnProxy() throws Exception {
        List<String> toA = new CopyOnWriteArrayList<>(), toB = new CopyOnWriteArrayList<>();
        try (ServerSocket a = startProxy(toA); ServerSocket b = startProxy(toB)) {
            OutboundPasswordManager.storePassword("wm.is.admin.proxy.pa", new WmSecureString("ppw"));
            // Alias pb has no username or handle, so a login through it needs no proxy password.
            writeProxyAliases(proxyAlias("pa", a.getLocalPort(), false), data("alias", "pb", "protocol", "http",
                    "status", "Enabled", "host", "127.0.0.1", "port", String.valueOf(b.getLocalPort())));
            addServerAlias("srvT");
            // Unencrypted copies of the client key let these user aliases omit a passphrase.
            KeyPair key = KeyPair.load(new JSch(), clientKeyFile.getPath());
            key.decrypt("phrase");
            for (String p : new String[] {"pa", "pb"}) {
                key.writePrivateKey(new File(files, "id_" + p).getPath());
                mgr().createUserAlias(data("alias", "via" + p, "userName", "bob", "authenticationType", "publicKey",
                        "privateKeyFileLocation", new File(files, "id_" + p).getPath(), "sftpServerAlias", "srvT", "proxyAlias", p));
            }
            Thread first = new Thread(() -> assertDoesNotThrow(() -> mgr().testConnection("viapa")));
            synchronized (com.wm.security.OutboundPasswordStore.getStore()) { // holds the first login at its proxy's password
                first.start();
                // Waits up to 500 x 10 ms = 5 s for the first login to block on the store's
                // monitor before the second login starts.
                for (int i = 0; i < 500 && first.getState() != Thread.State.BLOCKED; i++) {
                    Thread.sleep(10);
                }
                // The second login completes while the first is still held, and each proxy
                // recording exactly one request shows neither login used the other's proxy.
                assertEquals(1, mgr().testConnection("viapb"));
            }
            first.join();
            assertEquals(1, toA.size());
            assertEquals(1, toB.size());
        } finally {
            new File(home, "config/proxyAliases.cnf").delete();
        }
    }

    @Test
    void aDeadDefaultProxyFallsBackToADirectConnectionUnlessTurnedOff() throws Exception {
        int dead;
        // A bound-then-closed port gives a default proxy nothing is listening on.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = s.getLocalPort();
        }
        try {
            writeProxyAliases(proxyAlias("dead", dead, true));
            addServerAlias("srvF");
            passwordAlias("fallback", "srvF", "secret");
            // With fallback on, the dead default proxy is skipped and the direct connection
            // succeeds; turning the property off makes it fail, and listing 127.0.* in the skip
            // list bypasses the proxy again.
            assertEquals(1, mgr().testConnection("fallback"));
            System.setProperty("watt.net.proxy.fallbackToDirectConnection", "false");
            assertThrows(SFTPClientException.class, () -> mgr().testConnection("fallback"));
            System.setProperty("watt.net.proxySkipList", "localhost,127.0.*");
            assertEquals(1, mgr().testConnection("fallback"));
        } finally {
            // Resets both system properties to these values so later tests do not inherit them.
            System.setProperty("watt.net.proxy.fallbackToDirectConnection", "true");
            System.setProperty("watt.net.proxySkipList", "localhost");
            new File(home, "config/proxyAliases.cnf").delete();
        }
    }

    @Test
    void deploymentKeyFilesReadBackToTheSameKeyOfEachType() throws Exception {
        addServerAlias("depEcdsa");
        // Adds RSA and DSA host keys from written key lines; the host names only need to differ,
        // as these aliases are never connected to.
        for (int type : new int[] {KeyPair.RSA, KeyPair.DSA}) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            KeyPair.genKeyPair(new JSch(), type, 1024).writePublicKey(line, "c");
            mgr().addServerAlias(data("alias", "dep" + type, "hostName", "10.0.0." + type, "port", "22",
                    "hostKeyLocation", writeKeyLine("dep" + type, line.toString()).getPath()));
        }
        mgr().addServerAlias(data("alias", "depEd", "hostName", "127.0.0.1", "port", port(), "hostKeyLocation",
                writeKeyLine("ed.pub", "ssh-ed25519 " + Base64.getEncoder().encodeToString(ed25519Blob())).getPath()));

        // Every alias offered for deployment must point at a key file that starts with the key's
        // type name and that, re-imported under a new alias, gives back the same key bytes.
        for (IData d : mgr().listServerAliasesForDeployment()) {
            Values m = Values.use(d);
            String alias = m.getString("alias");
            byte[] key = mgr().getServerAliasInfo(data("alias", alias)).getHostKey();
            // The blob opens with a 4-byte big-endian length and then the type name, e.g. 11
            // followed by "ssh-ed25519".
            String type = new String(key, 4, ByteBuffer.wrap(key).getInt(), StandardCharsets.US_ASCII);
            String location = m.getString("hostKeyLocation");
            assertTrue(Files.readString(new File(location).toPath()).startsWith(type + " "), alias + " " + type);
            mgr().addServerAlias(data("alias", alias + "Copy", "hostName", m.get("hostName"), "port", m.get("port"),
                    "hostKeyLocation", location));
            assertArrayEquals(key, mgr().getServerAliasInfo(data("alias", alias + "Copy")).getHostKey());
        }
        assertTrue(mgr().sftpServerAliasExists("depEdCopy") && mgr().sftpServerAliasExists("depEcdsaCopy"));
    }

    /**
     * Lays out an SSH ed25519 public key blob of 4 + 11 + 4 + 32 = 51 bytes: name length, name,
     * key length, then 32 key bytes.
     */
    static byte[] ed25519Blob() {
        return ByteBuffer.allocate(4 + 11 + 4 + 32).putInt(11).put("ssh-ed25519".getBytes(StandardCharsets.US_ASCII))
                .putInt(32).put(new byte[32]).array();
    }

    /**
     * The handle wm.is.admin.proxy.<alias> links the alias to a password stored under that name,
     * and "pu" is the proxy user name.
     */
    static IData proxyAlias(String alias, int port, boolean isDefault) {
        return data("alias", alias, "protocol", "http", "status", "Enabled", "host", "127.0.0.1",
                "port", String.valueOf(port), "username", "pu", "handle", "wm.is.admin.proxy." + alias,
                "isDefault", String.valueOf(isDefault));
    }

    static void writeProxyAliases(IData... aliases) throws Exception {
        // Replaces the whole proxy alias file with the given aliases under the key proxyAliases.
        new IDataXMLCoder().writeToFile(new File(home, "config/proxyAliases.cnf"), data("proxyAliases", aliases));
    }

    /** A small HTTP CONNECT proxy on 127.0.0.1; it records each request head. */
    static ServerSocket startProxy(List<String> requests) throws Exception {
        // Backlog 10 on the loopback address; the accept loop ends once the caller closes the
        // socket and accept throws.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    // Reads the request head one char at a time until the blank line that ends the
                    // HTTP headers.
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        head.append((char) in.read());
                    }
                    requests.add(head.toString());
                    // The request line is "CONNECT host:port HTTP/...", so the second
                    // space-separated token split on ':' gives host and port.
                    String[] target = head.toString().split(" ")[1].split(":");
                    Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
                    client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                    // One thread copies each direction, so client and server bytes flow
                    // independently after the 200 reply.
                    new Thread(() -> pump(in, upstream)).start();
                    new Thread(() -> pump(uncheckedIn(upstream), client)).start();
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests finish.
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /**
     * Wraps the checked exception so the stream can be obtained inside a Runnable lambda.
     */
    static InputStream uncheckedIn(Socket s) {
        try {
            return s.getInputStream();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void pump(InputStream in, Socket to) {
        // Closing the target socket once the source ends also makes the opposite pump's blocked
        // read fail, shutting down both directions.
        try (to) {
            in.transferTo(to.getOutputStream());
        } catch (Exception e) {
            // one side closed
        }
    }
}
