// Stand-in for com.comphenix.protocol.events.PacketContainer: a packet's type and its double fields.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;

public class PacketContainer {
    private final PacketType type;
    private final double[] doubles;

    public PacketContainer(PacketType type, double... doubles) { this.type = type; this.doubles = doubles; }

    public PacketType getType() { return type; }

    /**
     * Read-only here; ProtocolLib's StructureModifier can also write fields.
     */
    public StructureModifier<Double> getDoubles() { return i -> doubles[i]; }
}
