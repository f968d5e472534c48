// Stand-in for org.bukkit.event.Listener: a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {}
