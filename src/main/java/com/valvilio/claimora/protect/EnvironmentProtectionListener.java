/*
 * Cancels or trims world events that have no acting player, so that fluids, pistons, explosions,
 * fire, mobs, falling blocks, trees, dispensers and hoppers cannot change blocks inside a claim
 * from outside it. Most handlers ask the shared ProtectionService for the outermost claim at each
 * position and compare source with target, so movement inside one claim, including between its
 * subdivisions, is left alone. The explosion and fire handlers instead read the live settings and
 * protect any claimed block outright. Every handler runs at LOW priority and skips events that are
 * already cancelled.
 */
package com.valvilio.claimora.protect;

import com.valvilio.claimora.model.Claim;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.world.StructureGrowEvent;

/**
 * Environmental protection: explosions, mob griefing, fire, piston/water/lava
 * boundary crossings, farmland trampling and similar. Most of these events have no
 * acting player, so mainly cross-claim-boundary and setting protections apply.
 */
public final class EnvironmentProtectionListener implements Listener {

    /**
     * Shared judgment service; this class uses its claim lookups, crossing test and settings, and
     * its check for a fire started by a player.
     */
    private final ProtectionService protection;

    public EnvironmentProtectionListener(ProtectionService protection) {
        this.protection = protection;
    }

    // --- Flow across boundaries (water/lava/dragon egg, etc.) -------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // Lava or water flowing out of a claim or within one passes, while flow from unclaimed
        // ground or another claim into a claim is cancelled.
        if (protection.crossesInto(event.getBlock(), event.getToBlock())) event.setCancelled(true);
    }

    // --- Piston movement --------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        Block piston = event.getBlock();
        // Every position is judged against the claim holding the piston body, not the claims of
        // the moved blocks.
        Claim source = protection.topClaimAt(piston);
        BlockFace dir = event.getDirection();
        // Crossing with the piston head or any pushed block => cancel
        if (protection.crossesInto(source, protection.topClaimAt(piston.getRelative(dir)))) { event.setCancelled(true); return; }
        // Each pushed block is checked where it stands and where it lands one step along the
        // direction; e.g. a piston outside a claim pushing a row whose last block would end up on
        // the claim's edge is cancelled by the landing check.
        for (Block b : event.getBlocks())
            if (protection.crossesInto(source, protection.topClaimAt(b)) || protection.crossesInto(source, protection.topClaimAt(b.getRelative(dir)))) {
                event.setCancelled(true); return;
            }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Retraction only checks the pulled blocks' current positions against the piston's claim,
        // so a sticky piston cannot drag blocks out of a foreign claim.
        Claim source = protection.topClaimAt(event.getBlock());
        for (Block b : event.getBlocks())
            if (protection.crossesInto(source, protection.topClaimAt(b))) { event.setCancelled(true); return; }
    }

    // --- Explosions -------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // The creeper rule comes first, empties the whole block list including unclaimed blocks,
        // and returns before the claim filter.
        if (event.getEntity() instanceof Creeper && protection.settings().noCreeperBlockDamage()) {
            event.blockList().clear();
            return;
        }
        // Without the blockExplosions setting, other entity explosions keep every block.
        if (!protection.settings().blockExplosions()) return;
        // Only claimed blocks are dropped from the list; the explosion still happens and still
        // breaks unclaimed blocks.
        event.blockList().removeIf(b -> protection.topClaimAt(b) != null);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block-caused explosions get the same claim filter but no creeper rule.
        if (protection.settings().blockExplosions())
            event.blockList().removeIf(b -> protection.topClaimAt(b) != null);
    }

    // --- Fire -------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        Claim claim = protection.topClaimAt(event.getBlock());
        // Ignition on unclaimed ground is never handled here.
        if (claim == null) return;
        Player player = event.getPlayer();
        // With no direct player, the igniting entity is traced back to one, e.g. the shooter of a
        // burning projectile.
        if (player == null) player = ProtectionService.responsiblePlayer(event.getIgnitingEntity());
        if (player != null) {
            // A known player needs BUILD trust and gets a denial notice; the fire spread setting
            // does not apply to them.
            if (!protection.check(player, claim)) event.setCancelled(true);
            return;
        }
        // Natural or environment-caused ignition
        Block igniter = event.getIgnitingBlock();
        // Without a player, only a FLINT_AND_STEEL ignition whose igniting block sits in the same
        // outermost claim passes; lava, lightning or spreading fire fall to the setting below.
        if (igniter != null && protection.topClaimAt(igniter) == claim
                && event.getCause() == BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL)
            return; // It comes from within the same claim
        if (protection.settings().blockFireSpread()) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        // Burning blocks inside any claim are protected when fire spread blocking is on, wherever
        // the fire came from.
        if (protection.settings().blockFireSpread() && protection.topClaimAt(event.getBlock()) != null)
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        Material type = event.getNewState().getType();
        // BlockSpreadEvent also covers spreading that does not produce fire, which returns early
        // and is left alone.
        if (type != Material.FIRE && type != Material.SOUL_FIRE) return;
        if (protection.settings().blockFireSpread() && protection.topClaimAt(event.getBlock()) != null)
            event.setCancelled(true);
    }

    // --- Mob block changes (monsters, rabbits, falling blocks) -------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent event) {
        // EntityBreakDoorEvent is a subtype of EntityChangeBlockEvent, so Bukkit would deliver it
        // to both handlers; returning here keeps it to one check.
        if (event instanceof EntityBreakDoorEvent) return; // Handled by onBreakDoor
        if (deniedChange(event.getEntity(), event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreakDoor(EntityBreakDoorEvent event) {
        if (deniedChange(event.getEntity(), event.getBlock())) event.setCancelled(true);
    }

    /**
     * True when a non-player entity changing a claimed block must be stopped: falling blocks only
     * when they came from outside that claim, monsters and rabbits always, every other entity
     * never.
     */
    private boolean deniedChange(Entity entity, Block block) {
        if (entity instanceof Player) return false; // Player action, not handled here
        Claim dest = protection.topClaimAt(block);
        if (dest == null) return false;
        if (entity instanceof FallingBlock fb) {
            Location origin = fb.getOrigin();
            // A falling block without a known origin counts as coming from no claim, so any claim
            // it lands in stops it.
            Claim source = (origin == null) ? null : protection.topClaimAt(origin);
            return protection.crossesInto(source, dest);
        }
        return entity instanceof Monster || entity instanceof Rabbit;
    }

    // --- Trampling farmland and sea turtle eggs --------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityInteract(EntityInteractEvent event) {
        // Only non-player entities raise EntityInteractEvent, so mobs stepping on farmland or
        // turtle eggs in any claim are stopped; players go through the PHYSICAL case of the
        // interaction listener.
        Material type = event.getBlock().getType();
        if (type != Material.FARMLAND && type != Material.TURTLE_EGG) return;
        if (protection.topClaimAt(event.getBlock()) != null) event.setCancelled(true);
    }

    // --- Tree growth crossing boundaries ----------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onGrow(StructureGrowEvent event) {
        // A sapling outside all claims has a null source, so every part of the tree that would
        // land in a claim is dropped.
        Claim source = protection.topClaimAt(event.getLocation());
        // Blocks are removed one by one instead of cancelling, so a tree on a border still grows
        // on its own side.
        event.getBlocks().removeIf(state -> protection.crossesInto(source, protection.topClaimAt(state.getLocation())));
    }

    // --- Dispensers acting across boundaries -------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        Block block = event.getBlock();
        // Only blocks whose data has a facing are judged; anything else passes.
        if (!(block.getBlockData() instanceof Directional dir)) return;
        // The block in front is the target; e.g. a dispenser outside a claim facing into it cannot
        // dispense into that claim.
        if (protection.crossesInto(block, block.getRelative(dir.getFacing()))) event.setCancelled(true);
    }

    // --- Hopper pulling across boundaries --------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHopper(InventoryMoveItemEvent event) {
        Location src = event.getSource().getLocation();
        // Inventories without a location are skipped.
        if (src == null) return;
        Claim source = protection.topClaimAt(src);
        // Moves out of unclaimed inventories are always allowed, even into a claim.
        if (source == null) return;
        Location dst = event.getDestination().getLocation();
        // Plain inequality is used rather than crossesInto, so items leaving a claim for another
        // claim or for unclaimed ground are cancelled too; a destination without a location is
        // allowed.
        if (dst != null && protection.topClaimAt(dst) != source) event.setCancelled(true);
    }
}
