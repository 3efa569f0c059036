// Stand-in for the Bukkit API (the Minecraft server is not to be had): a command that plugin.yml declares.
package org.bukkit.command;

public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
