/*
 * Stand-in for the outside API type org.bukkit.command.TabCompleter, written from the plugin's calls;
 * not the real library.
 */
package org.bukkit.command;

import java.util.List;
import org.jetbrains.annotations.Nullable;

/** Suggests arguments of a command. */
public interface TabCompleter {

    /** Suggestions for the last argument; null lets the server suggest player names. */
    @Nullable List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
