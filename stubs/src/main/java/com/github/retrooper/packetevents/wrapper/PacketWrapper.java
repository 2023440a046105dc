/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.wrapper.PacketWrapper, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.wrapper;

/**
 * A packet as an object.
 *
 * @param <T> the packet's own type
 */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
}
