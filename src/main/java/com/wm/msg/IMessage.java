package com.wm.msg;

import com.wm.util.Values;

/**
 * A document delivered to triggers: its document type, its data and its id.
 */
public interface IMessage {

    /** The full name of the document type. */
    String getType();

    /** The document, an IData. */
    Object getData();

    String getMsgID();

    /** The document as Values, the form the join cache keeps. */
    Values getValues();
}
