// Stand-in for the ProtocolLib plugin: while enabled it provides the protocol manager, which the
// stand-in server hands each client move to.
package com.comphenix.protocol;

import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolLib extends JavaPlugin {
    @Override
    public void onEnable() { ProtocolLibrary.manager = new ProtocolManager(); }

    @Override
    public void onDisable() { ProtocolLibrary.manager = null; }
}
