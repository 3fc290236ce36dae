/*
 * Checks start-up and the name form. The title state 4 comes only once per JVM, so test1 must
 * watch for it before test2 leaves it; NAME_ASCENDING runs them in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start and name form: the title comes only once, at start, so the
 * tests run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameDriver
{
	@Test
	public void test1LogosAndPresentsPassToTitle() throws Exception
	{
		start();
		List<Integer> seen = new ArrayList<>();
		waitFor(() -> {
			int state = state();
			// Records each change of state while polling.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != state) seen.add(state);
			return state == 4;
		});
		// Entries before the first 1 are dropped, leaving only the run from 1 to 4.
		assertEquals("[1, 2, 3, 4]", seen.subList(seen.indexOf(1), seen.size()).toString());
		assertSame(game, current());
	}

	@Test
	public void test2NameFormNamesThePlayer() throws Exception
	{
		start();
		waitFor(() -> state() == 4);
		key(53);
		waitFor(() -> current() instanceof PlayerNameForm);
		PlayerNameForm form = (PlayerNameForm) current();

		// After the name is entered, a score of 7 goes into the table under "Ann", who is then
		// found at entry 0.
		enterName("Ann");
		waitFor(() -> current() == game);
		assertEquals(5, state());
		HighScoreTable table = (HighScoreTable) get(game, "highScoreTable");
		table.submit(7);
		assertEquals(0, table.findPlayer());
		assertEquals("Ann", ((ScoreEntry) ((java.util.Vector) get(table, "entries")).elementAt(0)).name);

		// An empty name falls back to "Player".
		enterName("");
		assertEquals("Player", form.getPlayerName());
	}
}
