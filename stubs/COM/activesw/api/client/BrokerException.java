/*
 * Stand-in for the broker client library (COM.activesw.api.client): declared with the members the
 * server calls; no broker runs.
 */
package COM.activesw.api.client;

/**
 * A failure reported by the broker client.
 */
public class BrokerException extends Exception {

    private static final long serialVersionUID = 1L;

    public BrokerException(String message) {
        super(message);
    }
}
