// Stand-in for the Minecraft server (a host program, not to be had here) and its Bukkit API: it loads the plug-in
// that plugin.yml on the classpath names, enables it, and takes console lines from standard input:
// "<command> <words...>" runs a command that plugin.yml declares, "login <name>" logs a player in, "stop" ends.
// Broadcasts, messages to the console, the plug-in's log and kicks go to standard output.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	// The plug-in logs to the logger named "Minecraft", which the server shows on its console
	private static final Logger LOG = Logger.getLogger("Minecraft");

	static {
		LOG.setUseParentHandlers(false);
		LOG.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				print(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	private final Map<String, Player> players = new HashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private final PluginDescriptionFile description;
	private final JavaPlugin plugin;
	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public boolean hasPermission(String permission) {
			return true;
		}

		public void sendMessage(String message) {
			print(message);
		}
	};

	public Server(File folder) throws ReflectiveOperationException {
		Bukkit.setServer(this);
		description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.equals("stop")) {
			server.console(line);
		}
		server.console("stop");
	}

	// One line typed at the console
	public void console(String line) throws ReflectiveOperationException {
		String[] words = line.trim().split("\\s+");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		if (words[0].equals("stop")) {
			plugin.onDisable();
		} else if (words[0].equals("login") && args.length == 1) {
			Player player = new Player(args[0]);
			PlayerLoginEvent event = new PlayerLoginEvent(player);
			pluginManager.callEvent(event);
			if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
				players.put(args[0].toLowerCase(), player);
				print(args[0] + " logged in");
			} else {
				print(args[0] + " was refused: " + event.getKickMessage());
			}
		} else if (description.getCommands().containsKey(words[0])) {
			// The result is ignored; Bukkit sends the command's plugin.yml usage when onCommand
			// returns false.
			plugin.onCommand(console, new Command(words[0]), words[0], args);
		} else {
			print("Unknown command. Type \"/help\" for help.");
		}
	}

	private static void print(String message) {
		System.out.println(message.replaceAll("\u00A7.", ""));
	}

	public void broadcastMessage(String message) {
		print(message);
	}

	public Player getPlayer(String name) {
		// Exact match only, ignoring case; Bukkit's getPlayer also matches a unique name prefix.
		return getPlayerExact(name);
	}

	public Player getPlayerExact(String name) {
		return players.get(name.toLowerCase());
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public void kick(Player player, String message) {
		players.remove(player.getName().toLowerCase());
		print(player.getName() + " was kicked: " + message);
	}
}
