/*
 * Stand-in for the outside API type org.bukkit.event.player.PlayerBucketFillEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player fills a bucket from a block. */
public class PlayerBucketFillEvent extends PlayerBucketEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public PlayerBucketFillEvent(Player player, Block block, Block blockClicked) {
        super(player, block, blockClicked);
    }
}
