/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.protocol.entity.type.EntityTypes, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.protocol.entity.type;

/** The entity types used. */
public final class EntityTypes {

    private EntityTypes() {}

    /** A display entity that shows a block. */
    public static final EntityType BLOCK_DISPLAY = () -> "block_display";
}
