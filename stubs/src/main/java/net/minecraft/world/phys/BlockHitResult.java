// Stand-in for net.minecraft.world.phys.BlockHitResult: a clip's result against blocks.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    public BlockHitResult(Type type, Vec3 location) { super(type, location); }
}
