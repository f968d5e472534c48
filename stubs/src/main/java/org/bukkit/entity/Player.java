// Stand-in for org.bukkit.entity.Player: a connected player. The host moves it as its client would
// (move), sets the state the client reports in its public fields, and makes it attack, place and
// break; messages it receives and the blocks sent to its client are kept.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private Vector movement = new Vector(0, 0, 0);
    public final List<Component> messages = new ArrayList<>();
    /** Blocks sent to this client, by x, y, z. */
    public final Map<List<Integer>, Material> shown = new HashMap<>();
    public String kickMessage;
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean op, onGround = true, sprinting, sneaking, flying, allowFlight, gliding, riptiding, handRaised, dead;
    public int fireTicks, ping;
    public InventoryType openInventory = InventoryType.CRAFTING;

    public Player(String name, UUID id, Location at) {
        super(at);
        this.name = name;
        this.id = id;
    }

    public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    public GameMode getGameMode() { return gameMode; }
    public boolean isOp() { return op; }
    public boolean isSprinting() { return sprinting; }
    public boolean isSneaking() { return sneaking; }
    public boolean isFlying() { return flying; }
    public boolean getAllowFlight() { return allowFlight; }
    public boolean isGliding() { return gliding; }
    public boolean isRiptiding() { return riptiding; }
    public boolean isHandRaised() { return handRaised; }
    public boolean isDead() { return dead; }
    public int getFireTicks() { return fireTicks; }
    public int getPing() { return ping; }
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return () -> openInventory; }
    /**
     * Only the block at the feet counts; waterlogged blocks and water elsewhere in the box do not,
     * unlike Bukkit.
     */
    public boolean isInWater() { return location.getBlock().getType() == Material.WATER; }
    public Vector getMovement() { return movement.clone(); }

    /** The client's own claim from its last move. */
    @Override
    public boolean isOnGround() { return onGround; }

    /**
     * Eye height stays 1.62 even when sneaking or swimming, where Bukkit's is lower.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    @Override
    public boolean hasPermission(String permission) { return Bukkit.getServer().permits(this, permission); }

    @Override
    public void sendMessage(String message) { sendMessage(Component.text(message)); }

    public void sendMessage(Component message) {
        messages.add(message);
        Bukkit.getServer().out("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void kickPlayer(String message) {
        kickMessage = message;
        Bukkit.getServer().quit(this, message);
    }

    /** The client leaves. */
    public void quit() { Bukkit.getServer().quit(this, null); }

    @Override
    public boolean teleport(Location to) {
        // The event carries no from or to, so handlers cannot read or change the destination as
        // they can in Bukkit.
        if (call(new PlayerTeleportEvent(this)).isCancelled()) return false;
        return super.teleport(to);
    }

    public void setVelocity(Vector v) {
        // Only fires the event; no velocity is applied or sent, cancelled or not.
        call(new PlayerVelocityEvent(this, v.clone()));
    }

    /** A client move: position, look and the on-ground claim; ProtocolLib sees the packet. */
    public void move(double x, double y, double z, float yaw, float pitch, boolean ground) {
        Location from = location;
        boolean pos = x != from.getX() || y != from.getY() || z != from.getZ();
        boolean look = yaw != from.getYaw() || pitch != from.getPitch();
        movement = new Vector(x - from.getX(), y - from.getY(), z - from.getZ());
        onGround = ground;
        location = new Location(from.getWorld(), x, y, z, yaw, pitch);
        getWorld().loadAround(location);
        ProtocolManager pm = ProtocolLibrary.getProtocolManager();
        if (pm != null && (pos || look))
            pm.receive(this, pos && look ? PacketType.Play.Client.POSITION_LOOK
                    : pos ? PacketType.Play.Client.POSITION : PacketType.Play.Client.LOOK, x, y, z);
    }

    public void sendBlockChange(Location at, BlockData data) {
        // Only the material is kept; any other block state in data is dropped.
        shown.put(List.of(at.getBlockX(), at.getBlockY(), at.getBlockZ()), data.getMaterial());
    }

    /** What this player's client shows at a spot. */
    public Material seen(int x, int y, int z) {
        Material m = shown.get(List.of(x, y, z));
        return m != null ? m : getWorld().getBlockAt(x, y, z).getType();
    }

    /** A melee hit, which lands (1 damage) unless cancelled. */
    public void attack(Entity target) {
        if (!call(new EntityDamageByEntityEvent(this, target, DamageCause.ENTITY_ATTACK)).isCancelled()
                && target instanceof LivingEntity l) l.health -= 1;
    }

    public boolean place(int x, int y, int z, Material type) {
        Block b = getWorld().getBlockAt(x, y, z);
        // The event fires before the block changes, so handlers see the old type; in Bukkit the
        // block is already placed and is put back if cancelled.
        if (call(new BlockPlaceEvent(b, this)).isCancelled()) return false;
        b.setType(type);
        return true;
    }

    public boolean breakBlock(int x, int y, int z) {
        Block b = getWorld().getBlockAt(x, y, z);
        if (call(new BlockBreakEvent(b, this)).isCancelled()) return false;
        b.setType(Material.AIR);
        return true;
    }

    private static <T extends Event> T call(T e) { return Bukkit.getPluginManager().callEvent(e); }
}
