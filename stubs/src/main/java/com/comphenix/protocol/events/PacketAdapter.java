// Stand-in for com.comphenix.protocol.events.PacketAdapter: a listener for some packet types.
package com.comphenix.protocol.events;

import java.util.List;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter {
    private final List<PacketType> types;

    /**
     * The plugin and priority are ignored here, unlike ProtocolLib.
     */
    protected PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) { this.types = List.of(types); }

    public boolean listensTo(PacketType type) { return types.contains(type); }

    public void onPacketReceiving(PacketEvent event) {}
}
