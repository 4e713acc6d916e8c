/*
 * Stateless token type; every create() call returns a new instance.
 */
package com.zebra.barcode.sdk;

/** The address given with an auxiliary device's status change. */
public final class ContextAddress {
    public static ContextAddress create() {
        return new ContextAddress();
    }
}
