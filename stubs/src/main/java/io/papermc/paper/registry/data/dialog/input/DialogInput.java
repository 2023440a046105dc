/*
 * Stand-in for the outside API type io.papermc.paper.registry.data.dialog.input.DialogInput, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

import org.jetbrains.annotations.Nullable;

/** An input of a dialog; its value is sent under its key when a button is pressed. */
public interface DialogInput {

    /** A single-line text field. */
    static TextBuilder text(String key, Component label) {
        return new TextBuilder(key, label);
    }

    /** A slider from start to end. */
    static NumberRangeBuilder numberRange(String key, Component label, float start, float end) {
        return new NumberRangeBuilder(key, label, start, end);
    }

    /** The key the value is sent under. */
    String key();

    /** The label shown beside the input. */
    Component label();

    /** A text field with its initial text and the longest text the client lets in. */
    record Text(String key, Component label, String initial, int maxLength, int width) implements DialogInput { }

    /** A slider; a null step means any value, the initial value defaults to the middle. */
    record NumberRange(String key, Component label, float start, float end, @Nullable Float step,
                       float initial, int width) implements DialogInput { }

    /** Builds a {@link Text}. */
    final class TextBuilder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;
        private int width = 200;

        private TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        /** Sets the text shown at first. */
        public TextBuilder initial(String initial) {
            this.initial = initial;
            return this;
        }

        /** Sets the longest text the client accepts. */
        public TextBuilder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        /** The text input. */
        public Text build() {
            return new Text(key, label, initial, maxLength, width);
        }
    }

    /** Builds a {@link NumberRange}. */
    final class NumberRangeBuilder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private @Nullable Float step;
        private @Nullable Float initial;
        private int width = 200;

        private NumberRangeBuilder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        /** Sets the slider's step. */
        public NumberRangeBuilder step(@Nullable Float step) {
            this.step = step;
            return this;
        }

        /** Sets the value shown at first. */
        public NumberRangeBuilder initial(@Nullable Float initial) {
            this.initial = initial;
            return this;
        }

        /** Sets the width in pixels. */
        public NumberRangeBuilder width(int width) {
            this.width = width;
            return this;
        }

        /** The slider input. */
        public NumberRange build() {
            return new NumberRange(key, label, start, end, step,
                    initial != null ? initial : (start + end) / 2f, width);
        }
    }
}
