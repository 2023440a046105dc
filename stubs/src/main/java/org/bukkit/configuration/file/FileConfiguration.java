/*
 * Stand-in for the outside API type org.bukkit.configuration.file.FileConfiguration, written from
 * the plugin's calls; not the real library. A root section that is read from and written to text,
 * with defaults and options.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.jetbrains.annotations.Nullable;

/** The root of a configuration kept in a file: defaults, options, load and save. */
public abstract class FileConfiguration extends MemorySection {

    private @Nullable ConfigurationSection defaults;
    private @Nullable FileConfigurationOptions options;

    /** An empty configuration. */
    protected FileConfiguration() {
    }

    /** Creates this type's options object. */
    protected abstract FileConfigurationOptions newOptions();

    /** The options of this configuration. */
    public FileConfigurationOptions options() {
        if (options == null) options = newOptions();
        return options;
    }

    /** Replaces the defaults that reads fall back to; null removes them. */
    public void setDefaults(@Nullable ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** The defaults that reads fall back to, or null. */
    public @Nullable ConfigurationSection getDefaults() {
        return defaults;
    }

    @Override
    protected @Nullable ConfigurationSection treeDefaults() {
        return defaults;
    }

    @Override
    protected boolean copiesDefaults() {
        return options().copyDefaults();
    }

    @Override
    protected void addTreeDefault(String fullPath, @Nullable Object value) {
        if (defaults == null) defaults = new MemorySection() { };
        defaults.set(fullPath, value);
    }

    /** Replaces the contents with the configuration in the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** The configuration as text. */
    public abstract String saveToString();

    /** Replaces the contents with the configuration read from the reader (which is closed). */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter out = new StringWriter();
        try (Reader in = reader) {
            in.transferTo(out);
        }
        loadFromString(out.toString());
    }

    /** Replaces the contents with the configuration in the file (UTF-8). */
    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Writes the configuration to the file (UTF-8), creating its folders. */
    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
