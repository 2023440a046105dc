/*
 * Keeps, per player and per named shape, which beam segments are shown and the entity id each one
 * uses, and turns each new request into only the destroys and spawns that differ. show() computes
 * the difference and sends it in one bundle; showTemporarily() also schedules a hide, tracked in
 * expiries and cancelled by any later show or hide of that key. For Bedrock viewers in particle
 * mode the same session maps hold segments with id 0, and tickParticles(), run repeatedly, draws
 * them as dust. forget(), sweep() and clearAll() discard state, with only clearAll() sending
 * destroy packets.
 */
package com.valvilio.claimora.visual;

import com.valvilio.claimora.config.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Diffs a player's wanted segments against what is on their screen, so only the
 * difference becomes packets: per player, per named shape. Bedrock players in
 * particle mode get their shapes drawn as dust particles instead.
 */
public final class VisualService {

    /**
     * Owner of the scheduled expiry tasks.
     */
    private final Plugin plugin;
    /**
     * Hands out entity ids and sends spawn, destroy and bundle packets.
     */
    private final PacketRenderer renderer;
    private final BedrockDetector bedrock;
    /** Re-read on each use so changed settings take effect. */
    private final Supplier<Settings> settings;

    /** {@code player -> shape -> (segment -> entity id)}. */
    private final Map<UUID, Map<String, Map<Segment, Integer>>> sessions = new HashMap<>();
    /** Pending auto-hide tasks per player and shape. */
    private final Map<UUID, Map<String, BukkitTask>> expiries = new HashMap<>();
    /** Dust options cached per colour. */
    private final Map<Integer, Particle.DustOptions> dust = new HashMap<>();

    /**
     * settings is a supplier, read again on every use.
     */
    public VisualService(Plugin plugin, PacketRenderer renderer, BedrockDetector bedrock, Supplier<Settings> settings) {
        this.plugin = plugin;
        this.renderer = renderer;
        this.bedrock = bedrock;
        this.settings = settings;
    }

    /** Particles need both the setting enabled and a Bedrock player. */
    private boolean particleMode(UUID player) {
        // Both checks run on every call, so a later settings change applies to the next show, hide
        // or tick.
        return settings.get().bedrockParticles() && bedrock.isBedrock(player);
    }

    // ---- perimeter api ------------------------------------------------------

    /**
     * Sets the beams currently shown in the {@code key} shape, reusing any still wanted
     * and despawning the rest.
     *
     * @param player    the viewer to keep in sync
     * @param key       which shape this is
     * @param segments  full state of that shape; beams are capped by
     *                  {@code maxSegments} across all of the player's shapes combined
     */
    public void show(Player player, String key, List<Segment> segments) {
        // A re-show cancels any pending auto-expiry.
        cancelExpiry(player.getUniqueId(), key);

        // Insertion order is kept, so tickParticles spends its per-viewer budget on earlier shapes
        // first.
        Map<String, Map<Segment, Integer>> shapes =
                sessions.computeIfAbsent(player.getUniqueId(), k -> new LinkedHashMap<>());
        // An empty map when the shape is new, so every segment counts as added.
        Map<Segment, Integer> old = shapes.getOrDefault(key, Map.of());
        boolean particles = particleMode(player.getUniqueId());

        // The budget covers every shape on screen, not each shape alone.
        int budget = settings.get().maxSegments();
        // Example: maxSegments 200 with 150 beams in other shapes leaves 50 for this one; if
        // others already exceed the limit the budget goes negative.
        for (Map.Entry<String, Map<Segment, Integer>> e : shapes.entrySet()) {
            if (!e.getKey().equals(key)) {
                budget -= e.getValue().size();
            }
        }

        Map<Segment, Integer> next = new LinkedHashMap<>();
        List<Integer> removed = new ArrayList<>();
        // Segments not shown before, with their new entity ids.
        List<Map.Entry<Integer, Segment>> added = new ArrayList<>();

        // Segments past the budget are dropped.
        for (Segment seg : segments) {
            // The clamp turns a negative budget into zero, so the shape keeps no segments.
            if (next.size() >= Math.max(0, budget)) {
                break;
            }
            // Duplicate segments in the input are skipped and do not use budget.
            if (next.containsKey(seg)) {
                continue;
            }
            // A segment equal to one already shown keeps its entity id and needs no packet.
            Integer id = old.get(seg);
            if (id == null) {
                if (particles) {
                    // Stored so the map still records the segment.
                    id = 0; // particle beams carry no entity id
                } else {
                    id = renderer.nextEntityId(player.getWorld());
                    added.add(Map.entry(id, seg));
                }
            }
            next.put(seg, id);
        }
        // Anything previously shown but not kept, including segments cut by the budget, is
        // destroyed.
        for (Map.Entry<Segment, Integer> e : old.entrySet()) {
            if (!next.containsKey(e.getKey())) {
                removed.add(e.getValue());
            }
        }

        // Empty shapes and players are removed so isShowing() reports false and no empty maps stay
        // behind.
        if (next.isEmpty()) {
            shapes.remove(key);
        } else {
            shapes.put(key, next);
        }
        if (shapes.isEmpty()) {
            sessions.remove(player.getUniqueId());
        }

        if (particles || (added.isEmpty() && removed.isEmpty())) {
            return; // particle beams need no packets, and an unchanged show costs nothing
        }
        // Destroys and spawns are sent together in one bundle.
        renderer.beginBundle(player);
        try {
            renderer.destroy(player, removed);
            for (Map.Entry<Integer, Segment> e : added) {
                renderer.spawn(player, e.getKey(), e.getValue());
            }
        } finally {
            renderer.endBundle(player);
        }
    }

    /**
     * Shows {@code segments} for {@code player} under {@code key} and automatically
     * {@linkplain #hide hides} them after {@code ticks}. Showing the same {@code key}
     * again cancels the pending hide.
     *
     * @param segments replacement set for the shape, exactly like {@link #show(Player, String, List)}
     * @param ticks    how long until the shape is hidden again
     */
    public void showTemporarily(Player player, String key, List<Segment> segments, long ticks) {
        // show() cancels any earlier expiry for this key, so at most one hide is pending per key.
        show(player, key, segments);

        UUID id = player.getUniqueId();
        // The hide runs on the server thread after ticks.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Drop the expiry record first so hide() does not cancel this running task.
            Map<String, BukkitTask> tasks = expiries.get(id);
            if (tasks != null) {
                tasks.remove(key);
                if (tasks.isEmpty()) {
                    expiries.remove(id);
                }
            }
            // Looked up again by id, since the viewer may have left; offline viewers are left to
            // forget() or sweep().
            Player online = Bukkit.getPlayer(id);
            if (online != null) {
                hide(online, key);
            }
        }, ticks);
        // Recorded even when the shape ended up empty, which is why sweep() also walks expiries.
        expiries.computeIfAbsent(id, k -> new HashMap<>()).put(key, task);
    }

    /** Whether the {@code key} shape is currently shown for {@code player}. */
    public boolean isShowing(Player player, String key) {
        Map<String, Map<Segment, Integer>> shapes = sessions.get(player.getUniqueId());
        return shapes != null && shapes.containsKey(key);
    }

    /** Removes one shape's beams. */
    public void hide(Player player, String key) {
        hideMatching(player, key::equals);
    }

    /**
     * Removes every shape for {@code player} whose key satisfies {@code keyFilter},
     * cancelling their pending expiries.
     */
    public void hideMatching(Player player, Predicate<String> keyFilter) {
        Map<String, Map<Segment, Integer>> shapes = sessions.get(player.getUniqueId());
        if (shapes == null) {
            return;
        }
        List<Integer> ids = new ArrayList<>();
        // An explicit iterator allows removing matching shapes while walking them.
        Iterator<Map.Entry<String, Map<Segment, Integer>>> it = shapes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Map<Segment, Integer>> e = it.next();
            if (keyFilter.test(e.getKey())) {
                ids.addAll(e.getValue().values());
                cancelExpiry(player.getUniqueId(), e.getKey());
                it.remove();
            }
        }
        if (shapes.isEmpty()) {
            sessions.remove(player.getUniqueId());
        }
        // Particle beams hold no entities, so there is nothing to destroy.
        if (!particleMode(player.getUniqueId())) {
            renderer.destroy(player, ids);
        }
    }

    // ---- particle beams (Bedrock) ------------------------------------------

    /**
     * Draws the beams of every online Bedrock viewer once as dust particles, up to
     * {@code bedrockMaxParticles} per viewer.
     */
    public void tickParticles() {
        Settings cfg = settings.get();
        // Returns before touching sessions when particles are off or no Bedrock players are known.
        if (!cfg.bedrockParticles() || bedrock.count() == 0) {
            return;
        }
        double spacing = cfg.particleSpacing();
        // The label lets an exhausted budget skip straight to the next viewer.
        outer:
        for (Map.Entry<UUID, Map<String, Map<Segment, Integer>>> e : sessions.entrySet()) {
            if (!bedrock.isBedrock(e.getKey())) {
                continue;
            }
            Player p = Bukkit.getPlayer(e.getKey());
            if (p == null) {
                continue;
            }
            // The budget is reset for each viewer on every call.
            int budget = cfg.bedrockMaxParticles();
            for (Map<Segment, Integer> shape : e.getValue().values()) {
                for (Segment seg : shape.keySet()) {
                    // The particle size used is the one in effect when that colour was first
                    // cached; clearAll() empties the cache.
                    Particle.DustOptions options = dust.computeIfAbsent(seg.style().glowColor(),
                            c -> new Particle.DustOptions(Color.fromRGB(c), cfg.particleSize()));
                    // The line runs along the longest axis, centred on the other two.
                    double cx = seg.x() + seg.sx() / 2.0D;
                    double cy = seg.y() + seg.sy() / 2.0D;
                    double cz = seg.z() + seg.sz() / 2.0D;
                    // The longest extent sets the line length.
                    float len = Math.max(seg.sx(), Math.max(seg.sy(), seg.sz()));
                    // Example: length 5 with spacing 0.5 gives 10 steps and 11 particles from 0 to
                    // 5; a length below the spacing still gives one step with both ends drawn.
                    int steps = Math.max(1, (int) (len / spacing));
                    for (int i = 0; i <= steps; i++) {
                        double t = (i / (double) steps) * len;
                        // The line runs along X if sx is longest, else Y if sy is, else Z; ties
                        // favour X, then Y.
                        double px = seg.sx() == len ? seg.x() + t : cx;
                        double py = (seg.sx() != len && seg.sy() == len) ? seg.y() + t : cy;
                        double pz = (seg.sx() != len && seg.sy() != len) ? seg.z() + t : cz;
                        p.spawnParticle(Particle.DUST, px, py, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D, options);
                        // Counted per particle; at zero the rest of this viewer's beams wait for
                        // the next call.
                        if (--budget <= 0) {
                            continue outer;
                        }
                    }
                }
            }
        }
    }

    // ---- cleanup ------------------------------------------------------------

    public void hideAll(Player player) {
        // Sends destroy packets for every shape and cancels every pending expiry of the player.
        hideMatching(player, key -> true);
    }

    /** Drops all state for {@code player} without sending packets. */
    public void forget(UUID player) {
        // Meant for players whose client no longer needs the destroys; any scheduled hides are
        // cancelled too.
        sessions.remove(player);
        Map<String, BukkitTask> tasks = expiries.remove(player);
        if (tasks != null) {
            tasks.values().forEach(BukkitTask::cancel);
        }
    }

    /** Hides every shape for every online viewer and clears all state. */
    public void clearAll() {
        // Keys are copied because hideAll() removes entries from sessions while this loop runs.
        for (UUID id : List.copyOf(sessions.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                hideAll(p);
            }
        }
        // Also drops state of players who are offline and so got no packets.
        sessions.clear();
        dust.clear();
        expiries.values().forEach(m -> m.values().forEach(BukkitTask::cancel));
        expiries.clear();
    }

    /** Forgets sessions and pending expiries of players not in {@code online}. */
    public void sweep(Set<UUID> online) {
        for (UUID id : List.copyOf(sessions.keySet())) {
            if (!online.contains(id)) {
                forget(id);
            }
        }
        // Covers players who have only a pending expiry and no shape left.
        for (UUID id : List.copyOf(expiries.keySet())) {
            if (!online.contains(id)) {
                forget(id);
            }
        }
    }

    /** Cancels only {@code key}'s pending expiry; a no-op when it has none. */
    private void cancelExpiry(UUID player, String key) {
        Map<String, BukkitTask> tasks = expiries.get(player);
        if (tasks == null) {
            return;
        }
        BukkitTask task = tasks.remove(key);
        if (task != null) {
            task.cancel();
        }
        // Empty per-player maps are removed so pendingExpiries() and sweep() see only live
        // entries.
        if (tasks.isEmpty()) {
            expiries.remove(player);
        }
    }

    /**
     * Players with at least one shape on screen.
     */
    public int viewers() {
        return sessions.size();
    }

    public int beams() {
        // Counts every stored segment, particle beams included.
        int n = 0;
        for (Map<String, Map<Segment, Integer>> shapes : sessions.values()) {
            for (Map<Segment, Integer> shape : shapes.values()) {
                n += shape.size();
            }
        }
        return n;
    }

    public int pendingExpiries() {
        // Total scheduled hides not yet run or cancelled.
        int n = 0;
        for (Map<String, BukkitTask> tasks : expiries.values()) {
            n += tasks.size();
        }
        return n;
    }
}
