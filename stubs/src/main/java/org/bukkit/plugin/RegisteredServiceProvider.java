/*
 * Stand-in for the outside API type org.bukkit.plugin.RegisteredServiceProvider, written from the
 * plugin's calls; not the real library.
 */
package org.bukkit.plugin;

/**
 * One registration of a service.
 *
 * @param <T> the service type
 */
public final class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;
    private final ServicePriority priority;

    /** A registration of the provider for the service by the plugin. */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    /** The service type. */
    public Class<T> getService() {
        return service;
    }

    /** The provider object. */
    public T getProvider() {
        return provider;
    }

    /** The plugin that registered it. */
    public Plugin getPlugin() {
        return plugin;
    }

    /** Its priority. */
    public ServicePriority getPriority() {
        return priority;
    }
}
