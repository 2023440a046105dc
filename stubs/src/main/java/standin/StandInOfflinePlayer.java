/*
 * Part of the stand-in server (not the real server): a player who is not online, as the server's user
 * cache knows them (or an unknown UUID, whose name is null).
 */
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** A player by UUID, read from the server's user cache on each call. */
public final class StandInOfflinePlayer implements OfflinePlayer {

    private final UUID id;

    /** The player with this UUID. */
    public StandInOfflinePlayer(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public @Nullable String getName() {
        StandInServer.User user = StandInServer.get().user(id);
        return user == null ? null : user.name();
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public @Nullable Player getPlayer() {
        return StandInServer.get().getPlayer(id);
    }

    @Override
    public boolean isOp() {
        Player online = getPlayer();
        if (online != null) {
            return online.isOp();
        }
        StandInServer.User user = StandInServer.get().user(id);
        return user != null && user.op();
    }

    @Override
    public boolean hasPlayedBefore() {
        return StandInServer.get().playedBefore(id);
    }

    @Override
    public long getLastSeen() {
        if (getPlayer() != null) {
            return System.currentTimeMillis();
        }
        StandInServer.User user = StandInServer.get().user(id);
        return user == null ? 0 : user.lastSeen();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && p.getUniqueId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
