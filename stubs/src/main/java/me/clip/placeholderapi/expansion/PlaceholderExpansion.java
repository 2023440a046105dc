/*
 * Stand-in for the outside API type me.clip.placeholderapi.expansion.PlaceholderExpansion, written from the plugin's calls; not the real library.
 */
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.Nullable;

/** A set of placeholders {@code %identifier_key%} answered by a plugin. */
public abstract class PlaceholderExpansion {

    /** The part before the first underscore in this expansion's placeholders. */
    public abstract String getIdentifier();

    /** Who wrote the expansion. */
    public abstract String getAuthor();

    /** The expansion's version. */
    public abstract String getVersion();

    /** Whether the expansion stays registered when the placeholders are reloaded. */
    public boolean persist() {
        return false;
    }

    /** The value of placeholder {@code params} for a player, or null when the expansion has no such placeholder. */
    public @Nullable String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers the expansion; false when its identifier is taken. */
    public boolean register() {
        return standin.Placeholders.register(this);
    }

    /** Unregisters the expansion; false when it was not registered. */
    public boolean unregister() {
        return standin.Placeholders.unregister(this);
    }
}
