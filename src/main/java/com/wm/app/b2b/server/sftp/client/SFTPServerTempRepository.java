package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.UserInfo;
import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;

import java.io.IOException;

/**
 * A host key repository that knows no key and writes the key JSch adds to a public key file, so
 * that a server's host key can be fetched.
 */
public class SFTPServerTempRepository implements HostKeyRepository {

    private String publicKeyFile;
    private SFTPClientException addException;

    public SFTPServerTempRepository(String pubKeyFilePath) {
        this.publicKeyFile = pubKeyFilePath;
    }

    public int check(String host, byte[] key) {
        return NOT_INCLUDED;
    }

    public void add(HostKey hostkey, UserInfo ui) {
        try {
            publicKeyFile = SFTPClientUtil.createPublicKeyFile(publicKeyFile, hostkey.getType(), hostkey.getKey());
        } catch (IOException e) {
            addException = new SFTPClientException(SFTPClientExceptionBundle.class,
                    SFTPClientExceptionBundle.ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER, null, e,
                    new Object[] {hostkey.getHost(), e.toString()});
        }
    }

    public void remove(String host, String type) {
    }

    public void remove(String host, String type, byte[] key) {
    }

    public String getKnownHostsRepositoryID() {
        return publicKeyFile;
    }

    public HostKey[] getHostKey() {
        return new HostKey[0];
    }

    public HostKey[] getHostKey(String host, String type) {
        return new HostKey[0];
    }

    /** The error of writing the key file, or null. */
    public SFTPClientException getAddExecption() {
        return addException;
    }

    public String getPublicKeyFile() {
        return publicKeyFile;
    }
}
