/*
 * Maps a clicked block, held item, physical step, broken block, placed block or entity to the
 * lowest TrustLevel that allows it, falling back to BUILD. The methods are stateless lookups on
 * type, tag and block data; the caller pairs each result with a claim to decide access.
 */
package com.valvilio.claimora.protect;

import com.valvilio.claimora.api.TrustLevel;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * The minimum trust level required to 'use' each block, item or entity. Everything
 * else (ordinary block breaking/placing) must be resolved by the player's
 * {@link TrustLevel#BUILD} permission, except for some blocks, items and entities
 * that are assigned a lower level (for example bone meal or animals).
 */
public final class Interactions {

    /**
     * Only static lookups; no instances.
     */
    private Interactions() {}

    /** Crops; placing them, or breaking them when ripe, needs only {@link TrustLevel#CONTAINERS}. */
    private static final Set<Material> PLANTED = EnumSet.of(
            Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS,
            Material.NETHER_WART, Material.COCOA, Material.PUMPKIN_STEM,
            Material.MELON_STEM, Material.TORCHFLOWER_CROP, Material.PITCHER_CROP,
            Material.SWEET_BERRY_BUSH);

    /** Seed items that must be allowed to be planted by those who have access to crops. */
    private static final Set<Material> SEEDS = EnumSet.of(
            Material.WHEAT_SEEDS, Material.CARROT, Material.POTATO, Material.BEETROOT_SEEDS,
            Material.NETHER_WART, Material.COCOA_BEANS, Material.PUMPKIN_SEEDS,
            Material.MELON_SEEDS, Material.TORCHFLOWER_SEEDS, Material.PITCHER_POD,
            Material.SWEET_BERRIES);

    /** Blocks that may always be broken (harvested) with {@link TrustLevel#CONTAINERS}. */
    private static final Set<Material> HARVESTED = EnumSet.of(Material.MELON, Material.PUMPKIN);

    public static TrustLevel forBlock(Block block) {
        Material type = block.getType();
        // Tests run from the lowest level up, so a tagged door returns GUEST before any block
        // state is read.
        if (Tag.DOORS.isTagged(type) || Tag.TRAPDOORS.isTagged(type)
                || Tag.FENCE_GATES.isTagged(type) || Tag.BUTTONS.isTagged(type)
                || Tag.BEDS.isTagged(type) || Tag.PRESSURE_PLATES.isTagged(type)
                || type == Material.LEVER || type == Material.BELL)
            return TrustLevel.GUEST; // User-level access
        if (type == Material.SWEET_BERRY_BUSH
                || type == Material.CAVE_VINES || type == Material.CAVE_VINES_PLANT
                || type == Material.COMPOSTER)
            return TrustLevel.CONTAINERS;
        // Any other block whose state holds an inventory, such as a chest or furnace, needs
        // CONTAINERS; e.g. plain stone falls through to BUILD.
        if (block.getState(false) instanceof InventoryHolder)
            return TrustLevel.CONTAINERS; // Access to containers
        return TrustLevel.BUILD;
    }

    public static TrustLevel forItem(@Nullable ItemStack item, Block clicked) {
        // A null or air item needs only GUEST.
        if (item == null || item.getType().isAir()) return TrustLevel.GUEST; // Using an empty hand does not require access
        Material m = item.getType();
        // Seeds and bone meal need CONTAINERS; e.g. a CONTAINERS-trusted player may bone-meal
        // crops, while a bucket or a block item needs BUILD.
        if (SEEDS.contains(m) || m == Material.BONE_MEAL) return TrustLevel.CONTAINERS;
        return TrustLevel.BUILD; // Any other item
    }

    public static TrustLevel forPhysical(Block block) {
        // Only farmland and turtle eggs need BUILD; any other physical trigger, such as a pressure
        // plate, needs only GUEST.
        Material type = block.getType();
        // Trampling farmland and sea turtle eggs.
        return (type == Material.FARMLAND || type == Material.TURTLE_EGG)
                ? TrustLevel.BUILD : TrustLevel.GUEST;
    }

    public static TrustLevel forBreak(Block block) {
        // Melons and pumpkins are always harvestable with CONTAINERS; the listed crops only when
        // fully grown.
        if (HARVESTED.contains(block.getType())) return TrustLevel.CONTAINERS;
        if (PLANTED.contains(block.getType())) {
            BlockData data = block.getBlockData();
            // E.g. wheat at age 7 of a maximum 7 needs CONTAINERS, at age 3 it needs BUILD; a
            // listed type whose data is not Ageable also needs BUILD.
            if (data instanceof Ageable age && age.getAge() >= age.getMaximumAge())
                return TrustLevel.CONTAINERS; // Ripe crops may be harvested
        }
        return TrustLevel.BUILD;
    }

    public static TrustLevel forPlace(Material placed) {
        // Takes the placed block's material, so it matches crop block types such as WHEAT rather
        // than seed items.
        return PLANTED.contains(placed) ? TrustLevel.CONTAINERS : TrustLevel.BUILD;
    }

    /**
     * Special treatment for entity operations: animals need the
     * {@link TrustLevel#CONTAINERS} level; vehicles, when not attacked, need the
     * {@link TrustLevel#GUEST} level, or {@link TrustLevel#CONTAINERS} when they hold an
     * inventory; everything else is resolved by {@link TrustLevel#BUILD}.
     */
    public static TrustLevel forEntity(Entity entity, boolean attacking) {
        // Animals is tested first, so a horse, which is both an animal and a vehicle, needs
        // CONTAINERS even to ride; a minecart needs GUEST to use and BUILD to attack, and a chest
        // minecart or chest boat needs CONTAINERS to use, like a chest.
        if (entity instanceof Animals) return TrustLevel.CONTAINERS;
        if (!attacking && entity instanceof Vehicle)
            return entity instanceof InventoryHolder ? TrustLevel.CONTAINERS : TrustLevel.GUEST;
        return TrustLevel.BUILD;
    }
}
