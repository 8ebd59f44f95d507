package wm.server.net;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The status and headers that services set on the HTTP answer of the request their thread serves.
 */
public class HTTPResponse {

    static final ThreadLocal<HTTPResponse> CURRENT = new ThreadLocal<>();

    private int status = 200;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private boolean set;

    /** The answer of the HTTP request the current thread serves, or null outside one. */
    public static HTTPResponse current() {
        return CURRENT.get();
    }

    public synchronized void setStatus(int status) {
        this.status = status;
        set = true;
    }

    public synchronized void setHeader(String name, String value) {
        headers.put(name, value);
        set = true;
    }

    synchronized boolean isSet() {
        return set;
    }

    /** Sends the status and headers, without a body. */
    synchronized void send(HttpExchange ex) throws IOException {
        headers.forEach((name, value) -> ex.getResponseHeaders().set(name, value));
        ex.sendResponseHeaders(status, -1);
    }
}
