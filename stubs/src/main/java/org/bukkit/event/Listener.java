// Stand-in for the Bukkit API (the Minecraft server is not to be had): a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener {
}
