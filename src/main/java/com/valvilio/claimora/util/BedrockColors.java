/*
 * Rewrites Adventure text components for Bedrock clients by walking each component tree and
 * replacing any colour whose perceived luminance is above 0.5 with a scaled-down copy. Hue ratios
 * are kept because all three channels scale by the same factor. Children are rebuilt depth-first,
 * and components without a colour keep inheriting from their parent.
 */
package com.valvilio.claimora.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

/**
 * Keeps message colours readable on Bedrock.
 *
 * <p>Light colours are scaled down to a lower luminance and everything else is
 * left untouched.
 */
public final class BedrockColors {

    /** Anything at or below this perceived luminance (0-1) is already fine and kept. */
    private static final double LIGHT = 0.5;
    /** The luminance light colours are scaled down to. */
    private static final double TARGET = 0.32;

    private BedrockColors() {}

    /** The same component with its light colours darkened, recursively. */
    public static Component darken(Component component) {
        // Components are immutable, so each color or children call yields a new component and the
        // input is left as it was.
        Component out = component;
        final TextColor color = component.color();
        if (color != null) {
            out = out.color(darker(color));
        }
        final List<Component> children = component.children();
        if (!children.isEmpty()) {
            final List<Component> mapped = new ArrayList<>(children.size());
            for (Component child : children) {
                mapped.add(darken(child));
            }
            out = out.children(mapped);
        }
        return out;
    }

    /** Every component in a list darkened. */
    public static List<Component> darken(List<Component> components) {
        final List<Component> out = new ArrayList<>(components.size());
        for (Component c : components) {
            out.add(darken(c));
        }
        return out;
    }

    /** Colours brighter than LIGHT are scaled to TARGET luminance; darker ones are unchanged. */
    private static TextColor darker(TextColor c) {
        // Weighted luma on a 0-1 scale. White gives 1.0, and yellow (255,255,85) gives about
        // 0.924.
        final double brightness = (0.299 * c.red() + 0.587 * c.green() + 0.114 * c.blue()) / 255.0;
        if (brightness <= LIGHT) {
            return c;
        }
        // White: f = 0.32 gives (81,81,81). Yellow: f ≈ 0.346 gives (88,88,29). The int casts
        // truncate, so results land at or just below TARGET.
        final double f = TARGET / brightness;
        return TextColor.color((int) (c.red() * f), (int) (c.green() * f), (int) (c.blue() * f));
    }
}
