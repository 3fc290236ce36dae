/*
 * Checks that menu item 7 closes the MIDlet and ends the game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quit from the menu.
 */
public class QuitTest extends GameDriver
{
	@Test
	public void quitEndsTheGameLoopAndTheMidlet() throws Exception
	{
		start();
		menu();
		Thread loop = (Thread) get(game, "gameThread");
		key(50);
		assertEquals(7, ((Menu) get(game, "menuScreen")).selected);
		// Without key()'s frame waits, which would time out once the loop stops drawing frames.
		game.keyPressed(53);
		game.keyReleased(53);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		loop.join(20000);
		assertFalse(loop.isAlive());
	}
}
