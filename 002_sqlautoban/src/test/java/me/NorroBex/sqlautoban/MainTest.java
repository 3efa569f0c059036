/*
 * Runs the second plug-in's commands as console lines and checks the output and the stored row.
 * Unlike the first plug-in, this one kicks and refuses with the bare reason and keeps punctuation
 * and brackets in the reason as typed. Unbanning blanks the reason and the end date, and
 * sqlclearbans takes no amount and resets the count to zero.
 */
package me.NorroBex.sqlautoban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// 002's jobs through the stand-in server
class MainTest extends PluginTest {
	@Test
	void permBansBroadcastsAndKicksAnOnlinePlayer() throws Exception {
		run("login Steve");
		// ":(" checks that punctuation passes into the broadcast, the kick message and the row
		// unchanged.
		String output = run("sqlban Steve perm griefing :(");
		assertTrue(output.contains("[SQLAutoBan] Player Steve has been banned permanently by CONSOLE for 'griefing :( '"), output);
		assertTrue(output.contains("Steve was kicked: griefing :("), output);
		assertEquals("griefing :(|9999-12-31|1|1", row("steve"));
	}

	@Test
	void tempBansForTheGivenDays() throws Exception {
		String output = run("sqlban Steve temp 3 spamming [x]");
		assertTrue(output.contains("[SQLAutoBan] Player Steve has been banned by CONSOLE for 'spamming [x] '"), output);
		assertEquals("spamming [x]|" + inDays(3) + "|1|1", row("steve"));
		assertEquals("Player is already banned!\n", run("sqlban Steve temp 5 again"));
		// For a bad day count this plug-in prints its own usage line, not the shared USAGE text.
		assertEquals("Usage: /sqlban <playername> <temp> [days] <reason>\n", run("sqlban Alex temp three spamming"));
		assertNull(row("alex"));
	}

	@Test
	void unbanLiftsAndBlanksTheBan() throws Exception {
		run("sqlban Steve perm griefing");
		assertEquals("[SQLAutoBan] Player steve has just been unbanned by CONSOLE!\n", run("sqlunban Steve"));
		// Unbanning blanks the reason and sets the end date to 0000-00-00, but the ban count stays
		// at 1.
		assertEquals("|0000-00-00|1|0", row("steve"));
		assertEquals("Steve logged in\n", run("login Steve"));
		assertEquals("Player is not banned!\n", run("sqlunban Alex"));
		assertEquals("Usage: /sqlunban <playername>\n", run("sqlunban"));
	}

	@Test
	void clearbansClearsPreviousBans() throws Exception {
		// Two auto bans, each lifted, leave bans=2, which sqlclearbans then resets to 0.
		run("sqlban Steve auto a", "sqlunban Steve", "sqlban Steve auto b", "sqlunban Steve");
		assertEquals("[SQLAutoBan] Player steve's previous bans have just been cleared by CONSOLE!\n", run("sqlclearbans Steve"));
		assertEquals("|0000-00-00|0|0", row("steve"));
		assertEquals("Usage: /sqlclearbans <playername>\n", run("sqlclearbans"));
	}

	@Test
	void loginRefusesABannedPlayerWithTheReason() throws Exception {
		run("sqlban Steve perm griefing");
		// The refusal message is the bare reason, with no prefix.
		assertEquals("Steve was refused: griefing\n", run("login Steve"));
		assertEquals("Alex logged in\n", run("login Alex"));
	}
}
