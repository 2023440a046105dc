/*
 * Part of the stand-in server (not the real server): the server itself. It loads a plugin from its
 * jar (or, in tests, from the class path), keeps the one world, the online players and a user cache
 * in its folder, the commands of plugin.yml, the scheduler, the plugin manager and the services.
 * Tests drive it in-process: construct, loadPlugin, join, dispatch, tick, stop.
 */
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/** The running stand-in server; one at a time, reachable through {@link #get()}. */
public final class StandInServer implements Server {

    /** A player the server has seen: UUID, last name, first join and last seen (epoch ms), op. */
    public record User(UUID id, String name, long firstPlayed, long lastSeen, boolean op) {}

    private static volatile StandInServer instance;

    private final File folder;
    private final File userCacheFile;
    private final List<String> output = new ArrayList<>();
    private final Logger log = new StandInLogger(null);
    private final StandInWorld world;
    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Players who quit in this run, kept so that one who joins again is the same player. */
    private final Map<UUID, StandInPlayer> left = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Players online for the first time ever; hasPlayedBefore is false for them until they quit. */
    private final Set<UUID> firstSession = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Command> knownCommands = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Permission nodes (lower case) of loaded plugins with their plugin.yml keys. */
    private final Map<String, Map<String, Object>> permissions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServices services = new StandInServices();
    private final StandInConsole console = new StandInConsole();
    private final CommandMap commandMap = () -> knownCommands;
    private final UnsafeValues unsafe = this::nextEntityId;
    private final AtomicInteger entityIds = new AtomicInteger(1);
    private final ExecutorService logins = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StandIn login");
        t.setDaemon(true);
        return t;
    });
    private volatile Thread mainThread;
    private volatile long tick;

    /**
     * A server in this folder (created when missing). It becomes {@link #get()} and Bukkit's
     * server; the constructing thread is the main thread until {@link #tick} runs on another.
     */
    public StandInServer(File folder) {
        this.folder = folder;
        folder.mkdirs();
        new File(folder, "plugins").mkdirs();
        this.userCacheFile = new File(folder, "usercache.txt");
        this.mainThread = Thread.currentThread();
        instance = this;
        Bukkit.setServer(this);
        loadUsers();
        this.world = new StandInWorld("world");
    }

    /** The running server. */
    public static StandInServer get() {
        return instance;
    }

    // --- output ---------------------------------------------------------------

    /** Prints the line to System.out and keeps it in {@link #output()}. */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    /** Every line printed so far, as a snapshot. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Forgets the lines printed so far. */
    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
    }

    // --- state ----------------------------------------------------------------

    /** The server folder. */
    public File folder() {
        return folder;
    }

    /** The one world, {@code world}. */
    public StandInWorld world() {
        return world;
    }

    /** The online players, in join order, as a snapshot. */
    public Collection<StandInPlayer> players() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    /** The online player of this name (any case), or null. */
    public @Nullable StandInPlayer player(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    /** The ticks run so far. */
    public long currentTick() {
        return tick;
    }

    /** True on the main thread. */
    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** A fresh entity id; shared by entities and the plugin's client-side displays. */
    public int nextEntityId() {
        return entityIds.getAndIncrement();
    }

    /** Hands the event to its handlers. */
    public void callEvent(Event event) {
        pluginManager.callEvent(event);
    }

    /**
     * Runs n ticks on the calling thread, which becomes the main thread: each tick runs the tasks
     * due, then {@code endOfTick()} of every online player.
     */
    public void tick(int n) {
        mainThread = Thread.currentThread();
        for (int i = 0; i < n; i++) {
            tick++;
            scheduler.runDue(tick);
            for (StandInPlayer p : players()) {
                p.endOfTick();
            }
        }
    }

    // --- players and the user cache ---------------------------------------------

    /** The user-cache entry of this UUID, or null when the server never saw it. */
    public @Nullable User user(UUID id) {
        return users.get(id);
    }

    /** The user-cache entry of this name (any case), or null. */
    public @Nullable User user(String name) {
        synchronized (users) {
            for (User u : users.values()) {
                if (u.name().equalsIgnoreCase(name)) {
                    return u;
                }
            }
        }
        return null;
    }

    /** True when the player had joined before their current session (or is offline and known). */
    public boolean playedBefore(UUID id) {
        return users.containsKey(id) && !firstSession.contains(id);
    }

    /**
     * A player joins: the UUID comes from the user cache, or is made from the name (a Bedrock one
     * starts with {@code 00000000-0000-0000-}). AsyncPlayerPreLoginEvent runs off the main thread
     * and is waited for, then the player is online and PlayerJoinEvent runs. A player already
     * online is returned as is; one who quit in this run comes back with what they had.
     */
    public StandInPlayer join(String name, boolean bedrock) {
        StandInPlayer already = player(name);
        if (already != null) {
            return already;
        }
        User known = user(name);
        UUID id = known != null ? known.id() : newId(name, bedrock);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, id);
        CompletableFuture.runAsync(() -> callEvent(pre), logins).join();
        long now = System.currentTimeMillis();
        boolean op = known != null && known.op();
        users.put(id, new User(id, name, known != null ? known.firstPlayed() : now, now, op));
        if (known == null) {
            firstSession.add(id);
        }
        StandInPlayer player = left.remove(id);
        if (player == null) {
            player = new StandInPlayer(name, id, bedrock);
            player.setOp(op);
        }
        online.put(name.toLowerCase(Locale.ROOT), player);
        saveUsers();
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player leaves: PlayerQuitEvent runs while they are still online, then they are gone. */
    public void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            return;
        }
        callEvent(new PlayerQuitEvent(player));
        online.remove(name.toLowerCase(Locale.ROOT));
        player.closeDialog();
        left.put(player.getUniqueId(), player);
        remember(player);
        firstSession.remove(player.getUniqueId());
        saveUsers();
    }

    private void remember(StandInPlayer p) {
        User u = users.get(p.getUniqueId());
        long first = u == null ? System.currentTimeMillis() : u.firstPlayed();
        users.put(p.getUniqueId(), new User(p.getUniqueId(), p.getName(), first, System.currentTimeMillis(), p.isOp()));
    }

    private static UUID newId(String name, boolean bedrock) {
        UUID hash = UUID.nameUUIDFromBytes(((bedrock ? "Bedrock:" : "Player:") + name)
                .getBytes(StandardCharsets.UTF_8));
        if (!bedrock) {
            return hash;
        }
        // Like a Floodgate UUID: zero high bits, an xuid-like number below.
        return new UUID(0L, 0x0009000000000000L | (hash.getLeastSignificantBits() & 0xFFFFFFFFFFFFL));
    }

    /** Reads usercache.txt: one line per player, {@code uuid<TAB>name<TAB>first<TAB>lastSeen<TAB>op}. */
    private void loadUsers() {
        if (!userCacheFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(userCacheFile.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (f.length == 5) {
                    UUID id = UUID.fromString(f[0]);
                    users.put(id, new User(id, f[1], Long.parseLong(f[2]), Long.parseLong(f[3]),
                            Boolean.parseBoolean(f[4])));
                }
            }
        } catch (IOException | RuntimeException e) {
            log.log(Level.WARNING, "Could not read " + userCacheFile, e);
        }
    }

    /** Writes usercache.txt, with the online players' op status as it is now. */
    private void saveUsers() {
        for (StandInPlayer p : players()) {
            remember(p);
        }
        List<String> lines = new ArrayList<>();
        synchronized (users) {
            for (User u : users.values()) {
                lines.add(u.id() + "\t" + u.name() + "\t" + u.firstPlayed() + "\t" + u.lastSeen() + "\t" + u.op());
            }
        }
        try {
            Files.write(userCacheFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not write " + userCacheFile, e);
        }
    }

    // --- permissions ------------------------------------------------------------

    /**
     * Who holds the node by default: "true", "false", "op" or "not op". It is the node's own
     * plugin.yml default ("op" when it has none or is not declared), joined with the defaults of
     * every declared parent that lists it as a child set to true.
     */
    public String permissionDefault(String node) {
        boolean[] who = holders(node.toLowerCase(Locale.ROOT), new HashSet<>());
        return who[0] && who[1] ? "true" : who[0] ? "op" : who[1] ? "not op" : "false";
    }

    /** {ops hold it, non-ops hold it}. */
    private boolean[] holders(String node, Set<String> seen) {
        if (!seen.add(node)) {
            return new boolean[] {false, false};
        }
        Map<String, Object> entry = permissions.get(node);
        Object def = entry == null ? null : entry.get("default");
        String own = def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT);
        boolean[] who = switch (own) {
            case "true" -> new boolean[] {true, true};
            case "false" -> new boolean[] {false, false};
            case "not op", "notop", "!op", "not_op" -> new boolean[] {false, true};
            default -> new boolean[] {true, false};
        };
        List<String> parents = new ArrayList<>();
        synchronized (permissions) {
            permissions.forEach((parent, keys) -> {
                if (Boolean.TRUE.equals(children(keys).get(node))) {
                    parents.add(parent);
                }
            });
        }
        for (String parent : parents) {
            boolean[] p = holders(parent, seen);
            who[0] |= p[0];
            who[1] |= p[1];
        }
        return who;
    }

    /** The children of a permission entry, node (lower case) to value; a list means all true. */
    private static Map<String, Boolean> children(Map<String, Object> keys) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        Object c = keys.get("children");
        if (c instanceof Map<?, ?> map) {
            map.forEach((k, v) -> out.put(String.valueOf(k).toLowerCase(Locale.ROOT),
                    Boolean.parseBoolean(String.valueOf(v))));
        } else if (c instanceof List<?> list) {
            list.forEach(k -> out.put(String.valueOf(k).toLowerCase(Locale.ROOT), true));
        }
        return out;
    }

    /**
     * The value a node takes from the nodes set on a player: plugin.yml's value for it as a child
     * (of a child) of a node set true, the opposite under one set false; null when none gives it.
     */
    public @Nullable Boolean fromParents(Map<String, Boolean> set, String node) {
        for (Map.Entry<String, Boolean> e : set.entrySet()) {
            Boolean v = childValue(e.getKey(), e.getValue(), node.toLowerCase(Locale.ROOT), new HashSet<>());
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private @Nullable Boolean childValue(String parent, boolean value, String node, Set<String> seen) {
        Map<String, Object> keys = permissions.get(parent);
        if (keys == null || !seen.add(parent)) {
            return null;
        }
        for (Map.Entry<String, Boolean> child : children(keys).entrySet()) {
            boolean v = child.getValue() == value;
            Boolean found = child.getKey().equals(node) ? Boolean.valueOf(v) : childValue(child.getKey(), v, node, seen);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Every permission node the loaded plugins declare, children included. */
    public Set<String> permissionNodes() {
        Set<String> out = new LinkedHashSet<>();
        synchronized (permissions) {
            permissions.forEach((node, keys) -> {
                out.add(node);
                out.addAll(children(keys).keySet());
            });
        }
        return out;
    }

    // --- plugins ----------------------------------------------------------------

    /** Marks another plugin present and enabled under this name, with nothing behind it. */
    public void addOutsidePlugin(String name) {
        pluginManager.add(new OutsidePlugin(this, name));
    }

    /**
     * Loads and enables a plugin: plugin.yml and classes from the jar in a class loader of its own,
     * or with a null jar from the class path (tests). Checks depend, calls onLoad, registers the
     * commands, then enables it. Returns null when it could not be loaded; a failure in onEnable
     * leaves it disabled.
     */
    public @Nullable JavaPlugin loadPlugin(@Nullable File jar) {
        String where = jar == null ? "plugin.yml on the class path" : jar.getPath();
        ClassLoader loader;
        PluginDescriptionFile description;
        try {
            if (jar == null) {
                loader = StandInServer.class.getClassLoader();
                try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                    if (in == null) {
                        throw new IOException("no plugin.yml on the class path");
                    }
                    description = new PluginDescriptionFile(in);
                }
            } else {
                try (JarFile file = new JarFile(jar)) {
                    JarEntry entry = file.getJarEntry("plugin.yml");
                    if (entry == null) {
                        throw new IOException("the jar has no plugin.yml");
                    }
                    try (InputStream in = file.getInputStream(entry)) {
                        description = new PluginDescriptionFile(in);
                    }
                }
                loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()) {
                    @Override
                    public URL getResource(String name) {
                        URL own = findResource(name);
                        return own != null ? own : super.getResource(name);
                    }
                };
            }
        } catch (IOException | RuntimeException e) {
            log.log(Level.SEVERE, "Could not load '" + where + "'", e);
            return null;
        }
        List<String> missing = description.getDepend().stream()
                .filter(d -> pluginManager.getPlugin(d) == null).toList();
        if (!missing.isEmpty()) {
            log.severe("Could not load '" + where + "': Unknown/missing dependency plugins: " + missing
                    + ". Please download and install these plugins to run '" + description.getName() + "'.");
            return null;
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            log.log(Level.SEVERE, "Could not load '" + where + "': cannot make main class "
                    + description.getMain(), e);
            return null;
        }
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()), loader);
        pluginManager.add(plugin);
        description.getPermissionEntries().forEach((node, keys) -> permissions.put(node.toLowerCase(Locale.ROOT), keys));
        plugin.getLogger().info("Loading server plugin " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error initializing plugin " + description.getFullName(), e);
        }
        if (pluginManager.getPlugin("WorldGuard") instanceof OutsidePlugin) {
            // The region plugin has started by now: flags registered in onLoad are in, later ones refused.
            Regions.lockFlags();
        }
        registerCommands(plugin);
        plugin.getLogger().info("Enabling " + description.getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getFullName()
                    + " (Is it up to date?)", e);
            pluginManager.disablePlugin(plugin);
        }
        return plugin;
    }

    /** Registers the plugin.yml commands under name, aliases and {@code plugin:name}; first come keeps a plain name. */
    private void registerCommands(JavaPlugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        plugin.getDescription().getCommands().forEach((rawName, keys) -> {
            String name = rawName.toLowerCase(Locale.ROOT);
            PluginCommand command = new PluginCommand(name, plugin);
            List<String> aliases = new ArrayList<>();
            Object a = keys.get("aliases");
            if (a instanceof List<?> list) {
                list.forEach(v -> aliases.add(String.valueOf(v).toLowerCase(Locale.ROOT)));
            } else if (a != null) {
                aliases.add(String.valueOf(a).toLowerCase(Locale.ROOT));
            }
            command.setAliases(aliases);
            if (keys.get("usage") != null) {
                command.setUsage(String.valueOf(keys.get("usage")));
            }
            if (keys.get("description") != null) {
                command.setDescription(String.valueOf(keys.get("description")));
            }
            if (keys.get("permission") != null) {
                command.setPermission(String.valueOf(keys.get("permission")));
            }
            knownCommands.put(prefix + name, command);
            knownCommands.putIfAbsent(name, command);
            for (String alias : aliases) {
                knownCommands.put(prefix + alias, command);
                knownCommands.putIfAbsent(alias, command);
            }
        });
    }

    /**
     * Runs a command line (a leading '/' is dropped) as the sender: by name, alias or
     * {@code plugin:name}. An unknown command tells the sender so and gives false; an exception in
     * the command is logged and the sender told of an internal error.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String text = line.strip();
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        String[] parts = text.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = knownCommands.get(label);
        if (label.isEmpty() || command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + text + "' in " + command, e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /**
     * Tab completion of a partly typed line: the matching command names while the first word is
     * typed, then the command's suggestions for the last (possibly empty) argument.
     */
    public List<String> complete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = text.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length == 1) {
            synchronized (knownCommands) {
                return knownCommands.keySet().stream().filter(k -> k.startsWith(label)).sorted().toList();
            }
        }
        Command command = knownCommands.get(label);
        if (command == null) {
            return List.of();
        }
        try {
            return command.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, e);
            return List.of();
        }
    }

    /** Disables the plugins (last loaded first), cancels every task and saves the user cache. */
    public void stop() {
        List<Plugin> plugins = new ArrayList<>(pluginManager.plugins());
        Collections.reverse(plugins);
        for (Plugin p : plugins) {
            pluginManager.disablePlugin(p);
        }
        scheduler.cancelAll();
        saveUsers();
        logins.shutdown();
    }

    // --- Server -----------------------------------------------------------------

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "StandIn (MC: 26.1.2)";
    }

    @Override
    public String getBukkitVersion() {
        return "26.1.2-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        return true;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players();
    }

    @Override
    public @Nullable Player getPlayer(UUID id) {
        for (StandInPlayer p : players()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public @Nullable Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new StandInOfflinePlayer(id);
    }

    @Override
    public @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = player(name);
        if (p != null) {
            return p;
        }
        User u = user(name);
        return u == null ? null : new StandInOfflinePlayer(u.id());
    }

    @Override
    public @Nullable World getWorld(UUID id) {
        return world.getUID().equals(id) ? world : null;
    }

    @Override
    public @Nullable World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public @Nullable Entity getEntity(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : world.entity(id);
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServices getServicesManager() {
        return services;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public @Nullable PluginCommand getPluginCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT)) instanceof PluginCommand c ? c : null;
    }

    @Override
    public int getCurrentTick() {
        return (int) tick;
    }

    @Override
    public boolean isPrimaryThread() {
        return isMainThread();
    }

    @Override
    public BlockData createBlockData(Material material) {
        return material.createBlockData();
    }

    @Override
    public UnsafeValues getUnsafe() {
        return unsafe;
    }

    @Override
    public PlayerProfile createProfile(UUID id) {
        return new StandInProfile(id);
    }
}
