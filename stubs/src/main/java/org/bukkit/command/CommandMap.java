/*
 * Stand-in for the outside API type org.bukkit.command.CommandMap, written from the plugin's calls;
 * not the real library.
 */
package org.bukkit.command;

import java.util.Map;

/** The server's commands by name. */
public interface CommandMap {

    /** The live map of every known name (plain, alias and {@code plugin:name}) to its command. */
    Map<String, Command> getKnownCommands();
}
