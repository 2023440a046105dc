/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.protocol.entity.data;

import com.github.retrooper.packetevents.util.Vector3f;

/** The entity data field types used. */
public final class EntityDataTypes {

    private EntityDataTypes() {}

    /** A byte (e.g. the shared flags). */
    public static final EntityDataType<Byte> BYTE = new EntityDataType<>("byte");
    /** An int. */
    public static final EntityDataType<Integer> INT = new EntityDataType<>("int");
    /** A float. */
    public static final EntityDataType<Float> FLOAT = new EntityDataType<>("float");
    /** Three floats. */
    public static final EntityDataType<Vector3f> VECTOR3F = new EntityDataType<>("vector3f");
    /** A global block state id. */
    public static final EntityDataType<Integer> BLOCK_STATE = new EntityDataType<>("block_state");
}
