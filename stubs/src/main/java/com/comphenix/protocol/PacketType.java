// Stand-in for com.comphenix.protocol.PacketType: the client movement packet types.
package com.comphenix.protocol;

public final class PacketType {
    private final String name;

    private PacketType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }

    public static final class Play {
        public static final class Client {
            public static final PacketType POSITION = new PacketType("POSITION");
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK");
            public static final PacketType LOOK = new PacketType("LOOK");
        }
    }
}
