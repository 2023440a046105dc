/*
 * Decides which online players use Bedrock and keeps the answer in memory. init runs once and
 * looks for Floodgate, then Geyser. Each API is found by class name through reflection and the
 * plugin's own class loader. onJoin runs the check and stores only positive answers. forget and
 * sweep drop entries, and isBedrock and count read the stored set without asking either API again.
 */
package com.valvilio.claimora.visual;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Detects Bedrock Edition players.
 *
 * <p>Works without a compile-time dependency on either server plugin:
 * Floodgate and Geyser's APIs are reached through narrow reflection, and when
 * neither answers a uuid check is used instead.
 */
public final class BedrockDetector {

    /** Bedrock uuids held for the session, detected once on join. */
    private final Set<UUID> bedrock = new HashSet<>();

    /**
     * Both pairs stay null unless init wires them, and detect checks them in that order.
     */
    private Object floodgateApi;
    private Method floodgateCheck;

    private Object geyserApi;
    private Method geyserCheck;

    /** Wires to whichever of Floodgate/Geyser the server exposes, once, at startup. */
    public void init(Logger log) {
        // Floodgate is preferred; Geyser is only asked when Floodgate is not usable.
        final Plugin floodgate = Bukkit.getPluginManager().getPlugin("floodgate");
        if (floodgate != null && floodgate.isEnabled()) {
            try {
                final Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi",
                        true, floodgate.getClass().getClassLoader());
                // getInstance and api are static, hence the null receiver.
                this.floodgateApi = api.getMethod("getInstance").invoke(null);
                this.floodgateCheck = api.getMethod("isFloodgatePlayer", UUID.class);
                log.info("Floodgate found: Bedrock players get particle borders.");
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.warning("Floodgate is installed but its API could not be used ("
                        + e.getClass().getSimpleName() + ").");
            }
        }
        final Plugin geyser = Bukkit.getPluginManager().getPlugin("Geyser-Spigot");
        // Geyser is tried only when Floodgate was absent, disabled, or failed reflection, so at
        // most one API is ever wired.
        if (this.floodgateCheck == null && geyser != null && geyser.isEnabled()) {
            try {
                final Class<?> api = Class.forName("org.geysermc.geyser.api.GeyserApi",
                        true, geyser.getClass().getClassLoader());
                this.geyserApi = api.getMethod("api").invoke(null);
                this.geyserCheck = api.getMethod("isBedrockPlayer", UUID.class);
                log.info("Geyser found: Bedrock players get particle borders.");
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.warning("Geyser is installed but its API could not be used ("
                        + e.getClass().getSimpleName() + ").");
            }
        }
    }

    /** Called on join: detect once, cache the answer for the session. */
    public void onJoin(Player player) {
        // Only positive answers are stored, so a player is Java unless added here.
        if (detect(player.getUniqueId())) {
            bedrock.add(player.getUniqueId());
        }
    }

    public void forget(UUID player) {
        bedrock.remove(player);
    }

    /** Drops any tracked uuid no longer online. */
    public void sweep(Set<UUID> online) {
        // Catches uuids whose quit was never passed to forget.
        bedrock.retainAll(online);
    }

    public boolean isBedrock(UUID player) {
        return bedrock.contains(player);
    }

    public int count() {
        return bedrock.size();
    }

    private boolean detect(UUID id) {
        try {
            if (this.floodgateCheck != null) {
                // A null return fails the Boolean unboxing with a RuntimeException, which lands in
                // the uuid check. A plain false from a wired API is returned as is and does not
                // reach that check.
                return (Boolean) this.floodgateCheck.invoke(this.floodgateApi, id);
            }
            if (this.geyserCheck != null) {
                return (Boolean) this.geyserCheck.invoke(this.geyserApi, id);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Fall back to the uuid check below.
        }
        // Floodgate-derived uuids have a zero most-significant word, so this
        // still recognises Bedrock players when neither API answered.
        return id.getMostSignificantBits() == 0L;
    }
}
