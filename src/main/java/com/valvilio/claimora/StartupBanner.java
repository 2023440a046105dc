/*
 * The few lines written to the server log at the end of a successful start: the plugin version,
 * the storage in use with the number of claims loaded, and whether bStats metrics and the update
 * checker are running. Log text, not player text, so it does not go through messages.yml.
 */
package com.valvilio.claimora;

import java.util.logging.Logger;

/** Prints the startup summary. */
public final class StartupBanner {

    private StartupBanner() {
    }

    /**
     * Logs the summary through the plugin's logger.
     *
     * @param storageName the storage as shown to admins, e.g. "SQLite"
     * @param claimCount  claims loaded into memory
     */
    public static void print(Claimora plugin, String storageName, int claimCount, boolean metricsOn,
                             boolean updateCheckerOn) {
        Logger log = plugin.getLogger();
        log.info("Claimora " + plugin.getPluginMeta().getVersion() + " enabled.");
        log.info("Storage: " + storageName + ", " + claimCount + (claimCount == 1 ? " claim" : " claims")
                + " loaded.");
        log.info("Metrics: " + onOff(metricsOn) + ", update checker: " + onOff(updateCheckerOn) + ".");
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }
}
