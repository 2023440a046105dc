/*
 * Stand-in for the outside API type org.bukkit.command.Command, written from the plugin's calls; not
 * the real library.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command by name, with aliases, usage text and description. */
public abstract class Command {

    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usage = "";
    private String description = "";

    /** A command with this name. */
    protected Command(String name) {
        this.name = name;
    }

    /** Runs the command; false means it was used wrongly. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Suggestions for the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    /** The command's name. */
    public String getName() {
        return name;
    }

    /** The other names it answers to. */
    public List<String> getAliases() {
        return aliases;
    }

    /** Sets the other names it answers to. */
    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    /** The usage text; {@code <command>} stands for the label typed. */
    public String getUsage() {
        return usage;
    }

    /** Sets the usage text. */
    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    /** The description. */
    public String getDescription() {
        return description;
    }

    /** Sets the description. */
    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
