/*
 * Stand-in for the outside API type io.papermc.paper.registry.data.dialog.ActionButton, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

import org.jetbrains.annotations.Nullable;

/** A dialog button: label, optional tooltip, width and optional action. */
public interface ActionButton {

    /** A button; a null action makes a button that only closes the dialog. */
    static ActionButton create(Component label, @Nullable Component tooltip, int width, @Nullable DialogAction action) {
        return new Data(label, tooltip, width, action);
    }

    /** The label shown on the button. */
    Component label();

    /** The tooltip, or null. */
    @Nullable Component tooltip();

    /** The width in pixels. */
    int width();

    /** What pressing does, or null for nothing but closing. */
    @Nullable DialogAction action();

    /** The built button. */
    record Data(Component label, @Nullable Component tooltip, int width, @Nullable DialogAction action)
            implements ActionButton { }
}
