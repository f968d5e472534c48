package com.zentetor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/** Per-player kick ladder persisted to kicks.yml (count as offense #N). */
public final class Punishments {
    private Punishments() {}

    private static File file;
    private static YamlConfiguration yaml;

    public static void init(ZenteTor plugin) {
        plugin.getDataFolder().mkdirs();
        file = new File(plugin.getDataFolder(), "kicks.yml");
        yaml = YamlConfiguration.loadConfiguration(file);
    }

    /** Increment and persist for this player. Returns the new offense count (1,2,3...). */
    public static synchronized int addKick(UUID u) {
        int n = getKicks(u) + 1;
        yaml.set(u.toString(), n);
        save();
        return n;
    }

    public static synchronized int getKicks(UUID u) {
        return yaml == null ? 0 : yaml.getInt(u.toString(), 0);
    }

    /** Clears the stored kick count for this player. */
    public static synchronized void reset(UUID u) {
        if (yaml != null && yaml.contains(u.toString())) {
            yaml.set(u.toString(), null);
            save();
        }
    }

    private static void save() {
        try {
            yaml.save(file);
        } catch (IOException e) {
            ZenteTor.get().getLogger().warning("kicks.yml save failed: " + e.getMessage());
        }
    }
}
