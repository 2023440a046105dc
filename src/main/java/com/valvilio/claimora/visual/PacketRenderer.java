/*
 * Sends one player the packets for a border's block displays. spawn writes a block display at a
 * segment's position and sends its metadata right after. destroy removes displays by id, and the
 * bundle calls wrap a frame. Entity ids come from the server's own counter through a method handle
 * found once in static initialisation. The glow setting is a supplier, read again at each spawn.
 */
package com.valvilio.claimora.visual;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBundle;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Writes the display entities to one player's connection. Only this class
 * touches packets; everything above works in world coordinates.
 *
 * <p>Bundle markers let a frame's packets be handled together.
 */
public final class PacketRenderer {

    /**
     * Read at every spawn, so a change affects displays spawned from then on.
     */
    private final BooleanSupplier glowing;

    public PacketRenderer(BooleanSupplier glowing) {
        this.glowing = glowing;
    }

    /**
     * Ids are drawn from the server's shared counter so a display can never
     * collide with a real entity. {@code UnsafeValues#nextEntityId} is resolved
     * once: the form taking a World if present, otherwise the no-arg form.
     */
    private static final MethodHandle NEXT_ID_WORLD = find(true);
    /**
     * Initialised after NEXT_ID_WORLD, and looked up only when the World form is missing; at most
     * one handle is non-null.
     */
    private static final MethodHandle NEXT_ID = NEXT_ID_WORLD != null ? null : find(false);

    private static MethodHandle find(boolean withWorld) {
        try {
            MethodType type = withWorld
                    ? MethodType.methodType(int.class, World.class)
                    : MethodType.methodType(int.class);
            // A missing method makes findVirtual throw, which turns into null here.
            return MethodHandles.publicLookup()
                    .findVirtual(UnsafeValues.class, "nextEntityId", type);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public int nextEntityId(World world) {
        try {
            Object unsafe = Bukkit.getUnsafe();
            if (NEXT_ID_WORLD != null) {
                return (int) NEXT_ID_WORLD.invoke(unsafe, world);
            }
            if (NEXT_ID != null) {
                return (int) NEXT_ID.invoke(unsafe);
            }
        } catch (Throwable e) {
            throw new IllegalStateException("Could not get an entity id from the server", e);
        }
        // Reached only when neither handle was found.
        throw new IllegalStateException("This server has no UnsafeValues#nextEntityId; Claimora needs Paper 26.1.2 or newer");
    }

    /**
     * The same empty bundle packet both opens and closes a bundle, so calls must pair with
     * endBundle or the client's bundle state is left open.
     */
    public void beginBundle(Player player) {
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerBundle());
    }

    public void endBundle(Player player) {
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerBundle());
    }

    /** Spawns one block display and sends its metadata right after. */
    public void spawn(Player player, int entityId, Segment seg) {
        // A fresh random uuid for each spawn; yaw, pitch, head yaw and data are 0, and velocity is
        // null.
        final WrapperPlayServerSpawnEntity spawn = new WrapperPlayServerSpawnEntity(
                entityId,
                UUID.randomUUID(),
                EntityTypes.BLOCK_DISPLAY,
                new Location(new Vector3d(seg.x(), seg.y(), seg.z()), 0f, 0f),
                0f,
                0,
                null);
        final PlayerManager pm = PacketEvents.getAPI().getPlayerManager();
        pm.sendPacket(player, spawn);
        // Sent after the spawn packet, because metadata refers to an entity id the client must
        // already know.
        pm.sendPacket(player,
                new WrapperPlayServerEntityMetadata(entityId, DisplayMetadata.build(seg, glowing.getAsBoolean())));
    }

    public void destroy(Player player, Collection<Integer> entityIds) {
        // An empty collection sends no packet.
        if (entityIds.isEmpty()) {
            return;
        }
        // The ids are unboxed into an array sized to the collection, in its iteration order.
        final int[] ids = new int[entityIds.size()];
        int i = 0;
        for (int id : entityIds) {
            ids[i++] = id;
        }
        PacketEvents.getAPI().getPlayerManager()
                .sendPacket(player, new WrapperPlayServerDestroyEntities(ids));
    }
}
