/*
 * Stand-in for the outside API type org.bukkit.configuration.InvalidConfigurationException, written
 * from the plugin's calls; not the real library. Thrown when a configuration text can't be parsed.
 */
package org.bukkit.configuration;

/** A configuration text that is not valid YAML, or whose top level is not a map. */
public class InvalidConfigurationException extends Exception {

    /** With a message only. */
    public InvalidConfigurationException(String message) {
        super(message);
    }

    /** With a message and the parser's error as cause. */
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
