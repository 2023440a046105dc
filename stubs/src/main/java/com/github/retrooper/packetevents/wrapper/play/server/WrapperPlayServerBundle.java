/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBundle, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The bundle marker; one opens a bundle, the next one closes it. */
public final class WrapperPlayServerBundle extends PacketWrapper<WrapperPlayServerBundle> {

    /** A bundle marker. */
    public WrapperPlayServerBundle() {
    }
}
