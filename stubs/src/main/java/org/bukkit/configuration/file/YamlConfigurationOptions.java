/*
 * Stand-in for the outside API type org.bukkit.configuration.file.YamlConfigurationOptions, written
 * from the plugin's calls; not the real library. Adds the YAML line width to the file options.
 */
package org.bukkit.configuration.file;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** The options of a {@link YamlConfiguration}; the setters return this type for chaining. */
public class YamlConfigurationOptions extends FileConfigurationOptions {

    private int width = 80;

    /** Options with the usual starting values (line width 80). */
    protected YamlConfigurationOptions() {
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions parseComments(boolean value) {
        super.parseComments(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions header(@Nullable String text) {
        super.header(text);
        return this;
    }

    @Override
    public YamlConfigurationOptions setHeader(@Nullable List<String> lines) {
        super.setHeader(lines);
        return this;
    }

    @Override
    public YamlConfigurationOptions setFooter(@Nullable List<String> lines) {
        super.setFooter(lines);
        return this;
    }

    /** The preferred line width when saving; longer plain text is folded. */
    public int width() {
        return width;
    }

    /** Sets the preferred line width when saving. */
    public YamlConfigurationOptions width(int value) {
        this.width = value;
        return this;
    }
}
