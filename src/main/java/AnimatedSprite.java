import javax.microedition.lcdui.Image;

/**
 * AnimatedSprite represents a 2 dimensional sprite containing many
 * uniform subcells. These are useful for frame animations and the like, where
 * rendering equal sized chunks of a single large image gives similar rendering
 * behavior as rendering a whole new image. The cells can be animated
 * using frames.
 */
final class AnimatedSprite
extends TiledSprite
{
	/**
	 * No-args constructor. Constructs a sprite with a single
	 * one pixel cell.
	 */
	public AnimatedSprite()
	{
		rowCount = 1;
		colCount = 1;
		row = 0;
		column = 0;
		cellHeight = 1;
		cellWidth = 1;
	}


	/**
	 * The constructor for this object. The image is divided into
	 * four columns that are cycled through.
	 */
	public AnimatedSprite(GameCanvas parent, Image animationImage)
	{
        /* Set to defaults */
        game = parent;
        // setImage has to come before setRowCount and setColCount, because both divide the image
        // size. The sprite ends up visible, since setVisible(true) is the last step.
        setPosition(0, 0);
		setAnchor(0, 0);
        setImage(animationImage);
        setElapsed(0L);
        setFrameDelay(60L);
        setVisible(false);
        setRowCount(1);
        setColCount(4);
        // These calls return false and change nothing, because setRowCount and setColCount have
        // already reset row and column to zero.
        setRow(0);
        setColumn(0);
        setVisible(true);
	}


	/**
	 * Overriding update implements the property necessary for animation:
	 * animating horizontal component of sprite in a regular timed rate.
	 * Each cell will display for frameDelay milliseconds. After the last cell
	 * has been shown, the first cell will be shown.
	 *
	 * @see Sprite#update
	 */
    public final void update(long elapsedTime)
    {
		super.update(elapsedTime);

		// A frame changes only once strictly more than frameDelay ms have built up, and any
		// overshoot is dropped. Example: three updates of 25 ms reach 75 > 60, so the column
		// advances and the extra 15 ms are lost.
		elapsed += elapsedTime;
			
		/* Is it time for the next frame? */
		if (elapsed > frameDelay) {
			/* Advance to the next frame. */
			column = column + 1;
				
			/* Check if out of frame range */
			if (column == colCount) {
				/* Go to the first frame. */
				column = 0;
			}

			/* Reset the delay */
			elapsed = 0L;
		}
    }
}
