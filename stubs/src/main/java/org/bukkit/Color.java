/*
 * Stand-in for the outside API type org.bukkit.Color, written from the plugin's calls; not the real library.
 */
package org.bukkit;

/** An RGB colour. */
public final class Color {

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    /** A colour from 0xRRGGBB; bits above 24 are not allowed. */
    public static Color fromRGB(int rgb) {
        if ((rgb >>> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }

    /** A colour from its parts, each 0..255. */
    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) >>> 8 != 0) throw new IllegalArgumentException("Colour part out of range");
        return new Color(red << 16 | green << 8 | blue);
    }

    public int getRed() { return rgb >> 16 & 0xFF; }

    public int getGreen() { return rgb >> 8 & 0xFF; }

    public int getBlue() { return rgb & 0xFF; }

    /** 0xRRGGBB. */
    public int asRGB() { return rgb; }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }

    @Override
    public int hashCode() { return rgb; }

    @Override
    public String toString() { return String.format("Color[#%06x]", rgb); }
}
