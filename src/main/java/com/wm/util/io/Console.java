package com.wm.util.io;

import com.wm.util.security.WmSecureString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a line typed by the user, optionally without echoing it (for passwords). It uses the
 * terminal when the JVM has one, else it reads standard input.
 */
public class Console {

    /** Mode of a console that does not show what is typed. */
    public static final int NO_ECHO = 1;

    private final boolean echo;

    private Console(boolean echo) {
        this.echo = echo;
    }

    /** A console of that mode. */
    public static Console get(int mode) {
        return new Console((mode & NO_ECHO) == 0);
    }

    /**
     * Shows the title (when not empty) on a line of its own and the prompt, and returns the line
     * typed, without its line end. At the end of input it returns what was typed so far, which may
     * be empty.
     */
    public WmSecureString readLine(String prompt, String title) throws IOException {
        String p = prompt == null ? "" : prompt;
        java.io.Console terminal = System.console();
        if (title != null && title.length() > 0) {
            System.out.println(title);
        }
        if (terminal != null) {
            if (echo) {
                String line = terminal.readLine("%s", p);
                return new WmSecureString(line == null ? "" : line);
            }
            char[] chars = terminal.readPassword("%s", p);
            if (chars == null) {
                return new WmSecureString("");
            }
            WmSecureString secret = new WmSecureString(new String(chars));
            Arrays.fill(chars, ' ');
            return secret;
        }
        System.out.print(p);
        System.out.flush();
        return new WmSecureString(readStdinLine());
    }

    /** One line of standard input, read byte by byte so that nothing after it is taken. */
    private static String readStdinLine() throws IOException {
        InputStream in = System.in;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        String s = new String(bytes, 0, len, Charset.defaultCharset());
        Arrays.fill(bytes, (byte) 0);
        return s;
    }
}
