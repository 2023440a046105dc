/*
 * Stand-in for the outside API type org.bukkit.configuration.MemorySection, written from the
 * plugin's calls; not the real library. An in-memory section: an ordered map of keys to values or
 * nested sections, each key with its comment lines.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The working section type. Paths are split on {@code '.'}. The root of a tree (a file
 * configuration) supplies the defaults and whether they are copied; nested sections ask their root.
 */
public class MemorySection implements ConfigurationSection {

    /** One key's value (a plain value or a nested section) and its comments. */
    private static final class Entry {
        Object value;
        List<String> comments = new ArrayList<>();
        List<String> inline = new ArrayList<>();

        Entry(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final @Nullable MemorySection parent;
    private final String path;
    private final String name;

    /** A root section. */
    protected MemorySection() {
        this.parent = null;
        this.path = "";
        this.name = "";
    }

    /** A section named {@code name} inside {@code parent}. */
    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    // ---- hooks for the root ----

    /** The defaults of the whole tree; a root with defaults overrides this. */
    protected @Nullable ConfigurationSection treeDefaults() {
        return null;
    }

    /** Whether defaults count as set and are written out; a root overrides this. */
    protected boolean copiesDefaults() {
        return false;
    }

    /** Adds a default to this root's defaults; a root that holds defaults overrides this. */
    protected void addTreeDefault(String fullPath, @Nullable Object value) {
        throw new UnsupportedOperationException("This section has no root that holds defaults");
    }

    private MemorySection root() {
        MemorySection s = this;
        while (s.parent != null) s = s.parent;
        return s;
    }

    private String full(String relPath) {
        return path.isEmpty() ? relPath : path + "." + relPath;
    }

    private @Nullable Object defaultValue(String relPath) {
        ConfigurationSection d = root().treeDefaults();
        return d == null ? null : d.get(full(relPath));
    }

    /** The defaults section at this section's own path, or null. */
    private @Nullable ConfigurationSection defaultSection() {
        ConfigurationSection d = root().treeDefaults();
        if (d == null || path.isEmpty()) return d;
        return d.get(path) instanceof ConfigurationSection s ? s : null;
    }

    // ---- paths ----

    /** The entry at the path, or null. */
    private @Nullable Entry entry(String relPath) {
        String[] parts = relPath.split("\\.", -1);
        MemorySection sec = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Entry e = sec.map.get(parts[i]);
            if (e == null || !(e.value instanceof MemorySection m)) return null;
            sec = m;
        }
        return sec.map.get(parts[parts.length - 1]);
    }

    /** The section that holds the path's last key, creating sections on the way; null if {@code create} is false and one is missing. */
    private @Nullable MemorySection holder(String[] parts, boolean create) {
        MemorySection sec = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Entry e = sec.map.get(parts[i]);
            if (e != null && e.value instanceof MemorySection m) {
                sec = m;
                continue;
            }
            if (!create) return null;
            MemorySection m = new MemorySection(sec, parts[i]);
            if (e == null) sec.map.put(parts[i], new Entry(m));
            else e.value = m;
            sec = m;
        }
        return sec;
    }

    /** Stores a value under a direct key, keeping the key's comments when it already exists. */
    private void put(String key, Object value) {
        Entry e = map.get(key);
        if (e == null) map.put(key, new Entry(value));
        else e.value = value;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        if (root().copiesDefaults()) {
            ConfigurationSection d = defaultSection();
            if (d != null) out.addAll(d.getKeys(deep));
        }
        collectKeys(out, "", deep);
        return out;
    }

    private void collectKeys(Set<String> out, String prefix, boolean deep) {
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue().value instanceof MemorySection m) {
                m.collectKeys(out, prefix + e.getKey() + ".", true);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (root().copiesDefaults()) {
            ConfigurationSection d = defaultSection();
            if (d != null) out.putAll(d.getValues(deep));
        }
        collectValues(out, "", deep);
        return out;
    }

    private void collectValues(Map<String, Object> out, String prefix, boolean deep) {
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue().value);
            if (deep && e.getValue().value instanceof MemorySection m) {
                m.collectValues(out, prefix + e.getKey() + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (root().copiesDefaults()) return contains(path);
        return get(path, null) != null;
    }

    @Override
    public @Nullable Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public @Nullable Object get(String path, @Nullable Object def) {
        if (path.isEmpty()) return this;
        Entry e = entry(path);
        return e == null ? def : e.value;
    }

    @Override
    public void set(String path, @Nullable Object value) {
        // An empty path becomes the single key "" and is stored under it, while Bukkit's set
        // rejects an empty path with an IllegalArgumentException.
        String[] parts = path.split("\\.", -1);
        MemorySection sec = holder(parts, value != null);
        if (sec == null) return;
        String key = parts[parts.length - 1];
        if (value == null) {
            sec.map.remove(key);
        } else if (value instanceof ConfigurationSection other) {
            // A section given as the value is copied entry by entry into a new child, and a map
            // becomes a child section the same way just below. Bukkit's set stores either value as
            // it is and leaves turning maps into sections to loading and createSection.
            MemorySection copy = new MemorySection(sec, key);
            sec.put(key, copy);
            copy.fill(other.getValues(false));
        } else if (value instanceof Map<?, ?> m) {
            MemorySection copy = new MemorySection(sec, key);
            sec.put(key, copy);
            copy.fill(m);
        } else {
            sec.put(key, value);
        }
    }

    /** Sets every entry of a map (nested maps and sections become sections). */
    private void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            set(String.valueOf(e.getKey()), e.getValue());
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        String[] parts = path.split("\\.", -1);
        MemorySection sec = holder(parts, true);
        String key = parts[parts.length - 1];
        MemorySection created = new MemorySection(sec, key);
        sec.put(key, created);
        return created;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection created = (MemorySection) createSection(path);
        created.fill(values);
        return created;
    }

    @Override
    public void addDefault(String path, @Nullable Object value) {
        root().addTreeDefault(full(path), value);
    }

    // ---- typed reads ----

    @Override
    public @Nullable String getString(String path) {
        Object def = defaultValue(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public @Nullable String getString(String path, @Nullable String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultValue(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, defaultValue(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, defaultValue(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, defaultValue(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public @Nullable List<?> getList(String path) {
        return getList(path, defaultValue(path) instanceof List<?> l ? l : null);
    }

    @Override
    public @Nullable List<?> getList(String path, @Nullable List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        // Entries go through getLongList and are cut to int, so the text "3000000000" gives
        // -1294967296 here, where Bukkit's getIntegerList skips text that is not an int. A
        // Character entry is dropped here, but Bukkit adds its char code.
        for (Long v : getLongList(path)) out.add(v.intValue());
        return out;
    }

    @Override
    public List<Long> getLongList(String path) {
        List<Long> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        // Text is stripped before parsing, so " 42 " gives 42 here, while Bukkit's getLongList
        // parses it as it is and skips it. Character entries are skipped here, unlike Bukkit,
        // which adds their char codes.
        for (Object o : list) {
            if (o instanceof Number n) {
                out.add(n.longValue());
            } else if (o instanceof String s) {
                try {
                    out.add(Long.parseLong(s.strip()));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public @Nullable ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection s ? s : null;
        return defaultValue(path) instanceof ConfigurationSection s ? s : null;
    }

    // ---- comments ----

    @Override
    public List<String> getComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(e.comments));
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry e = entry(path);
        return e == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(e.inline));
    }

    @Override
    public void setComments(String path, @Nullable List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.comments = comments == null ? new ArrayList<>() : new ArrayList<>(comments);
    }

    @Override
    public void setInlineComments(String path, @Nullable List<String> comments) {
        Entry e = entry(path);
        if (e != null) e.inline = comments == null ? new ArrayList<>() : new ArrayList<>(comments);
    }

    /** Removes every key of this section. */
    protected void clearKeys() {
        map.clear();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
