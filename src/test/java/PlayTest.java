/*
 * Checks play in a fresh game: the opening board and clock, cursor moves and swaps, lines in four
 * directions, flaming jewels, pause and the star menu. Before each test, start() reuses the JVM's
 * one MIDlet and newGame() waits in the level-number state 6. Board set-up with layOut and direct
 * matchAndRemove calls happen there, before play() lets the clock run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * A new game, play, flaming jewels, pause and the menu during play.
 */
public class PlayTest extends GameDriver
{
	@Before
	public void startGame() throws Exception
	{
		start();
		newGame();
	}

	@Test
	public void newGameShowsLevelOneWithTheBottomRowsFilled() throws Exception
	{
		assertEquals(1, get(game, "level"));
		// Level 1 fills rows 6 to 8 and leaves rows 0 to 5 empty.
		for (int j = 0; j < 9; j++) {
			for (int i = 0; i < 10; i++) {
				assertEquals(j >= 6, board()[j][i] != null);
			}
		}
		play();
		// Read just after play starts, the clock must be at most 360000 and still above 350000.
		long timeLeft = (Long) get(game, "timeLeft");
		assertTrue(timeLeft <= 360000 && timeLeft > 350000);
	}

	@Test
	public void cursorMovesAndFireSwapsTouchingJewels() throws Exception
	{
		layOut(6);
		Jewel[][] b = board();
		// The layOut kinds (col + 3*row) % 9 make no line. Setting (8,0), (8,1) and (7,3) to 5
		// leaves (8,2) as the gap, with kind (2 + 24) % 9 = 8.
		b[8][0].setKind(5);
		b[8][1].setKind(5);
		b[7][3].setKind(5);
		// These sit above (8,0) and should each drop one row once row 8 is cleared.
		Jewel above = b[7][0], top = b[6][0];
		play();

		/* The cursor starts at column 5, row 4, and wraps at each edge. */
		for (int i = 0; i < 5; i++) key(54);
		// Key 6 (54) steps right from column 5 through 6, 7, 8, 9 and wraps to 0; key 4 (52) from
		// 0 wraps to 9.
		assertEquals(0, (char) get(game, "cursorCol"));
		key(52);
		assertEquals(9, (char) get(game, "cursorCol"));
		key(54);
		// Key 8 (56) steps down from row 4 and wraps to 0 after 8. Key 2 (50) from 0 wraps to 8,
		// leaving the cursor on (8,0).
		for (int i = 0; i < 5; i++) key(56);
		assertEquals(0, (char) get(game, "cursorRow"));
		key(50);
		assertEquals(8, (char) get(game, "cursorRow"));

		/* Fire selects; fire on a jewel that does not touch it unselects. */
		key(53);
		assertTrue((Boolean) get(b[8][0], "blinking"));
		// (8,3) does not touch (8,0), so fire there only clears the selection and moves no jewel.
		for (int i = 0; i < 3; i++) key(54);
		key(53);
		assertFalse((Boolean) get(game, "jewelSelected"));
		assertFalse((Boolean) get(b[8][0], "blinking"));
		assertEquals(5, b[8][0].getKind());
		assertEquals(null, b[5][0]);

		/* Swap diagonally: row 8 gets three of kind 5. */
		key(50);
		// Up to (7,3) and fire selects it. Down and left reach its diagonal neighbour (8,2), and
		// fire swaps them, so (8,2) becomes 5 and completes row 8.
		key(53);
		key(56);
		key(52);
		key(53);
		assertEquals(8, b[7][3].getKind());
		assertEquals(5, b[8][2].getKind());
		// Removal takes several frames; five more let the columns settle before the counts are
		// read.
		waitFor(() -> (Integer) get(game, "jewelsCleared") == 3);
		frames(5);
		assertEquals(3, get(game, "totalRemoved"));
		assertEquals(3, get(game, "jewelsCleared"));

		/* The jewels above dropped; a jewel fell in at each side. */
		assertSame(above, b[8][0]);
		// The jewels above (8,0) each sit one row lower.
		assertSame(top, b[7][0]);
		assertNotNull(b[6][0]);
		assertNotNull(b[5][9]);
	}

	@Test
	public void linesOfThreeMatchInEachDirection() throws Exception
	{
		// Cells are (row, col): a row, a column and both diagonals.
		int[][][] lines = {
			{{8, 0}, {8, 1}, {8, 2}}, {{6, 5}, {7, 5}, {8, 5}},
			{{6, 0}, {7, 1}, {8, 2}}, {{6, 9}, {7, 8}, {8, 7}}};
		for (int[][] line : lines) {
			layOut(6);
			Jewel[][] b = board();
			b[line[0][0]][line[0][1]].setKind(0);
			b[line[1][0]][line[1][1]].setKind(0);
			// Two of kind 0 make no line. Once the third is set, a check from the middle cell
			// marks all three as animating.
			assertFalse((Boolean) call("matchAndRemove", Jewel.class, b[line[1][0]][line[1][1]]));
			b[line[2][0]][line[2][1]].setKind(0);
			assertTrue((Boolean) call("matchAndRemove", Jewel.class, b[line[1][0]][line[1][1]]));
			for (int[] cell : line) assertTrue(b[cell[0]][cell[1]].isAnimating());
		}
	}

	@Test
	public void flamingJewelsMatchOnlyWithTheFireOverlay() throws Exception
	{
		layOut(6);
		Jewel[][] b = board();
		for (int j = 6; j < 9; j++) b[j][4].setKind(9);
		// Three of kind 9 in column 4 do not match with no overlay shown.
		assertFalse((Boolean) call("matchAndRemove", Jewel.class, b[8][4]));
		assertFalse(b[8][4].isAnimating());

		// One of the three with the fire overlay at frame 1 is enough to match the whole column.
		b[6][4].setOverlay(game.fireImage);
		b[6][4].overlayFrame = 1;
		assertTrue((Boolean) call("matchAndRemove", Jewel.class, b[8][4]));
		for (int j = 6; j < 9; j++) assertTrue(b[j][4].isAnimating());
	}

	@Test
	public void hashPausesAndResumesTheClock() throws Exception
	{
		play();
		// Key # (35) pauses, so timeLeft holds over five frames; a second press lets it fall
		// again.
		key(35);
		assertTrue((Boolean) get(game, "paused"));
		long timeLeft = (Long) get(game, "timeLeft");
		frames(5);
		assertEquals(timeLeft, get(game, "timeLeft"));
		key(35);
		assertFalse((Boolean) get(game, "paused"));
		frames(5);
		assertTrue((Long) get(game, "timeLeft") < timeLeft);
	}

	@Test
	public void starOpensTheMenuAndResumeReturnsToPlay() throws Exception
	{
		layOut(6);
		play();
		Jewel[][] b = board();
		// A copy of row 8, so that resuming can be shown to keep the same jewel objects.
		Jewel[] bottom = b[8].clone();
		key(50);
		// Star (42) opens the menu from play with item 0 included and selected.
		key(42);
		assertEquals(5, state());
		Menu menu = (Menu) get(game, "menuScreen");
		assertTrue(menu.includeFirst);
		assertEquals(0, menu.selected);
		long timeLeft = (Long) get(game, "timeLeft");

		// Resuming returns to state 7 with the same row 8. The clock has not risen and lost under
		// 1000 since the menu opened.
		key(53);
		assertEquals(7, state());
		for (int i = 0; i < 10; i++) assertSame(bottom[i], b[8][i]);
		assertTrue((Long) get(game, "timeLeft") <= timeLeft);
		assertTrue((Long) get(game, "timeLeft") > timeLeft - 1000);
	}
}
