import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/**
 * Game over, level complete and the high score table.
 */
public class GameEndTest extends GameDriver
{
	/**
	 * The MIDlet is shared, so each test starts from the menu whatever the last one left.
	 */
	@Before
	public void startMidlet() throws Exception
	{
		start();
		menu();
	}

	/**
	 * Reads the table saved in the record store anew.
	 */
	private static HighScoreTable savedTable() throws Exception
	{
		return new HighScoreTable((PlayerNameForm) get(game, "nameForm"), 176, 208, (Font) get(game, "font"));
	}

	private static String entries(HighScoreTable table)
	{
		StringBuilder text = new StringBuilder();
		// Each entry is written as "name score, ", the form the assertions compare.
		for (Object entry : (Vector) get(table, "entries")) {
			text.append(((ScoreEntry) entry).name).append(' ').append(((ScoreEntry) entry).score).append(", ");
		}
		return text.toString();
	}

	@Test
	public void gameEndsOnTopRowOrTimeAndSavesTheScore() throws Exception
	{
		/* A jewel in the top row ends the game; no score, so the menu. */
		enterName("Top");
		newGame();
		// Every row, the top one too, holds a jewel, so the game ends as soon as play starts.
		layOut(0);
		play();
		waitFor(() -> state() == 8);
		skip("gameOverTimer");
		// With no score the player is not in the table, and game over returns to the menu.
		assertEquals(5, state());
		assertEquals(-1, savedTable().findPlayer());

		/* Time runs out after three jewels: the high scores show them. */
		enterName("Time");
		newGame();
		layOut(6);
		Jewel[][] b = board();
		// Row 8, columns 0 to 2, become kind 0.
		for (int i = 0; i < 3; i++) b[8][i].setKind(0);
		// Removing them directly scores three jewels.
		call("matchAndRemove", Jewel.class, b[8][0]);
		play();
		waitFor(() -> (Integer) get(game, "jewelsCleared") == 3);
		set(game, "timeLeft", Long.valueOf(1));
		waitFor(() -> state() == 8);
		skip("gameOverTimer");
		// With a score, game over goes to the high scores (12) instead of the menu.
		assertEquals(12, state());
		assertTrue(entries(savedTable()).contains("Time 3, "));
	}

	@Test
	public void levelCompletesOnEmptyBoardOrHundredJewelsThenYouWin() throws Exception
	{
		newGame();
		// An empty board completes the level.
		layOut(9);
		play();
		waitFor(() -> state() == 9);
		skip("levelClearTimer");
		assertEquals(6, state());
		assertEquals(2, get(game, "level"));
		// Level 2 starts with 300000 ms on the clock, less than level 1's.
		assertEquals(300000L, get(game, "timeLeft"));

		/* Skip to level 10: 100 jewels removed in time wins the game. */
		set(game, "level", Integer.valueOf(10));
		// The board is not empty; on level 10 the removed count alone completes the level.
		layOut(6);
		play();
		set(game, "totalRemoved", Integer.valueOf(100));
		waitFor(() -> state() == 9);
		skip("levelClearTimer");
		// Winning goes to the credits (11) and leaves no game to resume.
		assertEquals(11, state());
		assertFalse((Boolean) get(game, "resumeAllowed"));
	}

	@Test
	public void highScoresKeepEachPlayersBestAndSave() throws Exception
	{
		try {
			// Starts from the default table; having no store yet is fine.
			RecordStore.deleteRecordStore("slidej.hsc");
		} catch (RecordStoreNotFoundException e) {
		}
		HighScoreTable table = savedTable();
		enterName("Ann");
		// Only each player's best stays: Ann keeps 40, in one entry.
		table.submit(30);
		table.submit(20);
		table.submit(40);
		enterName("bob");
		// A score of 0 does not enter the table.
		table.submit(0);
		assertEquals(-1, table.findPlayer());
		table.submit(10);
		enterName("Bob");
		// Bob matches bob's entry regardless of case: 5 is below 10, so nothing changes; as a new
		// name it would have pushed out a Noname 0.
		table.submit(5);
		table.save();
		// The table holds six entries.
		assertEquals("Ann 40, bob 10, Noname 0, Noname 0, Noname 0, Noname 0, ", entries(savedTable()));

		/* A record store that cannot open: the table starts anew and keeps the scores in play. */
		Common host = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager phone = host.getRecordStoreManager();
		// Every call on the record store now throws RecordStoreFullException.
		host.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(RecordStoreManager.class.getClassLoader(),
				new Class[] {RecordStoreManager.class}, (proxy, method, args) -> {
					throw new RecordStoreFullException();
				}));
		try {
			table = savedTable();
			table.submit(50);
			table.save();
			// Neither opening nor saving throws; the new table holds only this run's score.
			assertEquals("Bob 50, Noname 0, Noname 0, Noname 0, Noname 0, Noname 0, ", entries(table));
		} finally {
			// Later tests in this JVM need the emulator's own record store back.
			host.setRecordStoreManager(phone);
		}
	}
}
