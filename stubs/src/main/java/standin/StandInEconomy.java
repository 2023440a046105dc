/*
 * Stand-in runtime, written from the plugin's calls; not the real economy plugin. Balances by player
 * UUID, set from the console; withdrawals beyond the balance are refused.
 */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/** A plain economy kept in memory. */
public final class StandInEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    /** Sets a player's balance. */
    public void setBalance(UUID player, double amount) {
        synchronized (balances) {
            balances.put(player, amount);
        }
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        UUID id = player.getUniqueId();
        synchronized (balances) {
            double balance = balances.getOrDefault(id, 0.0);
            if (amount < 0) {
                return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE,
                        "Cannot withdraw a negative amount");
            }
            if (amount > balance) {
                return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            }
            balances.put(id, balance - amount);
            return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, "");
        }
    }

    /** Two decimals after a dollar sign, e.g. {@code $12.50} or {@code -$3.00}. */
    @Override
    public String format(double amount) {
        return (amount < 0 ? "-$" : "$") + String.format(Locale.ROOT, "%.2f", Math.abs(amount));
    }
}
