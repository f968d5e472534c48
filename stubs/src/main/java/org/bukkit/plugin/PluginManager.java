// Stand-in for org.bukkit.plugin.PluginManager: the enabled plugins by name, and event dispatch to
// the @EventHandler methods of registered listeners in EventPriority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void add(String name, Plugin plugin) { plugins.put(name, plugin); }

    public void disable(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
        plugins.values().remove(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found; Bukkit also registers the class's own non-public
        // handlers.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1) handlers.add(new Handler(plugin, listener, m, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    /** Calls each handler whose parameter takes the event, skipping ignoreCancelled ones once it is cancelled. */
    public <T extends Event> T callEvent(T event) {
        // Returns the event so callers can chain on it; Bukkit's callEvent returns nothing.
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                Bukkit.getServer().out("[SEVERE] could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
        return event;
    }
}
