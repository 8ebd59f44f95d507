package com.wm.net.email;

/**
 * How an email port uses TLS: not at all, upgraded by a command, or from the connection's start.
 */
public enum EMailTLSType {
    None, Explicit, Implicit
}
