/*
 * Stand-in for the outside API type org.bukkit.potion.PotionEffectType, written from the plugin's calls; not the real library.
 */
package org.bukkit.potion;

/** A kind of potion effect, with its category. */
public final class PotionEffectType {

    /** Whether an effect helps, harms, or neither. */
    public enum Category { BENEFICIAL, HARMFUL, NEUTRAL }

    public static final PotionEffectType SPEED = new PotionEffectType("speed", Category.BENEFICIAL);
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness", Category.HARMFUL);
    public static final PotionEffectType INSTANT_HEALTH = new PotionEffectType("instant_health", Category.BENEFICIAL);
    public static final PotionEffectType INSTANT_DAMAGE = new PotionEffectType("instant_damage", Category.HARMFUL);
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration", Category.BENEFICIAL);
    public static final PotionEffectType POISON = new PotionEffectType("poison", Category.HARMFUL);
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness", Category.HARMFUL);

    private final String name;
    private final Category category;

    private PotionEffectType(String name, Category category) {
        this.name = name;
        this.category = category;
    }

    /** Whether the effect helps or harms. */
    public Category getEffectCategory() { return category; }

    /** The effect's key path, such as {@code poison}. */
    public String getName() { return name; }

    @Override
    public String toString() { return "PotionEffectType[" + name + "]"; }
}
