// Stand-in for org.bukkit.Keyed: the marker for types that tags hold.
package org.bukkit;

public interface Keyed {}
