// Stand-in for org.bukkit.event.entity.EntityDamageEvent: an entity is about to take damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    public enum DamageCause { ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, ENTITY_EXPLOSION, BLOCK_EXPLOSION }

    private final DamageCause cause;

    public EntityDamageEvent(Entity entity, DamageCause cause) { super(entity); this.cause = cause; }

    public DamageCause getCause() { return cause; }
}
