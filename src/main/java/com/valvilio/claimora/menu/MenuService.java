/*
 * Renders Paper dialogs from a title, body lines and buttons, and routes their clicks back to Java
 * callbacks. show, showAmount and showPaged build the dialog and tag button i with the
 * custom-click key claimora:menu_i. They store the handlers in a per-player Menu that replaces any
 * earlier one, so only the latest dialog's actions are kept. onClick parses the index and any
 * slider value and hands them to run on the main thread. run removes the Menu before dispatching,
 * so each dialog serves at most one click. sweep and forget drop stale entries from the same open
 * map.
 */
package com.valvilio.claimora.menu;

import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.util.BedrockColors;
import com.valvilio.claimora.visual.BedrockDetector;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.ObjLongConsumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * The generic dialog-menu engine. It is stateless about *what* the menu does: callers pass a title, the
 * body lines, and a list of labeled buttons, each with a click action.
 *
 * <h2>How a click routes</h2>
 * Every button carries a fixed custom-click id (`claimora:menu_0` ... `menu_N`) for its index, and this
 * service keeps the live index-to-action map per player, consuming it on click. One dispatcher then serves
 * every menu the plugin opens.
 */
public final class MenuService implements Listener {

    /**
     * Every button key's value starts with this prefix. onClick ignores keys without it and parses
     * the remainder as the button index.
     */
    private static final String KEY_PREFIX = "menu_";

    // How long an open dialog's action map stays valid.
    private static final long TTL_MS = 5 * 60 * 1000L;

    /** Buttons shown per page by [showPaged]. */
    public static final int PAGE_SIZE = 36;

    /**
     * showAmount registers the slider input under this key, and onClick reads the submitted float
     * back by the same key.
     */
    private static final String AMOUNT_KEY = "amount";

    private final Plugin plugin;
    private final Messages messages;

    /** A labeled button and its click action. */
    public record Button(Component label, Consumer<Player> action) { }

    /** The amount slider placed above the button row, with its bounds, step and initial value. */
    public record Amount(Component label, long min, long max, long step, long initial) { }

    /** The button that confirms the amount slider, receiving the clamped value. */
    public record AmountButton(Component label, ObjLongConsumer<Player> action) { }

    /** Pending button actions of one open dialog, with the optional amount slider's action and bounds. */
    private record Menu(List<Consumer<Player>> actions, long expiresAt,
                        int amountIndex, @Nullable ObjLongConsumer<Player> amountAction,
                        long amountMin, long amountMax) {
        /**
         * A plain menu has no slider. amountIndex -1 never equals an index that passes run's
         * bounds check, so the amount branch is never taken.
         */
        Menu(List<Consumer<Player>> actions, long expiresAt) {
            this(actions, expiresAt, -1, null, 0, 0);
        }
        @Nullable
        public ObjLongConsumer<Player> amountAction() { return amountAction; }
    }

    /** Reopens a paged menu for [MenuService.showPaged]. */
    @FunctionalInterface
    public interface IntConsumerWithPlayer {
        /** Open the given zero-based page for the player. */
        void open(Player player, int page);
    }

    /**
     * Holds one pending menu per player UUID. Each show call overwrites the entry, and run, forget
     * and sweep remove it.
     */
    private final Map<UUID, Menu> open = new HashMap<>();
    /**
     * Decides per viewer whether every title, body line and label is passed through
     * BedrockColors.darken.
     */
    private final BedrockDetector bedrock;

    public MenuService(Plugin plugin, Messages messages, BedrockDetector bedrock) {
        this.plugin = plugin;
        this.messages = messages;
        this.bedrock = bedrock;
    }

    /**
     * Show a dialog menu to the player. Clicking a button fires its action. When the viewer is on Bedrock
     * the whole dialog is rendered with darkened colors.
     */
    public void show(Player player, Component title, List<Component> body, List<Button> buttons) {
        final boolean darken = bedrock.isBedrock(player.getUniqueId());
        // The same flag darkens each button label below, so the whole dialog is darkened or none
        // of it is.
        if (darken) {
            title = BedrockColors.darken(title);
            body = BedrockColors.darken(body);
        }

        List<DialogBody> bodies = new ArrayList<>();
        for (Component line : body) {
            bodies.add(DialogBody.plainMessage(line));
        }

        List<ActionButton> actions = new ArrayList<>();
        List<Consumer<Player>> handlers = new ArrayList<>();
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            // Button i sends claimora:menu_i, which run turns back into handlers.get(i), so both
            // lists must stay in the same order. The value 200 is the button width.
            actions.add(ActionButton.create(
                    darken ? BedrockColors.darken(b.label()) : b.label(), null, 200,
                    DialogAction.customClick(Key.key("claimora", KEY_PREFIX + i), null)));
            handlers.add(b.action());
        }
        // A dialog must render at least one action; if the caller gave none, offer a bare close button.
        if (actions.isEmpty()) {
            // This close button has no action and so sends no custom click. The empty handler list
            // stored below stays until sweep, forget or the next show removes it.
            Component close = messages.get("menu-close");
            actions.add(ActionButton.create(darken ? BedrockColors.darken(close) : close, null, 200, null));
        }

        // The menu is stored before the dialog is shown, with an immutable copy of the handlers
        // and a deadline TTL_MS (five minutes) from now. run drops any click that arrives after
        // that deadline.
        open.put(player.getUniqueId(), new Menu(List.copyOf(handlers), System.currentTimeMillis() + TTL_MS));
        // title was reassigned above, so the lambda cannot capture it; this effectively final copy
        // is used instead.
        Component finalTitle = title;
        Dialog dialog = Dialog.create(b -> b.empty()
                .base(DialogBase.builder(finalTitle)
                        .canCloseWithEscape(true)
                        .body(bodies)
                        .build())
                .type(DialogType.multiAction(actions).build()));
        player.showDialog(dialog);
    }

    /**
     * Show a menu with an amount slider above its buttons. The confirm button receives the chosen value,
     * clamped server-side so a tampered client cannot exceed the bounds.
     */
    public void showAmount(Player player, Component title, List<Component> body, Amount amount,
                           AmountButton confirm, List<Button> others) {
        // Uses the same Bedrock darkening and body building as show.
        final boolean darken = bedrock.isBedrock(player.getUniqueId());
        if (darken) {
            title = BedrockColors.darken(title);
            body = BedrockColors.darken(body);
        }

        List<DialogBody> bodies = new ArrayList<>();
        for (Component line : body) {
            bodies.add(DialogBody.plainMessage(line));
        }

        List<ActionButton> actions = new ArrayList<>();
        List<Consumer<Player>> handlers = new ArrayList<>();

        // Index 0 is the confirm button, carrying the amount action.
        Component confirmLabel = darken ? BedrockColors.darken(confirm.label()) : confirm.label();
        // The confirm button always takes key menu_0, and the other buttons shift to menu_1
        // onward.
        actions.add(ActionButton.create(confirmLabel, null, 200,
                DialogAction.customClick(Key.key("claimora", KEY_PREFIX + 0), null)));
        // This no-op placeholder keeps index 0 inside the handler list so it passes run's bounds
        // check. run routes index 0 to the amount action before the placeholder could ever be
        // called.
        handlers.add(pl -> { /* amount action handled via the amount index in run() */ });

        // Other buttons are stored after the placeholder, so others.get(i) sits at handler index i
        // + 1.
        for (int i = 0; i < others.size(); i++) {
            Button b = others.get(i);
            actions.add(ActionButton.create(darken ? BedrockColors.darken(b.label()) : b.label(), null, 200,
                    DialogAction.customClick(Key.key("claimora", KEY_PREFIX + (i + 1)), null)));
            handlers.add(b.action());
        }

        // amountIndex 0 ties the confirm button to the slider action. min and max are kept so run
        // can clamp the submitted value.
        open.put(player.getUniqueId(), new Menu(List.copyOf(handlers), System.currentTimeMillis() + TTL_MS,
                0, confirm.action(), amount.min(), amount.max()));

        Component label = darken ? BedrockColors.darken(amount.label()) : amount.label();
        // The shown range's upper end is at least min + 1 and the step is at least 1, so the
        // slider never collapses. For example, min 5 and max 5 display 5 to 6, but run clamps a
        // submitted 6 back to 5. Math.clamp throws when min exceeds max, so callers must keep min
        // ≤ max.
        DialogInput input = DialogInput.numberRange(AMOUNT_KEY, label,
                        (float) amount.min(), (float) Math.max(amount.min() + 1, amount.max()))
                .step((float) Math.max(1L, amount.step()))
                .initial((float) Math.clamp(amount.initial(), amount.min(), amount.max()))
                .width(200)
                .build();

        Component finalTitle = title;
        Dialog dialog = Dialog.create(b -> b.empty()
                .base(DialogBase.builder(finalTitle)
                        .canCloseWithEscape(true)
                        .body(bodies)
                        .inputs(List.of(input))
                        .build())
                .type(DialogType.multiAction(actions).build()));
        player.showDialog(dialog);
    }

    /**
     * Show a menu of [items] one page at a time, with Previous/Next buttons that reopen the menu at the
     * neighbouring page.
     */
    public void showPaged(Player player, Component title, List<Component> body, List<Button> items,
                          int page, IntConsumerWithPlayer reopen, List<Button> extra) {
        // Ceiling division with at least one page. For example, 80 items give (80 + 35) / 36 = 3
        // pages, and an empty list gives 1.
        int pages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // An out-of-range page is pulled to the nearest valid one. Page 5 of 3 shows index 2, and
        // a negative page shows index 0.
        int current = Math.clamp(page, 0, pages - 1);

        // For page index 2 of 80 items, the slice is items 72 to 79. It is copied so navigation
        // and extra buttons can be appended without touching items.
        List<Button> buttons = new ArrayList<>(
                items.subList(current * PAGE_SIZE, Math.min(items.size(), (current + 1) * PAGE_SIZE)));
        List<Component> lines = new ArrayList<>(body);
        if (pages > 1) {
            // The page indicator appears only when there is more than one page, and it is shown
            // one-based.
            lines.add(messages.get("menu-page", Messages.p("page", current + 1), Messages.p("pages", pages)));
            if (current > 0) {
                // Navigation uses the clamped current page rather than the requested one, so
                // Previous after a clamp still lands on the real neighbour.
                buttons.add(new Button(messages.get("menu-previous"), pl -> reopen.open(pl, current - 1)));
            }
            if (current < pages - 1) {
                buttons.add(new Button(messages.get("menu-next"), pl -> reopen.open(pl, current + 1)));
            }
        }
        // Extra buttons follow navigation on every page, so a page can hold more than PAGE_SIZE
        // buttons.
        buttons.addAll(extra);
        show(player, title, lines, buttons);
    }

    /**
     * Route a menu click from a player's game connection to the action stored for the button's index.
     * To reopen a menu, call [show] again (which installs a fresh map).
     */
    @EventHandler
    public void onClick(PlayerCustomClickEvent event) {
        Key id = event.getIdentifier();
        // Clicks with another namespace or a key without the prefix are left for other listeners.
        if (!"claimora".equals(id.namespace()) || !id.value().startsWith(KEY_PREFIX)) return;
        // Only clicks from in-game connections are handled, because the player's UUID comes from
        // that connection.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection)) return;

        int index;
        try {
            // A non-numeric suffix is ignored here. A negative number parses but is rejected by
            // run's bounds check.
            index = Integer.parseInt(id.value().substring(KEY_PREFIX.length()));
        } catch (NumberFormatException e) {
            return;
        }

        UUID playerId = connection.getPlayer().getUniqueId();
        // Read the slider before any scheduling.
        DialogResponseView view = event.getDialogResponseView();
        // raw is null when the click carried no response view or no amount input.
        Float raw = view == null ? null : view.getFloat(AMOUNT_KEY);
        // Hop to the main thread before touching the world or chat.
        if (Bukkit.isPrimaryThread()) {
            run(playerId, index, raw);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> run(playerId, index, raw));
        }
    }

    private void run(UUID playerId, int index, @Nullable Float raw) {
        // The menu is removed before any check. An expired, out-of-range or offline click
        // therefore still consumes it, and a second click on the same dialog does nothing.
        Menu menu = open.remove(playerId);
        Player player = Bukkit.getPlayer(playerId);
        if (menu == null || player == null || menu.expiresAt() < System.currentTimeMillis()) return;
        if (index < 0 || index >= menu.actions().size()) return;

        // The amount button carries the slider's action; clamp the value to the range.
        if (index == menu.amountIndex() && menu.amountAction() != null) {
            // A missing or NaN slider value drops the click, and the menu is already gone.
            if (raw == null || raw.isNaN()) return;
            // The value is rounded to the nearest whole number, then clamped. With bounds 1 to 5,
            // 7.6 becomes 8 and then 5.
            long amt = Math.clamp(Math.round(raw), menu.amountMin(), menu.amountMax());
            menu.amountAction().accept(player, amt);
            return;
        }
        menu.actions().get(index).accept(player);
    }

    /** Forget a player's pending menu. */
    public void forget(UUID player) {
        open.remove(player);
    }

    /** Drop menus of players no longer online or whose dialog timed out. */
    public void sweep(Set<UUID> online) {
        long now = System.currentTimeMillis();
        // An entry is kept only if its player is in online and its deadline has not passed.
        open.entrySet().removeIf(e -> !online.contains(e.getKey()) || e.getValue().expiresAt() < now);
    }

    /** Number of pending menus right now. */
    public int openCount() {
        return open.size();
    }

}
