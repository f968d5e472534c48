// Stand-in for org.bukkit.entity.LivingEntity: an entity with health and potion effects that run out.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final Map<PotionEffectType, Integer> ticksLeft = new HashMap<>();
    public double health = 20;

    public LivingEntity(Location at) { super(at); }

    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        ticksLeft.put(effect.getType(), effect.getDuration());
    }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    /**
     * The duration stays the one given; Bukkit reports the ticks remaining.
     */
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    @Override
    public void tick() {
        super.tick();
        ticksLeft.replaceAll((t, n) -> n - 1);
        ticksLeft.entrySet().removeIf(e -> e.getValue() <= 0 && effects.remove(e.getKey()) != null);
    }
}
