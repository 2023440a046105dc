/*
 * Stand-in for the outside API type org.bukkit.command.TabExecutor, written from the plugin's calls;
 * not the real library.
 */
package org.bukkit.command;

/** Both runs and completes a command. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
