// Stand-in for the stats class of a statistics service that is gone: it collects and sends nothing.
// 002_sqlautoban compiles it into its jar.
package me.NorroBex.sqlautoban;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
	public Metrics(JavaPlugin plugin) throws IOException {
	}

	public void start() {
	}
}
