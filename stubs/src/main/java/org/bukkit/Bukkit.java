// Stand-in for the Bukkit API (the Minecraft server is not to be had): the running server.
package org.bukkit;

public final class Bukkit {
	private static Server server;

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server server) {
		Bukkit.server = server;
	}

	/**
	 * Bukkit's returns a recipient count; this returns nothing.
	 */
	public static void broadcastMessage(String message) {
		server.broadcastMessage(message);
	}
}
