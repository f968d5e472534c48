// Stand-in for org.bukkit.Material: the blocks and items the plugin and the plain world name.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material implements Keyed {
    AIR(false), STONE, DEEPSLATE, TUFF, GRANITE, DIORITE, ANDESITE, DIRT, GRASS_BLOCK, COBBLESTONE,
    WATER(false), LAVA(false), BUBBLE_COLUMN(false), LADDER(false), VINE(false), SCAFFOLDING(false),
    WEEPING_VINES(false), WEEPING_VINES_PLANT(false), TWISTING_VINES(false), TWISTING_VINES_PLANT(false),
    CAVE_VINES(false), CAVE_VINES_PLANT(false), COBWEB(false), POWDER_SNOW(false),
    ICE, PACKED_ICE, BLUE_ICE, FROSTED_ICE, SLIME_BLOCK, RED_BED,
    DIAMOND_ORE, GOLD_ORE, EMERALD_ORE, IRON_ORE, REDSTONE_ORE,
    DEEPSLATE_DIAMOND_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_EMERALD_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_REDSTONE_ORE,
    ANCIENT_DEBRIS, CHEST, TRAPPED_CHEST, BARREL, ENDER_CHEST, HOPPER, SPAWNER, SHULKER_BOX,
    TOTEM_OF_UNDYING(false), DIAMOND(false);

    private final boolean solid;

    Material() { this(true); }

    Material(boolean solid) { this.solid = solid; }

    public boolean isAir() { return this == AIR; }

    /** Solid blocks collide and stop ray traces; the rest are passable. */
    public boolean isSolid() { return solid; }

    public BlockData createBlockData() { return () -> this; }
}
