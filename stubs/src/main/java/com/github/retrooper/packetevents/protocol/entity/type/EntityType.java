/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.protocol.entity.type.EntityType, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.protocol.entity.type;

/** A kind of entity. */
public interface EntityType {

    /** The type's name, e.g. {@code block_display}. */
    String getName();
}
