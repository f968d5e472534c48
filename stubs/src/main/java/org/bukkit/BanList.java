// Stand-in for org.bukkit.BanList: the server's name bans, checked when a player joins.
package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BanList {
    public enum Type { NAME }

    private record Ban(String reason, Date expires) {}

    private final Map<String, Ban> bans = new HashMap<>();

    /**
     * The source is dropped here; Bukkit keeps it on the ban entry.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        bans.put(target.toLowerCase(), new Ban(reason, expires));
    }

    public void pardon(String target) { bans.remove(target.toLowerCase()); }

    public boolean isBanned(String name) {
        Ban b = bans.get(name.toLowerCase());
        return b != null && (b.expires() == null || b.expires().after(new Date()));
    }

    String reason(String name) { return bans.get(name.toLowerCase()).reason(); }
}
