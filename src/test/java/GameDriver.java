import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SlidingJewelsMIDlet headless in MicroEmulator, as the host does,
 * and drives it as a player does. One MIDlet a JVM.
 */
class GameDriver
{
	/**
	 * Shared by every test class in the JVM; start() fills both once.
	 */
	static SlidingJewelsMIDlet midlet;
	static GameCanvas game;


	/**
	 * Starts the MIDlet, unless this JVM has started it already.
	 */
	static void start() throws Exception
	{
		// Later calls, from any test class in the same JVM, reuse the first MIDlet.
		if (midlet != null) return;
		// With the system class loader the MIDlet's classes are the test's own, so the casts below
		// succeed.
		Headless.main(new String[] {"--usesystemclassloader", "SlidingJewelsMIDlet"});
		// The game is taken only once it is the current MIDlet.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof SlidingJewelsMIDlet);
		midlet = (SlidingJewelsMIDlet) MIDletBridge.getCurrentMIDlet();
		game = (GameCanvas) get(midlet, "game");
	}


	/**
	 * Waits, at most 20 seconds, until the condition holds.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(2);
		}
	}


	/**
	 * Waits until the game loop has run the given number of frames.
	 */
	static void frames(int count) throws Exception
	{
		for (int i = 0; i < count; i++) {
			// lastFrameTime changes once a frame, also while paused, so each pass waits for one
			// new frame; if the loop has stopped, this times out.
			long last = (Long) get(game, "lastFrameTime");
			waitFor(() -> (Long) get(game, "lastFrameTime") != last);
		}
	}


	/**
	 * Presses and releases a key, each for two frames.
	 */
	static void key(int keyCode) throws Exception
	{
		// Called on the test thread; the frames in between give the loop time to see the press and
		// then the release.
		game.keyPressed(keyCode);
		frames(2);
		game.keyReleased(keyCode);
		frames(2);
	}


	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}


	static int state()
	{
		return (Integer) get(game, "state");
	}


	/**
	 * Reads a private field.
	 */
	static Object get(Object owner, String name)
	{
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			// Unchecked, so waitFor lambdas, which cannot throw checked exceptions, can read
			// fields.
			throw new AssertionError(e);
		}
	}


	/**
	 * Sets a private field.
	 */
	static void set(Object owner, String name, Object value)
	{
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}


	/**
	 * Calls a private method of the game canvas with one argument.
	 */
	static Object call(String name, Class type, Object arg) throws Exception
	{
		// The parameter type must match the declared one exactly, e.g. Jewel.class for
		// matchAndRemove.
		Method m = GameCanvas.class.getDeclaredMethod(name, type);
		m.setAccessible(true);
		return m.invoke(game, arg);
	}


	/**
	 * Answers the name form with the given name.
	 */
	static void enterName(String name) throws Exception
	{
		PlayerNameForm form = (PlayerNameForm) get(game, "nameForm");
		((TextField) get(form, "nameField")).setString(name);
		// Fires OK as if pressed on the form; an empty name becomes "Player", as StartTest shows.
		form.commandAction((Command) get(form, "okCommand"), form);
	}


	/**
	 * Goes to the menu from wherever the game is.
	 */
	static void menu() throws Exception
	{
		// States below 4 are the start screens, which pass to the title (4) on their own.
		waitFor(() -> state() >= 4);
		// 5 is the menu. The name form gets an empty name; in states 6 to 9 (level number, play,
		// game over, level clear) the star key (42) opens the menu, elsewhere fire (53).
		while (state() != 5) {
			if (current() instanceof PlayerNameForm) enterName("");
			else key(state() < 6 || state() > 9 ? 53 : 42);
		}
	}


	/**
	 * Runs a menu item, moving the selection down to it first.
	 */
	static void choose(int item) throws Exception
	{
		menu();
		// Key 56 (KEY_NUM8) moves the selection down and wraps after the last item, so the loop
		// reaches any item on show.
		Menu menu = (Menu) get(game, "menuScreen");
		while (menu.selected != item) key(56);
		key(53);
	}


	/**
	 * Starts a new game and waits for the level number.
	 */
	static void newGame() throws Exception
	{
		choose(1);
		waitFor(() -> state() == 6);
	}


	static Jewel[][] board()
	{
		return (Jewel[][]) get(game, "board");
	}


	/**
	 * While the level number shows, lays out the rows from the given
	 * one down with jewels that make no line of three: kind
	 * (column + 3 * row) % 9 differs from each neighbour's.
	 */
	static void layOut(int top) throws Exception
	{
		set(game, "messageTimer", Long.valueOf(-100000));
		// The timer was set far back so the level number stays while the board is replaced. The
		// board is [row][column], 9 rows by 10 columns; e.g. row 8, column 2 gets (2 + 24) % 9 =
		// 8. Touching cells differ by 1, 2, 3 or 4 mod 9, never 0. top 9 empties the board; top 0
		// fills the top row too.
		for (int j = 0; j < 9; j++) {
			for (int i = 0; i < 10; i++) {
				board()[j][i] = (j < top) ? null : jewel(j, i, (i + 3 * j) % 9);
			}
		}
	}


	/**
	 * Creates a jewel of the given kind at a board cell.
	 */
	static Jewel jewel(int row, int col, int kind) throws Exception
	{
		Rect bounds = (Rect) get(game, "boardBounds");
		Jewel jewel = new Jewel(game, game.jewelsImage);
		// Cells are 15 pixels apart from the board's top left; row 8, column 2 sits at left + 30,
		// top + 120.
		jewel.setPosition(bounds.left + col * 15, bounds.top + row * 15);
		jewel.setKind(kind);
		jewel.setVisible(true);
		return jewel;
	}


	/**
	 * Ends the wait of the screen on show: sets its timer, again until
	 * the game loop has gone on to another state.
	 */
	static void skip(String timer) throws Exception
	{
		int shown = state();
		// Set on every poll rather than once, so the wait still ends if the loop sets the timer
		// back after one write.
		waitFor(() -> {
			set(game, timer, Long.valueOf(3000));
			return state() != shown;
		});
	}


	/**
	 * Ends the level number's wait: play starts.
	 */
	static void play() throws Exception
	{
		skip("messageTimer");
	}
}
