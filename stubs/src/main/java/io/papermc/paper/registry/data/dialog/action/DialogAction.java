/*
 * Stand-in for the outside API type io.papermc.paper.registry.data.dialog.action.DialogAction, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

import org.jetbrains.annotations.Nullable;

/** What a dialog button does when pressed. */
public interface DialogAction {

    /** Sends a custom click with this key (and the dialog's input values) to the server. */
    static CustomClickAction customClick(Key id, @Nullable BinaryTagHolder additions) {
        return new CustomClickAction(id, additions);
    }

    /** A custom-click action: the key sent and optional extra data. */
    record CustomClickAction(Key id, @Nullable BinaryTagHolder additions) implements DialogAction { }
}
