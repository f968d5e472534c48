// Stand-in for org.bukkit.FluidCollisionMode: fluids never stop the stand-in's ray traces.
package org.bukkit;

public enum FluidCollisionMode { NEVER }
