/*
 * Keeps outbound passwords as Base64 strings in a Properties file. Each string is a 12-byte random
 * IV followed by the AES-GCM ciphertext and its 128-bit tag. The constructor makes the key file
 * when it is absent, then loads the key and any saved entries. open replaces the static instance
 * that getStore returns. Each store or remove rewrites the whole file, and the instance methods
 * synchronize on the store.
 */
package com.wm.security;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

/**
 * The server's one password store: config/passman.cnf holds each handle with its secret
 * encrypted (AES-GCM) under the key in config/passman.key, made on first use.
 */
public class OutboundPasswordStore implements PasswordManager {

    /**
     * Stays null until open is first called, so getStore returns null before then.
     */
    private static OutboundPasswordStore store;

    private final File file;
    private final SecretKeySpec key;
    private final Properties secrets = new Properties();
    private final SecureRandom random = new SecureRandom();

    private OutboundPasswordStore(File configDir) throws IOException {
        configDir.mkdirs();
        file = new File(configDir, "passman.cnf");
        File keyFile = new File(configDir, "passman.key");
        // A key is generated only when the file is missing. An existing key is reused as it is, so
        // entries saved earlier stay readable.
        if (!keyFile.exists()) {
            byte[] k = new byte[32];
            random.nextBytes(k);
            Files.write(keyFile.toPath(), k);
        }
        // AES takes the key file's bytes unchanged, and the 32 generated bytes give AES-256.
        key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
        // With no passman.cnf yet, the store starts empty and the file appears on the first save.
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                secrets.load(in);
            }
        }
    }

    /** Opens the store of a server's config folder; it is the store from now on. */
    public static synchronized PasswordManager open(File configDir) throws IOException {
        store = new OutboundPasswordStore(configDir);
        return store;
    }

    public static synchronized PasswordManager getStore() {
        return store;
    }

    public synchronized boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
        if (handle == null || password == null) {
            return false;
        }
        try {
            // Each call gets a fresh random 12-byte IV, because GCM must not reuse an IV under the
            // same key.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] enc = c.doFinal(password.toString().getBytes(StandardCharsets.UTF_8));
            // Layout: the IV fills bytes 0-11, then comes the ciphertext with its 16-byte tag. For
            // example, a 5-byte password gives 12+5+16=33 bytes, which is 44 Base64 characters.
            byte[] all = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(enc, 0, all, iv.length, enc.length);
            secrets.setProperty(handle, Base64.getEncoder().encodeToString(all));
            save();
            return true;
        } catch (GeneralSecurityException e) {
            throw new PasswordManagerException("cannot store " + handle, e);
        }
    }

    public synchronized WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        String stored = handle == null ? null : secrets.getProperty(handle);
        if (stored == null) {
            return null;
        }
        try {
            byte[] all = Base64.getDecoder().decode(stored);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read back from the first 12 bytes. doFinal checks the tag over the rest,
            // so a changed entry or a different key throws a GeneralSecurityException, which is
            // rethrown as PasswordManagerException.
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
            return new WmSecureString(new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new PasswordManagerException("cannot read " + handle, e);
        }
    }

    public synchronized boolean removePassword(String handle) throws PasswordManagerException {
        // Nothing is written when the handle was absent, and false tells the caller that nothing
        // was removed.
        if (handle == null || secrets.remove(handle) == null) {
            return false;
        }
        save();
        return true;
    }

    private void save() throws PasswordManagerException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            secrets.store(out, "Outbound passwords");
        } catch (IOException e) {
            throw new PasswordManagerException("cannot write " + file, e);
        }
    }
}
