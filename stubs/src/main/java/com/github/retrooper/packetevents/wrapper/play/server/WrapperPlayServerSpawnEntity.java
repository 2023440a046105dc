/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Spawns an entity on the client only. */
public final class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {

    private final int entityId;
    private final UUID uuid;
    private final EntityType entityType;
    private final Location location;
    private final float headYaw;
    private final int data;
    private final @Nullable Vector3d velocity;

    /** Spawns an entity of this type with this id and uuid at the location. */
    public WrapperPlayServerSpawnEntity(int entityId, UUID uuid, EntityType entityType, Location location,
                                        float headYaw, int data, @Nullable Vector3d velocity) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.entityType = entityType;
        this.location = location;
        this.headYaw = headYaw;
        this.data = data;
        this.velocity = velocity;
    }

    /** The entity's id. */
    public int getEntityId() {
        return entityId;
    }

    /** The entity's type. */
    public EntityType getEntityType() {
        return entityType;
    }

    /** Where the entity appears. */
    public Vector3d getPosition() {
        return location.getPosition();
    }
}
