// Stand-in for the Paper API (not Paper): a player's UUID and name, as the ban list keeps them.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public record PlayerProfile(UUID getId, String getName) { }
