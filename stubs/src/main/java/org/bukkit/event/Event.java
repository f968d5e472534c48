// Stand-in for org.bukkit.event.Event: the base of every event; the events that can be cancelled
// keep that state here.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
