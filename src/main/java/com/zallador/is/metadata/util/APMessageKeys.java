package com.zallador.is.metadata.util;

/**
 * The message keys of the asset publisher's facility.
 */
public interface APMessageKeys {
}
