// Stand-in for the Paper API (not Paper): the handlers of one event type, kept by the plugin manager.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    private final Class<? extends Event> type;

    private HandlerList(Class<? extends Event> type) { this.type = type; }

    /** What an event's static getHandlerList returns. */
    public static HandlerList of(Class<? extends Event> type) { return new HandlerList(type); }

    public void unregister(Listener listener) {
        Bukkit.getPluginManager().unregister(h -> h.listener() == listener && h.eventType() == type);
    }

    public static void unregisterAll(Plugin plugin) { Bukkit.getPluginManager().unregister(h -> h.plugin() == plugin); }

    public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregister(h -> h.listener() == listener); }
}
