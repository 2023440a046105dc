/*
 * Stand-in for the outside API type org.bukkit.Material, written from the plugin's calls; not the real library.
 * Holds the materials the plugin names, those the stand-in world is made of, and a few common ones
 * for the console to place and hold.
 */
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.Nullable;

/**
 * Block and item types. The kind string of each constant says what it is: {@code a} air,
 * {@code s} solid block, {@code b} non-solid block, {@code f} fluid, {@code i} item only, plus
 * {@code c} container (its block state holds an inventory), {@code d} directional block data and
 * {@code l} leaves. Crops carry their maximum age.
 */
public enum Material {
    AIR("a"), CAVE_AIR("a"), VOID_AIR("a"),
    STONE("s"), GRASS_BLOCK("s"), DIRT("s"), BEDROCK("s"), COBBLESTONE("s"), SAND("s"), GRAVEL("s"),
    OBSIDIAN("s"), OAK_LOG("s"), OAK_PLANKS("s"), OAK_LEAVES("sl"), GLASS("s"), TNT("s"),
    WHITE_STAINED_GLASS("s"), LIME_STAINED_GLASS("s"), RED_STAINED_GLASS("s"), ORANGE_STAINED_GLASS("s"),
    LIGHT_BLUE_STAINED_GLASS("s"), YELLOW_STAINED_GLASS("s"),
    WATER("f"), LAVA("f"), FIRE("b"), SOUL_FIRE("b"), MAGMA_BLOCK("s"), CAMPFIRE("sd"), SOUL_CAMPFIRE("sd"),
    CACTUS("s", 15), SWEET_BERRY_BUSH("b", 3), POWDER_SNOW("b"), COBWEB("b"), WITHER_ROSE("b"),
    TORCH("b"), OAK_SAPLING("b"),
    FARMLAND("s"), TURTLE_EGG("s"), DRAGON_EGG("s"), LEVER("bd"), BELL("sd"), COMPOSTER("s"),
    CAVE_VINES("b", 25), CAVE_VINES_PLANT("b"),
    WHEAT("b", 7), CARROTS("b", 7), POTATOES("b", 7), BEETROOTS("b", 3), NETHER_WART("b", 3), COCOA("sd", 2),
    PUMPKIN_STEM("b", 7), MELON_STEM("b", 7), TORCHFLOWER_CROP("b", 1), PITCHER_CROP("b", 4),
    MELON("s"), PUMPKIN("s"),
    OAK_DOOR("sd"), IRON_DOOR("sd"), OAK_TRAPDOOR("sd"), OAK_FENCE_GATE("sd"), STONE_BUTTON("bd"),
    OAK_BUTTON("bd"), RED_BED("sd"), WHITE_BED("sd"), STONE_PRESSURE_PLATE("b"), OAK_PRESSURE_PLATE("b"),
    CHEST("scd"), BARREL("scd"), FURNACE("scd"), HOPPER("scd"), DISPENSER("scd"), DROPPER("scd"), LECTERN("scd"),
    CRAFTING_TABLE("s"), ENCHANTING_TABLE("s"), ENDER_CHEST("sd"), ANVIL("sd"), PISTON("sd"), STICKY_PISTON("sd"),
    WHEAT_SEEDS("i"), CARROT("i"), POTATO("i"), BEETROOT_SEEDS("i"), COCOA_BEANS("i"), PUMPKIN_SEEDS("i"),
    MELON_SEEDS("i"), TORCHFLOWER_SEEDS("i"), PITCHER_POD("i"), SWEET_BERRIES("i"), BONE_MEAL("i"),
    ENDER_PEARL("i"), BUCKET("i"), WATER_BUCKET("i"), LAVA_BUCKET("i"), FLINT_AND_STEEL("i"), STICK("i"),
    GOLDEN_SHOVEL("i"), GOLDEN_HOE("i"), BLAZE_ROD("i"), DIAMOND_SWORD("i"), BOW("i"), ARROW("i"), EGG("i"),
    SNOWBALL("i"), SPLASH_POTION("i"), WRITTEN_BOOK("i"), ARMOR_STAND("i"), ITEM_FRAME("i"), MINECART("i"), OAK_BOAT("i");

    private final String kind;
    private final int maxAge;

    Material(String kind) {
        this(kind, -1);
    }

    Material(String kind, int maxAge) {
        this.kind = kind;
        this.maxAge = maxAge;
    }

    /** The material by name: any case, an optional {@code minecraft:} prefix, spaces or dashes for underscores. */
    public static @Nullable Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.startsWith("minecraft:")) n = n.substring("minecraft:".length());
        n = n.replace(' ', '_').replace('-', '_').toUpperCase(Locale.ROOT);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Whether this is a block (it may be placed in the world). */
    public boolean isBlock() { return !kind.contains("i"); }

    /** Whether this is a solid block. */
    public boolean isSolid() { return kind.contains("s"); }

    /** Whether this is a kind of air. */
    public boolean isAir() { return kind.contains("a"); }

    /** The fresh block data of this block material. */
    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return standin.StandInBlockData.of(this);
    }

    /** The stand-in's kind flags; see the class comment. */
    public boolean hasKind(char flag) { return kind.indexOf(flag) >= 0; }

    /** The maximum age of a crop-like block, or -1 when it does not age. */
    public int maxAge() { return maxAge; }
}
