// Stand-in for org.bukkit.Tag: a named group of materials.
package org.bukkit;

public interface Tag<T extends Keyed> {
    Tag<Material> BEDS = m -> m.name().endsWith("_BED");

    boolean isTagged(T item);
}
