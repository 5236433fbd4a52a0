// Stand-in for the Paper API (not Paper): boss bar colours.
package org.bukkit.boss;

public enum BarColor { WHITE, GREEN, YELLOW, RED, PURPLE }
