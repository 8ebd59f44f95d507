/*
 * Maps the SFTP client's error keys to English texts. SFTPClientException names this bundle's
 * class, one of the keys below, and the arguments that fill the {0} and {1} placeholders.
 */
package com.wm.app.b2b.server.sftp.client.resources;

import java.util.ListResourceBundle;

/**
 * The messages of SFTPClientException.
 */
public class SFTPClientExceptionBundle extends ListResourceBundle {

    /**
     * Each key's value equals its constant's name, so the constant can be passed straight to
     * SFTPClientException.
     */
    public static final String ERROR_USER_ALIAS_DOES_NOT_EXIST = "ERROR_USER_ALIAS_DOES_NOT_EXIST";
    public static final String ERROR_USER_ALIAS_ALREADY_EXISTS = "ERROR_USER_ALIAS_ALREADY_EXISTS";
    public static final String ERROR_PRIVATE_KEY_FILE_NOT_FOUND = "ERROR_PRIVATE_KEY_FILE_NOT_FOUND";
    public static final String ERROR_PRIVATE_KEY_ALREADY_EXISTS = "ERROR_PRIVATE_KEY_ALREADY_EXISTS";
    public static final String ERROR_SERVER_ALIAS_DOES_NOT_EXIST = "ERROR_SERVER_ALIAS_DOES_NOT_EXIST";
    public static final String ERROR_SERVER_ALIAS_ALREADY_EXISTS = "ERROR_SERVER_ALIAS_ALREADY_EXISTS";
    /**
     * {0} is the server alias, and {1} the user aliases that still refer to it.
     */
    public static final String ERROR_SERVER_ALIAS_IN_USE = "ERROR_SERVER_ALIAS_IN_USE";
    /**
     * SFTPServerTempRepository fills {0} with the host and {1} with the text of the IOException
     * raised while writing the key file.
     */
    public static final String ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER = "ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER";
    /**
     * {1} takes the reason the test connection failed.
     */
    public static final String ERROR_TEST_CONN_FAILED = "ERROR_TEST_CONN_FAILED";

    /**
     * Every key constant above has exactly one text here.
     */
    private static final Object[][] CONTENTS = {
            {ERROR_USER_ALIAS_DOES_NOT_EXIST, "SFTP user alias {0} does not exist."},
            {ERROR_USER_ALIAS_ALREADY_EXISTS, "SFTP user alias {0} already exists."},
            {ERROR_PRIVATE_KEY_FILE_NOT_FOUND, "Private key file {0} not found."},
            {ERROR_PRIVATE_KEY_ALREADY_EXISTS, "A private key file named {0} already exists."},
            {ERROR_SERVER_ALIAS_DOES_NOT_EXIST, "SFTP server alias {0} does not exist."},
            {ERROR_SERVER_ALIAS_ALREADY_EXISTS, "SFTP server alias {0} already exists."},
            {ERROR_SERVER_ALIAS_IN_USE, "SFTP server alias {0} is used by the user aliases {1}."},
            {ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER, "Cannot get the host key of the SFTP server {0}: {1}"},
            {ERROR_TEST_CONN_FAILED, "Test connection of SFTP user alias {0} failed: {1}"},
    };

    /**
     * Returns the shared static array to ListResourceBundle, which builds its lookup from it.
     */
    protected Object[][] getContents() {
        return CONTENTS;
    }
}
