/*
 * The Shop's bank over Vault. find() asks the Bukkit services manager for the registered Vault
 * Economy provider and wraps it, or gives null while no economy plugin has registered one. This is
 * the only class that names Vault's types, so Shop links it only after Vault was found.
 */
package com.valvilio.claimora.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jetbrains.annotations.Nullable;

/** A {@link Shop.Bank} backed by the Vault economy provider. */
final class VaultEconomy implements Shop.Bank {

    private final Economy economy;

    private VaultEconomy(Economy economy) {
        this.economy = economy;
    }

    /** The bank over the registered Vault economy, or null while none is registered. */
    @Nullable
    static Shop.Bank find() {
        RegisteredServiceProvider<Economy> reg = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (reg == null || reg.getProvider() == null) return null;
        return new VaultEconomy(reg.getProvider());
    }

    @Override
    public double balance(OfflinePlayer player) {
        return economy.getBalance(player);
    }

    /** False when the economy refuses, e.g. for a balance that is too low. */
    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    @Override
    public String format(double amount) {
        return economy.format(amount);
    }
}
