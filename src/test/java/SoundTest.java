/*
 * Checks the sound toggle at menu item 2. Labelled Sound Off, a swap that clears three jewels
 * fires no player event. Toggled back to Sound On, resuming and pressing fire plays the select
 * sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The Sound item: the host's players run on the sound card's stand-in.
 */
public class SoundTest extends GameDriver
{
	@Test
	public void soundOffStartsNoSoundAndSoundOnDoes() throws Exception
	{
		start();
		menu();
		List<Player> played = new Vector<>();
		for (Player sound : new Player[] {game.vanishSound, game.selectSound, game.explodeSound}) {
			sound.addPlayerListener((player, event, data) -> played.add(player));
		}
		String[] items = (String[]) get(game, "menuItems");
		choose(2);
		assertEquals("Sound Off", items[2]);

		/* A swap that removes three jewels, in silence. */
		newGame();
		layOut(6);
		Jewel[][] b = board();
		b[8][0].setKind(5);
		b[8][1].setKind(5);
		b[7][2].setKind(5);
		play();
		while ((Character) get(game, "cursorRow") != 7) key(50);
		while ((Character) get(game, "cursorCol") != 2) key(52);
		// With the cursor on (7,2), fire, down and fire swap it with (8,2), giving row 8 three of
		// kind 5.
		key(53);
		key(56);
		key(53);
		waitFor(() -> (Integer) get(game, "jewelsCleared") == 3);
		assertTrue(played.isEmpty());

		key(42);
		choose(2);
		assertEquals("Sound On", items[2]);
		choose(0);
		key(53);
		// Item 0 resumes play, and fire then selects a jewel.
		waitFor(() -> played.contains(game.selectSound));
	}
}
