/*
 * Stand-in runtime, written from the plugin's calls; not the real server. Prints a dialog as text lines
 * and presses one of its buttons: the press builds the custom-click event the client's click would send,
 * with the values of the dialog's inputs.
 */
package standin;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** Prints dialogs and presses their buttons. */
public final class Dialogs {

    private Dialogs() {}

    /**
     * The lines that show a dialog to a player: {@code [alice dialog] <title>}, the body lines, one line
     * per input ({@code   <key>: <label> [initial]}), then one line per button ({@code [0] <label>}).
     */
    public static List<String> render(String playerName, DialogLike dialog) {
        List<String> lines = new ArrayList<>();
        if (!(dialog instanceof Dialog d)) {
            lines.add("[" + playerName + " dialog] (a dialog of an unknown kind)");
            return lines;
        }
        lines.add("[" + playerName + " dialog] " + plain(d.base().title()));
        for (DialogBody body : d.base().body()) {
            if (body instanceof DialogBody.PlainMessage message) {
                lines.addAll(List.of(plain(message.contents()).split("\n", -1)));
            }
        }
        for (DialogInput input : d.base().inputs()) {
            String initial = switch (input) {
                case DialogInput.Text text -> text.initial();
                case DialogInput.NumberRange range -> number(range.initial());
                default -> "";
            };
            lines.add("  " + input.key() + ": " + plain(input.label()) + " [" + initial + "]");
        }
        List<ActionButton> buttons = d.type().buttons();
        for (int i = 0; i < buttons.size(); i++) {
            lines.add("[" + i + "] " + plain(buttons.get(i).label()));
        }
        return lines;
    }

    /**
     * The custom-click event that pressing button {@code button} sends, or null when that button has no
     * custom-click action (it only closes the dialog). The inputs' values come from {@code inputs} by key;
     * a missing one keeps its initial value. A text longer than the input's limit is cut to it, as the
     * client's field would; a number is taken as given (a client may send any number).
     *
     * @throws IllegalArgumentException when there is no such button, an input key is unknown, or a number
     *         input's value is not a number
     */
    public static @Nullable PlayerCustomClickEvent press(Player player, DialogLike dialog, int button,
                                                         Map<String, String> inputs) {
        if (!(dialog instanceof Dialog d)) {
            throw new IllegalArgumentException("this dialog has no buttons");
        }
        List<ActionButton> buttons = d.type().buttons();
        if (button < 0 || button >= buttons.size()) {
            throw new IllegalArgumentException("no button " + button + "; the dialog has " + buttons.size());
        }
        Map<String, Object> values = new HashMap<>();
        for (DialogInput input : d.base().inputs()) {
            String given = inputs.get(input.key());
            switch (input) {
                case DialogInput.Text text -> {
                    String value = given == null ? text.initial() : given;
                    values.put(text.key(), value.length() > text.maxLength()
                            ? value.substring(0, text.maxLength()) : value);
                }
                case DialogInput.NumberRange range -> {
                    float value = range.initial();
                    if (given != null) {
                        try {
                            value = Float.parseFloat(given);
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException(input.key() + " needs a number, not " + given);
                        }
                    }
                    values.put(range.key(), value);
                }
                default -> { }
            }
        }
        for (String key : inputs.keySet()) {
            if (!values.containsKey(key)) {
                throw new IllegalArgumentException("the dialog has no input " + key);
            }
        }
        if (!(buttons.get(button).action() instanceof DialogAction.CustomClickAction click)) {
            return null;
        }
        return new PlayerCustomClickEvent(click.id(), new Response(Map.copyOf(values)), new Connection(player));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A float without a needless ".0". */
    private static String number(float value) {
        return value == Math.rint(value) && !Float.isInfinite(value)
                ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** The input values sent with a click. */
    private record Response(Map<String, Object> values) implements DialogResponseView {
        @Override
        public @Nullable String getText(String key) {
            return values.get(key) instanceof String s ? s : null;
        }

        @Override
        public @Nullable Float getFloat(String key) {
            return values.get(key) instanceof Float f ? f : null;
        }
    }

    /** The game connection of the player who pressed. */
    private record Connection(Player player) implements PlayerGameConnection {
        @Override
        public Player getPlayer() {
            return player;
        }
    }
}
