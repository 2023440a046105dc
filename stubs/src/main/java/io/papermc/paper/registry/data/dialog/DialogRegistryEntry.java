/*
 * Stand-in for the outside API type io.papermc.paper.registry.data.dialog.DialogRegistryEntry, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

import org.jetbrains.annotations.Nullable;

/** The parts a dialog is made of. */
public interface DialogRegistryEntry {

    /** Collects the base and the type of a dialog. */
    interface Builder {

        /** Sets the title, body and inputs. */
        Builder base(DialogBase base);

        /** Sets the dialog type (its buttons). */
        Builder type(DialogType type);
    }

    /** The plain builder used by {@code Dialog.create}; read back there. */
    final class BuilderImpl implements Builder {
        /** The base set so far, or null. */
        public @Nullable DialogBase base;
        /** The type set so far, or null. */
        public @Nullable DialogType type;

        @Override
        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        @Override
        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
