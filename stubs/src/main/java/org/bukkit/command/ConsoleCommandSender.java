/*
 * Stand-in for the outside API type org.bukkit.command.ConsoleCommandSender, written from the plugin's
 * calls; not the real library.
 */
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
