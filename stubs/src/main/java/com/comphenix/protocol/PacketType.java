// Stand-in for com.comphenix.protocol.PacketType: the client movement packet types.
package com.comphenix.protocol;

public final class PacketType {
    private PacketType() {}

    public static final class Play {
        public static final class Client {
            /**
             * These types carry no packet ID, unlike ProtocolLib's.
             */
            public static final PacketType POSITION = new PacketType();
            public static final PacketType POSITION_LOOK = new PacketType();
            public static final PacketType LOOK = new PacketType();
        }
    }
}
