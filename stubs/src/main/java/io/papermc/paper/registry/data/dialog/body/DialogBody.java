/*
 * Stand-in for the outside API type io.papermc.paper.registry.data.dialog.body.DialogBody, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/** One element of a dialog's body. */
public interface DialogBody {

    /** A body element showing a text. */
    static PlainMessage plainMessage(Component contents) {
        return new PlainMessage(contents);
    }

    /** A text shown in the body. */
    record PlainMessage(Component contents) implements DialogBody { }
}
