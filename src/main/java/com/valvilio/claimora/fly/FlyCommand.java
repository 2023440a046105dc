/*
 * Handles the flight command for players only: a first argument of info, time or status, in any
 * case, asks FlyService for flight info, and anything else, including no argument, toggles flight.
 * Tab completion offers only info.
 */
package com.valvilio.claimora.fly;

import com.valvilio.claimora.config.Messages;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Flight command: toggles flight, or shows flight info with {@code info}. */
public final class FlyCommand implements TabExecutor {
    private final FlyService fly;
    private final Messages messages;

    /**
     * @param fly      the flight service
     * @param messages player-facing strings
     */
    public FlyCommand(final FlyService fly, final Messages messages) {
        this.fly = fly;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(
            @NotNull final CommandSender sender,
            @NotNull final Command command,
            @NotNull final String label,
            final String @NotNull [] args) {
        // Non-player senders get the players-only message; returning true keeps Bukkit from
        // printing usage.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return true;
        }
        // A missing argument becomes an empty string, which matches no info alias and so toggles.
        run(player, args.length > 0 ? args[0] : "");
        return true;
    }

    /**
     * The command logic: {@code info} (and its aliases {@code time} and {@code status}) show flight
     * info, anything else toggles.
     *
     * @param player who sent it
     * @param sub    the first argument
     */
    public void run(final Player player, final String sub) {
        if (sub.equalsIgnoreCase("info") || sub.equalsIgnoreCase("time") || sub.equalsIgnoreCase("status")) {
            fly.info(player);
        } else {
            fly.toggle(player);
        }
    }

    /**
     * Matches the typed prefix case-insensitively and only for the first argument, so "I" or an
     * empty argument suggest info.
     */
    @Override
    public List<String> onTabComplete(
            @NotNull final CommandSender sender,
            @NotNull final Command command,
            @NotNull final String alias,
            final String @NotNull [] args) {
        // Only info is suggested; time and status are accepted as aliases.
        return args.length == 1 && "info".startsWith(args[0].toLowerCase(Locale.ROOT)) ? List.of("info") : List.of();
    }
}
