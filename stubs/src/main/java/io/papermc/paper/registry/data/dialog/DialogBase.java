/*
 * Stand-in for the outside API type io.papermc.paper.registry.data.dialog.DialogBase, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

/** The common part of every dialog: title, escape behaviour, body lines and inputs. */
public interface DialogBase {

    /** Starts a base with the given title. */
    static Builder builder(Component title) {
        return new Builder(title);
    }

    /** The dialog's title. */
    Component title();

    /** Whether escape closes the dialog. */
    boolean canCloseWithEscape();

    /** The body elements, top to bottom. */
    List<DialogBody> body();

    /** The inputs, top to bottom. */
    List<DialogInput> inputs();

    /** The built base. */
    record Data(Component title, boolean canCloseWithEscape, List<DialogBody> body, List<DialogInput> inputs)
            implements DialogBase { }

    /** Builds a {@link DialogBase}. */
    final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        /** Sets whether escape closes the dialog. */
        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        /** Sets the body elements. */
        public Builder body(List<? extends DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        /** Sets the inputs. */
        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        /** The base with the values set. */
        public DialogBase build() {
            return new Data(title, canCloseWithEscape, body, inputs);
        }
    }
}
