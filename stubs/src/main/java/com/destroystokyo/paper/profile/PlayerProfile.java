/*
 * Stand-in for the outside API type com.destroystokyo.paper.profile.PlayerProfile, written from the
 * plugin's calls; not the real library.
 */
package com.destroystokyo.paper.profile;

import org.jetbrains.annotations.Nullable;

/** A player's account profile: UUID and name. */
public interface PlayerProfile {

    /** Fills in the name from the server's user cache without any lookup; false when it cannot. */
    boolean completeFromCache();

    /** The name, or null while unknown. */
    @Nullable String getName();
}
