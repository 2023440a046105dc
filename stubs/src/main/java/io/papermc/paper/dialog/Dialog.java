/*
 * Stand-in for the outside API type io.papermc.paper.dialog.Dialog, written from the plugin's calls; not the real library.
 * A dialog is kept as plain data (its base and its type) so the stand-in can print it and press its buttons.
 */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

/** A dialog that can be shown to a player. */
public interface Dialog extends DialogLike {

    /**
     * Builds a dialog: the consumer takes a factory, asks it for an empty builder and sets the base
     * and the type on it.
     */
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.BuilderImpl builder = new DialogRegistryEntry.BuilderImpl();
        value.accept(() -> builder);
        return new Data(Objects.requireNonNull(builder.base, "dialog base not set"),
                Objects.requireNonNull(builder.type, "dialog type not set"));
    }

    /** The title, body and inputs of this dialog. */
    DialogBase base();

    /** The kind of dialog, which holds its buttons. */
    DialogType type();

    /** The dialog as built by {@link #create}. */
    record Data(DialogBase base, DialogType type) implements Dialog { }
}
