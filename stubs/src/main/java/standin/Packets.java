/*
 * Stand-in runtime, written from the plugin's calls; not the real packet library. Records the packets
 * sent to each player and prints one line per bundle (or per packet sent outside a bundle):
 * [alice packets] spawned N block displays, destroyed M. Keeps per player the ids of the entities
 * the client is currently shown, so tests can count them.
 */
package standin;

import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBundle;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/** The packets sent to players, per player. */
public final class Packets {

    /** When on, each line also lists the block positions of the displays spawned. */
    public static volatile boolean showPositions = false;

    /** The API handed out by {@code PacketEvents.getAPI()}. */
    public static final PacketEventsAPI<Object> API = new PacketEventsAPI<>() {
        private final PlayerManager players = Packets::send;

        @Override
        public PlayerManager getPlayerManager() {
            return players;
        }
    };

    /** What one player's client has been sent. */
    private static final class Client {
        final Set<Integer> shown = new HashSet<>();
        final List<String> log = new ArrayList<>();
        boolean inBundle;
        int spawned;
        int destroyed;
        final List<String> positions = new ArrayList<>();
    }

    private static final Map<UUID, Client> CLIENTS = new HashMap<>();

    private Packets() {}

    /** Records one packet sent to a player, printing a line when a bundle closes or a lone packet changed something. */
    private static void send(Object target, PacketWrapper<?> packet) {
        Player player = (Player) target;
        String line;
        synchronized (CLIENTS) {
            Client c = CLIENTS.computeIfAbsent(player.getUniqueId(), u -> new Client());
            switch (packet) {
                case WrapperPlayServerBundle bundle -> {
                    c.inBundle = !c.inBundle;
                    if (c.inBundle) {
                        return;
                    }
                }
                case WrapperPlayServerSpawnEntity spawn -> {
                    c.shown.add(spawn.getEntityId());
                    if (spawn.getEntityType() == EntityTypes.BLOCK_DISPLAY) {
                        c.spawned++;
                        Vector3d p = spawn.getPosition();
                        c.positions.add((int) Math.floor(p.getX()) + " " + (int) Math.floor(p.getY()) + " "
                                + (int) Math.floor(p.getZ()));
                    }
                }
                case WrapperPlayServerDestroyEntities destroy -> {
                    for (int id : destroy.getEntityIds()) {
                        c.shown.remove(id);
                        c.destroyed++;
                    }
                }
                default -> { }
            }
            if (c.inBundle || (c.spawned == 0 && c.destroyed == 0)) {
                return;
            }
            line = "[" + player.getName() + " packets] spawned " + c.spawned + " block displays, destroyed "
                    + c.destroyed + (showPositions && !c.positions.isEmpty()
                    ? " at " + String.join(", ", c.positions) : "");
            c.log.add(line);
            c.spawned = 0;
            c.destroyed = 0;
            c.positions.clear();
        }
        StandInServer.get().print(line);
    }

    /** How many entities the player's client currently shows (spawned and not yet destroyed). */
    public static int shown(UUID player) {
        synchronized (CLIENTS) {
            Client c = CLIENTS.get(player);
            return c == null ? 0 : c.shown.size();
        }
    }

    /** The packet lines printed for the player so far, oldest first. */
    public static List<String> log(UUID player) {
        synchronized (CLIENTS) {
            Client c = CLIENTS.get(player);
            return c == null ? List.of() : List.copyOf(c.log);
        }
    }

    /** Forgets what the player's client was shown, as when it disconnects (its entities go with it). */
    public static void reset(UUID player) {
        synchronized (CLIENTS) {
            CLIENTS.remove(player);
        }
    }
}
