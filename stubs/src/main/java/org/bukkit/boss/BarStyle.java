// Stand-in for the Paper API (not Paper): boss bar styles.
package org.bukkit.boss;

public enum BarStyle { SOLID }
