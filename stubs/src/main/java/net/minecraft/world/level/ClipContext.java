// Stand-in for net.minecraft.world.level.ClipContext: a ray between two points to clip against blocks.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    public enum Block { COLLIDER }

    public enum Fluid { NONE }

    final Vec3 from, to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, ServerPlayer entity) { this.from = from; this.to = to; }
}
