/*
 * Reads a player's claim cap from granted permission nodes that end in a number, and compares it
 * to how many claims ClaimManager lists for them; max returns -1 for no cap, and atLimit treats
 * any negative value as unlimited.
 */
package com.valvilio.claimora.claim;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Optional cap on how many claims a player may own.
 *
 * <p>Permission-based: {@link #PREFIX}{@code N} grants a limit of {@code N}. The HIGHEST grant wins.
 * None granted means no cap.
 */
public final class ClaimLimits {
    public static final String PREFIX = "claimora.claims.max.";

    private ClaimLimits() {}

    /**
     * The player's effective max-claims limit, or {@code -1} when uncapped. Read from the highest
     * {@link #PREFIX}{@code N} node granted (or inherited).
     */
    public static int max(Player player) {
        int best = -1;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Nodes set to false are skipped, so denying a limit node never counts as granting it.
            if (!info.getValue()) {
                continue;
            }
            String perm = info.getPermission();
            if (!perm.startsWith(PREFIX)) {
                continue;
            }
            try {
                // Example: nodes ending in 3 and 10 give 10, and one ending in abc is ignored. A
                // node ending in 0 yields 0, which atLimit reads as no claims allowed.
                best = Math.max(best, Integer.parseInt(perm.substring(PREFIX.length())));
            } catch (NumberFormatException ignored) {
                // Not a numeric node.
            }
        }
        return best;
    }

    /** True if the player already holds their full allowance (and may not create another claim). */
    public static boolean atLimit(Player player, ClaimManager claims) {
        int max = max(player);
        return max >= 0 && claims.claimsOf(player.getUniqueId()).size() >= max;
    }
}
