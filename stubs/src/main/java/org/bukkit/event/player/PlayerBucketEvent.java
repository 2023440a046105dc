/*
 * Stand-in for the outside API type org.bukkit.event.player.PlayerBucketEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player uses a bucket on a block. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block block;
    private final Block blockClicked;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * @param block        the block that the bucket changes (filled or emptied)
     * @param blockClicked the block the player clicked
     */
    protected PlayerBucketEvent(Player player, Block block, Block blockClicked) {
        super(player);
        this.block = block;
        this.blockClicked = blockClicked;
    }

    /** The block that the bucket changes. */
    public Block getBlock() {
        return block;
    }

    /** The block the player clicked. */
    public Block getBlockClicked() {
        return blockClicked;
    }
}
