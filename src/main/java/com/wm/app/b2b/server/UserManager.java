package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The server's users, kept in config/users.cnf as lines "name=enabled" or "name=disabled". A first
 * start writes the file with Administrator.
 */
public class UserManager {

    public static final String ADMINISTRATOR = "Administrator";

    private static final Properties USERS = new Properties();

    static synchronized void init(Resources res) throws IOException {
        File file = res.getConfigFile("users.cnf");
        USERS.clear();
        if (!file.exists()) {
            USERS.setProperty(ADMINISTRATOR, "enabled");
            try (FileOutputStream out = new FileOutputStream(file)) {
                USERS.store(out, "Users: name=enabled|disabled");
            }
        }
        try (FileInputStream in = new FileInputStream(file)) {
            USERS.load(in);
        }
    }

    /** The known user of that name, or null. */
    public static synchronized User getUser(String name) {
        String state = name == null ? null : USERS.getProperty(name);
        return state == null ? null : new User(name, !state.trim().equalsIgnoreCase("disabled"));
    }
}
