/*
 * Stand-in for the outside API type org.bukkit.command.CommandExecutor, written from the plugin's
 * calls; not the real library.
 */
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    /** Runs the command; false makes the server show its usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
