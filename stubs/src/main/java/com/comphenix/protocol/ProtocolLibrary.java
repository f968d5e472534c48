// Stand-in for com.comphenix.protocol.ProtocolLibrary: access to the manager of the enabled ProtocolLib.
package com.comphenix.protocol;

public final class ProtocolLibrary {
    static ProtocolManager manager;

    private ProtocolLibrary() {}

    /** Null while ProtocolLib is not enabled. */
    public static ProtocolManager getProtocolManager() { return manager; }
}
