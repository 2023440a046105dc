/*
 * Guards entities that are neither players nor hostile mobs inside claims, and also blocks hit by
 * projectiles. Each damage, break or potion event is traced back to a responsible player, and
 * ProtectionService decides whether that player may act at the location. When no player is
 * responsible, only explosions are considered, and only while the explosion setting is on. The
 * vehicle handlers pass the location straight to the service, and the projectile handler passes
 * the block's claim.
 */
package com.valvilio.claimora.protect;

import com.valvilio.claimora.model.Claim;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;

/**
 * Protects the entities in a claim, not just its blocks: armour stands, hangings such as item
 * frames and paintings, vehicles and passive mobs, plus blocks hit by projectiles.
 */
public final class EntityProtectionListener implements Listener {

    private final ProtectionService protection;

    public EntityProtectionListener(ProtectionService protection) {
        this.protection = protection;
    }

    /** Players and hostile mobs are not covered here. */
    private static boolean isProtectedEntity(Entity e) {
        // Counts every other entity, including non-living ones such as hangings, vehicles and
        // armour stands, as well as passive mobs.
        return !(e instanceof Player) && !(e instanceof Enemy);
    }

    // ---- damage to an entity ---------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        if (!isProtectedEntity(victim)) return;
        // Entities outside any claim are not handled by this listener.
        Claim claim = protection.claimAt(victim.getLocation());
        if (claim == null) return;
        Player attacker = ProtectionService.responsiblePlayer(event.getDamager());
        if (attacker != null) {
            // With a responsible player, the decision rests entirely on check, and the explosion
            // branch below is never reached.
            if (!protection.check(attacker, claim, Interactions.forEntity(victim, true))) {
                event.setCancelled(true);
            }
            return;
        }
        // No responsible player: only explosions hitting hangings and armour stands are blocked.
        var cause = event.getCause();
        boolean explosion = cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                || cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION;
        // Example: with blockExplosions on, a blast reaching an item frame in a claim is
        // cancelled, but a blast hitting a cow there is not, since a cow is neither Hanging nor
        // ArmorStand.
        if (explosion && protection.settings().blockExplosions()
                && (victim instanceof Hanging || victim instanceof ArmorStand)) {
            event.setCancelled(true);
        }
    }

    // ---- hangings broken by an entity -------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHangingBreakByEntity(HangingBreakByEntityEvent event) {
        Claim claim = protection.claimAt(event.getEntity().getLocation());
        if (claim == null) return;
        Player remover = ProtectionService.responsiblePlayer(event.getRemover());
        if (remover != null) {
            // Hangings use the plain claim check here rather than an entity-specific interaction.
            if (!protection.check(remover, claim)) event.setCancelled(true);
        } else if (event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION
                && protection.settings().blockExplosions()) {
            event.setCancelled(true);
        }
    }

    // ---- hangings broken by anything else -------------------------------------------------
    // HangingBreakByEntityEvent is a subclass of this event and is handled above.
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        // Listeners of this event also receive the subclass, so without this return a hanging
        // broken by an entity would be judged twice.
        if (event instanceof HangingBreakByEntityEvent) return;
        if (event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION
                && protection.settings().blockExplosions()
                && protection.claimAt(event.getEntity().getLocation()) != null) {
            event.setCancelled(true);
        }
    }

    // ---- vehicles (boats, minecarts) ----------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent event) {
        Player attacker = ProtectionService.responsiblePlayer(event.getAttacker());
        // Vehicle damage with no responsible player is never cancelled here.
        if (attacker != null && !protection.check(attacker, event.getVehicle().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        Player attacker = ProtectionService.responsiblePlayer(event.getAttacker());
        if (attacker != null && !protection.check(attacker, event.getVehicle().getLocation())) {
            event.setCancelled(true);
        }
    }

    // ---- potions --------------------------------------------------------------------------
    // Protected entities are spared unless the thrower may build where they stand.

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSplash(PotionSplashEvent event) {
        Player thrower = ProtectionService.responsiblePlayer(event.getPotion());
        if (thrower == null) return;
        for (LivingEntity hit : event.getAffectedEntities()) {
            if (!isProtectedEntity(hit)) continue; // players/hostiles keep their own rules
            // claimAt yields null outside claims; canBuild decides what that case allows.
            if (!protection.canBuild(thrower, protection.claimAt(hit.getLocation()))) {
                event.setIntensity(hit, 0.0);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCloud(AreaEffectCloudApplyEvent event) {
        Player source = ProtectionService.responsiblePlayer(event.getEntity());
        if (source == null) return;
        // Each entity is tested against the claim where it stands, not the claim where the cloud
        // sits.
        event.getAffectedEntities().removeIf(e -> isProtectedEntity(e)
                && !protection.canBuild(source, protection.claimAt(e.getLocation())));
    }

    // ---- projectiles hitting blocks -----------------------------------
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        Block hit = event.getHitBlock();
        // A projectile that hits an entity has no hit block and is left to the damage handler.
        if (hit == null) return;
        Player shooter = ProtectionService.responsiblePlayer(event.getEntity());
        if (shooter != null && !protection.canBuild(shooter, protection.claimAt(hit))) {
            // Cancelling stops this hit from acting on the block.
            event.setCancelled(true);
        }
    }
}
