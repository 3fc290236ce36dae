import javax.microedition.lcdui.Image;

/**
 * Base class for the graphical game objects.
 *
 * For performance reasons, update() only checks the cheapest of
 * error conditions.
 */
public class Sprite
{
	/**
	 * The parent context to this Sprite, in case it need to refer to
	 * other sprites or info or the game application class in general.
	 */
	protected GameCanvas game = null;

	/**
	 * Position of the sprite in range of display.
	 */
	protected int posX, posY;


	/**
	 * Anchor-point of the sprite.
	 */
	protected int anchorX, anchorY = 0;


	/**
	 * If this sprite is visible.
	 */
	protected boolean visible;


    /**
     * Elapsed time accumulated in subsequent update calls.
     */
	protected long elapsed;


	/**
	 * Minimum time to elapse between consequent frame changes,
	 * in milliseconds.
	 */
	protected long frameDelay;


	/**
	 * The bitmap image for this sprite.
	 */
	protected Image image;


	/**
	 * Creates an empty sprite.
	 */
	public Sprite()
	{
		/* Set to defaults */
		anchorX = 0;
		posY = posX = 0;
		image = null;

		/* Default behavior for sprites is to show the sprite. */
		visible = true;

		// elapsed is the time built up toward the next frame change.
		elapsed = 0;
		// Default delay of 15 ms, which subclasses replace through setFrameDelay.
		frameDelay = 15L;
	}


	/**
	 * Sets the elapsed time for this sprite.
	 */
	public final void setElapsed(long elapsed)
	{
		// Setting 0 restarts the wait for the current frame.
		this.elapsed = elapsed;
	}


	/**
	 * Sets the delay between frame changes for this sprite.
	 */
	public final void setFrameDelay(long delay)
	{
		// Subclasses compare with >, so a frame change needs strictly more than this many
		// milliseconds.
		frameDelay = delay;
	}


    /**
     * Sets the visibility of the sprite.
     *
     * @param condition Make sprite visible, if set to <tt>true</tt>.
     */
	public final void setVisible(boolean condition)
	{
		// A hidden sprite is skipped by TiledSprite.draw, but subclass update code still runs for
		// it.
		visible = condition;
	}


    /**
     * Get the visibility of the sprite.
     *
     * @return True, if sprite is visible.
     */
	public final boolean isVisible()
	{
		return visible;
	}


	/**
	 * Sets the x location of the sprite.
	 * @param x The x coordinate as an integer.
	 */
	public final void setX(int x)
	{
		posX = x;
	}


	/**
	 * Returns the X location of the sprite.
	 * @return The x coordinate as an integer.
	 */
	public final int getX()
	{
		return posX;
	}


	/**
	 * Sets the y location of the sprite.
	 * @param y The y coordinate as an integer.
	 */
	public final void setY(int y)
	{
		posY = y;
	}


	/**
	 * Returns the Y location of the sprite.
	 * @return The y coordinate as an integer.
	 */
	public final int getY()
	{
		return posY;
	}


	/**
	 * Sets the positional coordinate of the sprite.
	 * Same as calling setX and setY.
	 * @param locationX The x coordinate as an integer.
	 * @param locationY The y coordinate as an integer.
	 */
	public final void setPosition(int locationX, int locationY)
	{
		// The position is where the top-left corner of the drawn cell goes. TiledSprite.draw does
		// not apply the anchor.
		setX(locationX);
		setY(locationY);
	}


	/**
	 * Sets the x anchor location of the sprite. Anchor
	 * values are relative to the top-left corner of the sprite.
	 */
	public final void setAnchorX(int x)
	{
		anchorX = x;
	}


	/**
	 * Sets the y anchor location of the sprite. Anchor
	 * values are relative to the top-left corner of the sprite.
	 */
	public final void setAnchorY(int y)
	{
		anchorY = y;
	}


	/**
	 * Sets the anchor locations of the sprite.
	 * Uses setAnchorX and setAnchorY.
	 */
	public final void setAnchor(int x, int y)
	{
		setAnchorX(x);
		setAnchorY(y);
	}


	/**
	 * This method implements the core game update logic for this
	 * object.
	 */
	public void update(long millis)
	{
		/* Empty default behavior */
		if (!isVisible()) return;
	}
}
