// Stand-in for the Paper API (not Paper): the banned profiles and why; the server refuses their joins.
package org.bukkit.ban;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

public class ProfileBanList {
    private final Map<UUID, String> reasons = new LinkedHashMap<>();

    /** Bans for good: the stand-in keeps no expiry (the plugin passes none) and no source. */
    public void addBan(PlayerProfile profile, String reason, Instant expires, String source) {
        reasons.put(profile.getId(), reason);
    }

    public boolean isBanned(UUID id) { return reasons.containsKey(id); }

    /** The reason given when the profile was banned, or null when it is not banned. */
    public String getReason(UUID id) { return reasons.get(id); }
}
