/*
 * Checks the menu of a running game: how the selection moves and wraps, that item 0 is offered
 * only during a game, and which screen items 3 to 6 open. Each test first reaches the menu through
 * menu(), so it does not depend on the screen an earlier test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu and the screens it opens.
 */
public class MenuTest extends GameDriver
{
	private Menu menu;

	@Before
	public void startMidlet() throws Exception
	{
		start();
		menu();
		menu = (Menu) get(game, "menuScreen");
	}

	@Test
	public void selectionWrapsAndResumeIsOfferedOnlyDuringAGame() throws Exception
	{
		// Before any game, item 0 is left out and the selection starts at 1, so key 2 (code 50)
		// wraps up to 7 and key 8 (code 56) wraps back to 1.
		assertFalse(menu.includeFirst);
		assertEquals(1, menu.selected);
		key(50);
		assertEquals(7, menu.selected);
		key(56);
		assertEquals(1, menu.selected);

		choose(3);
		assertEquals(12, state());

		newGame();
		menu();
		assertTrue(menu.includeFirst);
		// From a game the selection starts at 0. Down gives 1, two presses up pass 0 and wrap to
		// 7, and down from 7 now wraps to 0.
		key(56);
		assertEquals(1, menu.selected);
		key(50);
		key(50);
		assertEquals(7, menu.selected);
		key(56);
		assertEquals(0, menu.selected);

		/* After game over, nothing to resume. */
		key(53);
		set(game, "timeLeft", Long.valueOf(1));
		// Fire on item 0 resumes play, and a timeLeft of 1 lets the clock run out at once, leading
		// to state 8.
		waitFor(() -> state() == 8);
		skip("gameOverTimer");
		menu();
		assertFalse(menu.includeFirst);
	}

	@Test
	public void controlsHowToPlayAndCreditsOpenTheirScreens() throws Exception
	{
		// Fire leaves state 10 straight back to the menu state 5.
		choose(4);
		assertEquals(10, state());
		key(53);
		assertEquals(5, state());

		choose(5);
		// Item 5 shows an Alert rather than a game state. Dismissing it returns the display to the
		// canvas, still in state 5.
		waitFor(() -> current() instanceof Alert);
		Alert alert = (Alert) current();
		assertEquals(Texts.getText(33), alert.getString());
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
		waitFor(() -> current() == game);
		assertEquals(5, state());

		choose(6);
		assertEquals(11, state());
		// In state 11 creditsY falls each frame, so it is smaller after three frames.
		int creditsY = (Integer) get(game, "creditsY");
		frames(3);
		assertTrue((Integer) get(game, "creditsY") < creditsY);
		key(53);
		assertEquals(5, state());
	}
}
