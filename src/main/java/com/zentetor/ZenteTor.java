package com.zentetor;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: registers the listeners, starts the movement/prediction checks, the fake
 * ore painter and the performance monitor, and wires up the {@code zentetor} command.
 */
public final class ZenteTor extends JavaPlugin {

    private static ZenteTor instance;

    public static ZenteTor get() { return instance; }

    @Override
    public void onEnable() {
        // Set first so that components started below can already use get().
        instance = this;
        Punishments.init(this);

        getServer().getPluginManager().registerEvents(new CombatListener(), this);
        getServer().getPluginManager().registerEvents(new BuildListener(), this);
        getServer().getPluginManager().registerEvents(new StateListener(), this);

        MovementChecks.start(this);
        PredictionEngine.start(this);

        FakeOrePainter.start(this);

        PerformanceMonitor.start(this);

        // getCommand returns null when the command is not declared in plugin.yml.
        if (getCommand("zentetor") != null) {
            getCommand("zentetor").setExecutor(new MythicalCommand());
        }

        getLogger().info("Mythical AC enabled — movement/combat/build checks armed, X-ray cloaking active.");
    }

    @Override
    public void onDisable() {
        // Revert painted fake blocks before shutting down.
        FakeOrePainter.revertAll();
        getLogger().info("Mythical AC disabled.");
    }
}
