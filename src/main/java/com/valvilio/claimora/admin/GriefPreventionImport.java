/*
 * Brings claims and claim-block balances over from GriefPrevention's data folder on disk
 * (plugins/GriefPreventionData), without any API of that plugin. Claim files (ClaimData/<id>.yml)
 * give the world and corners, the owner (empty for an admin claim), the four trust lists and, for
 * a subdivision, its parent's id. Player files (PlayerData/<uuid>) give accrued and bonus blocks on
 * their second and third lines. A run without confirm reads everything and only reports what
 * would come over. With confirm the database is backed up first, the files are read off the main
 * thread, and the claims go in on the main thread through ClaimManager.importClaim, a batch per
 * tick, followed by the balances through ClaimBlockService; a report and one admin log entry end
 * it. Only one run goes at a time, and shutdown stops one between claims.
 */
package com.valvilio.claimora.admin;

import com.valvilio.claimora.Claimora;
import com.valvilio.claimora.api.TrustLevel;
import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.Rect;
import com.valvilio.claimora.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code /claimadmin import griefprevention [confirm]} job.
 *
 * <p>Balances are never lowered: a player whose GriefPrevention total (accrued plus bonus blocks)
 * is above their Claimora total gets that total, everyone else keeps theirs. Claims that overlap
 * an existing claim, lie in a world that is not loaded or cannot be read are skipped and counted.
 */
public final class GriefPreventionImport {

    /** That plugin's data folder, next to this plugin's own. */
    private static final String FOLDER = "GriefPreventionData";
    /** Its trust lists in a claim file, with the trust name that plugin gives each. */
    private static final Map<String, String> TRUST_LISTS = Map.of(
            "Accessors", "access",
            "Containers", "container",
            "Builders", "builder",
            "Managers", "manage");
    /** Claims put in per server tick, so a large import does not stall the server. */
    private static final int BATCH = 50;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** One claim file: corners already turned into a rect; parent is -1 for a top-level claim. */
    private record GpClaim(long id, String world, Rect rect, @Nullable UUID owner,
                           Map<UUID, TrustLevel> trust, long parent) {}

    /** A top-level claim with the subdivisions that name it as their parent. */
    private record Top(GpClaim claim, List<GpClaim> subclaims) {}

    /** One player file: the blocks that plugin gave the player in total. */
    private record GpPlayer(UUID id, long total) {}

    /** Everything read from the folder; {@code unreadable} counts files and orphans left out. */
    private record Parsed(List<Top> claims, List<GpPlayer> players, int unreadable) {
        int subclaims() {
            return claims.stream().mapToInt(t -> t.subclaims().size()).sum();
        }

        int trusted() {
            int n = 0;
            for (Top t : claims) {
                n += t.claim().trust().size();
                for (GpClaim s : t.subclaims()) n += s.trust().size();
            }
            return n;
        }
    }

    /** Counts of a confirmed import as it goes; touched on the main thread only. */
    private static final class Progress {
        final CommandSender sender;
        int claims, subclaims, trusted, players, skipped;
        int pendingBalances;

        Progress(CommandSender sender) {
            this.sender = sender;
        }

        String counts() {
            return claims + " claims, " + subclaims + " subclaims, " + trusted + " trusted, "
                    + players + " balances, " + skipped + " skipped";
        }
    }

    private final Claimora plugin;
    private final ClaimManager claims;
    private final ClaimBlockService blocks;
    private final Storage storage;
    private final Messages messages;
    private final AdminLog log;

    /** Set while a dry run or an import is going; a second run is refused. */
    private final AtomicBoolean running = new AtomicBoolean();
    /** Set by shutdown; every step checks it before going on. */
    private volatile boolean stopped;
    /** The parse or batch task now scheduled, cancelled by shutdown. */
    private volatile @Nullable BukkitTask task;
    /** The confirmed import in progress, or null. */
    private volatile @Nullable Progress progress;

    public GriefPreventionImport(Claimora plugin, ClaimManager claims, ClaimBlockService blocks, Storage storage,
                                 Messages messages, AdminLog log) {
        this.plugin = plugin;
        this.claims = claims;
        this.blocks = blocks;
        this.storage = storage;
        this.messages = messages;
        this.log = log;
    }

    /**
     * Without {@code confirm}, reports what would come over and how to confirm; with it, backs up
     * the database and imports. Refused while another run is going.
     */
    public void run(CommandSender sender, boolean confirm) {
        File folder = new File(plugin.getDataFolder().getParentFile(), FOLDER);
        if (!new File(folder, "ClaimData").isDirectory() && !new File(folder, "PlayerData").isDirectory()) {
            messages.send(sender, "import-none");
            return;
        }
        if (!running.compareAndSet(false, true)) {
            messages.send(sender, "import-running");
            return;
        }
        stopped = false;
        if (!confirm) {
            parseThen(sender, folder, parsed -> dryRun(sender, parsed));
            return;
        }
        messages.send(sender, "import-started");
        File backup = new File(plugin.getDataFolder(),
                "claimora-before-import-" + LocalDateTime.now().format(STAMP) + ".db");
        // The backup is written on the storage thread; the answer comes back to the main thread.
        storage.backup(backup).whenComplete((ignored, error) -> sync(() -> {
            if (error != null) {
                plugin.getLogger().log(Level.SEVERE, "Import stopped: the database backup failed.", error);
                fail(sender, error);
                return;
            }
            messages.send(sender, "import-backup", Messages.p("file", backup.getPath()));
            parseThen(sender, folder, parsed -> start(sender, parsed));
        }));
    }

    /** Stops a running import between two claims. Claims already put in stay. */
    public void shutdown() {
        stopped = true;
        BukkitTask t = task;
        if (t != null) t.cancel();
        task = null;
        Progress p = progress;
        progress = null;
        if (p != null) {
            // What came over so far is still logged, so the admin log shows the partial import.
            log.record(p.sender, "import", -1, null, null, p.counts(),
                    "stopped the GriefPrevention import at shutdown after " + p.counts());
        }
        running.set(false);
    }

    // ---- reading the files (off the main thread) ---------------------------------

    /** Reads the folder on an async task, then hands the result to {@code next} on the main thread. */
    private void parseThen(CommandSender sender, File folder, Consumer<Parsed> next) {
        task = Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Parsed parsed;
            try {
                parsed = parse(folder);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not read " + folder, e);
                sync(() -> fail(sender, e));
                return;
            }
            if (stopped) return;
            sync(() -> {
                if (!stopped) next.accept(parsed);
            });
        });
    }

    private Parsed parse(File folder) {
        int unreadable = 0;
        // Sorted by id, so claims go in in the order they were made.
        Map<Long, GpClaim> byId = new TreeMap<>();
        File[] files = new File(folder, "ClaimData").listFiles((dir, name) -> name.endsWith(".yml"));
        for (File file : files == null ? new File[0] : files) {
            if (stopped) break;
            GpClaim c = readClaim(file);
            if (c == null) {
                plugin.getLogger().warning("Import: skipping unreadable claim file " + file.getName());
                unreadable++;
            } else {
                byId.put(c.id(), c);
            }
        }
        Map<Long, Top> tops = new LinkedHashMap<>();
        for (GpClaim c : byId.values()) {
            if (c.parent() < 0) tops.put(c.id(), new Top(c, new ArrayList<>()));
        }
        for (GpClaim c : byId.values()) {
            if (c.parent() < 0) continue;
            Top parent = tops.get(c.parent());
            // A subdivision whose parent is missing, or lies in another world, has nowhere to go.
            if (parent == null || !parent.claim().world().equals(c.world())) {
                plugin.getLogger().warning("Import: skipping subdivision " + c.id() + " without its parent claim");
                unreadable++;
            } else {
                parent.subclaims().add(c);
            }
        }
        List<GpPlayer> players = new ArrayList<>();
        File[] playerFiles = new File(folder, "PlayerData").listFiles(File::isFile);
        if (playerFiles != null) {
            Arrays.sort(playerFiles, Comparator.comparing(File::getName));
            for (File file : playerFiles) {
                if (stopped) break;
                GpPlayer p = readPlayer(file);
                if (p != null) players.add(p);
            }
        }
        return new Parsed(new ArrayList<>(tops.values()), players, unreadable);
    }

    /** One claim file, or null when its id, corners or owner cannot be read. */
    private @Nullable GpClaim readClaim(File file) {
        String name = file.getName();
        long id;
        try {
            id = Long.parseLong(name.substring(0, name.length() - ".yml".length()).strip());
        } catch (NumberFormatException e) {
            return null;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String[] lesser = corner(yaml.getString("Lesser Boundary Corner"));
        String[] greater = corner(yaml.getString("Greater Boundary Corner"));
        if (lesser == null || greater == null || !lesser[0].equals(greater[0])) return null;
        Rect rect;
        try {
            rect = Rect.of(Integer.parseInt(lesser[1]), Integer.parseInt(lesser[3]),
                    Integer.parseInt(greater[1]), Integer.parseInt(greater[3]));
        } catch (NumberFormatException e) {
            return null;
        }
        String ownerText = yaml.getString("Owner", "");
        UUID owner = null;
        if (ownerText != null && !ownerText.isBlank()) {
            owner = uuid(ownerText);
            if (owner == null) return null;
        }
        // A player on several lists keeps the highest level among them.
        Map<UUID, TrustLevel> trust = new HashMap<>();
        for (Map.Entry<String, String> list : TRUST_LISTS.entrySet()) {
            TrustLevel level = TrustLevel.byKey(list.getValue());
            if (level == null) continue;
            for (String entry : yaml.getStringList(list.getKey())) {
                // "public" and permission entries have no player to trust.
                UUID player = uuid(entry);
                if (player == null || player.equals(owner)) continue;
                trust.merge(player, level, (a, b) -> a.atLeast(b) ? a : b);
            }
        }
        long parent = yaml.getLong("Parent Claim ID", -1L);
        return new GpClaim(id, lesser[0], rect, owner, trust, parent);
    }

    /** "world;x;y;z" split into its four parts, or null. */
    private static String @Nullable [] corner(@Nullable String text) {
        if (text == null) return null;
        String[] parts = text.split(";");
        if (parts.length != 4) return null;
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].strip();
        return parts[0].isEmpty() ? null : parts;
    }

    /**
     * One player file: the second line is the accrued blocks and the third the bonus blocks. A
     * blank or non-numeric line counts as 0; a file with neither number, or not named by a UUID,
     * is left out.
     */
    private @Nullable GpPlayer readPlayer(File file) {
        UUID id = uuid(file.getName());
        if (id == null) return null;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Import: skipping unreadable player file " + file.getName());
            return null;
        }
        Long accrued = lines.size() > 1 ? number(lines.get(1)) : null;
        Long bonus = lines.size() > 2 ? number(lines.get(2)) : null;
        if (accrued == null && bonus == null) return null;
        return new GpPlayer(id, (accrued == null ? 0 : accrued) + (bonus == null ? 0 : bonus));
    }

    private static @Nullable Long number(String line) {
        try {
            return Long.parseLong(line.strip());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static @Nullable UUID uuid(String text) {
        try {
            return UUID.fromString(text.strip());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- dry run (main thread) -------------------------------------------------------

    private void dryRun(CommandSender sender, Parsed parsed) {
        task = null;
        running.set(false);
        if (parsed.claims().isEmpty() && parsed.players().isEmpty()) {
            messages.send(sender, "import-none");
            return;
        }
        int overlaps = 0;
        for (Top top : parsed.claims()) {
            World world = Bukkit.getWorld(top.claim().world());
            if (world == null) {
                plugin.getLogger().warning("Import: world '" + top.claim().world() + "' is not loaded; claim "
                        + top.claim().id() + " would be skipped.");
                continue;
            }
            if (!claims.intersecting(world.getUID(), top.claim().rect()).isEmpty()) overlaps++;
        }
        messages.send(sender, "import-dry-run",
                Messages.p("claims", parsed.claims().size()),
                Messages.p("subclaims", parsed.subclaims()),
                Messages.p("trusted", parsed.trusted()),
                Messages.p("players", parsed.players().size()),
                Messages.p("overlaps", overlaps));
        messages.send(sender, "import-confirm-hint");
    }

    // ---- confirmed import (main thread) ------------------------------------------------

    private void start(CommandSender sender, Parsed parsed) {
        Progress p = new Progress(sender);
        p.skipped = parsed.unreadable();
        progress = p;
        List<Top> queue = parsed.claims();
        int[] next = {0};
        // A batch of claims per tick; the stop flag is checked between claims.
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (int n = 0; n < BATCH; n++) {
                if (stopped) return;
                if (next[0] >= queue.size()) {
                    BukkitTask t = task;
                    if (t != null) t.cancel();
                    task = null;
                    balances(p, parsed.players());
                    return;
                }
                importOne(p, queue.get(next[0]++));
            }
        }, 1L, 1L);
    }

    private void importOne(Progress p, Top top) {
        GpClaim c = top.claim();
        World world = Bukkit.getWorld(c.world());
        if (world == null) {
            p.skipped += 1 + top.subclaims().size();
            return;
        }
        List<Map.Entry<Rect, Map<UUID, TrustLevel>>> subs = new ArrayList<>();
        for (GpClaim s : top.subclaims()) subs.add(Map.entry(s.rect(), s.trust()));
        int[] skippedSubs = {0};
        Claim claim;
        try {
            claim = claims.importClaim(world.getUID(), c.rect(), c.owner(), c.trust(), subs, skippedSubs);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Import: claim " + c.id() + " could not be put in", e);
            claim = null;
        }
        if (claim == null) {
            // Overlap with an existing claim: the claim and its subdivisions stay out.
            p.skipped += 1 + top.subclaims().size();
            return;
        }
        p.claims++;
        p.subclaims += claim.children().size();
        p.skipped += skippedSubs[0];
        p.trusted += claim.trust().size();
        for (Claim child : claim.children()) p.trusted += child.trust().size();
    }

    /** Raises each player's total to their old total where that is higher, then finishes. */
    private void balances(Progress p, List<GpPlayer> players) {
        p.pendingBalances = players.size();
        if (players.isEmpty()) {
            finish(p);
            return;
        }
        for (GpPlayer gp : players) {
            if (stopped) return;
            // modify answers on the main thread, at once for online players and after a load for
            // the others.
            blocks.modify(gp.id(), d -> {
                if (gp.total() > blocks.total(d)) blocks.setTotal(d, gp.total());
            }, d -> {
                p.players++;
                balanceDone(p);
            }, error -> {
                p.skipped++;
                balanceDone(p);
            });
        }
    }

    private void balanceDone(Progress p) {
        if (--p.pendingBalances == 0) finish(p);
    }

    private void finish(Progress p) {
        if (stopped || progress != p) return;
        progress = null;
        messages.send(p.sender, "import-done",
                Messages.p("claims", p.claims),
                Messages.p("subclaims", p.subclaims),
                Messages.p("trusted", p.trusted),
                Messages.p("players", p.players),
                Messages.p("skipped", p.skipped));
        log.record(p.sender, "import", -1, null, null, p.counts(),
                "imported from GriefPrevention: " + p.counts());
        running.set(false);
    }

    private void fail(CommandSender sender, Throwable error) {
        task = null;
        progress = null;
        running.set(false);
        String text = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        messages.send(sender, "import-failed", Messages.p("error", text));
    }

    /** Runs on the main thread, unless the import was stopped meanwhile. */
    private void sync(Runnable r) {
        if (stopped) return;
        Bukkit.getScheduler().runTask(plugin, r);
    }
}
