package com.wm.util.coder;

import com.wm.lang.ns.NSRecord;

/**
 * Protocol buffer definitions of document types, for channels of the messaging realm. Declared
 * for the realm, which this server does not reach yet.
 */
public class ProtobufUtil {

    public static String doctypeToProtobuf(NSRecord record) throws ProtoBufException {
        throw new ProtoBufException("protocol buffer definitions are not made yet");
    }

    public static void compileProto(NSRecord record, String proto) throws ProtoBufException {
        throw new ProtoBufException("protocol buffer definitions are not made yet");
    }
}
