// Stand-in for org.bukkit.event.entity.ProjectileHitEvent: a projectile hit something.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class ProjectileHitEvent extends EntityEvent {
    public ProjectileHitEvent(Entity projectile) { super(projectile); }
}
