// Stand-in for org.bukkit.command.PluginCommand: a command declared in a plugin.yml.
package org.bukkit.command;

public class PluginCommand extends Command {
    private final String permission;
    private CommandExecutor executor;

    public PluginCommand(String name, String permission) { super(name); this.permission = permission; }

    public String getPermission() { return permission; }

    /**
     * Null until set; Bukkit returns the owning plugin.
     */
    public CommandExecutor getExecutor() { return executor; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
}
