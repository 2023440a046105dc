/*
 * Sells extra claim blocks for money through a lazily found Vault bank, leading a player from
 * command() or openPresets() through confirm() to buy(). Every step first resolves the bank via
 * bank() and reads the buy settings through the settings supplier, so it sees the settings current
 * at that moment. problem() holds all purchase checks and messages the player on failure. It runs
 * when the confirmation is drawn and again in buy(), since balances or caps may change in between.
 * Money is withdrawn before blocks are credited through ClaimBlockService.update, and an optional
 * MenuAddon may take over the picker menu.
 */
package com.valvilio.claimora.economy;

import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.config.BuySettings;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.menu.MenuAddon;
import com.valvilio.claimora.menu.MenuService;
import com.valvilio.claimora.model.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code /claim buy} shop: sell extra claim blocks for Vault money.
 *
 * <p>Vault is resolved lazily the first time someone asks. If it isn't installed, or its API can't
 * be loaded, the shop reports itself unavailable instead of throwing. The Vault-backed bank is only
 * looked up after the plugin has been found.
 */
public final class Shop {
    /** Money operations, backed by Vault. */
    interface Bank {
        /**
         * Current money of the player, read for the balance lines in menus and for the
         * affordability check in problem().
         */
        double balance(OfflinePlayer player);

        /**
         * Takes the amount from the player; a false result makes buy() stop without crediting any
         * blocks.
         */
        boolean withdraw(OfflinePlayer player, double amount);

        /**
         * Turns an amount into the money text used in every menu, message and log line here.
         */
        String format(double amount);
    }

    private final ClaimBlockService blocks;

    private final MenuService menus;

    private final Messages messages;

    /**
     * Read with get() on every use rather than copied, so each check uses the settings current at
     * that moment.
     */
    private final Supplier<Settings> settings;

    private final Logger log;

    /** Looked up until the first success, only while Vault is present; kept afterwards. */
    @Nullable
    private Bank bank;

    /** An optional visual override for this menu. {@code null} keeps the vanilla menu. */
    @Nullable
    private MenuAddon addon;

    public Shop(
            final ClaimBlockService blocks,
            final MenuService menus,
            final Messages messages,
            final Supplier<Settings> settings,
            final Logger log) {
        this.blocks = blocks;
        this.menus = menus;
        this.messages = messages;
        this.settings = settings;
        this.log = log;
    }

    // ===============================================================
    // Vault, resolved lazily and behind a single guard
    // ===============================================================

    @Nullable
    private Bank bank() {
        // The lookup repeats on every call while bank is still null and Vault is loaded; once
        // found the bank is kept, and without Vault no lookup or class linking is attempted.
        if (bank == null && Bukkit.getPluginManager().getPlugin("Vault") != null) {
            try {
                bank = VaultEconomy.find();
            } catch (final LinkageError e) {
                // Vault's classes were present but couldn't be linked; the shop stays unavailable.
                log.warning("Vault is installed but its API couldn't be loaded; /claim buy is unavailable.");
            }
        }
        return bank;
    }

    /** Whether the shop can take money right now: enabled in config and backed by a bank. */
    public boolean available() {
        // The config flag is checked first, so when buying is disabled no Vault lookup happens at
        // all.
        return settings.get().buy().enabled() && bank() != null;
    }

    // ===============================================================
    // Entry point from the command
    // ===============================================================

    /**
     * {@code /claim buy [amount]}. With no amount, opens the picker. With an amount, goes straight to
     * confirmation.
     *
     * @param back where "Cancel" and the picker's "Back" should return to; {@code null} = just close
     */
    public void command(
            final Player player, @Nullable final String rawAmount, @Nullable final Consumer<Player> back) {
        if (!available()) {
            messages.send(player, "buy-unavailable");
            return;
        }

        if (rawAmount == null) {
            openPresets(player, back);
            return;
        }

        final long amount;
        try {
            // Commas and surrounding whitespace are dropped, so "1,000 " parses as 1000;
            // non-numbers and values beyond long range get the usage message, while amounts below
            // minAmount pass here and are rejected by problem()'s range check.
            amount = Long.parseLong(rawAmount.replace(",", "").strip());
        } catch (final NumberFormatException e) {
            messages.send(player, "buy-usage");
            return;
        }
        // confirm() validates the amount before anything is shown.
        confirm(player, amount, back);
    }

    // ===============================================================
    // The picker menu
    // ===============================================================

    public void openPresets(final Player player, @Nullable final Consumer<Player> back) {
        // Fetched into a local so the menu code below can use it without further null checks;
        // available() adds the config flag.
        final Bank b = bank();
        if (!available() || b == null) {
            messages.send(player, "buy-unavailable");
            return;
        }

        final BuySettings cfg = settings.get().buy();
        final long min = cfg.minAmount();
        // The lifetime cap can push max below min, even to zero or negative; the branch at the
        // slider handles that.
        final long max = maxAmount(player, cfg);
        // The slider starts at the first preset, or at min when none are configured; the emptiness
        // check keeps getFirst() from failing on an empty list.
        final long start = cfg.presets().isEmpty() ? min : cfg.presets().getFirst();

        // An addon may replace this menu; if it has handled it, stop here.
        if (addon != null && addon.buy(player, start, back)) {
            return;
        }

        final List<Component> body = List.of(
                messages.get("buy-balance", Messages.p("balance", b.format(b.balance(player)))),
                messages.get(
                        "buy-body",
                        Messages.p("price", b.format(cfg.pricePerBlock())),
                        Messages.p("available", blocks.available(player.getUniqueId()))));

        // Preset buttons; choosing one goes to confirm().
        final List<MenuService.Button> buttons = new ArrayList<>();
        // Presets are not filtered against max here, so whether a chosen amount is allowed is
        // decided later by problem().
        for (final long amount : cfg.presets()) {
            buttons.add(new MenuService.Button(
                    messages.get("buy-preset", Messages.p("amount", amount), Messages.p("price", b.format(cfg.price(amount)))),
                    pl -> confirm(pl, amount, back)));
        }
        // A Back button is added only when the caller gave somewhere to return to.
        if (back != null) {
            buttons.add(new MenuService.Button(messages.get("menu-back"), back));
        }

        // With no valid range left, show only the buttons; otherwise add a slider over the range.
        if (max < min) {
            menus.show(player, messages.get("buy-title"), body, buttons);
            return;
        }

        // The start value is clamped into the range, e.g. a first preset of 500 with max 400
        // starts the slider at 400.
        menus.showAmount(
                player,
                messages.get("buy-title"),
                body,
                new MenuService.Amount(
                        messages.get("buy-slider-label"), min, max, sliderStep(min, max), Math.clamp(start, min, max)),
                new MenuService.AmountButton(
                        messages.get("buy-slider-button"), (pl, amount) -> confirm(pl, amount, back)),
                buttons);
    }

    /**
     * Plug in the shop's visual override; the shop keeps working without one.
     *
     * @param addon the override, or {@code null} for the vanilla menu
     */
    public void setMenuAddon(@Nullable final MenuAddon addon) {
        // Replaces any earlier addon; openPresets() consults it each time the menu opens.
        this.addon = addon;
    }

    /** What the shop looks like for one player, for menus that draw it themselves. */
    public record BuyView(double balance, String balanceText, long available, String pricePerBlock, long min, long max,
            long maxBought) {}

    /** A snapshot of the shop for {@code player}, or {@code null} when the shop is unavailable. */
    @Nullable
    public BuyView view(final Player player) {
        // Returns null under the same conditions as available(); maxBought is passed unchanged,
        // where zero means no lifetime cap as in maxAmount().
        final Bank b = bank();
        if (b == null || !available()) {
            return null;
        }
        final BuySettings cfg = settings.get().buy();
        final double balance = b.balance(player);
        return new BuyView(
                balance,
                b.format(balance),
                blocks.available(player.getUniqueId()),
                b.format(cfg.pricePerBlock()),
                cfg.minAmount(),
                maxAmount(player, cfg),
                cfg.maxBought());
    }

    /** The configured price for {@code amount} blocks. */
    public double price(final long amount) {
        // Reads the current settings directly and works even when no bank is present.
        return settings.get().buy().price(amount);
    }

    /** Formats money through the bank, or as a plain number when there is none. */
    public String format(final double money) {
        final Bank b = bank();
        // Without a bank the text is Java's plain double form, such as 12.5.
        return b == null ? String.valueOf(money) : b.format(money);
    }

    /** The most {@code player} may buy in one go: the lesser of the per-purchase cap and what's left of their lifetime cap. */
    private long maxAmount(final Player player, final BuySettings cfg) {
        // E.g. maxPerPurchase 1000, maxBought 5000 and 4600 already bought gives min(1000, 400) =
        // 400; a maxBought of zero or less skips the lifetime cap.
        long max = cfg.maxPerPurchase();
        if (cfg.maxBought() > 0) {
            final PlayerData d = blocks.cached(player.getUniqueId());
            // Without cached data the whole lifetime cap counts as used, so max becomes at most
            // zero and openPresets() shows no slider.
            final long bought = d == null ? cfg.maxBought() : d.bought();
            max = Math.min(max, cfg.maxBought() - bought);
        }
        return max;
    }

    /** A slider step that's precise near the bottom and not tedious at the top. */
    private static long sliderStep(final long min, final long max) {
        final long range = max - min;
        // Thresholds are exclusive: a range of exactly 2000 steps by 1, min 100 to max 5000 (range
        // 4900) steps by 10, and anything above 20000 steps by 100.
        return range > 20_000 ? 100 : range > 2_000 ? 10 : 1;
    }

    /** The yes/no step. Catches the mistakes (wrong amount, can't afford) before any money moves. */
    private void confirm(final Player player, final long amount, @Nullable final Consumer<Player> back) {
        final Bank b = bank();
        // A non-null result means the player has already been told why; after a null result b is
        // known to be non-null.
        final String problem = problem(player, amount, b);
        if (problem != null) {
            // problem() has already told the player why.
            return;
        }

        final BuySettings cfg = settings.get().buy();
        final double price = cfg.price(amount);
        // The body shows the balance left after paying and the available blocks plus the amount
        // being bought.
        final double balance = b.balance(player);

        final List<Component> body = List.of(
                messages.get("buy-confirm", Messages.p("amount", amount), Messages.p("price", b.format(price))),
                messages.get("buy-balance", Messages.p("balance", b.format(balance))),
                messages.get(
                        "buy-after",
                        Messages.p("after", b.format(balance - price)),
                        Messages.p(
                                "blocks", blocks.available(player.getUniqueId()) + amount)));

        // Confirm calls buy(), which repeats every check; with no back target Cancel is a button
        // that does nothing.
        menus.show(
                player,
                messages.get("buy-title"),
                body,
                List.of(
                        new MenuService.Button(messages.get("buy-confirm-button"), pl -> buy(pl, amount)),
                        new MenuService.Button(
                                messages.get("menu-cancel"), back == null ? pl -> {} : back)));
    }

    /**
     * Why {@code amount} can't be bought right now, or {@code null} if it can. Tells the player
     * what's wrong.
     */
    private @Nullable String problem(final Player player, final long amount, @Nullable final Bank b) {
        final BuySettings cfg = settings.get().buy();
        // Checks run in a fixed order: availability, per-purchase range, player data, lifetime
        // cap, money; the first failure is the one reported.
        if (!cfg.enabled() || b == null) {
            messages.send(player, "buy-unavailable");
            return "unavailable";
        }
        // Only the per-purchase cap is checked here; the lifetime cap is checked below once player
        // data is known.
        if (amount < cfg.minAmount() || amount > cfg.maxPerPurchase()) {
            messages.send(
                    player,
                    "buy-range",
                    Messages.p("min", cfg.minAmount()),
                    Messages.p("max", cfg.maxPerPurchase()));
            return "range";
        }

        final PlayerData d = blocks.cached(player.getUniqueId());
        // Player data that isn't cached stops the purchase with the generic unavailable message
        // rather than loading it.
        if (d == null) {
            messages.send(player, "buy-unavailable");
            return "no data";
        }

        // E.g. cap 5000, 4800 bought, amount 300: 5100 exceeds 5000, so it is refused with 200
        // left; Math.max keeps "left" from going negative when bought already exceeds the cap.
        if (cfg.maxBought() > 0 && d.bought() + amount > cfg.maxBought()) {
            messages.send(
                    player,
                    "buy-cap",
                    Messages.p("max", cfg.maxBought()),
                    Messages.p("left", Math.max(0, cfg.maxBought() - d.bought())));
            return "cap";
        }

        final double price = cfg.price(amount);
        // A balance exactly equal to the price is enough; the balance is read again for the
        // message.
        if (b.balance(player) < price) {
            messages.send(
                    player,
                    "buy-poor",
                    Messages.p("price", b.format(price)),
                    Messages.p("balance", b.format(b.balance(player))));
            return "money";
        }
        // Callers only test for null; the returned labels are not shown to players.
        return null;
    }

    // ===============================================================
    // Completing the purchase
    // ===============================================================

    /**
     * Charges and credits {@code amount}, re-checking every precondition, since things may have
     * changed since the menu was shown.
     */
    public void buy(final Player player, final long amount) {
        final Bank b = bank();
        // Past this check b is non-null, enabled, and the amount fits every cap and the balance.
        if (problem(player, amount, b) != null) {
            return; // Already explained.
        }

        final double price = settings.get().buy().price(amount);
        // Withdrawing before crediting means a refused payment never leaves the player with free
        // blocks.
        if (!b.withdraw(player, price)) {
            // The provider refused; don't credit blocks that weren't paid for.
            messages.send(player, "buy-failed");
            return;
        }

        final UUID id = player.getUniqueId();
        // Credited as bought blocks, the same count that problem() and maxAmount() measure against
        // the lifetime cap.
        blocks.update(id, d -> d.addBought(amount));

        // Available blocks are read after the update, so the message shows the new total.
        messages.send(
                player,
                "buy-done",
                Messages.p("amount", amount),
                Messages.p("price", b.format(price)),
                Messages.p("available", blocks.available(id)));
        log.info(player.getName() + " bought " + amount + " claim blocks for " + b.format(price) + ".");
    }
}
