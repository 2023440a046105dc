/*
 * Stand-in for the outside API type org.bukkit.plugin.ServicesManager, written from the plugin's
 * calls; not the real library.
 */
package org.bukkit.plugin;

import org.jetbrains.annotations.Nullable;

/** A registry of services that plugins provide to each other. */
public interface ServicesManager {

    /** Registers a provider of the service. */
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The registration of highest priority for the service, or null when none. */
    <T> @Nullable RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** Drops every registration made by the plugin. */
    void unregisterAll(Plugin plugin);
}
