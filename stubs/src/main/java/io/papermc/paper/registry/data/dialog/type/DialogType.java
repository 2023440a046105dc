/*
 * Stand-in for the outside API type io.papermc.paper.registry.data.dialog.type.DialogType, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

/** The kind of a dialog; it holds the dialog's buttons. */
public interface DialogType {

    /** A dialog with a list of buttons. */
    static MultiActionBuilder multiAction(List<ActionButton> actions) {
        return new MultiActionBuilder(actions);
    }

    /** A dialog with a yes and a no button. */
    static Confirmation confirmation(ActionButton yesButton, ActionButton noButton) {
        return new Confirmation(yesButton, noButton);
    }

    /** The buttons in the order shown. */
    List<ActionButton> buttons();

    /** A dialog with a list of buttons. */
    record MultiAction(List<ActionButton> actions) implements DialogType {
        @Override
        public List<ActionButton> buttons() {
            return actions;
        }
    }

    /** A dialog with a yes and a no button. */
    record Confirmation(ActionButton yesButton, ActionButton noButton) implements DialogType {
        @Override
        public List<ActionButton> buttons() {
            return List.of(yesButton, noButton);
        }
    }

    /** Builds a {@link MultiAction}. */
    final class MultiActionBuilder {
        private final List<ActionButton> actions;

        private MultiActionBuilder(List<ActionButton> actions) {
            this.actions = List.copyOf(actions);
        }

        /** The multi-action type. */
        public MultiAction build() {
            return new MultiAction(actions);
        }
    }
}
