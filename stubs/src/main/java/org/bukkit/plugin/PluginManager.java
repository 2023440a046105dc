/*
 * Stand-in for the outside API type org.bukkit.plugin.PluginManager, written from the plugin's calls;
 * not the real library.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.Nullable;

/** Plugins and event dispatch. */
public interface PluginManager {

    /** Registers every {@code @EventHandler} method of the listener for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to every handler registered for its type. */
    void callEvent(Event event);

    /** The plugin of this name (any case), or null. */
    @Nullable Plugin getPlugin(String name);

    /** True when the plugin of this name is present and enabled. */
    boolean isPluginEnabled(String name);

    /** Disables the plugin: onDisable, its tasks cancelled, its services dropped. */
    void disablePlugin(Plugin plugin);
}
