import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Owns one GameCanvas, created in the constructor and reused on every start.
 */
public class SlidingJewelsMIDlet extends MIDlet {
	/**
	 * <code>GameCanvas</code> object.
	 */
	private GameCanvas game;

	/**
	 * Flag that is set when the player quits, and reset whenever the
	 * app is started.
	 */
	public boolean quitRequested = false;

    /**
     * Constructs and initializes the game.
     */
	public SlidingJewelsMIDlet()
	{
        game = new GameCanvas(this, Display.getDisplay(this));
    }


    /**
     * Start the application
     */
	protected void startApp() throws MIDletStateChangeException
	{
        // startApp can run again after a pause, so the flag is cleared on each start.
        quitRequested = false;
        Display.getDisplay(this).setCurrent(game);
        game.startGame();
    }


    /**
     * Pausing is not handled.
     */
	public void pauseApp()
	{
	}


    /**
     * Destroy the app
     */
	public void destroyApp(boolean conditional)
	{
        if (game != null)
        {
            game.stopGame();
        }
    }


    /**
     * Quit the app, cleanup and notify midlet about destruction.
     */
    final void quit()
    {
        // notifyDestroyed does not call destroyApp itself, so the game is stopped here first.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Loads a PNG image with the given name from the root of the jar file.
     * Returns <tt>null</tt> if the image could not be loaded.
     */
	protected static Image loadImage(String fileName)
	{
        Image img = null;

        try {
            // A leading slash and the .png suffix are added, so a name of "x" loads "/x.png" from
            // the jar root.
            img = Image.createImage("/" + fileName + ".png");
        } catch (IOException e) {
            /* Report the failure on the console. */
            System.out.println("Image " + fileName + " could not be loaded.");
        }

        return img;
    }
}
