/*
 * Stand-in for the outside API type org.bukkit.event.entity.AreaEffectCloudApplyEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A lingering cloud applies its effects to the entities inside it. */
public class AreaEffectCloudApplyEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final List<LivingEntity> affected;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public AreaEffectCloudApplyEvent(AreaEffectCloud cloud, List<LivingEntity> affected) {
        super(cloud);
        this.affected = new ArrayList<>(affected);
    }

    @Override
    public AreaEffectCloud getEntity() {
        return (AreaEffectCloud) entity;
    }

    /** The entities the cloud applies to; listeners may remove some. */
    public List<LivingEntity> getAffectedEntities() {
        return affected;
    }
}
