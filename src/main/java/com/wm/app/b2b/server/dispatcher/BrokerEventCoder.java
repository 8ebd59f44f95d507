package com.wm.app.b2b.server.dispatcher;

import com.wm.data.IData;

/**
 * Decodes the documents of the local dispatcher: they travel as IData already, so decoding gives
 * the document itself (with its envelope _env).
 */
public class BrokerEventCoder {

    public static IData decodeToIData(DispatcherMessage msg, boolean envelopeOnly) {
        return (IData) msg.getData();
    }
}
