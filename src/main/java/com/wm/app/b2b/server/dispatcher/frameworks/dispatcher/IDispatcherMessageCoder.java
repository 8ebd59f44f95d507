package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.data.IData;

/**
 * Decodes the documents of a dispatcher into IData.
 */
public interface IDispatcherMessageCoder {

    IData decodeToIData(DispatcherMessage msg, boolean envelopeOnly);
}
