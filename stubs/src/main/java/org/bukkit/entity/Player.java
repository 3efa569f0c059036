// Stand-in for the Bukkit API (the Minecraft server is not to be had): a player on the server.
package org.bukkit.entity;

import org.bukkit.Bukkit;

public class Player {
	private final String name;

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void kickPlayer(String message) {
		Bukkit.getServer().kick(this, message);
	}
}
