/*
 * Holds the setup, the helpers and the tests that every plug-in part inherits. Before each test
 * the table is emptied over JDBC, standard output is redirected into out, and a new Server loads
 * and enables the plug-in, so the enable message is already in out. run clears out, feeds console
 * lines and returns only what they printed. sql and row open their own connection on each call,
 * and restartWith edits the saved config and builds a new Server over the same folder.
 */
package me.NorroBex.sqlautoban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The jobs that both parts do alike, run in each part's MainTest: the part's plug-in as the stand-in server loads it,
// fed console lines and logins, with the sqlautoban table in the MariaDB that .ci/run starts. Each test starts
// from an empty table.
abstract class PluginTest {
	/**
	 * Both plug-ins print this line when sqlban has too few words.
	 */
	static final String USAGE = "Usage: /sqlban <playername> <perm/auto/temp> [days (for temp only)] <reason>";

	/**
	 * JUnit makes a new directory for each test, so config.yml starts out absent and enabling
	 * copies the defaults again.
	 */
	@TempDir
	File folder;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Kept so that restoreStdout can put back the real output after the test.
	 */
	private final PrintStream stdout = System.out;
	Server server;

	@BeforeEach
	void start() throws Exception {
		sql("DELETE FROM sqlautoban");
		System.setOut(new PrintStream(out, true));
		// Building the Server also makes it the one that Bukkit hands out, so kicks reach this
		// instance.
		server = new Server(folder);
	}

	@AfterEach
	void restoreStdout() {
		System.setOut(stdout);
	}

	String run(String... lines) throws Exception {
		// Clearing first means the result holds only the output of these lines, not the enable
		// message or earlier runs.
		out.reset();
		for (String line : lines) {
			server.console(line);
		}
		return out.toString();
	}

	// Restarts the server with a line of config.yml changed
	void restartWith(String line, String changed) throws Exception {
		// The plug-in's data folder is named after plugin.yml, and saveDefaultConfig writes this
		// file when the plug-in is enabled.
		Path config = folder.toPath().resolve("plugins/SQLAutoBan/config.yml");
		// Every occurrence of the text is replaced; if the text is not found, the file stays the
		// same and nothing signals it.
		Files.writeString(config, Files.readString(config).replace(line, changed));
		// The old server is not stopped; the new plug-in instance reads the edited file the first
		// time it calls getConfig.
		server = new Server(folder);
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/sqlautoban", "sqlautoban", "sqlautoban");
	}

	static void sql(String update) throws Exception {
		try (Connection db = db()) {
			db.createStatement().executeUpdate(update);
		}
	}

	// reason|ends|bans|banned of a player's row, or null
	static String row(String player) throws Exception {
		try (Connection db = db(); PreparedStatement sql = db.prepareStatement(
				"SELECT CONCAT_WS('|', reason, ends, bans, banned) FROM sqlautoban WHERE player=?")) {
			sql.setString(1, player);
			ResultSet result = sql.executeQuery();
			// Gives null when no row matches; player is compared as passed, which is why callers
			// use lower case.
			return result.next() ? result.getString(1) : null;
		}
	}

	static String inDays(int days) {
		// Gives the yyyy-MM-dd form that a MySQL DATE prints as, so it can be compared with the
		// row text.
		return LocalDate.now().plusDays(days).toString();
	}

	@Test
	void enablesWithDefaultConfigAndDisables() throws Exception {
		assertTrue(out.toString().contains("[SQLAutoBan] v1.0 has been Enabled!"), out.toString());
		assertTrue(new File(folder, "plugins/SQLAutoBan/config.yml").exists());
		assertTrue(run("stop").contains("[SQLAutoBan] v1.0 has been Disabled!"));
	}

	@Test
	void sqlbanWithTooFewWordsOrAnUnknownTypeAnswersWithUsage() throws Exception {
		// Each of the three short lines prints its own usage line.
		assertEquals((USAGE + "\n").repeat(3), run("sqlban", "sqlban Steve", "sqlban Steve perm"));
		assertEquals("You must either choose perm, auto or temp.\n", run("sqlban Steve kick griefing"));
		assertNull(row("steve"));
	}

	@Test
	void permCountsAnotherBanExtendsATempBanAndRefusesAPermanentOne() throws Exception {
		// The temp ban leaves bans=1 after the unban, so the perm ban that follows makes it 2.
		run("sqlban Steve temp 2 spam", "sqlunban Steve", "sqlban Steve perm griefing");
		assertEquals("griefing|9999-12-31|2|1", row("steve"));
		assertEquals("Player is already permanently banned!\n", run("sqlban Steve perm again"));
		// A perm ban on top of an active temp ban extends it instead of refusing, and it still
		// counts as a ban: 1 becomes 2 for Alex.
		assertTrue(run("sqlban Alex temp 2 spam", "sqlban Alex perm worse").contains("[SQLAutoBan] Alex's ban has been extended to permanent by CONSOLE!"));
		assertEquals("worse|9999-12-31|2|1", row("alex"));
	}

	@Test
	void autoBansForTheFirstLengthInConfig() throws Exception {
		assertTrue(run("sqlban Steve auto hacking").contains("[SQLAutoBan] Player Steve has been banned by CONSOLE for 'hacking '"));
		// With no previous bans, the auto length is the first one in the default config: 1 day.
		assertEquals("hacking|" + inDays(1) + "|1|1", row("steve"));
		assertEquals("Player is already banned!\n", run("sqlban Steve auto again"));
	}

	@Test
	void autoBanLengthFollowsPreviousBans() throws Exception {
		run("sqlban Steve auto a", "sqlunban Steve", "sqlban Steve auto b");
		assertEquals("b|" + inDays(3) + "|2|1", row("steve"));
		run("sqlunban Steve");
		// With the count set back to 0, the next auto ban is treated as a first ban again and
		// lasts 1 day.
		sql("UPDATE sqlautoban SET bans=0 WHERE player='steve'");
		run("sqlban Steve auto c");
		assertEquals("c|" + inDays(1) + "|1|1", row("steve"));
		// Six previous bans make this the seventh ban: 90 days while seventh-perm is false.
		sql("UPDATE sqlautoban SET bans=6, banned=0 WHERE player='steve'");
		run("sqlban Steve auto d");
		assertEquals("d|" + inDays(90) + "|7|1", row("steve"));
		// With seventh-perm true, the same seventh ban becomes permanent.
		restartWith("seventh-perm: false", "seventh-perm: true");
		sql("UPDATE sqlautoban SET bans=6, banned=0 WHERE player='steve'");
		run("sqlban Steve auto e");
		assertEquals("e|9999-12-31|7|1", row("steve"));
	}

	@Test
	void loginLiftsABanWhoseEndTimeHasPassed() throws Exception {
		run("sqlban Steve temp 1 spam");
		// Only datetime is moved back, and ends still lies a day ahead, yet the login passes, so
		// the plug-in judges expiry from datetime.
		sql("UPDATE sqlautoban SET datetime = NOW() - INTERVAL 1 MINUTE");
		assertEquals("Steve logged in\n", run("login Steve"));
		assertTrue(row("steve").endsWith("|0"));
	}

	@Test
	void loginIsRefusedWhileTheDatabaseCannotBeReached() throws Exception {
		String refused = "Steve was refused: Couldn't connect to MySQL database, contact a server admin as soon as possible!\n";
		// The ban lookup fails after the connection was opened
		run("sqlban Steve perm griefing");
		// With the table renamed, the connection opens but the lookup fails; finally renames it
		// back so later tests still find the table.
		sql("RENAME TABLE sqlautoban TO sqlautoban_away");
		try {
			assertTrue(run("login Steve").endsWith(refused));
		} finally {
			sql("RENAME TABLE sqlautoban_away TO sqlautoban");
		}
		// Port 1 makes the connection itself fail, and it gives the same refusal as the failed
		// lookup.
		restartWith("port: 3306", "port: 1");
		assertTrue(run("login Steve").endsWith(refused));
	}
}
