/*
 * Back-fills options that were added to the bundled config.yml or messages.yml into the copy on
 * disk. It walks every key of the bundled defaults and copies only the keys that the disk file
 * lacks. A key is also skipped when an ancestor already holds a plain value, or when it sits
 * inside a user-owned data map. For config.yml, it first reads values from the old layout and
 * writes them to their new paths after the back-fill. The file is saved only when something
 * changed, and only after a .bak copy of the original is taken. One summary line is then logged.
 */
package com.valvilio.claimora.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adds new options from the bundled {@code config.yml} or {@code messages.yml} to the file on disk
 * without touching anything that was already there, and moves a few settings that an older version
 * kept elsewhere to their new paths. Nothing is changed when {@code update-config-files} is
 * {@code false} or when the file on disk can't be parsed. Before saving, the old file is copied to
 * a {@code .bak} next to it.
 */
public final class ConfigUpdater {

    /** Maps whose contents are data, not settings, so individual keys inside are never back-filled. */
    private static final Set<String> CONFIG_OWNER_MAPS = Set.of(
            "claim-fly.tiers",
            "claims.minimum-y.worlds"
    );

    /** Effectively no line wrapping when saving. */
    private static final int LINE_WIDTH = 4096;

    private ConfigUpdater() {
    }

    /** Adds any new {@code config.yml} options, each carrying its default comment block. */
    public static void updateConfig(JavaPlugin plugin) {
        update(plugin, "config.yml", CONFIG_OWNER_MAPS, true);
    }

    /**
     * Back-fills new {@code messages.yml} keys. Honours the same {@code update-config-files}
     * switch as {@link #updateConfig}, read from the plugin's loaded config.
     */
    public static void updateMessages(JavaPlugin plugin) {
        // The switch is read from the config already loaded in memory, not from messages.yml, so
        // messages follow config.yml's setting.
        if (!plugin.getConfig().getBoolean("update-config-files", true)) return;
        update(plugin, "messages.yml", Set.of(), false);
    }

    /**
     * ownerMaps lists data maps whose entries are never copied in. isConfig turns on the file's
     * own opt-out check, the legacy migration and the wording of the "option"/"message" log line.
     */
    private static void update(JavaPlugin plugin, String name, Set<String> ownerMaps, boolean isConfig) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.isFile()) return; // no file on disk to update

        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return; // Shouldn't occur, but there's no file to draw from
            defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Couldn't read the default " + name + " in the jar: " + e.getMessage());
            return;
        }

        YamlConfiguration current = new YamlConfiguration();
        try {
            // When the disk file fails to parse, the method stops before anything is written, so a
            // broken file is never overwritten with defaults.
            current.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning(name + " has a mistake in it, so no new options were added to it. "
                    + "Fix it, or rename it and restart to get a fresh one. ("
                    + String.valueOf(e.getMessage()).lines().findFirst().orElse("") + ")");
            return;
        }

        // Opt-out so an operator can keep a locked-down, hand-edited file as is.
        if (isConfig && !current.getBoolean("update-config-files", true)) return;

        // Read before back-filling, so the new defaults don't hide the old layout
        Map<String, Object> legacy = isConfig ? configLegacy(current) : Map.of();

        // Only the top-most new paths go into this list, so a new section appears in the log once
        // rather than once per child key.
        List<String> added = new ArrayList<>();
        // Deep keys list each section before its children. A newly created section therefore
        // already exists when its children are reached, and isNested can recognise them.
        for (String path : defaults.getKeys(true)) {
            // Entries inside data maps are left to the user
            if (insideOwnerMap(path, ownerMaps)) continue;
            // path alone isn't enough. An ancestor holding a real value must block too, otherwise we
            // silently replace a setting the user wrote with our default
            if (current.contains(path, true) || blockedByValue(current, path)) continue;

            if (defaults.isConfigurationSection(path)) {
                // An empty section is created rather than a copy of the default subtree. Its
                // children are still missing from the file, so each one is added by its own later
                // iteration, together with its own comments.
                current.createSection(path); // even if empty, so its comments are kept
            } else {
                current.set(path, defaults.get(path));
            }
            // Copy the default comments along with the new key
            current.setComments(path, defaults.getComments(path));
            current.setInlineComments(path, defaults.getInlineComments(path));
            // For example, adding "claim-ban" and then "claim-ban.enabled" records only
            // "claim-ban".
            if (!isNested(path, added)) added.add(path);
        }

        // Legacy values are applied after the back-fill on purpose. A default just added at a
        // migrated path, such as claim-options.pvp, is then replaced by the value taken from the
        // old setting.
        legacy.forEach(current::set);

        // With nothing added and nothing moved, the file is left alone and no backup or log line
        // is produced.
        if (added.isEmpty() && legacy.isEmpty()) return;

        // Keep the original as a one-generation backup
        File backup = new File(plugin.getDataFolder(), name + ".bak");
        try {
            // The backup is taken before saving. If the copy fails, the save is skipped and the
            // file on disk stays as it was.
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            current.options().width(LINE_WIDTH);
            current.save(file); // YamlConfig save keeps all the comments
        } catch (IOException e) {
            plugin.getLogger().warning("Couldn't add the new options to " + name + ": " + e.getMessage());
            return;
        }

        StringBuilder line = new StringBuilder();
        if (!added.isEmpty()) {
            String what = isConfig
                    ? (added.size() == 1 ? " new option to " : " new options to ")
                    : (added.size() == 1 ? " new message to " : " new messages to ");
            line.append("Added ").append(added.size()).append(what).append(name).append(": ")
                    .append(String.join(", ", added.subList(0, Math.min(8, added.size()))));
            // With 11 added paths the line names the first 8 and ends with "and 3 more".
            if (added.size() > 8) line.append(" and ").append(added.size() - 8).append(" more");
            line.append('.');
        }
        if (!legacy.isEmpty()) {
            if (!line.isEmpty()) line.append(' ');
            line.append("Moved old settings in ").append(name).append(" to ")
                    .append(String.join(", ", legacy.keySet()))
                    .append(" (same behaviour).");
        }
        line.append(" Your old file is saved as ").append(backup.getName()).append('.');
        plugin.getLogger().info(line.toString());
    }

    /**
     * Old {@code config.yml} settings mapped to their new paths and values; each is skipped if the
     * new path is already set.
     *
     * <p>{@code options.enabled} was a list of enabled option slugs, so each slug becomes an on/off
     * flag under {@code claim-options:}.
     */
    static Map<String, Object> configLegacy(YamlConfiguration current) {
        // Insertion order is kept so the log line lists moved settings in the order they were
        // checked.
        LinkedHashMap<String, Object> legacy = new LinkedHashMap<>();

        // The old list only counts while there's no claim-options block yet
        boolean oldList = current.contains("options.enabled", true)
                && !current.contains("claim-options", true);
        if (oldList) {
            List<String> enabled = current.getStringList("options.enabled");
            // Every slug gets an explicit value, so a slug missing from the old list becomes
            // false. For example, [pvp, claim-fly] gives crop-trampling false, hostile-spawns
            // false and pvp true.
            for (String key : List.of("crop-trampling", "hostile-spawns", "pvp")) {
                legacy.put("claim-options." + key, enabled.contains(key));
            }
        }

        // Whether owners can block claim flight used to be the claim-fly option
        if (!current.contains("claim-fly.owners-can-block", true)) {
            // When the old list applies, it decides this flag. Otherwise an intermediate
            // claim-options.claim-fly boolean is carried over, if one exists.
            if (oldList) {
                legacy.put("claim-fly.owners-can-block",
                        current.getStringList("options.enabled").contains("claim-fly"));
            } else if (current.contains("claim-options.claim-fly", true)) {
                legacy.put("claim-fly.owners-can-block", current.getBoolean("claim-options.claim-fly"));
            }
        }

        // bedrock.particles true/false became bedrock.borders "particles"/"displays"
        if (!current.contains("visuals.bedrock.borders", true)
                && current.contains("visuals.bedrock.particles", true)) {
            // A bedrock particles value of true maps to "particles", and false maps to "displays".
            legacy.put("visuals.bedrock.borders",
                    current.getBoolean("visuals.bedrock.particles") ? "particles" : "displays");
        }
        return legacy;
    }

    /** True when {@code path} sits inside a data map the migration must not back-fill. */
    private static boolean insideOwnerMap(String path, Set<String> ownerMaps) {
        // The trailing dot matches only keys below the map, not the map itself. A missing map is
        // therefore still created, as an empty section with none of the default entries copied in.
        for (String map : ownerMaps) if (path.startsWith(map + ".")) return true;
        return false;
    }

    /** True when an ancestor path holds a real value, which a missing key under it must not override. */
    private static boolean blockedByValue(YamlConfiguration current, String path) {
        // The loop walks ancestors from the nearest upward. For "a.b.c" it checks "a.b", then "a",
        // and it stops once no dot remains.
        for (int dot = path.lastIndexOf('.'); dot > 0; dot = path.lastIndexOf('.', dot - 1)) {
            String parent = path.substring(0, dot);
            // A section ancestor doesn't block, because keys may be added inside it. A scalar or
            // list does block: for example, a user's "visuals: off" keeps
            // "visuals.bedrock.borders" from being written beneath it.
            if (current.contains(parent, true) && !current.isConfigurationSection(parent)) {
                return true;
            }
        }
        return false;
    }

    /** True when an already-added ancestor already carries this key's whole subtree. */
    private static boolean isNested(String path, List<String> added) {
        for (String entry : added) {
            // The check compares against entry plus a dot, so "claim-fly" doesn't swallow a
            // sibling such as "claim-fly-extra".
            if (path.startsWith(entry + ".")) return true;
        }
        return false;
    }
}
