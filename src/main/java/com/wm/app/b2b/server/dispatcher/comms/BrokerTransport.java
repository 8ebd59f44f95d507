package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerClient;

import java.util.Locale;

/**
 * A connection to a broker through one broker client.
 */
public interface BrokerTransport {

    Locale getBrokerCollationLocale();

    BrokerClient getBrokerClient();

    void setGet_events_suspended(boolean suspended);
}
