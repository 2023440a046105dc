package com.valvilio.claimora.visual;

/** One box of the border: where it sits, how it is scaled, and its style. */
public record Segment(double x, double y, double z, float sx, float sy, float sz, Style style) {}
