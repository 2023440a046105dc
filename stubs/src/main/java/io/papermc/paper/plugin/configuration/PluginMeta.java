/*
 * Stand-in for the outside API type io.papermc.paper.plugin.configuration.PluginMeta, written from the
 * plugin's calls; not the real library.
 */
package io.papermc.paper.plugin.configuration;

/** What a plugin declares about itself. */
public interface PluginMeta {

    /** The plugin's version. */
    String getVersion();
}
