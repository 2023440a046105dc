/*
 * Handles the /claim command for players, turning the first argument into a subcommand and handing
 * the work to claim, block, wand, teleport and menu services, and it also supplies tab completion.
 * Shop, options menu, fly and ban handling are attached through setters after construction. While
 * one is null, its subcommand does nothing. Ownership changes such as abandon and transfer are
 * only checked here and then passed to a confirmation menu by claim id. Completion hides ban
 * commands without permission or enablement and hides tp and sethome when teleporting is off.
 */
package com.valvilio.claimora.command;

import com.valvilio.claimora.ban.BanService;
import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.claim.ClaimNaming;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.economy.Shop;
import com.valvilio.claimora.fly.FlyCommand;
import com.valvilio.claimora.menu.ClaimMenus;
import com.valvilio.claimora.menu.OptionsMenu;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.Rect;
import com.valvilio.claimora.teleport.TeleportService;
import com.valvilio.claimora.wand.WandItem;
import com.valvilio.claimora.wand.WandService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** {@code /claim} with its subcommands and tab completion. */
public final class ClaimCommand implements TabExecutor {

    private final ClaimManager claims;
    private final ClaimBlockService blocks;
    private final WandItem wand;
    private final WandService wandService;
    private final ClaimNaming naming;
    private final TeleportService teleport;
    private final ClaimMenus menus;
    private final Messages messages;
    /**
     * Null until the matching setter is called; onCommand silently ignores the subcommand while it
     * is unset.
     */
    private OptionsMenu options;
    private FlyCommand fly;
    private Shop shop;
    private BanService bans;

    public void setOptions(OptionsMenu options) {
        this.options = options;
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }

    public void setBans(BanService bans) {
        this.bans = bans;
    }

    public void setFly(FlyCommand fly) {
        this.fly = fly;
    }

    public ClaimCommand(ClaimManager claims, ClaimBlockService blocks, WandItem wand, WandService wandService,
                        ClaimNaming naming, TeleportService teleport, ClaimMenus menus, Messages messages) {
        this.claims = claims;
        this.blocks = blocks;
        this.wand = wand;
        this.wandService = wandService;
        this.naming = naming;
        this.teleport = teleport;
        this.menus = menus;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                             String @NotNull [] args) {
        // Returning true after the message keeps Bukkit from printing the command's usage text.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return true;
        }

        // Lower-casing with Locale.ROOT makes subcommands case-insensitive regardless of server
        // locale; no arguments map to the empty case.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Joins everything after the subcommand with single spaces, so /claim rename My Base
        // yields "My Base"; null when nothing follows.
        String rest = args.length < 2 ? null : String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        switch (sub) {
            case "" -> { // no subcommand: give the wand and point to the menu
                giveWand(player);
                messages.send(player, "menu-hint");
            }
            case "menu" -> menus.openMain(player);
            case "list" -> summary(player);
            case "abandon" -> abandon(player);
            case "auto" -> wandService.auto(player);
            case "rename" -> rename(player, rest);
            case "transfer" -> transfer(player, rest);
            case "wand" -> giveWand(player);
            case "tp" -> {
                // break leaves the switch without requesting a teleport.
                if (!player.hasPermission("claimora.teleport")) {
                    messages.send(player, "no-permission");
                    break;
                }
                teleport.request(player, rest);
            }
            case "sethome" -> teleport.setHome(player);
            case "trapped" -> teleport.trapped(player);
            case "buy" -> {
                if (shop != null) {
                    // Only the second argument is forwarded; further words are ignored.
                    shop.command(player, args.length > 1 ? args[1] : null, null);
                }
            }
            case "options" -> {
                if (options != null) {
                    options.openFor(player);
                }
            }
            case "ban", "unban", "bans" -> {
                if (bans != null) {
                    // The lower-cased subcommand is passed through so one service handles ban,
                    // unban and bans.
                    bans.command(player, sub, args.length > 1 ? args[1] : null);
                }
            }
            case "fly" -> {
                if (fly != null) {
                    // Passes an empty string rather than null when no argument is given.
                    fly.run(player, args.length > 1 ? args[1] : "");
                }
            }
            // Catches "help" and every unknown subcommand alike.
            default -> {
                messages.sendList(player, "help");
                if (bans != null && bans.enabled()) {
                    messages.sendList(player, "help-bans");
                }
            }
        }
        return true;
    }

    private void giveWand(Player player) {
        wand.giveWithFeedback(player);
    }

    private void summary(Player player) {
        UUID id = player.getUniqueId();
        // Block figures are sent first, then either a no-claims line or a count followed by one
        // line per claim.
        messages.send(player, "summary-header", Messages.p("available", blocks.available(id)),
                Messages.p("used", blocks.used(id)), Messages.p("total", blocks.total(id)));
        List<Claim> mine = claims.claimsOf(id);
        if (mine.isEmpty()) {
            messages.send(player, "summary-none");
            return;
        }
        player.sendMessage(messages.get("summary-claims", Messages.p("count", mine.size())));
        for (Claim c : mine) {
            player.sendMessage(claimLine(c));
        }
    }

    private Component claimLine(Claim c) {
        World w = Bukkit.getWorld(c.worldId());
        Rect r = c.rect();
        // The centre uses integer division, so minX 0 and maxX 9 give x 4; the cost shown is the
        // area, and an unloaded world shows "?".
        return messages.get("summary-claim-line", Messages.p("name", c.name()), Messages.p("world", w == null ? "?" : w.getName()),
                Messages.p("x", (r.minX() + r.maxX()) / 2), Messages.p("z", (r.minZ() + r.maxZ()) / 2),
                Messages.p("width", r.width()), Messages.p("length", r.length()), Messages.p("cost", r.area()));
    }

    private void rename(Player player, String name) {
        // innermostAt picks the subclaim when standing inside one, so the ownership check and
        // rename apply to it rather than its parent.
        Claim claim = claims.innermostAt(player.getLocation());
        if (claim == null) {
            messages.send(player, "not-in-claim");
            return;
        }
        if (!claim.isOwner(player.getUniqueId())) {
            messages.send(player, "not-owner");
            return;
        }
        if (name == null) { // /claim rename with no name opens the rename UI (menu or prompt)
            // Falls back to a prompt when the menu could not be opened.
            if (!menus.tryOpenRename(player, claim)) {
                naming.prompt(player, claim, true);
            }
            return;
        }
        // TAKEN echoes the stripped name, INVALID reports a fixed maximum of 32, and any other
        // result sends nothing.
        switch (claims.rename(claim, name)) {
            case OK -> messages.send(player, "named", Messages.p("name", claim.name()));
            case TAKEN -> messages.send(player, "name-taken", Messages.p("name", name.strip()));
            case INVALID -> messages.send(player, "name-invalid", Messages.p("max", ClaimManager.NAME_MAX));
            default -> {
            }
        }
    }

    private void abandon(Player player) {
        Claim claim = claims.innermostAt(player.getLocation());
        if (claim == null) {
            messages.send(player, "not-in-claim");
            return;
        }
        if (!claim.isOwner(player.getUniqueId())) {
            messages.send(player, "not-owner");
            return;
        }
        // Nothing is removed here; the confirmation menu acts on the claim id.
        menus.confirmAbandon(player, claim.id(), null);
    }

    private void transfer(Player player, String targetName) {
        // Uses claimAt rather than innermostAt, which rename and abandon use.
        Claim claim = claims.claimAt(player.getLocation());
        if (claim == null) {
            messages.send(player, "not-in-claim");
            return;
        }
        if (!claim.isOwner(player.getUniqueId())) {
            messages.send(player, "not-owner");
            return;
        }
        if (targetName == null) {
            messages.send(player, "transfer-usage");
            return;
        }
        // getPlayerExact only finds online players by exact name, so an offline target gets the
        // transfer-offline message.
        Player target = Bukkit.getPlayerExact(targetName.strip());
        if (target == null) {
            messages.send(player, "transfer-offline", Messages.p("name", targetName.strip()));
            return;
        }
        // Transferring to yourself reuses the trust-self message.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            messages.send(player, "trust-self");
            return;
        }
        // The target is passed by UUID, so the confirmation does not depend on the name later.
        menus.confirmTransfer(player, claim.id(), target.getUniqueId(), null);
    }

    private boolean teleportOff() {
        // Used only by tab completion to hide tp and sethome.
        return !teleport.enabled();
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias,
                                      String @NotNull [] args) {
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> subs = new ArrayList<>(List.of("menu", "tp", "sethome", "options", "fly", "trapped",
                    "buy", "auto", "rename", "transfer", "abandon", "list", "help"));
            // Ban subcommands appear only when the service exists, is enabled and the sender has
            // claimora.ban.
            if (bans != null && bans.enabled() && sender.hasPermission("claimora.ban")) {
                subs.addAll(List.of("ban", "unban", "bans"));
            }
            if (teleportOff()) {
                subs.removeAll(List.of("tp", "sethome"));
            }
            // Matches the lower-cased prefix against the lower-case subcommand names.
            return subs.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        if (args.length == 2 && bans != null && sender instanceof Player player
                && (args[0].equalsIgnoreCase("ban") || args[0].equalsIgnoreCase("unban"))) {
            // The service gets the lower-cased subcommand so it can complete differently for ban
            // and unban.
            return bans.names(player, args[0].toLowerCase(Locale.ROOT), args[1]);
        }
        // /claim transfer <player>: online player names.
        if (args.length == 2 && args[0].equalsIgnoreCase("transfer")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The sender is skipped by reference, and matching ignores case while returning
                // the name as spelled.
                if (p != sender && p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    out.add(p.getName());
                }
            }
            return out;
        }
        // Complete the whole typed argument (not just the last token), so multi-word
        // claim names like "Spawn An" match. Each candidate is cut after the last space
        // of the typed text, so only the current word gets replaced.
        if (args.length >= 2 && args[0].equalsIgnoreCase("tp") && sender instanceof Player player) {
            String typed = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).toLowerCase(Locale.ROOT);
            // For args tp, spawn, an, typed is "spawn an" and skip is 6, so the candidate "Spawn
            // Anvil" becomes "Anvil", which replaces only the word being typed.
            int skip = typed.lastIndexOf(' ') + 1;
            return teleport.names(player.getUniqueId()).stream()
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(typed))
                    .map(n -> n.substring(Math.min(skip, n.length())))
                    .distinct()
                    .toList();
        }
        // Any other position offers no suggestions instead of Bukkit's default player-name list.
        return List.of();
    }
}
