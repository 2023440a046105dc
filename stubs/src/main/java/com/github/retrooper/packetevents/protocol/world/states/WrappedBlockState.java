/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.protocol.world.states;

/** A block state known by its global id. */
public final class WrappedBlockState {

    private final int globalId;

    /** The state with this global id. */
    public WrappedBlockState(int globalId) {
        this.globalId = globalId;
    }

    /** The global id the client knows the state by. */
    public int getGlobalId() {
        return globalId;
    }
}
