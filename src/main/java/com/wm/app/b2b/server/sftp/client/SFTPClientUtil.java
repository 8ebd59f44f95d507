package com.wm.app.b2b.server.sftp.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Reads and writes public key files in the OpenSSH one-line form "type base64 [comment]".
 */
public class SFTPClientUtil {

    /** The key blob of the first line of the file. */
    public static byte[] getPublicKeyFromFile(String path) throws IOException {
        String line = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim().split("\\R")[0];
        String[] parts = line.trim().split("\\s+");
        try {
            byte[] key = Base64.getDecoder().decode(parts.length > 1 ? parts[1] : parts[0]);
            if (key.length > 0) {
                return key;
            }
        } catch (IllegalArgumentException e) {
            // not Base64: no key
        }
        throw new IOException("Not a public key file: " + path);
    }

    /** Writes "type base64" to the file and gives its path. */
    public static String createPublicKeyFile(String path, String type, String base64Key) throws IOException {
        Files.write(Paths.get(path), (type + " " + base64Key + "\n").getBytes(StandardCharsets.UTF_8));
        return path;
    }
}
