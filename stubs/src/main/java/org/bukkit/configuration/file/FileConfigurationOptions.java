/*
 * Stand-in for the outside API type org.bukkit.configuration.file.FileConfigurationOptions, written
 * from the plugin's calls; not the real library. The load/save switches of a file configuration.
 */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Whether defaults are copied, whether comments are read and written, and the header/footer lines. */
public class FileConfigurationOptions {

    private boolean copyDefaults;
    private boolean parseComments = true;
    private List<String> header = new ArrayList<>();
    private List<String> footer = new ArrayList<>();

    /** Options with the usual starting values (no copied defaults, comments kept). */
    protected FileConfigurationOptions() {
    }

    /** Whether defaults count as set and are written out on save. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** Sets whether defaults count as set and are written out on save. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    /** Whether comments are read on load and written on save. */
    public boolean parseComments() {
        return parseComments;
    }

    /** Sets whether comments are read on load and written on save. */
    public FileConfigurationOptions parseComments(boolean value) {
        this.parseComments = value;
        return this;
    }

    /** Sets the header from text, one comment line per text line; null clears it. */
    public FileConfigurationOptions header(@Nullable String text) {
        this.header = text == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        return this;
    }

    /** The comment lines at the top of the file (null entries are blank lines). */
    public List<String> getHeader() {
        return Collections.unmodifiableList(header);
    }

    /** Sets the comment lines at the top of the file; null clears them. */
    public FileConfigurationOptions setHeader(@Nullable List<String> lines) {
        this.header = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        return this;
    }

    /** The comment lines at the end of the file (null entries are blank lines). */
    public List<String> getFooter() {
        return Collections.unmodifiableList(footer);
    }

    /** Sets the comment lines at the end of the file; null clears them. */
    public FileConfigurationOptions setFooter(@Nullable List<String> lines) {
        this.footer = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        return this;
    }
}
