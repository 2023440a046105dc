/*
 * Stand-in runtime, written from the plugin's calls; not the real region plugin. Defines regions from
 * the console line "region <id> <x1> <z1> <x2> <z2> [flag=allow|deny]" and locks the flag registry
 * once the region plugin has started.
 */
package standin;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import com.sk89q.worldedit.math.BlockVector3;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Region set-up for the console and the tests. */
public final class Regions {

    /** The lowest block of the stand-in world; regions span the whole height. */
    private static final int MIN_Y = -64;
    /** The highest block of the stand-in world. */
    private static final int MAX_Y = 319;

    private Regions() {}

    /**
     * Defines (or redefines) a region spanning the whole height between two corners, with an optional
     * state flag set to {@code allow} or {@code deny}.
     *
     * @throws IllegalArgumentException when the flag is unknown, not a state flag, or the value is neither
     *         allow nor deny
     */
    public static void define(String world, String id, int x1, int z1, int x2, int z2,
                              @Nullable String flagName, @Nullable String value) {
        ProtectedCuboidRegion region = new ProtectedCuboidRegion(id,
                BlockVector3.at(x1, MIN_Y, z1), BlockVector3.at(x2, MAX_Y, z2));
        if (flagName != null) {
            Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(flagName);
            if (!(flag instanceof StateFlag state)) {
                throw new IllegalArgumentException(flag == null
                        ? "no flag named " + flagName : flagName + " is not an allow/deny flag");
            }
            String v = value == null ? "" : value.toLowerCase(Locale.ROOT);
            region.setFlag(state, switch (v) {
                case "allow" -> StateFlag.State.ALLOW;
                case "deny" -> StateFlag.State.DENY;
                default -> throw new IllegalArgumentException("a flag value is allow or deny, not " + value);
            });
        }
        WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(new WorldName(world)).addRegion(region);
    }

    /** Refuses new flags from now on, as the region plugin does once it has started. */
    public static void lockFlags() {
        ((FlagRegistry.Simple) WorldGuard.getInstance().getFlagRegistry()).lock();
    }

    /** A world of the region plugin known only by name. */
    private record WorldName(String name) implements com.sk89q.worldedit.world.World {
        @Override
        public String getName() {
            return name;
        }
    }
}
