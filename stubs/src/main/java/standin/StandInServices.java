/*
 * Part of the stand-in server (not the real server): the services registry.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.jetbrains.annotations.Nullable;

/** Providers of services, highest priority first, earliest first among equals. */
public final class StandInServices implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Registering fires no ServiceRegisterEvent here, unlike the Bukkit server, which
        // announces each new provider.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        providers.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> @Nullable RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> r : providers) {
            if (r.getService() == service) {
                return (RegisteredServiceProvider<T>) r;
            }
        }
        return null;
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        // Removal fires no ServiceUnregisterEvent here, unlike the Bukkit server.
        providers.removeIf(r -> r.getPlugin() == plugin);
    }
}
