/*
 * Stand-in for the outside API type org.bukkit.entity.Entity, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.Nullable;

/** Anything that lives in a world apart from blocks. */
public interface Entity {

    /** The entity's unique id. */
    UUID getUniqueId();

    /** The entity's number, unique while the server runs. */
    int getEntityId();

    /** A copy of the entity's location. */
    Location getLocation();

    /** The entity's world. */
    World getWorld();

    /** Whether the entity is alive and in its world. */
    boolean isValid();

    /** Takes the entity out of its world. */
    void remove();

    /** The entities riding this one. */
    List<Entity> getPassengers();

    /** Puts a rider on this entity; true if it was added. */
    boolean addPassenger(Entity passenger);

    /** Takes a rider off this entity; true if it was riding. */
    boolean removePassenger(Entity passenger);

    /** What this entity rides, or null. */
    @Nullable Entity getVehicle();

    /** Gets off what this entity rides; true if it rode something. */
    boolean leaveVehicle();

    /** Moves the entity; true if it moved. */
    boolean teleport(Location location);

    /** Moves the entity for a cause; true if it moved. */
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    /** Moves the entity; completes with whether it moved. */
    CompletableFuture<Boolean> teleportAsync(Location location);

    /** Moves the entity for a cause; completes with whether it moved. */
    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);
}
