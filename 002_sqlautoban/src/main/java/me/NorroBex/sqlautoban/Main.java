/*
 * Stores bans for a Bukkit server in a MySQL table named sqlautoban and enforces them when players
 * log in. Three commands drive it: sqlban writes a permanent, escalating (auto) or day-count
 * (temp) ban, sqlunban resets a row's ban fields, and sqlclearbans zeroes a player's ban counter.
 * Each command and each login opens the static connection with openConnection, runs the query
 * helpers against it and closes it in a finally block, so the helpers assume a connection is
 * already open. Player names are lower-cased before they reach the table. A row is created on a
 * player's first ban, and later bans update that same row and add one to its bans counter.
 */
package me.NorroBex.sqlautoban;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves both as the plugin entry point and as its own event listener; onEnable registers this
 * instance so that onPlayerJoin receives login events.
 */
public class Main extends JavaPlugin implements Listener {

	// Console message name
	public final Logger logger = Logger.getLogger("Minecraft");
	public static Main plugin;

	// MySQL
	private static Connection connection;

	public synchronized void openConnection() throws SQLException {
		String host = getConfig().getString("mysql.host");
		Integer port = getConfig().getInt("mysql.port");
		String user = getConfig().getString("mysql.user");
		String password = getConfig().getString("mysql.password");
		String database = getConfig().getString("mysql.database");
		connection = DriverManager.getConnection(
				"jdbc:mysql://" + host + ":" + port + "/" + database, user,
				password);
	}

	/**
	 * Closes the shared connection and reports any failure with the same two log lines used for
	 * query errors instead of rethrowing it. On the first call after a failed openConnection the
	 * field is still null, and the resulting exception is caught here as well. This is why callers
	 * can put it in finally blocks.
	 */
	public synchronized void closeConnection() {
		try {
			connection.close();
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Couldn't connect to MySQL database!");
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Did you setup the config properly?");
		}
	}

	/**
	 * Reports whether input parses as a Java int. "3" and "-2" give true, while "abc", "3.5" and
	 * "99999999999" (above Integer.MAX_VALUE) give false, because parseInt throws
	 * NumberFormatException for each of them. onCommand uses it to check the temp day count before
	 * parsing it again.
	 */
	public static boolean isStringInt(String input) {
		try {
			Integer.parseInt(input);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns true when at least one row matches playerName exactly as given, which it tests by
	 * asking whether the result set has a first row. Callers pass lower-cased names because rows
	 * are stored that way. On any failure it logs and rethrows, so the caller's own catch and
	 * finally blocks still run.
	 */
	public synchronized boolean playerDataContainsPlayer(String playerName) throws SQLException {
		try {
			PreparedStatement sql = connection
					.prepareStatement("SELECT * FROM `sqlautoban` WHERE player=?;");
			sql.setString(1, playerName);
			ResultSet resultSet = sql.executeQuery();
			boolean containsPlayer = resultSet.next();
			sql.close();
			resultSet.close();
			return containsPlayer;
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Couldn't connect to MySQL database!");
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Did you setup the config properly?");
			throw e;
		}
	}

	/**
	 * Lower-cases the name itself, then reads the banned column of the first matching row. A row
	 * must exist: with no row, next() returns false and getBoolean fails, and that failure is
	 * logged and rethrown. Callers therefore check playerDataContainsPlayer first.
	 */
	public synchronized boolean playerIsBanned(String playerName) throws SQLException {
		try {
			PreparedStatement sql = connection
					.prepareStatement("SELECT * FROM `sqlautoban` WHERE player=?;");
			sql.setString(1, playerName.toLowerCase());
			ResultSet resultSet = sql.executeQuery();
			resultSet.next();
			boolean isBanned = resultSet.getBoolean("banned");
			sql.close();
			resultSet.close();
			return isBanned;
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Couldn't connect to MySQL database!");
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Did you setup the config properly?");
			throw e;
		}
	}

	/**
	 * Resets the row to an unbanned state only when a row exists and its banned flag is set;
	 * otherwise nothing is written. Reason and admin become empty and the date fields become zero
	 * placeholders, but the bans column keeps its value, so a later auto ban still escalates from
	 * the stored count. Errors are logged and swallowed, not thrown.
	 */
	public synchronized void unbanPlayer(String playerName) {
		try {
			if (playerDataContainsPlayer(playerName)) {
				PreparedStatement sql = connection
						.prepareStatement("SELECT * FROM `sqlautoban` WHERE player=?;");
				sql.setString(1, playerName);
				ResultSet resultSet = sql.executeQuery();
				resultSet.next();
				boolean playerBanned = resultSet.getBoolean("banned");
				if (playerBanned) {
					PreparedStatement unbanHim = connection.prepareStatement("UPDATE `sqlautoban` " +
							"SET reason=?, " +
							"admin=?, " +
							"started=?, " +
							"time=?, " +
							"ends=?, " +
							"banned=?," +
							"datetime=? " +
							"WHERE player=?;");
					// Parameters follow the SET list in order (reason, admin, started, time, ends,
					// banned, datetime) and then the WHERE player.
					unbanHim.setString(1, "");
					unbanHim.setString(2, "");
					unbanHim.setString(3, "0000-00-00");
					unbanHim.setString(4, "00:00:00");
					unbanHim.setString(5, "0000-00-00");
					unbanHim.setBoolean(6, false);
					unbanHim.setString(7, "0000-00-00 00:00:00");
					unbanHim.setString(8, playerName);
					unbanHim.executeUpdate();
					unbanHim.close();
				}
				sql.close();
				resultSet.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Couldn't connect to MySQL database!");
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Did you setup the config properly?");
		}
	}
	
	/**
	 * Sets the bans counter to 0 on an existing row and leaves the ban flag and its dates
	 * untouched. After this, the next auto ban reads previousBans as 0 and uses ban.first again.
	 * Errors are logged and swallowed.
	 */
	public synchronized void clearBans(String playerName) {
		try {
			if (playerDataContainsPlayer(playerName)) {
				PreparedStatement sql = connection
						.prepareStatement("SELECT * FROM `sqlautoban` WHERE player=?;");
				sql.setString(1, playerName);
				ResultSet resultSet = sql.executeQuery();
				resultSet.next();
				PreparedStatement clearBans = connection.prepareStatement("UPDATE `sqlautoban` " +
						"SET bans=? " +
						"WHERE player=?;");
				clearBans.setInt(1, 0);
				clearBans.setString(2, playerName);
				clearBans.executeUpdate();
				clearBans.close();
				sql.close();
				resultSet.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Couldn't connect to MySQL database!");
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Did you setup the config properly?");
		}
	}
	
	@Override
	public void onEnable() {
		try {
			// Metrics is constructed and started before anything else; an IOException only logs a
			// line, and enabling continues.
			Metrics metrics = new Metrics(this);
			metrics.start();
		} catch (IOException e) {
			logger.info("Error submitting stats!");
		}
		
		// Saves the config file.
		getConfig().options().copyDefaults(true);
		// Writes the bundled config.yml to the data folder only when no file exists there yet, so
		// an edited file is kept. The copyDefaults call just before lets keys missing from the
		// file fall back to the bundled values.
		saveDefaultConfig();
		
		// Shows enable message, check pdfFile.
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info("[SQLAutoBan] v" + pdfFile.getVersion() + " has been Enabled!");
		logger.info("[SQLAutoBan] Coded By ExampleAuthor!");

		// Registers onPlayerJoin
		PluginManager pm = this.getServer().getPluginManager();
		// Registering this instance is what routes PlayerLoginEvent to onPlayerJoin. No database
		// connection is opened here, because each command and each login opens its own.
		pm.registerEvents(this, this);
	}

	@Override
	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info("[SQLAutoBan] v" + pdfFile.getVersion() + " has been Disabled!");
		logger.info("[SQLAutoBan] Coded By ExampleAuthor!");
		
		try {
			if (connection != null && connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// Checks the three command names in turn, case-insensitively. The method returns true in
		// every case, so Bukkit never prints the usage text from the plugin description.
		if (cmd.getName().equalsIgnoreCase("sqlban")) {
			// sqlban needs at least three arguments: the player, the mode and at least one more
			// word (the reason, or the day count for temp). With fewer arguments only the usage
			// line is sent.
			if (args.length == 0) {
				sender.sendMessage(ChatColor.YELLOW + "Usage: /sqlban <playername> <perm/auto/temp> [days (for temp only)] <reason>");
			}
			else if (args.length == 1) {
				sender.sendMessage(ChatColor.YELLOW + "Usage: /sqlban <playername> <perm/auto/temp> [days (for temp only)] <reason>");
			} else if (args.length == 2) {
				sender.sendMessage(ChatColor.YELLOW + "Usage: /sqlban <playername> <perm/auto/temp> [days (for temp only)] <reason>");
			} else {
				String reason;
				// sb joins every argument with a trailing space, and setLength then drops the
				// final space. For /sqlban Bob perm griefing spawn, sb holds "Bob perm griefing
				// spawn". Stripping "Bob " and "perm " from it later gives the stored reason and
				// kick text "griefing spawn". args.length is at least 3 here, so sb is never empty
				// when it is shortened.
				StringBuilder sb = new StringBuilder("");
				for (String s : args) {
					sb.append(s + " ");
				}
				sb.setLength(sb.length() - 1);
				// Mode matching is case-sensitive, so only exactly perm, auto or temp is accepted.
				// A sender without the matching sqlautoban permission node gets no reply at all.
				if (args[1].equals("perm")) {
					if (sender.hasPermission("sqlautoban.perm")) {
						try {
							int previousBans = 0;
							// Opening the connection here pairs with closeConnection in the
							// finally block, so the connection lives only for this one command.
							openConnection();
							// Creates an entry in the sqlautoban table
							if (!playerDataContainsPlayer(args[0].toLowerCase())) {

								// sb1 starts with the raw arguments, each followed by a space, and
								// then gets the coloured announcement appended. The replaceFirst
								// calls at the broadcast strip the leading raw words so that only
								// the announcement is sent. With Bob perm griefing spawn, reason
								// is "griefing spawn " (trailing space kept). Removing "perm ",
								// then "Bob ", then the quoted reason leaves a string that starts
								// at the [SQLAutoBan] prefix.
								StringBuilder sb1 = new StringBuilder("");
								for (String s : args) {
									sb1.append(s + " ");
								}

								reason = sb1.toString().replaceFirst(args[0] + " ",
										"");
								reason = reason.replaceFirst("perm ", "");
								String announcement = ("Player "
										+ ChatColor.RED + args[0]
										+ ChatColor.AQUA + " has been banned permanently by "
										+ ChatColor.RED
										+ sender.getName()
										+ ChatColor.AQUA + " for '" + reason + "'");
								sb1.append(ChatColor.BLUE + "[" + ChatColor.GOLD
										+ "SQLAutoBan" + ChatColor.BLUE + "] "
										+ ChatColor.AQUA + announcement);
								this.getServer()
										.broadcastMessage(
												sb1.toString().replaceFirst(
														"perm ", "")
														.replaceFirst(
																args[0] + " ",
																"").replaceFirst(
																Pattern.quote(reason), ""));

								// The seventh column receives the literal 1, so parameters 7 and 8
								// fill the eighth and ninth columns (banned and datetime). A new
								// row therefore starts with that literal rather than a bound
								// value. The end date 9999-12-31 is the marker this method later
								// checks to recognise a permanent ban.
								PreparedStatement newPlayer = connection
										.prepareStatement("INSERT INTO `sqlautoban` values(?,?,?,?,?,?,1,?,?);");
								newPlayer.setString(1, args[0].toLowerCase());
								newPlayer.setString(2,
										sb.toString().replaceFirst(args[0] + " ", "").replaceFirst(
												"perm ", ""));
								newPlayer.setString(3, sender.getName());
								Calendar cal = Calendar.getInstance();
								cal.getTime();

								SimpleDateFormat sdf = new SimpleDateFormat(
										"HH:mm:ss");
								SimpleDateFormat sdf2 = new SimpleDateFormat(
										"yyyy-MM-dd");
								// started and time hold the same instant, split into a yyyy-MM-dd
								// date and an HH:mm:ss clock time.
								newPlayer.setString(4, sdf2.format(cal
										.getTime()));
								newPlayer.setString(5, sdf.format(cal.getTime()));
								newPlayer.setString(6, "9999-12-31");
								newPlayer.setBoolean(7, true);
								newPlayer.setString(8, "9999-12-31 12:00:00");
								// Kick player if (s)he's online
								if (Bukkit.getServer().getPlayer(args[0]) != null) {
									// The kick text is the reason without the name and mode words,
									// so an online target is removed with the same text that is
									// stored in the row.
									Bukkit.getServer()
											.getPlayer(args[0])
											.kickPlayer(
													sb.toString().replaceFirst(
															args[0] + " ", "")
															.replaceFirst("perm ",
																	""));
								}
								// The insert runs after the broadcast and the kick, so a database
								// failure at this point is only logged by the catch below; the
								// player has already been announced and kicked.
								newPlayer.execute();
								newPlayer.close();
							} else if (!playerIsBanned(args[0].toLowerCase())) {
								// Player is in list but not banned

								StringBuilder sb1 = new StringBuilder("");
								// Same announcement construction as the new-row branch; this
								// branch handles a row that exists but whose banned flag is false.
								for (String s : args) {
									sb1.append(s + " ");
								}

								reason = sb1.toString().replaceFirst(args[0] + " ",
										"");
								reason = reason.replaceFirst("perm ", "");
								String announcement = ("Player "
										+ ChatColor.RED + args[0]
										+ ChatColor.AQUA + " has been banned permanently by "
										+ ChatColor.RED
										+ sender.getName()
										+ ChatColor.AQUA + " for '" + reason + "'");
								sb1.append(ChatColor.BLUE + "[" + ChatColor.GOLD
										+ "SQLAutoBan" + ChatColor.BLUE + "] "
										+ ChatColor.AQUA + announcement);
								this.getServer()
										.broadcastMessage(
												sb1.toString().replaceFirst(
														"perm ", "")
														.replaceFirst(
																args[0] + " ",
																"").replaceFirst(
																Pattern.quote(reason), ""));

								// Updates the account with new info
								PreparedStatement sql = connection
										.prepareStatement("SELECT * FROM `sqlautoban` WHERE player=?;");
								// Reads the current bans count so that the update can store it
								// plus one; a row unbanned after two bans goes to 3 here. The row
								// is known to exist because the first branch handled the missing
								// case.
								sql.setString(1, args[0].toLowerCase());
								ResultSet result = sql.executeQuery();
								result.next();
								previousBans = result.getInt("bans");
								PreparedStatement bansUpdate = connection
										.prepareStatement("UPDATE `sqlautoban` SET bans=?, reason=?, admin=?, started=?, time=?, ends=?, banned=?, datetime=? WHERE player=?;");
								bansUpdate.setInt(1, (previousBans + 1));
								bansUpdate.setString(2, sb.toString().replaceFirst(
										args[0] + " ", "").replaceFirst("perm ", ""));
								bansUpdate.setString(3, sender.getName());
								Calendar cal = Calendar.getInstance();
								cal.getTime();
								SimpleDateFormat sdf2 = new SimpleDateFormat(
										"yyyy-MM-dd");
								SimpleDateFormat sdf = new SimpleDateFormat(
										"HH:mm:ss");
								bansUpdate.setString(4, sdf2.format(cal.getTime()));
								bansUpdate.setString(5, sdf.format(cal.getTime()));
								bansUpdate.setString(6, "9999-12-31");
								bansUpdate.setBoolean(7, true);
								bansUpdate.setString(8, "9999-12-31 12:00:00");
								bansUpdate.setString(9,
										args[0].toLowerCase());
								bansUpdate.executeUpdate();
								// Kick player if (s)he's online
								if (Bukkit.getServer().getPlayer(args[0]) != null) {
									Bukkit.getServer()
											.getPlayer(args[0])
											.kickPlayer(
													sb.toString().replaceFirst(
															args[0] + " ", "")
															.replaceFirst("perm ",
																	""));
								}
								bansUpdate.close();
								sql.close();
								result.close();
							} else {
								// Player is already banned, check whether permanently
								PreparedStatement sql = connection
										.prepareStatement("SELECT * FROM `sqlautoban` WHERE player=?;");
								// Reached only when the row exists and banned is true. The ends
								// column separates a permanent ban (9999-12-31) from a timed one,
								// which is upgraded below.
								sql.setString(1, args[0].toLowerCase());
								ResultSet resultSet = sql.executeQuery();
								resultSet.next();
								// Gets system time
								Calendar cal = Calendar.getInstance();
								cal.getTime();
								// Checks whether the ban already ends never
								if (resultSet.getString("ends").equals(
										"9999-12-31")) {
									sender.sendMessage(ChatColor.RED
											+ "Player is already permanently banned!");
								} else {
									// Updates the account with new info
									PreparedStatement sql2 = connection
											.prepareStatement("SELECT * FROM `sqlautoban` WHERE player=?;");
									// Reads the same row again to get the bans count, which goes
									// up by one even though this only extends an active ban.
									sql2.setString(1, args[0].toLowerCase());
									ResultSet result = sql2.executeQuery();
									result.next();
									previousBans = result.getInt("bans");
									PreparedStatement bansUpdate = connection
											.prepareStatement("UPDATE `sqlautoban` SET bans=?, reason=?, admin=?, started=?, time=?, ends=?, banned=?, datetime=? WHERE player=?;");
									bansUpdate.setInt(1, (previousBans + 1));
									bansUpdate.setString(2, sb.toString().replaceFirst(
											args[0] + " ", "").replaceFirst("perm ", ""));
									bansUpdate.setString(3, sender.getName());
									Calendar cal1 = Calendar.getInstance();
									cal1.getTime();
									SimpleDateFormat sdf2 = new SimpleDateFormat(
											"yyyy-MM-dd");
									SimpleDateFormat sdf = new SimpleDateFormat(
											"HH:mm:ss");
									bansUpdate.setString(4, sdf2.format(cal1.getTime()));
									bansUpdate.setString(5, sdf.format(cal1.getTime()));
									bansUpdate.setString(6, "9999-12-31");
									bansUpdate.setBoolean(7, true);
									bansUpdate.setString(8, "9999-12-31 12:00:00");
									bansUpdate.setString(9,
											args[0].toLowerCase());
									bansUpdate.executeUpdate();
									// Kick player if (s)he's online
									if (Bukkit.getServer().getPlayer(args[0]) != null) {
										Bukkit.getServer()
												.getPlayer(args[0])
												.kickPlayer(
														sb.toString().replaceFirst(
																args[0] + " ", "")
																.replaceFirst("perm ",
																		""));
									}
									bansUpdate.close();
									sql2.close();
									result.close();
									// Broadcasts message to server
									this.getServer()
											.broadcastMessage(
													ChatColor.BLUE
															+ "["
															+ ChatColor.GOLD
															+ "SQLAutoBan"
															+ ChatColor.BLUE
															+ "] "
															+ ChatColor.RED
															+ args[0]
															+ "'s "
															+ ChatColor.AQUA
															+ "ban has been extended to permanent by "
															+ ChatColor.RED
															+ sender.getName()
															+ ChatColor.AQUA
															+ "!");
								}
								sql.close();
								resultSet.close();
							}
						} catch (Exception e) {
							// Any failure in this branch lands here, including a failed
							// openConnection. The sender gets no message; only the server log
							// records it.
							logger.log(
									Level.SEVERE,
									"[SQLAutoBan] Couldn't connect to MySQL database!");
							logger.log(
									Level.SEVERE,
									"[SQLAutoBan] Did you setup the config properly?");
						} finally {
							closeConnection();
						}
					}
				} else if (args[1].equals("auto")) {
					// Checks for permission node 'sqlautoban.auto'
					if (sender.hasPermission("sqlautoban.auto")) {
						try {
							int previousBans = 0;
							// Same structure as perm, except that the end date comes from the
							// ban.* settings instead of the fixed far-future value.
							openConnection();
							// Creates an entry in the sqlautoban table
							if (!playerDataContainsPlayer(args[0].toLowerCase())) {

								StringBuilder sb1 = new StringBuilder("");
								for (String s : args) {
									sb1.append(s + " ");
								}

								reason = sb1.toString().replaceFirst(args[0] + " ",
										"");
								reason = reason.replaceFirst("auto ", "");
								String announcement = ("Player "
										+ ChatColor.RED + args[0]
										+ ChatColor.AQUA + " has been banned by "
										+ ChatColor.RED
										+ sender.getName()
										+ ChatColor.AQUA + " for '" + reason + "'");
								sb1.append(ChatColor.BLUE + "[" + ChatColor.GOLD
										+ "SQLAutoBan" + ChatColor.BLUE + "] "
										+ ChatColor.AQUA + announcement);
								this.getServer()
										.broadcastMessage(
												sb1.toString().replaceFirst(
														"auto ", "").replaceFirst(
														args[0] + " ", "").replaceFirst(
														Pattern.quote(reason), ""));

								PreparedStatement newPlayer = connection
										.prepareStatement("INSERT INTO `sqlautoban` values(?,?,?,?,?,?,1,?,?);");
								newPlayer.setString(1, args[0].toLowerCase());
								newPlayer.setString(2,
										sb.toString().replaceFirst(args[0] + " ", "")
												.replaceFirst("auto ", ""));
								newPlayer.setString(3, sender.getName());
								// cal holds the current instant for started and time, and cal2 is
								// the same instant moved forward by ban.first days for ends and
								// datetime. A ban placed at 10:15:00 with ban.first set to 3 ends
								// three calendar days later at 10:15:00. A first auto ban
								// therefore always uses ban.first, and the inserted literal 1
								// makes the next one use ban.second.
								Calendar cal = Calendar.getInstance();
								Calendar cal2 = Calendar.getInstance();
								cal.getTime();
								cal2.getTime();
								// Gives it the first ban time from config
								cal2.add(Calendar.DATE, getConfig().getInt("ban.first"));
								SimpleDateFormat sdf2 = new SimpleDateFormat(
										"yyyy-MM-dd");

								SimpleDateFormat sdf = new SimpleDateFormat(
										"HH:mm:ss");

								SimpleDateFormat sdf3 = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");

								// ends stores only the date part, while datetime stores date and
								// time; onPlayerJoin compares datetime against NOW() to decide
								// expiry.
								newPlayer.setString(4, sdf2.format(cal.getTime()));
								newPlayer.setString(5, sdf.format(cal.getTime()));
								newPlayer.setString(6,
										sdf2.format(cal2.getTime()));
								newPlayer.setBoolean(7, true);
								newPlayer.setString(8,
										sdf3.format(cal2.getTime()));
								// Kick player if (s)he's online
								if (Bukkit.getServer().getPlayer(args[0]) != null) {
									Bukkit.getServer()
											.getPlayer(args[0])
											.kickPlayer(
													sb.toString().replaceFirst(
															args[0] + " ", "")
															.replaceFirst("auto ",
																	""));
								}
								newPlayer.execute();
								newPlayer.close();
							} else if (!playerIsBanned(args[0].toLowerCase())) {
								// Player is in list, check for boolean

								StringBuilder sb1 = new StringBuilder("");
								for (String s : args) {
									sb1.append(s + " ");
								}

								reason = sb1.toString().replaceFirst(args[0] + " ",
										"");
								// The reason keeps its trailing space here, just as in the new-row
								// branch, and the quoted replaceFirst at the broadcast relies on
								// that exact text.
								reason = reason.replaceFirst("auto ", "");
								String announcement = ("Player "
										+ ChatColor.RED + args[0]
										+ ChatColor.AQUA + " has been banned by "
										+ ChatColor.RED
										+ sender.getName()
										+ ChatColor.AQUA + " for '" + reason + "'");
								sb1.append(ChatColor.BLUE + "[" + ChatColor.GOLD
										+ "SQLAutoBan" + ChatColor.BLUE + "] "
										+ ChatColor.AQUA + announcement);
								this.getServer()
										.broadcastMessage(
												sb1.toString().replaceFirst(
														"auto ", "").replaceFirst(
														args[0] + " ", "").replaceFirst(
														Pattern.quote(reason), ""));

								PreparedStatement sql = connection
										.prepareStatement("SELECT * FROM `sqlautoban` WHERE player=?;");
								sql.setString(1, args[0].toLowerCase());
								ResultSet result = sql.executeQuery();
								result.next();
								// previousBans chooses the ban length: 0 uses ban.first, 1 uses
								// ban.second and so on up to 5, which uses ban.sixth. Above 5, the
								// ban is permanent when ban.seventh-perm is true; otherwise counts
								// 6, 7 and 8 use ban.seventh to ban.ninth and any count of 9 or
								// more uses ban.tenth. A row unbanned after two bans ends at today
								// plus ban.third days and is stored with bans 3.
								previousBans = result.getInt("bans");
								// Sets ban to the correct time from config.yml
								Calendar cal0 = Calendar.getInstance();
								cal0.add(Calendar.DATE, getConfig().getInt("ban.first"));
								Calendar cal1 = Calendar.getInstance();
								cal1.getTime();
								cal1.add(Calendar.DATE, getConfig().getInt("ban.second"));
								Calendar cal2 = Calendar.getInstance();
								cal2.getTime();
								cal2.add(Calendar.DATE, getConfig().getInt("ban.third"));
								Calendar cal3 = Calendar.getInstance();
								cal3.getTime();
								cal3.add(Calendar.DATE, getConfig().getInt("ban.fourth"));
								Calendar cal4 = Calendar.getInstance();
								cal4.getTime();
								cal4.add(Calendar.DATE, getConfig().getInt("ban.fifth"));
								Calendar cal5 = Calendar.getInstance();
								cal5.getTime();
								cal5.add(Calendar.DATE, getConfig().getInt("ban.sixth"));
								Calendar cal6 = Calendar.getInstance();
								cal6.getTime();
								cal6.add(Calendar.DATE, getConfig().getInt("ban.seventh"));
								Calendar cal7 = Calendar.getInstance();
								cal7.getTime();
								cal7.add(Calendar.DATE, getConfig().getInt("ban.eighth"));
								Calendar cal8 = Calendar.getInstance();
								cal8.getTime();
								cal8.add(Calendar.DATE, getConfig().getInt("ban.ninth"));
								Calendar cal9 = Calendar.getInstance();
								cal9.getTime();
								cal9.add(Calendar.DATE, getConfig().getInt("ban.tenth"));

								// Updates the account with new info
								PreparedStatement bansUpdate = connection
										.prepareStatement("UPDATE `sqlautoban` SET bans=?, reason=?, admin=?, started=?, time=?, ends=?, banned=?, datetime=? WHERE player=?;");
								bansUpdate.setString(2, sb.toString().replaceFirst(
										args[0] + " ", "").replaceFirst("auto ", ""));
								bansUpdate.setString(3, sender.getName());
								Calendar cal = Calendar.getInstance();
								cal.getTime();
								SimpleDateFormat sdf2 = new SimpleDateFormat(
										"yyyy-MM-dd");
								SimpleDateFormat sdf = new SimpleDateFormat(
										"HH:mm:ss");
								SimpleDateFormat sdf3 = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								
								// Parameters are bound out of SQL order. Each branch below sets
								// ends (date only) and datetime (date and time) from the same
								// Calendar, and banned, player and bans are bound after the chain.
								bansUpdate.setString(4, sdf2.format(cal.getTime()));
								bansUpdate.setString(5, sdf.format(cal.getTime()));
								if (previousBans == 0) {
									bansUpdate.setString(6,
											sdf2.format(cal0.getTime()));
									bansUpdate.setString(8,
											sdf3.format(cal0.getTime()));
								} else if (previousBans == 1) {
									bansUpdate.setString(6,
											sdf2.format(cal1.getTime()));
									bansUpdate.setString(8,
											sdf3.format(cal1.getTime()));
								} else if (previousBans == 2) {
									bansUpdate.setString(6,
											sdf2.format(cal2.getTime()));
									bansUpdate.setString(8,
											sdf3.format(cal2.getTime()));
								} else if (previousBans == 3) {
									bansUpdate.setString(6,
											sdf2.format(cal3.getTime()));
									bansUpdate.setString(8,
											sdf3.format(cal3.getTime()));
								} else if (previousBans == 4) {
									bansUpdate.setString(6,
											sdf2.format(cal4.getTime()));
									bansUpdate.setString(8,
											sdf3.format(cal4.getTime()));
								} else if (previousBans == 5) {
									bansUpdate.setString(6,
											sdf2.format(cal5.getTime()));
									bansUpdate.setString(8,
											sdf3.format(cal5.getTime()));
								} else if (previousBans > 5) {
									// The setting is compared as text, so only the exact string
									// true makes counts above 5 permanent; any other value falls
									// through to the numbered tiers.
									if (getConfig().getString("ban.seventh-perm").equals("true")) {
										bansUpdate.setString(6, "9999-12-31");
										bansUpdate.setString(8, "9999-12-31 12:00:00");
									} else {
										if (previousBans == 6) {
											bansUpdate.setString(6,
													sdf2.format(cal6.getTime()));
											bansUpdate.setString(8,
													sdf3.format(cal6.getTime()));
										} else if (previousBans == 7) {
											bansUpdate.setString(6,
													sdf2.format(cal7.getTime()));
											bansUpdate.setString(8,
													sdf3.format(cal7.getTime()));
										} else if (previousBans == 8) {
											bansUpdate.setString(6,
													sdf2.format(cal8.getTime()));
											bansUpdate.setString(8,
													sdf3.format(cal8.getTime()));
										} else if (previousBans >= 9) {
											bansUpdate.setString(6,
													sdf2.format(cal9.getTime()));
											bansUpdate.setString(8,
													sdf3.format(cal9.getTime()));
										}
									}
								}
								bansUpdate.setBoolean(7, true);
								bansUpdate.setString(9, args[0].toLowerCase());
								// The counter is stored as previousBans plus one, so the next auto
								// ban on this row moves up one tier.
								bansUpdate.setInt(1, (previousBans + 1));
								bansUpdate.executeUpdate();
								// Kick player if (s)he's online
								if (Bukkit.getServer().getPlayer(args[0]) != null) {
									Bukkit.getServer()
											.getPlayer(args[0])
											.kickPlayer(
													sb.toString().replaceFirst(
															args[0] + " ", "")
															.replaceFirst("auto ",
																	""));
								}
								bansUpdate.close();
								sql.close();
								result.close();
							} else {
								// auto and temp refuse any player whose banned flag is set,
								// whereas perm can upgrade a timed ban.
								sender.sendMessage(ChatColor.RED
										+ "Player is already banned!");
							}
						} catch (Exception e) {
							logger.log(
									Level.SEVERE,
									"[SQLAutoBan] Couldn't connect to MySQL database!");
							logger.log(
									Level.SEVERE,
									"[SQLAutoBan] Did you setup the config properly?");
						} finally {
							closeConnection();
						}
					}
				} else if (args[1].equals("temp")) {
					// Checks for permission node 'sqlautoban.temp'
					if (sender.hasPermission("sqlautoban.temp")) {
						// Checks if args[2] is int
						if (isStringInt(args[2])) {
							// Reached only after isStringInt accepted args[2], so the day count
							// parses as an int throughout this block.
							try {
								int previousBans = 0;
								openConnection();
								if (!playerDataContainsPlayer(args[0].toLowerCase())) {

									StringBuilder sb1 = new StringBuilder("");
									for (String s : args) {
										sb1.append(s + " ");
									}

									// For /sqlban Bob temp 3 spam, reason is "3 spam " here, so
									// the quoted reason in the announcement still begins with the
									// day count. The last replaceFirst at the broadcast removes
									// the first "3 " left in the text, which with these arguments
									// is the one inside the quotes, so players see 'spam '.
									reason = sb1.toString().replaceFirst(
											args[0] + " ", "");
									reason = reason.replaceFirst("temp ", "");
									String announcement = ("Player "
											+ ChatColor.RED + args[0]
											+ ChatColor.AQUA + " has been banned by "
											+ ChatColor.RED
											+ sender.getName()
											+ ChatColor.AQUA + " for '" + reason + "'");
									sb1.append(ChatColor.BLUE + "["
											+ ChatColor.GOLD
											+ "SQLAutoBan" + ChatColor.BLUE + "] "
											+ ChatColor.AQUA + announcement);
									this.getServer()
											.broadcastMessage(
													sb1.toString()
															.replaceFirst("temp ",
																	"")
															.replaceFirst(
																	args[0]
																			+ " ",
																	"")
															.replaceFirst(Pattern.quote(reason), "")
															.replaceFirst(
																	args[2]
																			+ " ",
																	""));

									PreparedStatement newPlayer = connection
											.prepareStatement("INSERT INTO `sqlautoban` values(?,?,?,?,?,?,1,?,?);");
									newPlayer.setString(1, args[0].toLowerCase());
									// Removing the name, the mode and the day count from sb stores
									// just "spam" for the example above; the same text is used for
									// the kick.
									newPlayer.setString(2,
											sb.toString()
													.replaceFirst(args[0] + " ", "")
													.replaceFirst("temp ", "")
													.replaceFirst(args[2] + " ", ""));
									newPlayer.setString(3, sender.getName());
									Calendar cal = Calendar.getInstance();
									Calendar cal2 = Calendar.getInstance();
									cal.getTime();
									cal2.getTime();
									// Sets to correct time (delivered from
									// args[2])
									int day = Integer.parseInt(args[2]);
									// Moves the end forward by the given number of calendar days,
									// keeping the same clock time, so 3 at 10:15:00 ends three
									// days later at 10:15:00.
									cal2.add(Calendar.DATE, day);
									SimpleDateFormat sdf2 = new SimpleDateFormat(
											"yyyy-MM-dd");
									SimpleDateFormat sdf = new SimpleDateFormat(
											"HH:mm:ss");
									SimpleDateFormat sdf3 = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");

									// Push the info onto the db
									newPlayer.setString(4, sdf2.format(cal.getTime()));
									newPlayer.setString(5, sdf.format(cal.getTime()));
									newPlayer.setString(6,
											sdf2.format(cal2.getTime()));
									newPlayer.setBoolean(7, true);
									newPlayer.setString(8,
											sdf3.format(cal2.getTime()));
									// Kick player if (s)he's online
									if (Bukkit.getServer().getPlayer(args[0]) != null) {
										Bukkit.getServer()
												.getPlayer(args[0])
												.kickPlayer(
														sb.toString()
																.replaceFirst(
																		args[0]
																				+ " ",
																		"")
																.replaceFirst(
																		"temp ",
																		"")
																.replaceFirst(
																		args[2]
																				+ " ",
																		""));
									}
									newPlayer.execute();
									newPlayer.close();
								} else if (!playerIsBanned(args[0].toLowerCase())) {
									// Player is in list, check for boolean

									StringBuilder sb1 = new StringBuilder("");
									for (String s : args) {
										sb1.append(s + " ");
									}

									reason = sb1.toString().replaceFirst(
											args[0] + " ", "");
									reason = reason.replaceFirst("temp ", "");
									String announcement = ("Player "
											+ ChatColor.RED + args[0]
											+ ChatColor.AQUA + " has been banned by "
											+ ChatColor.RED
											+ sender.getName()
											+ ChatColor.AQUA + " for '" + reason + "'");
									sb1.append(ChatColor.BLUE + "["
											+ ChatColor.GOLD
											+ "SQLAutoBan" + ChatColor.BLUE + "] "
											+ ChatColor.AQUA + announcement);
									this.getServer()
											.broadcastMessage(
													sb1.toString()
															.replaceFirst("temp ",
																	"")
															.replaceFirst(
																	args[0]
																			+ " ",
																	"")
															.replaceFirst(Pattern.quote(reason), "")
															.replaceFirst(
																	args[2]
																			+ " ",
																	""));

									// Updates the account with new info
									PreparedStatement sql = connection
											.prepareStatement("SELECT * FROM `sqlautoban` WHERE player=?;");
									sql.setString(1, args[0].toLowerCase());
									ResultSet result = sql.executeQuery();
									result.next();
									previousBans = result.getInt("bans");
									// Sets to the correct time
									Calendar cal1 = Calendar.getInstance();
									cal1.getTime();
									// Unlike auto, temp ignores previousBans for the length and
									// uses only the typed day count; previousBans is used only to
									// store the count plus one.
									int day = Integer.parseInt(args[2]);
									cal1.add(Calendar.DATE, day);
									PreparedStatement tempUpdate = connection
											.prepareStatement("UPDATE `sqlautoban` SET bans=?, reason=?, admin=?, started=?, time=?, ends=?, banned=?, datetime=? WHERE player=?;");
									tempUpdate.setString(2,
											sb.toString()
													.replaceFirst(args[0] + " ", "")
													.replaceFirst("temp ", "")
													.replaceFirst(args[2] + " ", ""));
									tempUpdate.setString(3, sender.getName());
									Calendar cal = Calendar.getInstance();
									cal.getTime();
									SimpleDateFormat sdf2 = new SimpleDateFormat(
											"yyyy-MM-dd");

									SimpleDateFormat sdf = new SimpleDateFormat(
											"HH:mm:ss");

									SimpleDateFormat sdf3 = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");

									// Sets it to the db
									tempUpdate.setString(4, sdf2.format(cal.getTime()));
									tempUpdate.setString(5, sdf.format(cal.getTime()));
									tempUpdate.setString(6,
											sdf2.format(cal1.getTime()));
									tempUpdate.setString(8,
											sdf3.format(cal1.getTime()));
									tempUpdate.setBoolean(7, true);
									tempUpdate.setString(9, args[0].toLowerCase());
									tempUpdate.setInt(1, (previousBans + 1));
									tempUpdate.executeUpdate();
									// Kick player if (s)he's online
									if (Bukkit.getServer().getPlayer(args[0]) != null) {
										Bukkit.getServer()
												.getPlayer(args[0])
												.kickPlayer(
														sb.toString()
																.replaceFirst(
																		args[0]
																				+ " ",
																		"")
																.replaceFirst(
																		"temp ",
																		"")
																.replaceFirst(
																		args[2]
																				+ " ",
																		""));
									}
									tempUpdate.close();
									sql.close();
									result.close();
								} else {
									sender.sendMessage(ChatColor.RED
											+ "Player is already banned!");
								}
							} catch (Exception e) {
								logger.log(
										Level.SEVERE,
										"[SQLAutoBan] Couldn't connect to MySQL database!");
								logger.log(
										Level.SEVERE,
										"[SQLAutoBan] Did you setup the config properly?");
							} finally {
								closeConnection();
							}
						} else {
							// A non-numeric third argument only gets this usage hint, and the
							// database is never opened.
							sender.sendMessage(ChatColor.YELLOW
									+ "Usage: /sqlban <playername> "
									+ "<temp> [days] <reason>");
						}
					}
				} else {
					// Any other second argument, including different capitalisation of a valid
					// mode, ends here.
					sender.sendMessage(ChatColor.YELLOW + "You must either choose perm, auto or temp.");
				}
			}
		}
		// The name is lower-cased both for the lookup and in the broadcast. The unban broadcast is
		// sent whenever a row exists, even when unbanPlayer finds the flag already false and
		// writes nothing. Player is not banned! is sent only when there is no row at all.
		if (cmd.getName().equalsIgnoreCase("sqlunban")) {
			if (sender.hasPermission("sqlautoban.unban")) {
				if (args.length == 0) {
					sender.sendMessage(ChatColor.YELLOW + "Usage: /sqlunban <playername>");
				} else {
					// Unbans player
					try {
						openConnection();
						if (playerDataContainsPlayer(args[0].toLowerCase())) {
							// unbanPlayer checks the row again on its own, using the connection
							// opened just above, before it writes anything.
							unbanPlayer(args[0].toLowerCase());
							Bukkit.broadcastMessage(ChatColor.BLUE + "[" + ChatColor.GOLD + "SQLAutoBan" +
									ChatColor.BLUE + "] " +
									ChatColor.AQUA + "Player " + ChatColor.RED + args[0].toLowerCase() +
									ChatColor.AQUA + " has just been unbanned by " + ChatColor.RED + sender.getName() +
									ChatColor.AQUA + "!");
						} else {
							sender.sendMessage(ChatColor.RED + "Player is not banned!");
						}
					} catch (Exception e) {
						logger.log(
								Level.SEVERE,
								"[SQLAutoBan] Couldn't connect to MySQL database!");
						logger.log(
								Level.SEVERE,
								"[SQLAutoBan] Did you setup the config properly?");
					} finally {
						closeConnection();
					}
				}
			}
		}
		// When the player has no row, the command ends silently; only an existing row is cleared
		// and announced.
		if (cmd.getName().equalsIgnoreCase("sqlclearbans")) {
			if (sender.hasPermission("sqlautoban.clearbans")) {
				if (args.length == 0) {
					sender.sendMessage(ChatColor.YELLOW + "Usage: /sqlclearbans <playername>");
				} else {
					// Clears the bans of a player
					try {
						openConnection();
						if (playerDataContainsPlayer(args[0].toLowerCase())) {
							clearBans(args[0].toLowerCase());
							Bukkit.broadcastMessage(ChatColor.BLUE + "[" + ChatColor.GOLD
									+ "SQLAutoBan"
									+ ChatColor.BLUE + "] Player " + ChatColor.RED
									+ args[0].toLowerCase() + ChatColor.AQUA + "'s previous bans have just been cleared by "
									+ ChatColor.RED + sender.getName() + ChatColor.AQUA + "!");
						}
					} catch (Exception e) {
						logger.log(
								Level.SEVERE,
								"[SQLAutoBan] Couldn't connect to MySQL database!");
						logger.log(
								Level.SEVERE,
								"[SQLAutoBan] Did you setup the config properly?");
					} finally {
						closeConnection();
					}
				}
			}
		}
		return true;
	}

	// Checks when player joins server
	@EventHandler
	public void onPlayerJoin(PlayerLoginEvent event) {
		// Runs for every login attempt. If the row says banned, it first clears the ban in the
		// database when its datetime has passed, then checks again, and refuses the login with the
		// stored reason only if the ban is still set. A row whose datetime is an hour in the past
		// is reset by the update, the second check returns false, and the player gets in.
		Player p = event.getPlayer();
		try {
			openConnection();
			// If player is in list and is it banned?
			if (playerDataContainsPlayer(p.getName().toLowerCase()) &&
					playerIsBanned(p.getName().toLowerCase())) {
				PreparedStatement sql = connection
						.prepareStatement("SELECT * FROM `sqlautoban` WHERE player=?;");
				// Sets boolean to false and clears the remaining DB entries
				PreparedStatement sql1 = connection.prepareStatement("UPDATE `sqlautoban` " +
						"SET reason=?, " +
						"admin=?, " +
						"started=?, " +
						"time=?, " +
						"ends=?, " +
						"banned=?," +
						"datetime=? " +
						"WHERE datetime < NOW() AND " +
						"player=?;");
				// WHERE datetime < NOW() leaves bans that are still running unchanged, including
				// permanent ones dated 9999-12-31 12:00:00. The same statement therefore handles
				// both expired and active bans.
				sql.setString(1, p.getName());
				sql1.setString(1, "");
				sql1.setString(2, "");
				sql1.setString(3, "0000-00-00");
				sql1.setString(4, "00:00:00");
				sql1.setString(5, "0000-00-00");
				sql1.setBoolean(6, false);
				sql1.setString(7, "0000-00-00 00:00:00");
				sql1.setString(8, p.getName());
				// The reason shown to a refused player is read from this row, which is fetched
				// before the expiry update runs.
				ResultSet result = sql.executeQuery();
				result.next();
				sql1.executeUpdate();
				// This second check reads the row after the update, so it sees the reset flag
				// whenever the ban had expired.
				if (playerIsBanned(p.getName().toLowerCase())) {
					event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
							result.getString("reason"));
				}
				sql.close();
				sql1.close();
				result.close();
			}
		} catch (SQLException e) {
			// Only SQL errors reach here. When mysql-down-security-check is the text true, players
			// are refused while the database cannot be reached; otherwise they are let in and the
			// failure is only logged.
			if (getConfig().getString("mysql-down-security-check").equals("true")) {
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
						"Couldn't connect to MySQL database, contact a server admin as soon as possible!");
			}
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Couldn't connect to MySQL database!");
			logger.log(Level.SEVERE,
					"[SQLAutoBan] Did you setup the config properly?");
		} finally {
			// closeConnection catches its own errors, so this finally block cannot change the
			// outcome of the login.
			closeConnection();
		}
	}
}
