/*
 * Stand-in for the outside API type org.bukkit.command.PluginCommand, written from the plugin's calls;
 * not the real library.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/** A command declared in a plugin's plugin.yml, run through the executor the plugin sets. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private @Nullable CommandExecutor executor;
    private @Nullable TabCompleter completer;
    private @Nullable String permission;

    /** A command of this name owned by the plugin. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    /** The plugin that declared it. */
    public Plugin getPlugin() {
        return owner;
    }

    /** Sets who runs it. */
    public void setExecutor(@Nullable CommandExecutor executor) {
        this.executor = executor;
    }

    /** Who runs it, or null. */
    public @Nullable CommandExecutor getExecutor() {
        return executor;
    }

    /** Sets who completes it. */
    public void setTabCompleter(@Nullable TabCompleter completer) {
        this.completer = completer;
    }

    /** Who completes it, or null. */
    public @Nullable TabCompleter getTabCompleter() {
        return completer;
    }

    /** The permission needed to run it, or null. */
    public @Nullable String getPermission() {
        return permission;
    }

    /** Sets the permission needed to run it. */
    public void setPermission(@Nullable String permission) {
        this.permission = permission;
    }

    /**
     * Runs the executor while the plugin is enabled. A missing permission or a false result sends
     * the sender a line, as the server does.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage(Component.text("Cannot execute command '" + label + "' in plugin "
                    + owner.getName() + " - plugin is disabled."));
            return true;
        }
        if (permission != null && !permission.isEmpty() && !sender.hasPermission(permission)) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
            return true;
        }
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return ok;
    }

    /** The completer's suggestions; without one, or on null, the online names matching the last argument. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        if (out != null) {
            return out;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(p.getName());
            }
        }
        return names;
    }
}
