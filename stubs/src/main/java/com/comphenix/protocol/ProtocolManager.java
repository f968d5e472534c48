// Stand-in for com.comphenix.protocol.ProtocolManager: keeps the packet adapters and hands each
// received client packet to those that listen to its type.
package com.comphenix.protocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.entity.Player;

public class ProtocolManager {
    private final List<PacketAdapter> adapters = new CopyOnWriteArrayList<>();

    public void addPacketListener(PacketAdapter adapter) { adapters.add(adapter); }

    /** A client packet of this type with these doubles arrived from the player. */
    public void receive(Player player, PacketType type, double... doubles) {
        PacketContainer packet = new PacketContainer(type, doubles);
        for (PacketAdapter a : adapters)
            if (a.listensTo(type)) a.onPacketReceiving(new PacketEvent(player, packet));
    }
}
