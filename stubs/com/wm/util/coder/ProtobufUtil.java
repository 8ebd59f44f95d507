/*
 * Stand-in for the protocol buffer encoding of document types (the form a realm channel can carry
 * documents in): it is not rebuilt here. It gives no protocol buffer form for any document type,
 * so channels carry documents in the message coder's own form.
 */
package com.wm.util.coder;

import com.wm.lang.ns.NSRecord;

/**
 * Protocol buffer definitions of document types: none is made.
 */
public class ProtobufUtil {

    /** The protocol buffer definition of the document type: none (null). */
    public static String doctypeToProtobuf(NSRecord record) throws ProtoBufException {
        return null;
    }

    /** Compiles a definition into the document type's descriptor; there are no definitions to compile. */
    public static void compileProto(NSRecord record, String proto) throws ProtoBufException {
        throw new ProtoBufException("no protocol buffer definition is compiled for " + record.getNSName());
    }
}
