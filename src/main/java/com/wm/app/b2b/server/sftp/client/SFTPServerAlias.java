/*
 * Holds one SFTP server's connection details and converts them to and from IData, so an alias can
 * be stored and restored. getIData and setIData use the same four keys, with the host key carried
 * as Base64 text. The fingerprint gives a short MD5 digest of that key for display or comparison.
 */
package com.wm.app.b2b.server.sftp.client;

import com.wm.data.IData;
import com.wm.util.codec.Base64;
import com.wm.util.coder.IDataCodable;
import com.zallador.util.IDataMap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An SFTP server alias: host, port and the server's host key (the SSH key blob). Its IData holds
 * alias, hostName, port and hostKey (Base64).
 */
public class SFTPServerAlias implements IDataCodable {

    /**
     * Has no setter: only the constructor or setIData sets it.
     */
    private String aliasName;
    private String hostName;
    private int port;
    private byte[] hostKey;

    /**
     * Leaves every field null or 0 until setIData fills it.
     */
    public SFTPServerAlias() {
    }

    /**
     * The host key array is kept as given, not copied, so later changes to the caller's array show
     * in the alias.
     */
    public SFTPServerAlias(String aliasName, String hostName, int port, byte[] hostKey) {
        this.aliasName = aliasName;
        this.hostName = hostName;
        this.port = port;
        this.hostKey = hostKey;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public byte[] getHostKey() {
        return hostKey;
    }

    public void setHostKey(byte[] hostKey) {
        this.hostKey = hostKey;
    }

    /** The MD5 of the host key in colon-separated hex, as ssh shows it. */
    public String getHostKeyFingerprint() {
        // MD5 gives 16 bytes, so the result is 32 hex digits joined by 15 colons.
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(hostKey)) {
                // A colon goes before every byte but the first. & 0xff turns the signed byte into
                // 0-255, so a byte of -13 prints as "f3".
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this case is turned into an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public IData getIData() {
        IDataMap map = new IDataMap();
        map.put("alias", aliasName);
        map.put("hostName", hostName);
        map.put("port", Integer.valueOf(port));
        // The key is stored as text under "hostKey", the key that setIData reads.
        map.put("hostKey", Base64.encode(hostKey, false));
        return map.getIData();
    }

    public void setIData(IData data) {
        IDataMap map = new IDataMap(data);
        aliasName = map.getAsString("alias");
        hostName = map.getAsString("hostName");
        port = map.getAsInteger("port");
        // The JDK's basic decoder throws IllegalArgumentException on line breaks or characters
        // outside the Base64 alphabet.
        hostKey = java.util.Base64.getDecoder().decode(map.getAsString("hostKey"));
    }
}
