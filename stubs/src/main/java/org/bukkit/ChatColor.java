// Stand-in for the Bukkit API (the Minecraft server is not to be had): the colours the plug-in uses.
package org.bukkit;

public enum ChatColor {
	BLUE('9'), GOLD('6'), AQUA('b'), RED('c'), YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
