// Stand-in for the Paper API (not Paper): the mouse button or key of an inventory click.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, NUMBER_KEY;

    public boolean isShiftClick() { return this == SHIFT_LEFT; }
}
