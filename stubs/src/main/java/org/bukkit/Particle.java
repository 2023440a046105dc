/*
 * Stand-in for the outside API type org.bukkit.Particle, written from the plugin's calls; not the real library.
 */
package org.bukkit;

/** Particle kinds. */
public enum Particle {
    /** Coloured dust; takes {@link DustOptions}. */
    DUST;

    /** Colour and size of a dust particle. */
    public static class DustOptions {

        private final Color color;
        private final float size;

        /** Dust of this colour and size. */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }

        public float getSize() { return size; }
    }
}
