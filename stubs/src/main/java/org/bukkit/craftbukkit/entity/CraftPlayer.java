// Stand-in for org.bukkit.craftbukkit.entity.CraftPlayer: the server's own player behind the API.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class CraftPlayer extends Player {
    public CraftPlayer(String name, UUID id, Location at) { super(name, id, at); }

    public ServerPlayer getHandle() { return new ServerPlayer(this); }
}
