package wm.server.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.is.oidc.Provider;
import com.zallador.is.oidc.store.ProtectionGroupStore;
import com.zallador.is.oidc.store.ProviderStore;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Answers the HTTP requests of a port. /invoke/&lt;folder&gt;/&lt;service&gt; runs that service,
 * if the port's access list allows it, with the query and form parameters as its input pipeline;
 * the answer is the output pipeline in the XML form, or only the status and headers when the
 * service set them (pub.flow:setResponseCode, pub.flow:setResponseHeader). Each step is a method
 * of its own: the path to a service, the input, the run. A path that an active OIDC provider
 * protects is answered with the redirect to the provider's login instead.
 */
public class HTTPDispatcher implements HttpHandler {

    static final String INVOKE = "/invoke/";

    private final ServerListenerIf listener;

    public HTTPDispatcher(ServerListenerIf listener) {
        this.listener = listener;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            NSName svc = serviceOf(path);
            if (redirectToLogin(ex, path)) {
                return;
            } else if (svc == null) {
                sendText(ex, 404, "Not found: " + path);
            } else if (!PortManager.isAllowed(listener.getKey(), svc.getFullName())) {
                sendText(ex, 403, "Access to " + svc + " is denied on this port");
            } else {
                Values in;
                try {
                    in = input(ex);
                } catch (IllegalArgumentException e) {
                    sendText(ex, 400, "Bad parameters: " + e.getMessage());
                    return;
                }
                invoke(ex, svc, in);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Answers a request for a resource that an active OIDC provider protects with the redirect to
     * the provider's login; false when no active provider protects the path.
     */
    protected boolean redirectToLogin(HttpExchange ex, String path) throws IOException {
        String name = ProtectionGroupStore.getProtectingProvider(path);
        Provider provider = name == null ? null : ProviderStore.getProvider(name);
        if (provider == null || !provider.isActive()) {
            return false;
        }
        HTTPResponse answer = new HTTPResponse();
        HTTPResponse.CURRENT.set(answer);
        try {
            provider.getCommunicator().redirectToAuthorizationEndpoint(path);
            answer.send(ex);
        } catch (Exception e) {
            sendText(ex, 500, String.valueOf(e.getMessage()));
        } finally {
            HTTPResponse.CURRENT.remove();
        }
        return true;
    }

    /** The service that a path, or the path of the URL alias /&lt;alias&gt;, names; null when it names none. */
    protected NSName serviceOf(String path) {
        String aliased = path == null || path.isEmpty() ? null : URLAliasAdmin.getPath(path.substring(1));
        if (aliased != null) {
            path = aliased.startsWith("/") ? aliased : "/" + aliased;
        }
        if (path == null || !path.startsWith(INVOKE)) {
            return null;
        }
        String rest = path.substring(INVOKE.length());
        int slash = rest.lastIndexOf('/');
        if (slash <= 0 || slash == rest.length() - 1) {
            return null;
        }
        return NSName.create(rest.substring(0, slash), rest.substring(slash + 1));
    }

    /** The query parameters, then the form parameters of a form body, in their order. */
    protected Values input(HttpExchange ex) throws IOException {
        Values in = new Values();
        IDataCursor c = in.getCursor();
        addParameters(c, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            addParameters(c, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        c.destroy();
        return in;
    }

    private static void addParameters(IDataCursor c, String encoded) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!name.isEmpty()) {
                c.insertAfter(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Runs the service on this thread, in a session of its own, with an answer that pub.flow can
     * shape, and sends the answer.
     */
    protected void invoke(HttpExchange ex, NSName svc, Values in) throws IOException {
        HTTPResponse answer = new HTTPResponse();
        HTTPResponse.CURRENT.set(answer);
        Session session = StateManager.createContext(Integer.MAX_VALUE, "http", null);
        InvokeState.setCurrentSession(session);
        try {
            IData out = InvokeManager.getDefault().invoke(svc, in);
            if (answer.isSet()) {
                answer.send(ex);
            } else {
                send(ex, 200, "text/xml; charset=UTF-8", new IDataXMLCoder().encodeToBytes(out));
            }
        } catch (UnknownServiceException e) {
            sendText(ex, 404, e.getMessage());
        } catch (Exception e) {
            sendText(ex, 500, String.valueOf(e.getMessage()));
        } finally {
            HTTPResponse.CURRENT.remove();
            StateManager.deleteContext(session.getSessionID());
        }
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
