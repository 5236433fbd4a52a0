// Stand-in for the Paper API (not Paper): the kinds of entities, with their class and size.
package org.bukkit.entity;

/**
 * Lists only ten entity kinds, far fewer than Paper's enum, each with a fixed width and height.
 */
public enum EntityType {
    PLAYER(Player.class, 0.6, 1.8), ZOMBIE(Zombie.class, 0.6, 1.95), HUSK(Husk.class, 0.6, 1.95),
    ZOMBIFIED_PIGLIN(PigZombie.class, 0.6, 1.95), WARDEN(Warden.class, 0.9, 2.9), WOLF(Wolf.class, 0.6, 0.85),
    FROG(Frog.class, 0.5, 0.5), ARMOR_STAND(ArmorStand.class, 0.5, 1.975), SNOWBALL(Snowball.class, 0.25, 0.25),
    ITEM(Item.class, 0.25, 0.25);

    private final Class<? extends Entity> type;
    final double width, height;

    EntityType(Class<? extends Entity> type, double width, double height) { this.type = type; this.width = width; this.height = height; }

    public Class<? extends Entity> getEntityClass() { return type; }

    static EntityType of(Class<?> c) {
        for (EntityType t : values()) if (t.type == c) return t;
        throw new IllegalArgumentException("No entity type for " + c.getSimpleName());
    }
}
