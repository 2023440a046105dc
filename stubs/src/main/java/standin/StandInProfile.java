/*
 * Part of the stand-in server (not the real server): a player profile filled from the user cache.
 */
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

/** A profile that starts with a UUID only. */
public final class StandInProfile implements PlayerProfile {

    private final UUID id;
    private @Nullable String name;

    /** A profile with this UUID and no name yet. */
    public StandInProfile(UUID id) {
        this.id = id;
    }

    @Override
    public boolean completeFromCache() {
        if (name == null) {
            StandInServer.User user = StandInServer.get().user(id);
            name = user == null ? null : user.name();
        }
        return name != null;
    }

    @Override
    public @Nullable String getName() {
        return name;
    }
}
