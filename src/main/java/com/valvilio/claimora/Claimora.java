/*
 * Starts and runs a claim-protection plugin on Paper. It first checks the server and loads the
 * config, then opens SQLite storage and loads claims into memory. Next it builds the services in
 * dependency order, links them through constructors and setters, and registers listeners, commands
 * and a Bukkit API service. Settings sit in one volatile field that services read through a
 * this::settings supplier, so a reload swaps them for everyone at once. Two repeating tasks drive
 * the running plugin: a 2-tick loop for the wand, fly and ban riders, and a 6000-tick loop for
 * block accrual, the stale-state sweep and once-a-day purges and expiry. A separate menu add-on
 * plugin can attach later through menuInternals and setMenuAddon.
 */
package com.valvilio.claimora;

import com.valvilio.claimora.admin.AdminLog;
import com.valvilio.claimora.admin.AdminMenus;
import com.valvilio.claimora.admin.GriefPreventionImport;
import com.valvilio.claimora.api.ClaimDeleteEvent;
import com.valvilio.claimora.api.ClaimoraApi;
import com.valvilio.claimora.ban.BanService;
import com.valvilio.claimora.ban.ClaimBanListener;
import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.claim.ClaimNaming;
import com.valvilio.claimora.command.AdminCommand;
import com.valvilio.claimora.command.ClaimCommand;
import com.valvilio.claimora.command.TrustCommand;
import com.valvilio.claimora.config.ConfigUpdater;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.economy.Shop;
import com.valvilio.claimora.fly.FlyCommand;
import com.valvilio.claimora.fly.FlyService;
import com.valvilio.claimora.hook.PlaceholderHook;
import com.valvilio.claimora.hook.WorldGuardHook;
import com.valvilio.claimora.menu.ClaimMenus;
import com.valvilio.claimora.menu.MenuAddon;
import com.valvilio.claimora.menu.MenuService;
import com.valvilio.claimora.menu.OptionsMenu;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.protect.BlockProtectionListener;
import com.valvilio.claimora.protect.ClaimEnterListener;
import com.valvilio.claimora.protect.ClaimOptionListener;
import com.valvilio.claimora.protect.EntityProtectionListener;
import com.valvilio.claimora.protect.EnvironmentProtectionListener;
import com.valvilio.claimora.protect.InteractProtectionListener;
import com.valvilio.claimora.protect.ProtectionService;
import com.valvilio.claimora.storage.SqliteStorage;
import com.valvilio.claimora.storage.Storage;
import com.valvilio.claimora.teleport.TeleportService;
import com.valvilio.claimora.update.UpdateChecker;
import com.valvilio.claimora.visual.BedrockDetector;
import com.valvilio.claimora.visual.DisplayMetadata;
import com.valvilio.claimora.visual.PacketRenderer;
import com.valvilio.claimora.visual.VisualService;
import com.valvilio.claimora.wand.WandItem;
import com.valvilio.claimora.wand.WandListener;
import com.valvilio.claimora.wand.WandService;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.event.Listener;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Plugin main class. Bukkit calls onLoad, then onEnable, and later onDisable. Other classes reach
 * it for settings(), reload(), memoryStats() and the menu add-on hooks.
 */
public final class Claimora extends JavaPlugin {

    // Main sub-systems, one service per job. Built in {@link #onEnable} and
    // handed to the listeners and commands built there too.
    private volatile Settings settings;
    private Messages messages;
    /**
     * Opened in onEnable and closed last in onDisable, after block balances have been saved into
     * it.
     */
    private Storage storage;
    private VisualService visuals;
    private WandService wandService;
    private ClaimManager claims;
    private ClaimBlockService blocks;
    private ProtectionService protection;
    private ClaimCommand claimCommand;
    /** Bedrock player detection, used for particle borders and the sweep. */
    private BedrockDetector bedrock;
    /** The pieces the menu add-on plugs into. Built in {@link #onEnable}. */
    private MenuInternals internals;
    /** The menu add-on, once another plugin has registered it. */
    private volatile MenuAddon menuAddon;
    /** bStats; null when off, failed to start, or shut down. */
    private Metrics metrics;
    /** bStats service id for Claimora. */
    private static final int BSTATS_ID = 35703;
    /** Update checker; null when disabled. Shut down in onDisable. */
    private UpdateChecker updates;
    /** Claim naming dialogs. Built in {@link #onEnable}. */
    private ClaimNaming naming;
    /** Warm-ups and cooldowns. Built in {@link #onEnable} and shared with the
     *  menus and listeners that use it. */
    private TeleportService teleport;
    /** Menu service; tracks open menus. Created in {@link #onEnable}. */
    private MenuService menus;
    /** Enter/leave tracking. Read by the sweep, so stale entries get cleared. */
    private ClaimEnterListener enter;
    /** Claim bans. Built in {@link #onEnable}, shared with the menus and read by
     *  {@link #memoryStats}, cleared on player quit through the PlayerListener hook. */
    private BanService bans;
    /** Set once the claim-ban listener is on, so a reload never registers it
     *  twice when the feature gets turned on later. */
    private boolean banListenerRegistered;
    /** Claim Fly: flight that ends where a claim does. Built in {@link #onEnable},
     *  cleared on quit through the PlayerListener hook. */
    private FlyService fly;
    /** The GriefPrevention importer, needed to stop a running import on disable. */
    private GriefPreventionImport gpImport;
    /** Claimora's PlaceholderAPI expansion; null when PlaceholderAPI is not installed. */
    private PlaceholderHook placeholders;

    @Override
    public void onLoad() {
        // Only the plugin manager is asked here, so no WorldGuard class is loaded unless that
        // plugin is present.
        if (getServer().getPluginManager().getPlugin("WorldGuard") != null) {
            // This runs before onEnable so the flag is in place when
            // WorldGuard starts. On servers without WorldGuard this call is skipped.
            try {
                WorldGuardHook.registerFlag(getLogger());
            } catch (NoClassDefFoundError | RuntimeException e) {
                getLogger().warning("WorldGuard is installed but its API could not be used: " + e);
            }
        }
    }

    /**
     * Every early return below happens before any listener, command or task is registered, so a
     * refused start leaves nothing running. Fields it never reached stay null, and onDisable
     * checks each one.
     */
    @Override
    public void onEnable() {
        // Refuse early on servers Claimora cannot run on, with a message that
        // points to Paper instead of a stack trace from a missing class.
        String unsupported = unsupportedServer();
        if (unsupported != null) {
            getLogger().severe(unsupported);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Writes the bundled config only when none exists. ConfigUpdater then brings in new keys
        // and reloadConfig re-reads the file, so Settings.load parses the updated version.
        saveDefaultConfig();
        ConfigUpdater.updateConfig(this);
        reloadConfig();
        settings = Settings.load(getConfig(), getLogger());
        messages = new Messages(this);

        // Resolved before the renderer is built.
        DisplayMetadata.resolve(getLogger());

        // Storage comes up first. A failure here would leave Claimora without
        // a working store, so stop before any listener registers.
        storage = new SqliteStorage(new File(getDataFolder(), "claimora.db"), getLogger());
        // Storage is wired into the manager and the block service before it is opened. Inside the
        // try, open, loadClaims and the reserved-id step run in that order, so claims are in
        // memory before the manager is given the highest reserved id.
        ClaimManager claims = new ClaimManager(storage, this::settings);
        blocks = new ClaimBlockService(this, claims, storage, this::settings);
        this.claims = claims;
        try {
            storage.open();
            claims.loadAll(storage.loadClaims());
            claims.reserveIds(storage.maxReservedClaimId());
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Could not open the Claimora database; disabling to keep claims safe.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // The glow flag is read through the lambda on every call, so a reload that changes it
        // takes effect without rebuilding the renderer.
        PacketRenderer renderer = new PacketRenderer(() -> settings.glowing());
        bedrock = new BedrockDetector();
        bedrock.init(getLogger());
        visuals = new VisualService(this, renderer, bedrock, this::settings);
        WandItem wand = new WandItem(this, messages);
        protection = new ProtectionService(claims, messages, visuals, this::settings);
        wandService = new WandService(wand, claims, blocks, visuals, messages, this::settings);
        // Linked with a setter once both services are built.
        protection.setWand(wandService);
        // MenuService, ClaimNaming and TeleportService are listeners themselves, so each is
        // registered right after it is built and linked.
        menus = new MenuService(this, messages, bedrock);
        register(menus);
        naming = new ClaimNaming(this, claims, messages, bedrock, this::settings);
        wandService.setNaming(naming);
        register(naming);
        teleport = new TeleportService(this, claims, messages, menus, this::settings);
        wandService.setTeleport(teleport);
        register(teleport);
        // Both checks must pass: WorldGuard enabled now and the hook ready. If either fails, the
        // claim manager simply gets no WorldGuard guard.
        if (getServer().getPluginManager().isPluginEnabled("WorldGuard") && WorldGuardHook.isReady()) {
            // Registered only next to a loaded WorldGuard: the hook class
            // needs its API.
            claims.addGuard(new WorldGuardHook(this::settings));
            getLogger().info("WorldGuard found: claiming inside regions needs the claimora-claim flag.");
        }
        // The wand service is told about claim changes made through the manager.
        claims.addListener(wandService);
        register(new WandListener(wand, wandService, messages));
        // PlayerListener collects quit hooks. Each service with per-player state (menus, enter
        // tracking, bans, fly) adds its forget method, so one quit event clears them all.
        PlayerListener players = new PlayerListener(blocks, wand, wandService, visuals, protection, bedrock, messages,
                this::settings);
        players.setNaming(naming);
        players.setTeleport(teleport);
        // Built before the quit hook below, which needs its forget method.
        enter = new ClaimEnterListener(claims, messages, this::settings, wandService, teleport);
        players.addQuitHook(menus::forget);
        players.addQuitHook(enter::forget);
        register(players);

        register(enter);
        // All five protection listeners share one ProtectionService, so build rules and denial
        // notices live in one place.
        register(new BlockProtectionListener(protection));
        register(new InteractProtectionListener(protection));
        register(new EntityProtectionListener(protection));
        register(new EnvironmentProtectionListener(protection));
        register(new ClaimOptionListener(protection));

        // The commands reuse the services above.
        TrustCommand trust = new TrustCommand(TrustCommand.Mode.TRUST, claims, messages, menus, this::settings);
        ClaimMenus claimMenus = new ClaimMenus(claims, blocks, menus, messages, teleport, trust, naming, wandService);
        // TeleportService and ClaimMenus refer to each other, so this link is
        // set after both are built.
        teleport.setMenus(claimMenus);
        // The menus' give-wand button reuses the wand item's own method that gives feedback.
        claimMenus.setWandAction(wand::giveWithFeedback);
        claimCommand = new ClaimCommand(claims, blocks, wand, wandService, naming, teleport,
                claimMenus, messages);
        command("claim", claimCommand);
        command("trust", trust);
        TrustCommand untrust = new TrustCommand(TrustCommand.Mode.UNTRUST, claims, messages, menus, this::settings);
        TrustCommand trustList = new TrustCommand(TrustCommand.Mode.LIST, claims, messages, menus, this::settings);
        command("untrust", untrust);
        command("trustlist", trustList);
        // BanService needs teleport, wand, visuals and menus, so it comes after all of them. Its
        // quit hook and listener follow straight away.
        bans = new BanService(claims, messages, this::settings, teleport, wandService, visuals, menus);
        claimMenus.setBans(bans);
        claimCommand.setBans(bans);
        players.addQuitHook(bans::forget);
        // Registers the ban listener only if the ban feature is on in the current settings.
        // reload() calls this again.
        registerBanListenerIfEnabled();
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // Registered only next to PlaceholderAPI: building the expansion is
            // what brings its API class in.
            try {
                placeholders = new PlaceholderHook(getPluginMeta().getVersion(), claims, blocks, protection,
                        messages);
                placeholders.register();
                getLogger().info("PlaceholderAPI found: %claimora_...% placeholders are available.");
            } catch (NoClassDefFoundError | RuntimeException e) {
                getLogger().warning("PlaceholderAPI is installed but its API could not be used: " + e);
                placeholders = null;
            }
        }
        // Registers the public API as a Bukkit service.
        getServer().getServicesManager().register(ClaimoraApi.class,
                new ClaimoraApiImpl(claims, blocks, protection), this, ServicePriority.Normal);

        // One AdminLog backed by the same storage is shared by every service that records admin
        // actions. Most get it through setters because they were built before it.
        AdminLog adminLog = new AdminLog(storage, getLogger());
        trust.setAdminLog(adminLog);
        untrust.setAdminLog(adminLog);
        trustList.setAdminLog(adminLog);
        naming.setAdminLog(adminLog);
        bans.setAdminLog(adminLog);
        wandService.setAdminLog(adminLog);
        AdminMenus adminMenus = new AdminMenus(this, storage, this::settings, claims, menus, messages, teleport,
                adminLog, trust, naming, wandService);
        // A single OptionsMenu and a single Shop are shared by the claim menus, /claim and the
        // admin menus.
        OptionsMenu optionsMenu = new OptionsMenu(claims, menus, messages, this::settings, adminLog);
        claimMenus.setOptions(optionsMenu);
        Shop shop = new Shop(blocks, menus, messages, this::settings, getLogger());
        claimMenus.setShop(shop);
        claimCommand.setShop(shop);
        claimCommand.setOptions(optionsMenu);
        adminMenus.setOptions(optionsMenu);
        // Services exposed to the menu add-on.
        internals = new MenuInternals(this, claims, blocks, messages, this::settings, teleport, wandService,
                naming, bedrock, claimMenus, trust, untrust, trustList, shop, optionsMenu, bans, adminMenus);

        AdminCommand adminCommand = new AdminCommand(this, claims, blocks, protection, wandService, messages,
                adminMenus, adminLog);
        command("claimadmin", adminCommand);

        // Built last among the services because it needs the wand and teleport services, passed in
        // through setOthers.
        fly = new FlyService(claims, blocks, messages, this::settings);
        // The expansion was built before Fly existed; give it Fly now.
        if (placeholders != null) {
            placeholders.setFly(fly);
        }
        adminCommand.setFly(fly);
        gpImport = new GriefPreventionImport(this, claims, blocks, storage, messages, adminLog);
        adminCommand.setImport(gpImport);
        fly.setOthers(wandService, teleport);
        register(fly);
        players.addQuitHook(fly::forget);
        FlyCommand flyCommand = new FlyCommand(fly, messages);
        command("claimfly", flyCommand);
        // Read straight from getConfig and only here at enable. The command is registered first,
        // and then its plain name is removed when the key is false. A reload does not run this
        // again.
        if (!getConfig().getBoolean("claim-fly.standalone-command", true)) {
            releaseCommandName("claimfly");
        }
        // /claim fly runs through the same FlyCommand.
        claimCommand.setFly(flyCommand);

        // Every 2 ticks: wand preview, Claim Fly and ban riders.
        // Runs on the main server thread: first 2 ticks after enable, then every 2 ticks. Each run
        // does the wand, then fly, then ban riders.
        getServer().getScheduler().runTaskTimer(this,
                () -> {
                    wandService.tick();
                    fly.tick();
                    bans.tickRiders();
                }, 2L, 2L);

        // Every 6000 ticks: block accrual, the sweep and the daily jobs.
        getServer().getScheduler().runTaskTimer(this, () -> {
            blocks.accrue();
            sweep();
            daily();
        }, ClaimBlockService.ACCRUAL_PERIOD_TICKS, ClaimBlockService.ACCRUAL_PERIOD_TICKS);
        // Players already online when this plugin enables (e.g. a reload) never
        // fire PlayerJoinEvent, so run the join handling for them here.
        getServer().getOnlinePlayers().forEach(p -> {
            blocks.onJoin(p);
            bedrock.onJoin(p);
        });

        // Metrics and the update checker start before the banner so that metrics != null and
        // updates != null are settled when it prints.
        startMetrics();
        startUpdateChecker(players);

        // Example: SqliteStorage becomes Sqlite, which the banner shows as SQLite. Any other
        // storage class just loses the word Storage from its name.
        String storageName = storage.getClass().getSimpleName().replace("Storage", "");
        if (getConfig().getBoolean("startup-banner", true)) {
            StartupBanner.print(this, storageName.equals("Sqlite") ? "SQLite" : storageName,
                    claims.claimCount(), metrics != null, updates != null);
        } else {
            getLogger().info("Loaded " + storageName + " storage with claims ready.");
        }
    }

    /**
     * Why this server is unsupported, or null when Claimora can run here.
     * Folia is checked first.
     */
    private @Nullable String unsupportedServer() {
        // The server implementation's class loader.
        ClassLoader loader = getServer().getClass().getClassLoader();
        // Looked up by name only, so nothing Folia-specific is linked; the class just has to
        // exist.
        if (hasClass("io.papermc.paper.threadedregions.RegionizedServer", loader)) {
            return "Claimora doesn't support Folia. Use Paper 26.x or a Paper fork such as Purpur. "
                    + "Claimora is switched off.";
        }
        // The Paper dialog API serves as the capability check.
        if (!hasClass("io.papermc.paper.dialog.Dialog", loader)) {
            // The message includes the server's own name and Bukkit version so the log shows what
            // was actually found.
            return "Claimora needs Paper 26.x or a Paper fork such as Purpur; this server runs "
                    + getServer().getName() + " " + getServer().getBukkitVersion()
                    + ". Get Paper at https://papermc.io. Claimora is switched off.";
        }
        return null;
    }

    /** True when the class can be loaded by the given loader, without initializing it. */
    private static boolean hasClass(String name, ClassLoader loader) {
        try {
            // The false argument loads the class without running its static initializers.
            // LinkageError is caught as well, so a class that is present but cannot link counts as
            // missing.
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Starts the update checker when it is enabled in the config. Announcements
     * ride on the PlayerListener's join hook.
     */
    private void startUpdateChecker(PlayerListener players) {
        // Off only when the key is explicitly false; a missing key counts as on. The same default
        // applies to metrics and the startup banner.
        if (!getConfig().getBoolean("update-checker", true)) {
            return;
        }
        updates = new UpdateChecker(this, messages, getPluginMeta().getVersion());
        // notify runs on every join through the PlayerListener. checkIfDue runs now and again on
        // every sweep.
        players.addJoinHook(updates::notify);
        updates.checkIfDue();
    }

    /**
     * Starts bStats when it is enabled in the config. A failure here is
     * logged and ignored.
     */
    private void startMetrics() {
        if (!getConfig().getBoolean("metrics", true)) {
            return;
        }
        try {
            metrics = new Metrics(this, BSTATS_ID);
            // Whether a menu add-on is installed.
            metrics.addCustomChart(new SimplePie("bedrock_menus",
                    () -> menuAddon != null ? "Installed" : "Not installed"));
        } catch (RuntimeException | LinkageError e) {
            // A bStats class that fails to link or construct only costs metrics; the rest of
            // startup carries on.
            metrics = null;
            getLogger().warning("bStats metrics could not start: " + e.getMessage());
        }
    }

    /**
     * Null checks are needed because onEnable can return early. On an unsupported server every
     * field is null. After a storage failure only settings, messages, storage, claims and blocks
     * are set.
     */
    @Override
    public void onDisable() {
        // Stop scheduled tasks and background work before saving.
        getServer().getScheduler().cancelTasks(this);
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
        if (updates != null) {
            updates.shutdown();
            updates = null;
        }
        if (placeholders != null) {
            placeholders.unregister();
            placeholders = null;
        }
        if (gpImport != null) {
            gpImport.shutdown();
        }
        if (fly != null) {
            fly.shutdown();
        }
        if (visuals != null) {
            visuals.clearAll();
        }
        // Balances are saved before storage closes, so those writes still reach an open store.
        if (blocks != null) {
            blocks.saveAll();
        }
        if (storage != null) {
            storage.close();
        }
    }

    /**
     * Every 6000 ticks: drop per-player state for players who are no longer
     * online, so nothing leaks if a quit event is ever missed.
     */
    private void sweep() {
        // The online set is built once and the same set is handed to every service. The update
        // check also rides on this timer.
        Set<UUID> online = new HashSet<>();
        getServer().getOnlinePlayers().forEach(p -> online.add(p.getUniqueId()));
        wandService.sweep(online);
        if (updates != null) {
            updates.checkIfDue();
        }
        visuals.sweep(online);
        protection.sweep(online);
        blocks.sweep(online);
        bedrock.sweep(online);
        naming.sweep(online);
        teleport.sweep(online);
        menus.sweep(online);
        enter.sweep(online);
        fly.sweep(online);
        bans.sweep(online);
        // Read once into a local because setMenuAddon can change the volatile field between the
        // null check and the call. A failing add-on sweep is only logged, so daily() still runs
        // after it in the same timer run.
        MenuAddon addon = menuAddon;
        if (addon != null) {
            try {
                addon.sweep();
            } catch (RuntimeException e) {
                getLogger().warning("Menu add-on sweep failed: " + e);
            }
        }
    }

    /** The ban listener goes on the first time the feature is enabled; a
     *  reload can turn the switch, never the registration. */
    private void registerBanListenerIfEnabled() {
        if (banListenerRegistered || !settings.ban().enabled()) {
            return;
        }
        register(new ClaimBanListener(this, bans));
        banListenerRegistered = true;
    }

    /** Runs the retention purges and claim expiry at most once a day, from the sweep timer. */
    private void daily() {
        // 86,400,000 ms is one day. With the 5-minute timer, the jobs run on the first timer run
        // after enable, then on the first run at least 24 hours after the last one, never at a
        // fixed hour.
        long now = System.currentTimeMillis();
        if (now - lastDailyCheck < 86_400_000L) {
            return;
        }
        lastDailyCheck = now;
        // Zero or negative days turns a purge off. Example: adminLogDays 14 passes a cutoff of now
        // minus 1,209,600,000 ms.
        if (settings.adminLogDays() > 0) {
            storage.purgeAdminLog(now - settings.adminLogDays() * 86_400_000L);
        }
        if (settings.adminRecycleDays() > 0) {
            storage.purgeDeleted(now - settings.adminRecycleDays() * 86_400_000L);
        }
        expireInactive(now);
    }

    /** When {@link #daily} last ran its jobs. */
    private long lastDailyCheck;

    /**
     * The cutoff comes from one settings snapshot; expiryDays 30 gives now minus 2,592,000,000 ms.
     * findInactive returns a future of owner UUIDs. Whatever thread completes it, runTask moves
     * the handling onto the main server thread before any Bukkit or claim call.
     */
    private void expireInactive(long now) {
        Settings cfg = settings;
        if (cfg.expiryDays() <= 0) {
            return;
        }
        long cutoff = now - cfg.expiryDays() * 86_400_000L;
        storage.findInactive(cutoff).whenComplete((ids, error) -> getServer().getScheduler().runTask(this, () -> {
            // On error nothing is removed. The next try comes a day later, because lastDailyCheck
            // was already set.
            if (error != null) {
                getLogger().log(Level.WARNING, "Inactive claim check failed", error);
                return;
            }
            int removed = 0;
            for (UUID owner : ids) {
                if (getServer().getPlayer(owner) != null) {
                    continue; // came back while the check was running
                }
                String name = getServer().getOfflinePlayer(owner).getName();
                // An exempt entry matches either the full UUID string or the lower-cased last
                // known name. The name check is skipped when the server knows no name, so a
                // mixed-case name matches its lower-case entry.
                Set<String> exempt = settings.expiryExempt();
                if (exempt.contains(owner.toString())
                        || (name != null && exempt.contains(name.toLowerCase(Locale.ROOT)))) {
                    continue;
                }
                // Loops over a copy because claims.remove runs inside the loop. Only removals that
                // return true are counted and logged.
                for (Claim c : List.copyOf(claims.claimsOf(owner))) {
                    if (claims.remove(c, ClaimDeleteEvent.Reason.EXPIRED)) {
                        removed++;
                        getLogger().info("Expired claim '" + c.name() + "' (#" + c.id()
                                + ") of " + (name == null ? owner : name)
                                + ": inactive for over " + settings.expiryDays() + " days.");
                    }
                }
            }
            if (removed > 0) {
                getLogger().info("Removed " + removed + " inactive claim(s).");
            }
        }));
    }

    /** Heap and stored-state counters. */
    public Map<String, String> memoryStats() {
        Runtime rt = Runtime.getRuntime();
        // Must only be called after a full enable, since every service field is read without a
        // null check. The LinkedHashMap keeps the rows in the order they are added, for display.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Online players", String.valueOf(getServer().getOnlinePlayers().size()));
        m.put("Claims (owners)", claims.claimCount() + " (" + claims.ownerCount() + ")");
        m.put("Cached player balances", String.valueOf(blocks.cachedPlayers()));
        m.put("Pre-loaded logins", String.valueOf(blocks.preloadedPlayers()));
        m.put("Wand sessions", String.valueOf(wandService.sessionCount()));
        m.put("Bedrock players (particle borders)", String.valueOf(bedrock.count()));
        m.put("Pending claim-name dialogs", String.valueOf(naming.pendingCount()));
        m.put("Teleport warm-ups (cooldowns)", teleport.warmupCount() + " (" + teleport.cooldownCount() + ")");
        m.put("Open menus", String.valueOf(menus.openCount()));
        // A null latest() is shown as none newer.
        m.put("Update checker", updates == null ? "off"
                : "on, newest found: " + (updates.latest() == null ? "none newer" : updates.latest())
                        + ", nothing per player");
        m.put("Menu add-on", menuAddon == null ? "none (normal menus)"
                : menuAddon.getClass().getSimpleName() + ", nothing stored per player");
        m.put("Trapped cooldowns (kept up to the cooldown, also offline)", String.valueOf(teleport.trappedCooldownCount()));
        m.put("Claim Fly sessions (fall/PvP timers)", fly.sessionCount() + " (" + fly.timerCount() + ")");
        m.put("Enter/leave tracking", String.valueOf(enter.trackedCount()));
        m.put("Claim bans stored (ban notices)", claims.banCount() + " (" + bans.noticeCount() + ")");
        m.put("Players seeing borders (beams)", visuals.viewers() + " (" + visuals.beams() + ")");
        m.put("Pending border timeouts", String.valueOf(visuals.pendingExpiries()));
        m.put("Protection notice entries", String.valueOf(protection.trackedPlayers()));
        m.put("Database queue (player saves, option saves)",
                storage.queuedWrites() + " (" + storage.pendingPlayerSaves() + ", " + storage.pendingOptionSaves() + ")");
        // Used heap is totalMemory minus freeMemory. Both figures are divided by 1,048,576 with
        // integer division, so 536,870,912 bytes shows as 512 MB.
        m.put("Server heap used / max", (rt.totalMemory() - rt.freeMemory()) / 1048576 + " MB / " + rt.maxMemory() / 1048576 + " MB");
        return m;
    }

    /** Re-reads config and caches. */
    public void reload() {
        // ConfigUpdater runs on reload too, so new keys reach existing configs
        // without a restart.
        ConfigUpdater.updateConfig(this);
        // Only config, messages and display caches are refreshed here. Metrics, the update
        // checker, WorldGuard, PlaceholderAPI and the claimfly command name keep what onEnable set
        // up.
        reloadConfig();
        // Services keep reading through the supplier and see the new settings.
        settings = Settings.load(getConfig(), getLogger());
        messages.reload();
        // Cached display data and current borders are dropped, and every online player's wand
        // state is marked dirty, so previews are drawn again under the new settings.
        DisplayMetadata.clearCache();
        visuals.clearAll();
        getServer().getOnlinePlayers().forEach(p -> wandService.markDirty(p.getUniqueId()));
        // The flag can have been turned on with the rest of the config.
        registerBanListenerIfEnabled();
    }

    /** Everything the menu-drawing add-on needs to rebuild the menus itself. */
    public record MenuInternals(Claimora plugin, ClaimManager claims, ClaimBlockService blocks, Messages messages,
            Supplier<Settings> settings,
            TeleportService teleport, WandService wand, ClaimNaming naming, BedrockDetector bedrock,
            ClaimMenus menus, TrustCommand trust, TrustCommand untrust, TrustCommand trustList,
            Shop shop, OptionsMenu options, BanService bans, AdminMenus admin) {}

    /** The menu-drawing services. Null until {@link #onEnable} has built the plugin. */
    public MenuInternals menuInternals() {
        return internals;
    }

    /**
     * Called by the menu-drawing add-on once it has set itself up against
     * {@link #menuInternals()}. Pass null to take it back.
     */
    public void setMenuAddon(MenuAddon addon) {
        // A call before onEnable has finished is ignored without storing the add-on. After that,
        // the same add-on, or null, is pushed to every menu-owning service in internals so they
        // all switch together.
        if (internals == null) {
            return; // onEnable has not built the services
        }
        menuAddon = addon;
        internals.menus().setMenuAddon(addon);
        internals.trust().setMenuAddon(addon);
        internals.untrust().setMenuAddon(addon);
        internals.trustList().setMenuAddon(addon);
        internals.shop().setMenuAddon(addon);
        internals.options().setMenuAddon(addon);
        internals.bans().setMenuAddon(addon);
        internals.naming().setMenuAddon(addon);
        internals.admin().setMenuAddon(addon);
        if (addon != null) {
            getLogger().info("Menu add-on " + addon.getClass().getSimpleName() + " installed.");
        }
    }

    /** The parsed config in effect right now. Never null once enabled. */
    public Settings settings() {
        return settings;
    }

    private void register(Listener listener) {
        getServer().getPluginManager().registerEvents(listener, this);
    }

    /**
     * Hands the plain command name back to other plugins by removing Claimora's
     * entry from the known commands; it stays reachable as /claimora:name.
     */
    private void releaseCommandName(String name) {
        // The entry is removed only while the plain name still maps to Claimora's own
        // PluginCommand, so another plugin that already owns the name is left alone.
        PluginCommand own = getCommand(name);
        try {
            Map<String, Command> known = getServer().getCommandMap().getKnownCommands();
            if (own != null && known.get(name) == own) {
                known.remove(name);
                getLogger().info("/" + name + " is left to other plugins (claim-fly.standalone-command: false). "
                        + "Players use /claim fly or /claimora:" + name + ".");
            }
        } catch (RuntimeException e) {
            getLogger().warning("Could not give up /" + name + " (" + e + "); it stays Claimora's.");
        }
    }

    private void command(String name, TabExecutor executor) {
        // getCommand returns null for names missing from plugin.yml. A TabExecutor is both
        // executor and tab completer, so one object fills both roles.
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            // Declared in plugin.yml; only missing on a broken jar.
            getLogger().severe("Command missing from plugin.yml: " + name);
            return;
        }
        cmd.setExecutor(executor);
        cmd.setTabCompleter(executor);
    }
}
