package com.valvilio.claimora.visual;

import org.bukkit.block.data.BlockData;

/** Look of a segment: the block it shows and its RGB glow colour. */
public record Style(BlockData block, int glowColor) {}
