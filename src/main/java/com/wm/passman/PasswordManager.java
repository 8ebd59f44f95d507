package com.wm.passman;

import com.wm.util.security.WmSecureString;

/**
 * Secrets kept under handles.
 */
public interface PasswordManager {

    boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException;

    /** The secret of the handle, or null for an unknown or null handle. */
    WmSecureString retrievePassword(String handle) throws PasswordManagerException;

    boolean removePassword(String handle) throws PasswordManagerException;
}
