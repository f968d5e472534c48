// Stand-in for com.comphenix.protocol.events.PacketEvent: a packet received from a player.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;

/**
 * No cancellation here, unlike ProtocolLib's PacketEvent.
 */
public class PacketEvent {
    private final Player player;
    private final PacketContainer packet;

    public PacketEvent(Player player, PacketContainer packet) { this.player = player; this.packet = packet; }

    public Player getPlayer() { return player; }

    public PacketType getPacketType() { return packet.getType(); }

    public PacketContainer getPacket() { return packet; }
}
