// Stand-in for the Paper API (not Paper).
package org.bukkit.block.structure;

public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
