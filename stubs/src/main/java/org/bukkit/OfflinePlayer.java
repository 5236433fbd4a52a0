// Stand-in for the Paper API (not Paper): a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public record OfflinePlayer(UUID getUniqueId, String getName) {
}
