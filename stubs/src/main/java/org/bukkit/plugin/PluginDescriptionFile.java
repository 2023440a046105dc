/*
 * Stand-in for the outside API type org.bukkit.plugin.PluginDescriptionFile, written from the plugin's
 * calls (and bStats' Metrics, and the stand-in's loader); not the real library.
 */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** The parsed plugin.yml of a plugin. */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    /** Reads plugin.yml from the stream (UTF-8); name and main must be present. */
    public PluginDescriptionFile(InputStream in) {
        this(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Reads plugin.yml from the reader; name and main must be present. */
    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml().load(reader);
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        name = String.valueOf(map.get("name"));
        main = String.valueOf(map.get("main"));
        version = map.get("version") == null ? "" : String.valueOf(map.get("version"));
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        commands = sections(map.get("commands"));
        permissions = sections(map.get("permissions"));
    }

    /** A description without a file, for a plugin known only by name. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        depend = List.of();
        softDepend = List.of();
        commands = Map.of();
        permissions = Map.of();
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(v -> out.add(String.valueOf(v)));
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return List.copyOf(out);
    }

    private static Map<String, Map<String, Object>> sections(Object value) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> {
                Map<String, Object> entry = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> inner) {
                    inner.forEach((ik, iv) -> entry.put(String.valueOf(ik), iv));
                }
                out.put(String.valueOf(k), entry);
            });
        }
        return out;
    }

    /** The plugin's name. */
    public String getName() {
        return name;
    }

    /** The main class's binary name. */
    public String getMain() {
        return main;
    }

    /** The plugin's version. */
    @Override
    public String getVersion() {
        return version;
    }

    /** {@code name v version}. */
    public String getFullName() {
        return name + " v" + version;
    }

    /** The plugins it cannot run without. */
    public List<String> getDepend() {
        return depend;
    }

    /** The plugins it uses when present. */
    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Each command name with its keys (aliases, usage, description, permission). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Each permission node with its keys (default, children) as written in plugin.yml. */
    public Map<String, Map<String, Object>> getPermissionEntries() {
        return permissions;
    }
}
