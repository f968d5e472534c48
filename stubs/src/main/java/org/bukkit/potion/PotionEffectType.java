// Stand-in for org.bukkit.potion.PotionEffectType: the effects the checks read.
package org.bukkit.potion;

public enum PotionEffectType { SPEED, JUMP_BOOST, LEVITATION, SLOW_FALLING }
