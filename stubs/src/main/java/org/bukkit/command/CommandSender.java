/*
 * Stand-in for the outside API type org.bukkit.command.CommandSender, written from the plugin's calls;
 * not the real library. Messages arrive through adventure's Audience.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Someone who can run commands: the console or a player. */
public interface CommandSender extends Audience {

    /** The sender's name. */
    String getName();

    /** True when the sender holds this permission node. */
    boolean hasPermission(String node);
}
