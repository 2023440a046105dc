/*
 * Stand-in for the outside API type org.bukkit.event.player.PlayerInteractEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * A player clicks at a block or the air, or steps on a block. Two results say whether the
 * clicked block reacts and whether the held item is used. As in the server API, the event counts
 * as cancelled while the block's use is denied, and a click at the air starts out that way.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Action action;
    private final @Nullable ItemStack item;
    private final @Nullable Block clicked;
    private final BlockFace face;
    private final @Nullable EquipmentSlot hand;
    private Result useClickedBlock;
    private Result useItemInHand;

    /**
     * @param item    the item in the hand used, or null for an empty hand
     * @param clicked the block clicked or stepped on, or null for the air
     * @param face    the face of the block clicked
     * @param hand    the hand used, or null for stepping
     */
    public PlayerInteractEvent(Player player, Action action, @Nullable ItemStack item, @Nullable Block clicked,
                               BlockFace face, @Nullable EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clicked = clicked;
        this.face = face;
        this.hand = hand;
        this.useClickedBlock = clicked == null ? Result.DENY : Result.ALLOW;
        this.useItemInHand = Result.DEFAULT;
    }

    /** What the player did. */
    public Action getAction() {
        return action;
    }

    /** The item in the hand used, or null. */
    public @Nullable ItemStack getItem() {
        return item;
    }

    /** The block clicked, or null for the air. */
    public @Nullable Block getClickedBlock() {
        return clicked;
    }

    /** The face of the block clicked. */
    public BlockFace getBlockFace() {
        return face;
    }

    /** The hand used, or null for stepping. */
    public @Nullable EquipmentSlot getHand() {
        return hand;
    }

    /** Whether the clicked block reacts. */
    public Result useInteractedBlock() {
        return useClickedBlock;
    }

    /** Sets whether the clicked block reacts. */
    public void setUseInteractedBlock(Result use) {
        this.useClickedBlock = use;
    }

    /** Whether the held item is used. */
    public Result useItemInHand() {
        return useItemInHand;
    }

    /** Sets whether the held item is used. */
    public void setUseItemInHand(Result use) {
        this.useItemInHand = use;
    }

    /** True while the clicked block's use is denied. */
    @Override
    public boolean isCancelled() {
        return useClickedBlock == Result.DENY;
    }

    /** Denies both the block and the item, or lifts such a denial back to the default. */
    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Result.DENY
                : useClickedBlock == Result.DENY ? Result.DEFAULT : useClickedBlock);
        setUseItemInHand(cancel ? Result.DENY
                : useItemInHand == Result.DENY ? Result.DEFAULT : useItemInHand);
    }
}
