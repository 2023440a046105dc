/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.protocol.entity.data.EntityDataType, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.protocol.entity.data;

/**
 * The type of an entity data field.
 *
 * @param <T> the value's type
 */
public final class EntityDataType<T> {

    private final String name;

    EntityDataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
