// Stand-in for the Paper API (not Paper): a team of a scoreboard; an entry is in one team at most.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

public class Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();

    Team(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; }

    public String getName() { return name; }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    /** A copy of the entries. */
    public Set<String> getEntries() { return new LinkedHashSet<>(entries); }

    public void addEntry(String entry) {
        Team old = scoreboard.getEntryTeam(entry);
        if (old != null) old.entries.remove(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) { return entries.remove(entry); }
}
