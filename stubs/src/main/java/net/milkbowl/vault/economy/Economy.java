/*
 * Stand-in for the outside API type net.milkbowl.vault.economy.Economy, written from the plugin's calls; not the real library.
 */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy: players' balances. */
public interface Economy {

    /** The player's balance. */
    double getBalance(OfflinePlayer player);

    /** Takes money from the player; the response tells whether it worked. */
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    /** An amount as the economy shows it. */
    String format(double amount);
}
