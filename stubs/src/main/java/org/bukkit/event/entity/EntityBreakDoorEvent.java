/*
 * Stand-in for the outside API type org.bukkit.event.entity.EntityBreakDoorEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;

/**
 * A mob breaks a door. It shares the handler list of {@link EntityChangeBlockEvent}, so
 * change-block listeners receive it too.
 */
public class EntityBreakDoorEvent extends EntityChangeBlockEvent {

    public EntityBreakDoorEvent(LivingEntity entity, Block door) {
        super(entity, door);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }
}
