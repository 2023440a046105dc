/*
 * Cancels or weakens events that a claim option blocks: farmland trampling, natural hostile
 * spawns, and player damage and harmful potions between players. Every check goes through
 * blocksAt. It first tests whether the option is enabled, then the world's minimum Y. It then
 * finds the top-level claim for the column and lets ClaimOption.effective weigh the child covering
 * the point. PvP counts as blocked when either the attacker's or the victim's position blocks it.
 */
package com.valvilio.claimora.protect;

import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.ClaimOption;

import java.util.Collection;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/**
 * Enforces the {@link ClaimOption per-claim protection flags}: farmland trampling, natural
 * hostile spawns and PvP (including harmful potions). A subclaim with an override bit uses its
 * own setting, otherwise its parent's.
 *
 * <p>Options only apply at or above the world's configured minimum Y, if one is set.
 */
public final class ClaimOptionListener implements Listener {

    /** Spawn causes that count as "natural", i.e. what the hostile-spawns option filters. */
    private static final Set<CreatureSpawnEvent.SpawnReason> NATURAL = Set.of(
            CreatureSpawnEvent.SpawnReason.NATURAL,
            CreatureSpawnEvent.SpawnReason.PATROL,
            CreatureSpawnEvent.SpawnReason.REINFORCEMENTS);

    private final ProtectionService protection;

    public ClaimOptionListener(ProtectionService protection) {
        this.protection = protection;
    }

    /** True if {@code option} should be blocked at the given block. Applies the enabled check,
     *  the minimum-Y check and resolves the effective claim. */
    private boolean blocksAt(World world, int x, int y, int z, ClaimOption option) {
        if (!protection.settings().optionEnabled(option)) return false;
        int min = protection.settings().minimumY(world);
        // NO_MINIMUM_Y means no minimum. Example: with a minimum of 0, a block at y = -5 is
        // never protected by any option.
        if (min != Settings.NO_MINIMUM_Y && y < min) return false;
        Claim main = protection.topClaimAt(world.getUID(), x, z);
        if (main == null) return false; // outside claims
        // Only a direct child of the top-level claim is consulted; a subclaim nested deeper inside
        // that child is not resolved here.
        return option.effective(main, main.childAt(x, z));
    }

    private boolean blocksAt(Location loc, ClaimOption option) {
        return blocksAt(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), option);
    }

    // ---- farmland trample ---------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTrample(PlayerInteractEvent event) {
        // PHYSICAL is the action for stepping on a block, which is how a player tramples farmland.
        if (event.getAction() != Action.PHYSICAL) return;
        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.FARMLAND) return;
        if (blocksAt(block.getWorld(), block.getX(), block.getY(), block.getZ(), ClaimOption.CROP_TRAMPLING)) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setCancelled(true);
        }
    }

    // ---- hostile mobs --------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Spawns from spawners, eggs, commands and every other reason outside NATURAL are left
        // alone.
        if (!NATURAL.contains(event.getSpawnReason())) return;
        // Only Enemy entities are filtered, so passive mobs spawn as usual inside claims.
        if (!(event.getEntity() instanceof Enemy)) return;
        if (blocksAt(event.getLocation(), ClaimOption.HOSTILE_SPAWNS)) event.setCancelled(true);
    }

    // ---- PvP -----------------------------------------------------------------

    /** True if PvP between the two players is disallowed by either's location. */
    private boolean pvpBlocked(Player attacker, Player victim) {
        // The victim's position is tested first, but either side is enough. A player standing in a
        // no-PvP claim cannot hit someone outside it, nor be hit from outside.
        return blocksAt(victim.getLocation(), ClaimOption.PVP)
                || blocksAt(attacker.getLocation(), ClaimOption.PVP);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = ProtectionService.responsiblePlayer(event.getDamager());
        // Damage a player deals to themself is never treated as PvP.
        if (attacker == null || attacker.equals(victim)) return;
        if (pvpBlocked(attacker, victim)) event.setCancelled(true);
    }

    // ---- harmful potions (splash + lingering clouds) --------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSplash(PotionSplashEvent event) {
        // A potion with no player shooter, such as one thrown by a mob, is not filtered.
        if (!(event.getPotion().getShooter() instanceof Player thrower)) return;
        if (!harmful(event.getPotion().getEffects())) return;
        for (LivingEntity hit : event.getAffectedEntities()) {
            if (hit instanceof Player victim && !victim.equals(thrower) && pvpBlocked(thrower, victim)) {
                // Intensity 0 cancels the effect for this player only; other entities in the
                // splash keep theirs.
                event.setIntensity(hit, 0.0);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCloud(AreaEffectCloudApplyEvent event) {
        AreaEffectCloud cloud = event.getEntity();
        if (!(cloud.getSource() instanceof Player thrower)) return;
        // A cloud's effects come from both its custom effects and its base potion type; harmful
        // effects in either are enough.
        boolean harmful = harmful(cloud.getCustomEffects());
        PotionType base = cloud.getBasePotionType();
        if (!harmful && base != null) harmful = harmful(base.getPotionEffects());
        if (!harmful) return;
        // Removing players from the affected list spares them for this application only; the cloud
        // remains and is checked again on its next application.
        event.getAffectedEntities().removeIf(e -> e instanceof Player victim
                && !victim.equals(thrower) && pvpBlocked(thrower, victim));
    }

    /** True if any effect is harmful. */
    private static boolean harmful(Collection<PotionEffect> effects) {
        for (PotionEffect effect : effects) {
            // Only effects in the HARMFUL category count, so beneficial clouds and splashes
            // between players are never filtered.
            if (effect.getType().getEffectCategory()
                    == PotionEffectType.Category.HARMFUL) return true;
        }
        return false;
    }

}
