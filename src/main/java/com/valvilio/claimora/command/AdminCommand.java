/*
 * Routes the administrator subcommands of the claim plugin: onCommand lowercases the first
 * argument and hands off to one handler per subcommand, and each handler checks its permission
 * through AdminMenus.allowed before it parses the remaining arguments. Shared helpers resolve
 * arguments: parseId and claimArg turn '#12' or '12' into a claim, and playerArg and
 * TrustCommand.find turn a UUID or a name into a player. ClaimManager, ClaimBlockService,
 * FlyService and AdminMenus do the actual work, and each change is written to AdminLog. FlyService
 * and the GriefPrevention import are injected after construction through setters. onTabComplete
 * offers the same subcommands under the same permission nodes.
 */
package com.valvilio.claimora.command;

import com.valvilio.claimora.Claimora;
import com.valvilio.claimora.admin.AdminLog;
import com.valvilio.claimora.admin.AdminMenus;
import com.valvilio.claimora.admin.GriefPreventionImport;
import com.valvilio.claimora.api.TrustLevel;
import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.fly.FlyService;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.protect.ProtectionService;
import com.valvilio.claimora.wand.WandService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Administrator subcommands and their tab completion. Every subcommand checks its own
 * permission node before doing anything.
 */
public final class AdminCommand implements TabExecutor {

    private final Claimora plugin;
    private final ClaimManager claims;
    private final ClaimBlockService blocks;
    private final ProtectionService protection;
    private final WandService wand;
    private final Messages messages;
    private final AdminMenus admin;
    private final AdminLog log;
    /** Full admin node. */
    private static final String FULL = "claimora.admin";

    /**
     * Optional services set through setFly and setImport after construction. While they are null,
     * flytime returns without any message and import answers with its usage text.
     */
    private FlyService fly;
    private GriefPreventionImport gpImport;

    public AdminCommand(final Claimora plugin, final ClaimManager claims, final ClaimBlockService blocks,
                        final ProtectionService protection, final WandService wand,
                        final Messages messages, final AdminMenus admin, final AdminLog log) {
        this.admin = admin;
        this.log = log;
        this.plugin = plugin;
        this.claims = claims;
        this.blocks = blocks;
        this.protection = protection;
        this.wand = wand;
        this.messages = messages;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage line; unknown subcommands
     * get the admin-usage list instead. With no arguments, sub is the empty string and falls to
     * the default branch.
     */
    @Override
    public boolean onCommand(final @NotNull CommandSender sender, final @NotNull Command command,
                             final @NotNull String label, final String @NotNull [] args) {
        final String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "claims" -> claimsOf(sender, args);
            case "inspect", "info" -> inspect(sender, args);
            case "tp" -> teleport(sender, args);
            case "trust", "untrust" -> trust(sender, args, sub.equals("trust"));
            case "rename" -> rename(sender, args);
            case "transfer" -> transfer(sender, args);
            case "resize" -> resize(sender, args);
            case "adminclaim" -> adminClaim(sender);
            case "flytime" -> flyTime(sender, args);
            case "import" -> {
                // Import needs FULL, a service set through setImport and the literal
                // 'griefprevention'. Only a third argument 'confirm' makes run receive true, so
                // the command without it runs with false.
                if (!admin.allowed(sender, FULL)) return true;
                if (gpImport == null || args.length < 2
                        || !args[1].equalsIgnoreCase("griefprevention")) {
                    messages.send(sender, "import-usage");
                    return true;
                }
                gpImport.run(sender, args.length >= 3 && args[2].equalsIgnoreCase("confirm"));
            }
            case "blocks" -> {
                // Blocks is gated here rather than inside the handler, so blocks() itself assumes
                // the FULL check has already passed.
                if (admin.allowed(sender, FULL)) blocks(sender, args);
            }
            case "bypass" -> {
                if (!admin.allowed(sender, FULL)) return true;
                // toggleBypass returns the new state for this player's UUID, which selects the on
                // or off message; a console sender is refused with players-only.
                if (sender instanceof final Player player) {
                    messages.send(player, protection.toggleBypass(player.getUniqueId())
                            ? "bypass-on" : "bypass-off");
                } else messages.send(sender, "players-only");
            }
            case "delete" -> delete(sender, args);
            case "restore" -> restore(sender, args);
            case "log" -> log(sender, args);
            case "reload" -> {
                if (!admin.allowed(sender, FULL)) return true;
                plugin.reload();
                messages.send(sender, "reloaded");
            }
            case "memory" -> {
                if (!admin.allowed(sender, FULL)) return true;
                messages.send(sender, "memory-header");
                // Each entry of memoryStats becomes one memory-line message under the header, in
                // the map's own iteration order.
                plugin.memoryStats().forEach((name, value) -> sender.sendMessage(messages.get("memory-line",
                        Messages.p("name", name),
                        Messages.p("value", value))));
            }
            default -> messages.sendList(sender, "admin-usage");
        }
        return true;
    }

    /**
     * Resolves the owner in two steps: a parseable UUID is used as is, otherwise the argument is
     * looked up as a player name. The literal 'server' is checked before either step and lists
     * server claims instead. Listings always start at page 0.
     */
    private void claimsOf(final CommandSender sender, final String[] args) {
        if (!admin.allowed(sender, "claimora.admin.view")) return;
        if (args.length < 2) { messages.sendList(sender, "admin-usage"); return; }
        if (args[1].equalsIgnoreCase("server")) {
            admin.showServerClaims(sender, 0);
            return;
        }
        UUID owner = null;
        try {
            owner = UUID.fromString(args[1]);
        } catch (final IllegalArgumentException ignored) {
            final OfflinePlayer target = TrustCommand.find(args[1]);
            if (target != null) owner = target.getUniqueId();
        }
        if (owner == null) {
            messages.send(sender, "unknown-player", Messages.p("name", args[1]));
            return;
        }
        admin.showClaims(sender, owner, 0);
    }

    private void inspect(final CommandSender sender, final String[] args) {
        if (!admin.allowed(sender, "claimora.admin.view")) return;
        // With an id argument, the parsed id goes straight to admin.inspect without a lookup here.
        // Without one, a player inspects the innermost claim at their position, and the console is
        // told it must give an id.
        if (args.length >= 2) {
            final Long id = parseId(sender, args[1]);
            if (id != null) admin.inspect(sender, id);
            return;
        }
        if (sender instanceof final Player player) {
            final Claim claim = claims.innermostAt(player.getLocation());
            if (claim == null) messages.send(player, "not-in-claim");
            else admin.inspect(player, claim.id());
        } else messages.send(sender, "admin-need-id");
    }

    private void teleport(final CommandSender sender, final String[] args) {
        if (!admin.allowed(sender, "claimora.admin.teleport")) return;
        if (!(sender instanceof final Player player)) { messages.send(sender, "players-only"); return; }
        if (args.length < 2) { messages.sendList(sender, "admin-usage"); return; }
        final Long id = parseId(sender, args[1]);
        if (id == null) return;
        // Only a third argument of 'center' changes the teleport mode; any other third argument is
        // ignored and the default is used.
        final boolean center = args.length >= 3 && args[2].equalsIgnoreCase("center");
        admin.teleport(player, id, center);
    }

    /**
     * Shared by trust and untrust, with add choosing which. The checks run in a fixed order: claim
     * id, player, then for trust only the owner, level and ban checks, and only after all of them
     * the ClaimManager call. So a banned player is never trusted, and an owner is never trusted on
     * their own claim.
     */
    private void trust(final CommandSender sender, final String[] args, final boolean add) {
        if (!admin.allowed(sender, "claimora.admin.modify")) return;
        if (args.length < 3) { messages.sendList(sender, "admin-usage"); return; }
        final Claim claim = claimArg(sender, args[1]);
        if (claim == null) return;
        final OfflinePlayer target = TrustCommand.find(args[2]);
        if (target == null) {
            messages.send(sender, "unknown-player", Messages.p("name", args[2]));
            return;
        }
        final UUID targetId = target.getUniqueId();
        final String name = target.getName() == null ? args[2] : target.getName();
        if (add && claim.isOwner(targetId)) { messages.send(sender, "trust-self"); return; }
        // BUILD is the default level when none is given. For untrust it only fills the level
        // placeholder of the messages, and a fourth argument is ignored.
        TrustLevel level = TrustLevel.BUILD;
        if (add && args.length >= 4) {
            level = TrustLevel.byKey(args[3]);
            if (level == null) { messages.send(sender, "trust-usage"); return; }
        }
        if (add && claims.isBanned(claim, targetId)) {
            messages.send(sender, "trust-banned", Messages.p("name", name));
            return;
        }
        final Component levelName = messages.get("trust-level-" + level.key());
        // Both calls return a TrustResult. UNCHANGED leads to the already-trusted or not-trusted
        // message, CANCELLED reports a cancelled change, and any other value is treated as success
        // and logged.
        final ClaimManager.TrustResult fail = add ? claims.trust(claim, targetId, level)
                : claims.untrust(claim, targetId);
        if (fail == ClaimManager.TrustResult.UNCHANGED) {
            messages.send(sender, add ? "already-trusted-level" : "not-trusted",
                    Messages.p("name", name),
                    Messages.pc("level", levelName));
            return;
        }
        if (fail == ClaimManager.TrustResult.CANCELLED) {
            messages.send(sender, "claim-failed",
                    Messages.pc("reason", messages.get("reason-cancelled")));
            return;
        }
        messages.send(sender, add ? "trusted-" + level.key() : "untrusted",
                Messages.p("name", name),
                Messages.p("claim", claim.name()),
                Messages.pc("level", levelName));
        // The log action is 'trust' or 'untrust', and the summary reuses it with 'ed' appended,
        // giving for example "trusted <name> in claim #12 'Farm' of <owner>".
        final String action = add ? "trust" : "untrust";
        log.record(sender, action, claim.id(), claim.owner(), null,
                add ? name + " (" + level.key() + ")" : name,
                action + "ed " + name + " in claim #" + claim.id() + " '" + claim.name()
                        + "' of " + AdminLog.name(claim.owner()));
    }

    private void rename(final CommandSender sender, final String[] args) {
        if (!admin.allowed(sender, "claimora.admin.modify")) return;
        if (args.length < 3) { messages.sendList(sender, "admin-usage"); return; }
        final Claim claim = claimArg(sender, args[1]);
        if (claim == null) return;
        // Every word after the id forms the new name, so 'rename 12 North Farm' asks for "North
        // Farm". ClaimManager.rename decides whether the name is valid or taken.
        final String wanted = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // Captured before rename so that the message and the log entry can hold both the old name
        // and the name read back afterwards.
        final String oldName = claim.name();
        switch (claims.rename(claim, wanted)) {
            case OK -> {
                messages.send(sender, "named",
                        Messages.p("name", claim.name()));
                log.record(sender, "rename", claim.id(), claim.owner(), oldName, claim.name(),
                        "renamed claim #" + claim.id() + " '" + oldName + "' to '"
                                + claim.name() + "' (owner " + AdminLog.name(claim.owner()) + ")");
            }
            case TAKEN -> messages.send(sender, "name-taken",
                    Messages.p("name", wanted.strip()));
            case INVALID -> messages.send(sender, "name-invalid",
                    Messages.p("max", ClaimManager.NAME_MAX));
            // Any other rename result sends nothing and logs nothing.
            default -> { }
        }
    }

    private void transfer(final CommandSender sender, final String[] args) {
        if (!admin.allowed(sender, "claimora.admin.modify")) return;
        if (args.length < 3) { messages.sendList(sender, "admin-usage"); return; }
        final Claim claim = claimArg(sender, args[1]);
        if (claim == null) return;
        // Only top-level claims can change owner; a subclaim is refused before the target player
        // is even looked up.
        if (claim.isSubclaim()) { messages.send(sender, "admin-transfer-main-only"); return; }
        // Null stands for the server as the new owner, and is chosen by the literal 'server' in
        // place of a player name.
        UUID newOwner = null;
        if (!args[2].equalsIgnoreCase("server")) {
            final OfflinePlayer target = TrustCommand.find(args[2]);
            if (target == null) {
                messages.send(sender, "unknown-player", Messages.p("name", args[2]));
                return;
            }
            newOwner = target.getUniqueId();
        }
        // A player sender gets a confirmation step from AdminMenus, while the console transfers at
        // once. Both paths pass the current owner along with the id.
        if (sender instanceof final Player player) {
            admin.confirmTransfer(player, claim.id(), claim.owner(), newOwner);
        } else {
            admin.transfer(sender, claim.id(), claim.owner(), newOwner);
        }
    }

    public void setImport(final GriefPreventionImport gpImport) {
        this.gpImport = gpImport;
    }

    public void setFly(final FlyService fly) {
        this.fly = fly;
    }

    /**
     * {@code /claimadmin flytime <player> [add|set|reset <dur>]}.
     * Without an action it shows the player's Claim Fly details.
     */
    private void flyTime(final CommandSender sender, final String[] args) {
        // Viewing needs only the view node; any action also needs modify, which is checked once an
        // action is present.
        if (fly == null || !admin.allowed(sender, "claimora.admin.view")) return;
        if (args.length < 2) { messages.sendList(sender, "admin-usage"); return; }
        final UUID id = playerArg(args[1]);
        if (id == null) {
            messages.send(sender, "unknown-player", Messages.p("name", args[1]));
            return;
        }
        final String name = AdminLog.name(id);
        // Showing details and the 'set' action need the player online. 'add' and 'reset' work from
        // the UUID alone.
        final Player online = Bukkit.getPlayer(id);
        final String action = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "";
        if (action.isEmpty()) {
            if (online == null) {
                messages.send(sender, "fly-admin-offline",
                        Messages.p("name", name));
            } else {
                messages.send(sender, "fly-admin-show",
                        Messages.p("name", name),
                        Messages.p("details", fly.describe(online)));
            }
            return;
        }
        if (!admin.allowed(sender, "claimora.admin.modify")) return;
        // Reset takes no duration. For add and set, the fourth argument goes through
        // FlySettings.duration, and a missing argument, a null result or Long.MAX_VALUE is refused
        // with fly-admin-bad-time before anything changes.
        final Long amount = action.equals("reset") ? null
                : (args.length >= 4 ? com.valvilio.claimora.config.FlySettings.duration(args[3]) : null);
        // && binds tighter than ||, so this reads as (no amount and not reset) or (amount equals
        // Long.MAX_VALUE).
        if (amount == null && !action.equals("reset") || amount != null && amount == Long.MAX_VALUE) {
            messages.send(sender, "fly-admin-bad-time");
            return;
        }
        final String summary;
        switch (action) {
            case "add" -> {
                // Amount is non-null here, because only reset can reach the switch with a null
                // amount.
                final long add = amount;
                // Less used = more allowance left: subtracting from "used" adds time.
                fly.adjust(id, used -> used - add);
                summary = "added " + FlyService.duration(add) + " of Claim Fly time today for " + name;
            }
            case "set" -> {
                if (online == null) {
                    messages.send(sender, "fly-admin-set-offline",
                            Messages.p("name", name));
                    return;
                }
                // Set needs the online player's current allowance. An allowance of Long.MAX_VALUE
                // is answered with fly-admin-unlimited and left unchanged.
                final long allowance = fly.allowance(online);
                if (allowance == Long.MAX_VALUE) {
                    messages.send(sender, "fly-admin-unlimited",
                            Messages.p("name", name));
                    return;
                }
                final long target = amount;
                // Time left is the allowance minus the time used, so setting used to allowance
                // minus target leaves exactly target. For example, with an allowance of 3600 and a
                // target of 600, used becomes 3000 and 600 remain; the previous usage is
                // discarded.
                fly.adjust(id, used -> allowance - target);
                summary = "set " + name + "'s Claim Fly time left today to "
                        + FlyService.duration(target);
            }
            case "reset" -> {
                // Setting usage back to zero restores the full allowance for today.
                fly.adjust(id, used -> 0L);
                summary = "reset " + name + "'s Claim Fly time for today";
            }
            // An unknown action prints the usage list and records nothing in the log.
            default -> { messages.sendList(sender, "admin-usage"); return; }
        }
        messages.send(sender, "fly-admin-done",
                Messages.p("name", name));
        // Fly changes are not tied to a claim, so -1 is logged as the claim id, as blocks also
        // does. The new value is the raw action text, meaning the action word followed by its
        // duration argument.
        log.record(sender, "flytime", -1L, id, null,
                String.join(" ", Arrays.copyOfRange(args, 2, args.length)), summary);
    }

    private void adminClaim(final CommandSender sender) {
        if (!admin.allowed(sender, "claimora.admin.modify")) return;
        if (sender instanceof final Player player) {
            // No claim is created here; the player is only armed through WandService and then told
            // so.
            wand.armAdminCreate(player);
            messages.send(player, "admin-claim-armed");
        } else messages.send(sender, "players-only");
    }

    private void resize(final CommandSender sender, final String[] args) {
        if (!admin.allowed(sender, "claimora.admin.modify")) return;
        if (!(sender instanceof final Player player)) { messages.send(sender, "players-only"); return; }
        if (args.length < 2) { messages.sendList(sender, "admin-usage"); return; }
        final Long id = parseId(sender, args[1]);
        // The claim is not looked up here; the parsed id goes to armResize as is, so an unknown id
        // is left to AdminMenus.
        if (id != null) admin.armResize(player, id);
    }

    /** Parse and resolve a claim id argument, messaging the sender on failure. */
    private Claim claimArg(final CommandSender sender, final String raw) {
        // Two failure messages are possible: admin-bad-id from parseId for text that is not a
        // non-negative number, then admin-no-claim when no claim has that id. A null return means
        // the sender has already been told.
        final Long id = parseId(sender, raw);
        if (id == null) return null;
        final Claim claim = claims.byId(id);
        if (claim == null) messages.send(sender, "admin-no-claim", Messages.p("id", id));
        return claim;
    }

    /** Parse a {@code #123} or {@code 123} claim id, messaging the sender on failure. */
    private Long parseId(final CommandSender sender, final String raw) {
        // Only one leading '#' is stripped. '#12' and '12' both give 12, while '-3', '##4', 'abc'
        // or a number beyond the long range all end in admin-bad-id, which shows the raw text.
        final String s = raw.startsWith("#") ? raw.substring(1) : raw;
        try {
            final long id = Long.parseLong(s);
            if (id >= 0) return id;
        } catch (final NumberFormatException ignored) {
        }
        messages.send(sender, "admin-bad-id", Messages.p("id", raw));
        return null;
    }

    /** {@code /claimadmin blocks give|take|set <player> <amount>}. */
    private void blocks(final CommandSender sender, final String[] args) {
        // Exactly four arguments are required: blocks, the action, the player and the amount.
        if (args.length != 4) { messages.sendList(sender, "admin-usage"); return; }
        final String action = args[1].toLowerCase(Locale.ROOT);
        final OfflinePlayer target = TrustCommand.find(args[2]);
        if (target == null) {
            messages.send(sender, "unknown-player", Messages.p("name", args[2]));
            return;
        }
        long amount;
        // A non-numeric amount is mapped to -1, so a single negative check rejects both bad text
        // and negative numbers; zero is allowed.
        try { amount = Long.parseLong(args[3]); } catch (final NumberFormatException e) { amount = -1; }
        if (amount < 0) { messages.send(sender, "admin-invalid-amount"); return; }
        final long value = amount;
        // The action becomes a change applied to the target's PlayerData. Take is give with the
        // amount negated, so 'take 50' calls give(d, -50), and set replaces the available amount.
        // An unknown action yields null and prints usage before anything is logged.
        final java.util.function.Consumer<com.valvilio.claimora.model.PlayerData> change = switch (action) {
            case "give" -> d -> blocks.give(d, value);
            case "take" -> d -> blocks.give(d, -value);
            case "set" -> d -> blocks.setAvailable(d, value);
            default -> null;
        };
        if (change == null) { messages.sendList(sender, "admin-usage"); return; }
        final String name = target.getName() == null ? args[2] : target.getName();
        final UUID senderId = sender instanceof final Player pl ? pl.getUniqueId() : null;
        final UUID targetId = target.getUniqueId();
        // The log entry is written before modify runs, with -1 as the claim id because blocks
        // belong to a player, not a claim.
        log.record(sender, "blocks", -1, targetId, null, action + " " + value,
                action + " " + value + " claim blocks for " + name);
        // The reply is sent from the completion callback, which captures the sender's UUID rather
        // than the sender and looks the player up again when it runs, so a player who is no longer
        // online gets nothing. The console is fetched from Bukkit. The reply reports the available
        // blocks and the admin bonus after the change.
        blocks.modify(targetId, change, d -> {
            final CommandSender to = senderId == null ? Bukkit.getConsoleSender() : Bukkit.getPlayer(senderId);
            if (to != null) {
                messages.send(to, "admin-blocks", Messages.p("name", name),
                        Messages.p("available", blocks.available(d)),
                        Messages.p("bonus", d.adminBonus()));
            }
        });
    }

    private void delete(final CommandSender sender, final String[] args) {
        if (!admin.allowed(sender, "claimora.admin.delete")) return;
        final Claim claim;
        // The claim comes either from an id argument or, for a player without one, from the
        // innermost claim at their position; the console must give an id. Both paths stop on null
        // after sending their own message.
        if (args.length >= 2) {
            claim = claimArg(sender, args[1]);
        } else if (sender instanceof final Player player) {
            claim = claims.innermostAt(player.getLocation());
            if (claim == null) messages.send(player, "not-in-claim");
        } else { messages.send(sender, "admin-need-id"); return; }
        if (claim == null) return;
        // Players confirm through AdminMenus first, while the console deletes at once and passes
        // null for the two trailing arguments.
        if (sender instanceof final Player player) {
            admin.confirmDelete(player, claim.id());
        } else {
            admin.delete(sender, claim.id(), null, null);
        }
    }

    /** {@code /claimadmin restore [<player|id> | purge ...]}. */
    private void restore(final CommandSender sender, final String[] args) {
        if (!admin.allowed(sender, "claimora.admin.delete")) return;
        // With no argument the whole bin is shown. 'purge' hands over to purge(), and a number,
        // with or without '#', restores that id. Anything else is taken as a player whose binned
        // claims are listed.
        if (args.length < 2) { admin.showBin(sender, null); return; }
        if (args[1].equalsIgnoreCase("purge")) { purge(sender, args); return; }
        // Unlike parseId there is no sign check and no error message here. A failed parse falls
        // through to the player lookup, which uses the original argument with any '#' kept.
        final String raw = args[1].startsWith("#") ? args[1].substring(1) : args[1];
        try {
            admin.restore(sender, Long.parseLong(raw));
            return;
        } catch (final NumberFormatException ignored) {
        }
        final UUID owner = playerArg(args[1]);
        if (owner == null) {
            messages.send(sender, "unknown-player", Messages.p("name", args[1]));
            return;
        }
        admin.showBin(sender, owner);
    }

    /**
     * {@code /claimadmin log [<player|#id>]} — the administrator action log,
     * optionally filtered to a player or a single claim.
     */
    private void log(final CommandSender sender, final String[] args) {
        if (!admin.allowed(sender, "claimora.admin.view")) return;
        if (args.length < 2) {
            admin.showLog(sender, null, -1L);
            return;
        }
        // The '#' prefix is what separates a claim filter from a player: '#12' filters to claim
        // 12, while a bare '12' is looked up as a player. -1 means no claim filter, and a null
        // owner means no player filter.
        if (args[1].startsWith("#")) {
            final Long id = parseId(sender, args[1]);
            if (id != null) admin.showLog(sender, null, id);
            return;
        }
        final UUID owner = playerArg(args[1]);
        if (owner == null) {
            messages.send(sender, "unknown-player", Messages.p("name", args[1]));
            return;
        }
        admin.showLog(sender, owner, -1L);
    }

    /** A player argument as a UUID: a canonical UUID string, else a known name. */
    private static UUID playerArg(final String raw) {
        // Uses the same two-step lookup as claimsOf but without the 'server' case. Returns null
        // when neither a UUID nor a known name matches, and leaves the message to the caller.
        try {
            return UUID.fromString(raw);
        } catch (final IllegalArgumentException ignored) {
            final OfflinePlayer target = TrustCommand.find(raw);
            return target == null ? null : target.getUniqueId();
        }
    }

    @Override
    public List<String> onTabComplete(final @NotNull CommandSender sender, final @NotNull Command command,
                                      final @NotNull String alias, final String @NotNull [] args) {
        // Chooses the candidate list by the position of the word being typed; the last element of
        // args is that partial word.
        final List<String> options = switch (args.length) {
            case 1 -> {
                // The first word lists only the subcommands whose node the sender holds, checked
                // with hasPermission directly. The FULL-only subcommands come last.
                final List<String> subs = new java.util.ArrayList<>();
                if (sender.hasPermission("claimora.admin.view"))
                    subs.addAll(List.of("claims", "inspect"));
                if (sender.hasPermission("claimora.admin.teleport"))
                    subs.add("tp");
                if (sender.hasPermission("claimora.admin.view"))
                    subs.add("flytime");
                if (sender.hasPermission("claimora.admin.modify"))
                    subs.addAll(List.of("adminclaim", "trust", "untrust", "rename", "transfer", "resize"));
                if (sender.hasPermission("claimora.admin.delete"))
                    subs.addAll(List.of("delete", "restore"));
                if (sender.hasPermission("claimora.admin.view"))
                    subs.add("log");
                if (sender.hasPermission("claimora.admin"))
                    subs.addAll(List.of("blocks", "bypass", "memory", "reload", "import"));
                yield subs;
            }
            case 2 -> switch (args[0].toLowerCase(Locale.ROOT)) {
                // Player names already filtered by prefix, plus the literal "server" for claims.
                // Restore offers "purge" first. Capped, cache-safe.
                case "claims" -> sender.hasPermission("claimora.admin.view")
                        ? withServer(ownerNames(args[1]), args[1]) : List.of();
                // Flytime suggests only online players, although the command itself also accepts
                // offline names and UUIDs.
                case "flytime" -> onlineNames();
                case "log" -> sender.hasPermission("claimora.admin.view") ? ownerNames(args[1]) : List.of();
                case "restore" -> {
                    if (!sender.hasPermission("claimora.admin.delete")) yield List.of();
                    final List<String> names = new java.util.ArrayList<>(ownerNames(args[1]));
                    // 'purge' is offered while the typed text is still a prefix of it, and is
                    // placed ahead of the names, so an empty word always shows it first.
                    if ("purge".startsWith(args[1].toLowerCase(Locale.ROOT))) names.add(0, "purge");
                    yield names;
                }
                case "blocks" -> List.of("give", "take", "set");
                case "import" -> List.of("griefprevention");
                default -> List.of();
            };
            case 3 -> switch (args[0].toLowerCase(Locale.ROOT)) {
                case "trust" -> onlineNames();
                case "untrust" -> trustedNames(args[1]); // only names currently trusted here
                case "blocks" -> onlineNames();
                case "tp" -> List.of("center");
                case "flytime" -> List.of("add", "set", "reset");
                case "transfer" -> { // the server may be a target
                    // onlineNames returns a new mutable list, which is why 'server' can be
                    // appended to it here.
                    final List<String> names = onlineNames();
                    names.add("server");
                    yield names;
                }
                case "restore" -> args[1].equalsIgnoreCase("purge")
                        && sender.hasPermission("claimora.admin.delete")
                        ? List.of("admin", "expired", "all") : List.of();
                case "import" -> List.of("confirm");
                default -> List.of();
            };
            // For the fourth word, trust gets the level keys, and 'restore purge <group>' gets
            // 'confirm'.
            case 4 -> args[0].equalsIgnoreCase("trust") ? List.of("guest", "containers", "build", "manager")
                    : (args[0].equalsIgnoreCase("restore") && args[1].equalsIgnoreCase("purge")
                    && sender.hasPermission("claimora.admin.delete") ? List.of("confirm") : List.of());
            default -> List.of();
        };
        // For claims, log and restore, ownerNames has already filtered names by prefix, so their
        // second-word lists are returned as they are. Every other list is filtered here by the
        // last word, ignoring case.
        if (args.length == 2 && List.of("claims", "log", "restore").contains(args[0].toLowerCase(Locale.ROOT))) {
            return options;
        }
        // An empty args array gives an empty prefix, which keeps every option.
        final String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    /**
     * {@code /claimadmin restore purge <admin|expired|all|#id> [confirm]} —
     * purges a group of binned claims or a single one; without {@code confirm} it asks first.
     */
    private void purge(final CommandSender sender, final String[] args) {
        if (args.length < 3) {
            messages.send(sender, "admin-purge-usage");
            return;
        }
        // Without the literal 'confirm' as the fourth argument, every branch only asks, so the
        // first call never purges anything.
        final boolean confirmed = args.length >= 4 && args[3].equalsIgnoreCase("confirm");
        final String what = args[2].toLowerCase(Locale.ROOT);
        final String reason;
        switch (what) {
            // Group names map to the upper-case reason strings passed to AdminMenus; 'all' passes
            // null to cover every reason.
            case "admin" -> reason = "ADMIN";
            case "expired" -> reason = "EXPIRED";
            case "all" -> reason = null;
            default -> {
                // A single claim id.
                long id;
                try {
                    // '#7' and '7' both select claim 7, and any other text shows the purge usage
                    // instead.
                    id = Long.parseLong(what.startsWith("#") ? what.substring(1) : what);
                } catch (final NumberFormatException e) {
                    messages.send(sender, "admin-purge-usage");
                    return;
                }
                if (confirmed) admin.purgeOne(sender, id);
                else admin.askPurgeOne(sender, id);
                return;
            }
        }
        if (confirmed) admin.purgeGroup(sender, reason);
        else admin.askPurgeGroup(sender, reason);
    }

    /** Maximum names returned per name-completion. */
    private static final int MAX_SUGGESTIONS = 30;

    /**
     * Known players whose name starts with {@code typed}: online players, then claim
     * owners whose profile is in the cache. Bounded and cache-safe — unseen owner UUIDs
     * are skipped, not resolved, so tab completion never waits on a lookup.
     */
    private List<String> ownerNames(final String typed) {
        // Online players are added first with no cap, then claim owners are added until 30 names
        // are held. The TreeSet with CASE_INSENSITIVE_ORDER keeps the result sorted and collapses
        // names that differ only in case, and the final subList trims the list to 30.
        final String prefix = typed.toLowerCase(Locale.ROOT);
        final java.util.TreeSet<String> out = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (final Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(p.getName());
        }
        for (final UUID owner : claims.owners()) {
            if (out.size() >= MAX_SUGGESTIONS) break;
            // createProfile only builds a profile for the UUID. completeFromCache fills in the
            // name from the server's cache and returns false when it cannot, and in that case the
            // owner is skipped.
            final com.destroystokyo.paper.profile.PlayerProfile profile = Bukkit.createProfile(owner);
            if (!profile.completeFromCache()) continue; // never block a keystroke on a lookup
            final String name = profile.getName();
            if (name != null && name.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(name);
        }
        return new java.util.ArrayList<>(out).subList(0, Math.min(out.size(), MAX_SUGGESTIONS));
    }

    /** Offer the literal {@code server} claim owner as the first name. */
    private static List<String> withServer(final List<String> names, final String typed) {
        // 'server' is added only while the typed text is a prefix of it, so 'se' keeps it and 'st'
        // drops it. The input list is copied, not changed.
        if (!"server".startsWith(typed.toLowerCase(Locale.ROOT))) return names;
        final List<String> out = new java.util.ArrayList<>(names);
        out.addFirst("server");
        return out;
    }

    /** Names trusted on the claim given in arg 2 (for {@code /claimadmin untrust}). */
    private List<String> trustedNames(final String rawId) {
        // An id that is not a number, or that names no claim, gives no suggestions rather than an
        // error.
        final String s = rawId.startsWith("#") ? rawId.substring(1) : rawId;
        final Claim claim;
        try {
            claim = claims.byId(Long.parseLong(s));
        } catch (final NumberFormatException e) {
            return List.of();
        }
        if (claim == null) return List.of();
        final List<String> names = new java.util.ArrayList<>();
        // Names come from getOfflinePlayer, and trusted UUIDs without a known name are left out.
        for (final UUID id : claim.trusted()) {
            final String n = Bukkit.getOfflinePlayer(id).getName();
            if (n != null) names.add(n);
        }
        return names;
    }

    private static List<String> onlineNames() {
        // A new ArrayList is built on every call, since callers may append to it.
        final List<String> names = new java.util.ArrayList<>();
        for (final Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
        return names;
    }
}
