// Stand-in for the Paper API (not Paper): marks a class whose @EventHandler methods get events.
package org.bukkit.event;

public interface Listener {
}
