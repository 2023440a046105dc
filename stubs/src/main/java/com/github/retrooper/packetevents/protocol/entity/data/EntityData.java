/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.protocol.entity.data.EntityData, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.protocol.entity.data;

/**
 * One data field of an entity: its index, type and value.
 *
 * @param <T> the value's type
 */
public final class EntityData<T> {

    private final int index;
    private final EntityDataType<T> type;
    private final T value;

    /** The field at this index with this type and value. */
    public EntityData(int index, EntityDataType<T> type, T value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }
}
