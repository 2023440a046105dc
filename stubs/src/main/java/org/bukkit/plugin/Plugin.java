/*
 * Stand-in for the outside API type org.bukkit.plugin.Plugin, written from the plugin's calls (and
 * bStats' Metrics); not the real library.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

/** A plugin loaded by the server. */
public interface Plugin {

    /** The plugin's name from plugin.yml. */
    String getName();

    /** The plugin's folder under plugins/. */
    File getDataFolder();

    /** The parsed plugin.yml. */
    PluginDescriptionFile getDescription();

    /** The plugin's logger; lines carry the plugin's name. */
    Logger getLogger();

    /** The server it runs on. */
    Server getServer();

    /** True between enable and disable. */
    boolean isEnabled();
}
