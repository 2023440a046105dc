/*
 * Part of the stand-in server (not the real server): the plugin manager. It keeps the plugins by
 * name, registers @EventHandler methods into each event type's HandlerList, and dispatches events.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/** Plugins by name (any case) and event dispatch. */
public final class StandInPluginManager implements PluginManager {

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Adds a plugin under its name. */
    synchronized void add(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    /** Every plugin, in the order added. */
    public synchronized List<Plugin> plugins() {
        return List.copyOf(plugins.values());
    }

    @Override
    public synchronized @Nullable Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) {
            return;
        }
        java.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            java.setEnabled(false);
        } catch (Throwable e) {
            java.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), e);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
    }

    /**
     * Registers each method marked {@code @EventHandler} that takes one event. A handler only runs
     * while its plugin is enabled; an exception it throws is logged, as the server does.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        for (Method method : handlerMethods(listener.getClass())) {
            EventHandler mark = method.getAnnotation(EventHandler.class);
            Class<?> type = method.getParameterTypes()[0];
            method.setAccessible(true);
            HandlerList list = handlerList(type);
            list.register(listener, mark.priority(), mark.ignoreCancelled(), event -> {
                if (!plugin.isEnabled() || !type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException e) {
                    plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                            + " to " + plugin.getDescription().getFullName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** The @EventHandler methods of the class and its superclasses. */
    private static List<Method> handlerMethods(Class<?> type) {
        List<Method> out = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && !m.isBridge() && !m.isSynthetic()
                        && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    /** The HandlerList of the event type, from the static getHandlerList() it or a superclass declares. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot get the handler list of " + c.getName(), e);
            }
        }
        throw new IllegalStateException("Event " + type.getName() + " has no static getHandlerList()");
    }

    @Override
    public void callEvent(Event event) {
        event.getHandlers().call(event);
    }
}
