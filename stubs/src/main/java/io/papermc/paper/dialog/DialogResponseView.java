/*
 * Stand-in for the outside API type io.papermc.paper.dialog.DialogResponseView, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.dialog;

import org.jetbrains.annotations.Nullable;

/** The input values a dialog sent with a click. */
public interface DialogResponseView {

    /** The text of the text input with this key, or null if there is none. */
    @Nullable String getText(String key);

    /** The value of the number input with this key, or null if there is none. */
    @Nullable Float getFloat(String key);
}
