// Stand-in for the Bukkit API (the Minecraft server is not to be had): who typed a command.
package org.bukkit.command;

public interface CommandSender {
	String getName();

	boolean hasPermission(String permission);

	void sendMessage(String message);
}
