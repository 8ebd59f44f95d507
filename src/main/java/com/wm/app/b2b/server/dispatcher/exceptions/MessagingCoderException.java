package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A message of the messaging realm could not be decoded into a document.
 */
public class MessagingCoderException extends CommException {

    private static final long serialVersionUID = 1L;

    public MessagingCoderException(String key, String arg) {
        super(key, arg);
    }
}
