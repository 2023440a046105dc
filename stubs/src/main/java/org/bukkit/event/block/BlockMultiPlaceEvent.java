/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockMultiPlaceEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

/**
 * One placement that sets several blocks (a bed, a door). It shares the handler list of
 * {@link BlockPlaceEvent}, so place listeners receive it too.
 */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {

    private final List<BlockState> replaced;

    /**
     * @param placed   the block clicked into place (the first of the set)
     * @param replaced the states of every block the placement sets, as they were before
     */
    public BlockMultiPlaceEvent(Block placed, List<BlockState> replaced, Player player) {
        super(placed, player);
        this.replaced = List.copyOf(replaced);
    }

    /** The states of all the blocks the placement sets, as they were before it. */
    public List<BlockState> getReplacedBlockStates() {
        return replaced;
    }
}
