/*
 * Builds the metadata list for client-side block display entities. Each entry needs a field index,
 * and that index can differ between server builds. The indices sit in static fields that start at
 * built-in values; resolve may overwrite them once through reflection on the server's entity
 * classes. build then reads those fields for every segment. A static map caches block-state ids,
 * so each distinct BlockData is converted only once until clearCache.
 */
package com.valvilio.claimora.visual;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.util.Vector3f;

import io.github.retrooper.packetevents.util.SpigotConversionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;

/**
 * Builds the entity metadata a block display needs: glow, scale, brightness,
 * view range and block state. Field indices are read from the running server
 * when possible, with built-in defaults as the fallback.
 */
public final class DisplayMetadata {

    /**
     * The whole flags byte is sent, so glowing is the only flag set on the display.
     */
    private static final byte FLAG_GLOWING = 0x40;
    /** Sky + block light both at 15. */
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;
    /** View range of each display. */
    private static final float VIEW_RANGE = 2.0f;

    /**
     * Mutable defaults that resolve replaces; build always reads the current values.
     */
    private static int sharedFlagsIndex = 0;
    private static int scaleIndex = 12;
    private static int brightnessIndex = 16;
    private static int viewRangeIndex = 17;
    private static int glowColorIndex = 22;
    private static int blockStateIndex = 23;

    private DisplayMetadata() {}

    /**
     * Reads the display-entity field indices from the server once, at startup.
     * If they cannot be read, the built-in values stay in force.
     */
    public static void resolve(Logger log) {
        try {
            final Class<?> entity = Class.forName("net.minecraft.world.entity.Entity");
            final Class<?> display = Class.forName("net.minecraft.world.entity.Display");
            final Class<?> blockDisplay = Class.forName("net.minecraft.world.entity.Display$BlockDisplay");
            // A changed index is logged, then the server's value is used.
            final int f = id(entity, "DATA_SHARED_FLAGS_ID");
            final int s = id(display, "DATA_SCALE_ID");
            final int b = id(display, "DATA_BRIGHTNESS_OVERRIDE_ID");
            final int v = id(display, "DATA_VIEW_RANGE_ID");
            final int g = id(display, "DATA_GLOW_COLOR_OVERRIDE_ID");
            final int bs = id(blockDisplay, "DATA_BLOCK_STATE_ID");
            // A mismatch is only logged; the server's values are used either way.
            if (f != sharedFlagsIndex || s != scaleIndex || b != brightnessIndex
                    || v != viewRangeIndex || g != glowColorIndex || bs != blockStateIndex) {
                log.info("Display metadata indices differ from the built-in defaults; using the server's values.");
            }
            // Assigned only after all six reads succeed, so a failure on any field leaves every
            // default in place, not a mix.
            sharedFlagsIndex = f;
            scaleIndex = s;
            brightnessIndex = b;
            viewRangeIndex = v;
            glowColorIndex = g;
            blockStateIndex = bs;
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.warning("Could not read display metadata indices from the server ("
                    + e.getClass().getSimpleName() + "); using built-in defaults. "
                    + "If borders look wrong, report your server version.");
        }
    }

    private static int id(Class<?> owner, String fieldName) throws ReflectiveOperationException {
        // Each field holds an accessor object; its id() method gives the index. setAccessible is
        // needed because the fields are not public.
        final Field field = owner.getDeclaredField(fieldName);
        field.setAccessible(true);
        final Object accessor = field.get(null);
        final Method idMethod = accessor.getClass().getMethod("id");
        return (int) idMethod.invoke(accessor);
    }

    /**
     * Metadata for one box. The glow flag and glow colour are only sent when
     * glowing is on.
     */
    public static List<EntityData<?>> build(Segment seg, boolean glowing) {
        // Six is the largest list possible: two glow entries plus four that are always sent.
        final List<EntityData<?>> data = new ArrayList<>(6);
        if (glowing) {
            // With glowing off, neither the flags nor the glow colour is sent, so the entity keeps
            // the client's defaults for both.
            data.add(new EntityData<>(sharedFlagsIndex, EntityDataTypes.BYTE, FLAG_GLOWING));
            data.add(new EntityData<>(glowColorIndex, EntityDataTypes.INT, seg.style().glowColor()));
        }
        data.add(new EntityData<>(scaleIndex, EntityDataTypes.VECTOR3F,
                new Vector3f(seg.sx(), seg.sy(), seg.sz())));
        data.add(new EntityData<>(brightnessIndex, EntityDataTypes.INT, FULL_BRIGHT));
        data.add(new EntityData<>(viewRangeIndex, EntityDataTypes.FLOAT, VIEW_RANGE));
        data.add(new EntityData<>(blockStateIndex, EntityDataTypes.BLOCK_STATE, stateId(seg.style().block())));
        return data;
    }

    /** Global block state ids, cached per BlockData. */
    private static final Map<BlockData, Integer> STATE_IDS = new HashMap<>();

    private static int stateId(BlockData block) {
        // The PacketEvents conversion runs once per distinct BlockData.
        return STATE_IDS.computeIfAbsent(block,
                bd -> SpigotConversionUtil.fromBukkitBlockData(bd).getGlobalId());
    }

    /** Drops the block-state cache. */
    public static void clearCache() {
        STATE_IDS.clear();
    }
}
