/*
 * Runs the first plug-in's commands as console lines through PluginTest's run helper and checks
 * both what is printed and the row left in the sqlautoban table. Rows are read as
 * reason|ends|bans|banned and are keyed by the lower-cased player name, so "Steve" is looked up as
 * "steve". Each test starts with an empty table, so the only rows are those made by the commands
 * or by the test's own sql calls.
 */
package me.NorroBex.sqlautoban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// 001's jobs through the stand-in server
class MainTest extends PluginTest {
	@Test
	void permBansBroadcastsAndKicksAnOnlinePlayer() throws Exception {
		// Logging in first puts Steve online, so the ban also kicks him, and this plug-in's kick
		// message starts with "Banned: ".
		run("login Steve");
		String output = run("sqlban Steve perm griefing a lot");
		// The broadcast echoes each word of the reason followed by a space, which leaves a
		// trailing space, while the stored reason has none.
		assertTrue(output.contains("[SQLAutoBan] Player Steve has been banned permanently by CONSOLE for 'griefing a lot '"), output);
		assertTrue(output.contains("Steve was kicked: Banned: griefing a lot"), output);
		// 9999-12-31 is the end date of a permanent ban; the last two fields say one ban so far
		// and banned now.
		assertEquals("griefing a lot|9999-12-31|1|1", row("steve"));
	}

	@Test
	void tempBansForTheGivenDays() throws Exception {
		String output = run("sqlban Steve temp 3 spamming");
		assertTrue(output.contains("[SQLAutoBan] Player Steve has been banned by CONSOLE for 'spamming '"), output);
		assertEquals("spamming|" + inDays(3) + "|1|1", row("steve"));
		// A second ban on a player who is already banned prints only this line.
		assertEquals("Player is already banned!\n", run("sqlban Steve temp 5 again"));
		// A day count that is not a number gives the usage line and writes no row for alex.
		assertEquals(USAGE + "\n", run("sqlban Alex temp three spamming"));
		assertNull(row("alex"));
	}

	@Test
	void unbanLiftsTheBan() throws Exception {
		run("sqlban Steve perm griefing");
		assertEquals("[SQLAutoBan] Player steve has just been unbanned by CONSOLE!\n", run("sqlunban Steve"));
		// Unbanning keeps the reason, the end date and the ban count and only clears the banned
		// flag.
		assertEquals("griefing|9999-12-31|1|0", row("steve"));
		assertEquals("Steve logged in\n", run("login Steve"));
		assertEquals("Player is not banned!\n", run("sqlunban Alex"));
		assertEquals("Usage: /sqlunban <playername>\n", run("sqlunban"));
	}

	@Test
	void clearbanLowersOrClearsPreviousBans() throws Exception {
		// Seeds steve by column position with 4 previous bans, an end date of today and banned=0.
		sql("INSERT INTO sqlautoban VALUES ('steve', 'x', 'CONSOLE', CURDATE(), CURTIME(), CURDATE(), 4, 0, NOW())");
		// An amount of 1 lowers the count from 4 to 3.
		assertEquals("[SQLAutoBan] Player steve's 1 previous ban(s) have just been cleared by CONSOLE!\n", run("sqlclearban Steve 1"));
		assertEquals("x|" + inDays(0) + "|3|0", row("steve"));
		// An amount of 5 is more than the 3 that are left, so the count drops to 0 and the message
		// says "all".
		assertEquals("[SQLAutoBan] Player steve's all previous bans have just been cleared by CONSOLE!\n", run("sqlclearban Steve 5"));
		assertEquals("x|" + inDays(0) + "|0|0", row("steve"));
		sql("UPDATE sqlautoban SET bans=2");
		assertTrue(run("sqlclearban Steve all").contains("all previous bans have just been cleared"));
		assertEquals("x|" + inDays(0) + "|0|0", row("steve"));
		assertEquals("Player data not found!\n", run("sqlclearban Alex all"));
		// A missing amount and a non-numeric amount each print the usage line, once per console
		// line.
		assertEquals("Usage: /sqlclearban <playername> <amount/all>\n".repeat(2), run("sqlclearban Steve", "sqlclearban Steve some"));
	}

	@Test
	void loginRefusesABannedPlayerWithTheReason() throws Exception {
		run("sqlban Steve perm griefing");
		// The refusal shows this plug-in's "Banned: " prefix before the stored reason.
		assertEquals("Steve was refused: Banned: griefing\n", run("login Steve"));
		assertEquals("Alex logged in\n", run("login Alex"));
	}
}
