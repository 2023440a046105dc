/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

/** Sets data fields of an entity the client knows. */
public final class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {

    private final int entityId;
    private final List<EntityData<?>> entityMetadata;

    /** Sets these fields on the entity with this id. */
    public WrapperPlayServerEntityMetadata(int entityId, List<EntityData<?>> entityMetadata) {
        this.entityId = entityId;
        this.entityMetadata = List.copyOf(entityMetadata);
    }

    /** The entity's id. */
    public int getEntityId() {
        return entityId;
    }

    /** The fields set. */
    public List<EntityData<?>> getEntityMetadata() {
        return entityMetadata;
    }
}
