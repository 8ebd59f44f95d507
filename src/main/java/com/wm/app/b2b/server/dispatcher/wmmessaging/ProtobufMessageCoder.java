package com.wm.app.b2b.server.dispatcher.wmmessaging;

/**
 * Turns protocol buffer events of the messaging realm into documents.
 */
public class ProtobufMessageCoder extends MessageCoder {
}
