/*
 * Stand-in for the broker client library (COM.activesw.api.client): declared with the members the
 * server calls; no broker runs.
 */
package COM.activesw.api.client;

/**
 * A client of a broker.
 */
public class BrokerClient {

    public void cancelGetEvents() throws BrokerException {
        throw new BrokerException("no broker is connected");
    }
}
