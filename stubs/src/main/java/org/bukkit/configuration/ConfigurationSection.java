/*
 * Stand-in for the outside API type org.bukkit.configuration.ConfigurationSection, written from the
 * plugin's calls; not the real library. A map of settings addressed by dotted paths.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A section of a configuration: keys mapped to values or to nested sections, addressed by paths
 * such as {@code claim-fly.tiers}. Reads fall back to the root's defaults where a key is missing.
 */
public interface ConfigurationSection {

    /** The keys of this section; with {@code deep}, every nested path too (a section before its children). */
    Set<String> getKeys(boolean deep);

    /** The values of this section by key (or by full relative path with {@code deep}); sections are included as sections. */
    Map<String, Object> getValues(boolean deep);

    /** The path of this section from the root ("" for the root). */
    String getCurrentPath();

    /** The last key of this section's path ("" for the root). */
    String getName();

    /** True if the path holds a value here or in the defaults. */
    boolean contains(String path);

    /** True if the path holds a value; with {@code ignoreDefault} the defaults don't count. */
    boolean contains(String path, boolean ignoreDefault);

    /** True if the path was set (defaults count only while defaults are copied). */
    boolean isSet(String path);

    /** The value at the path, else the default value, else null. */
    @Nullable Object get(String path);

    /** The value at the path, else {@code def}. */
    @Nullable Object get(String path, @Nullable Object def);

    /** Sets the value at the path, creating sections on the way; null removes the key. */
    void set(String path, @Nullable Object value);

    /** Creates an empty section at the path, replacing what was there (its comments stay). */
    ConfigurationSection createSection(String path);

    /** Creates a section at the path filled from a map (nested maps become sections). */
    ConfigurationSection createSection(String path, Map<?, ?> values);

    /** Adds a default value at the path (to the root's defaults). */
    void addDefault(String path, @Nullable Object value);

    /** The value as text, else the default's text, else null. */
    @Nullable String getString(String path);

    /** The value as text, else {@code def}. */
    @Nullable String getString(String path, @Nullable String def);

    /** The number at the path as an int, else the default, else 0. */
    int getInt(String path);

    /** The number at the path as an int, else {@code def}. */
    int getInt(String path, int def);

    /** The number at the path as a long, else the default, else 0. */
    long getLong(String path);

    /** The number at the path as a long, else {@code def}. */
    long getLong(String path, long def);

    /** The number at the path as a double, else the default, else 0. */
    double getDouble(String path);

    /** The number at the path as a double, else {@code def}. */
    double getDouble(String path, double def);

    /** The boolean at the path, else the default, else false. */
    boolean getBoolean(String path);

    /** The boolean at the path, else {@code def}. */
    boolean getBoolean(String path, boolean def);

    /** The list at the path, else the default list, else null. */
    @Nullable List<?> getList(String path);

    /** The list at the path, else {@code def}. */
    @Nullable List<?> getList(String path, @Nullable List<?> def);

    /** The list's text and plain-value entries as strings; empty when there is no list. */
    List<String> getStringList(String path);

    /** The list's number (or numeric text) entries as ints; empty when there is no list. */
    List<Integer> getIntegerList(String path);

    /** The list's number (or numeric text) entries as longs; empty when there is no list. */
    List<Long> getLongList(String path);

    /** The list's map entries; empty when there is no list. */
    List<Map<?, ?>> getMapList(String path);

    /** True if the value at the path is text. */
    boolean isString(String path);

    /** True if the value at the path is an Integer. */
    boolean isInt(String path);

    /** True if the value at the path is a Boolean. */
    boolean isBoolean(String path);

    /** True if the value at the path is a list. */
    boolean isList(String path);

    /** True if the value at the path is a section. */
    boolean isConfigurationSection(String path);

    /** The section at the path (or the default section there), else null. */
    @Nullable ConfigurationSection getConfigurationSection(String path);

    /** The comment lines above the key (null entries are blank lines); empty if none or no key. */
    List<String> getComments(String path);

    /** The comment lines after the key's value on its line; empty if none or no key. */
    List<String> getInlineComments(String path);

    /** Replaces the comment lines above an existing key; null clears them. */
    void setComments(String path, @Nullable List<String> comments);

    /** Replaces the inline comments of an existing key; null clears them. */
    void setInlineComments(String path, @Nullable List<String> comments);
}
