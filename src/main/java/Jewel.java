import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class that models a jewel. Example subclassing of
 * class Sprite.
 */
final class Jewel extends TiledSprite
{
    private boolean animating;

    private boolean blinking;
    private boolean blinkOn;
    private long blinkTimer;

    /* Overlay image drawn on top of the jewel */
    private Image overlay;
    /**
     * The overlay is drawn only while this value is positive.
     */
    public int overlayFrame;

	/**
	 * The constructor for this object.
	 */
	public Jewel(GameCanvas game, Image jewelImage)
	{
        this.game = game;
        
        /* Set to defaults */
        setPosition(0, 0);
		setAnchor(0, 0);
        setImage(jewelImage);
        setElapsed(0L);
        setFrameDelay(100L);
        setAnimating(false);
        setVisible(false);
        // Five animation rows by ten kinds: the column is the kind and the row is the animation
        // frame. This must follow setImage, since both counts divide the image size.
        setRowCount(5);
        setColCount(10);
        setRow(0);
        setColumn(0);

        /* Give a random kind */
        setKind(this.game.randomInt(getColCount()));

        // The anchor uses the cell size after division. Example: a 300x150 image gives 30x30 cells
        // and an anchor of 28,28.
        setAnchor(getCellWidth() - 2, getCellHeight() - 2);

        overlay = null;
        overlayFrame = 0;

        // setBlinking(false) calls setVisible(true), so a new jewel ends up visible despite the
        // setVisible(false) above.
        setBlinking(false);
    }


	/**
	 * Sets the overlaying image. It is drawn on the jewel while
     * overlayFrame is positive.
	 */
	public final void setOverlay(Image overlayImage)
	{
		overlay = overlayImage;
	}


	/**
	 * Returns the overlaying image, if set, otherwise <tt>null</tt>.
	 * @return The overlaying image, if set, otherwise <tt>null</tt>.
	 */
	public final Image getOverlay()
	{
		return overlay;
	}


	/**
	 * Returns true if this jewel is the special jewel (kind 9).
	 * @return True if this jewel is the special jewel.
	 */
	public final boolean isSpecial()
	{
		if (getKind() == 9)
        {
            return true;
        }
		
		return false;
	}


	/**
	 * Returns true if the overlay of this jewel is present.
	 * @return True if this jewel is overlaid.
	 */
	public final boolean isOverlayShown()
	{
		if (overlayFrame > 0)
        {
            return true;
        }
		
		return false;
	}


	/**
	 * Reset the jewel so that it can be used again in the game.
	 */
	public final void reset()
	{
    	elapsed = 0L;
        setAnimating(false);
        setVisible(false);
        setRow(0);
        setColumn(0);

        overlay = null;
        overlayFrame = 0;

        // Blinking state is not touched by reset.
        setKind(game.randomInt(getColCount()));
	}


	/**
	 * Advances the animation rows while animating and toggles the
	 * visibility while blinking.
	 */
    public final void update(long elapsedTime)
    {
		// The early return in Sprite.update does not stop this method. The code below also runs
		// for hidden jewels, which blinking needs to show them again.
		super.update(elapsedTime);

        if (isAnimating())
        {
			elapsed += elapsedTime;

			/* Is it time for the next frame? */
			if (elapsed > frameDelay)
			{
				/* Advance to the next frame. */
				row++;

				/* Check if out of frame range */
				if (row == rowCount)
				{
					/* Go back 1 frame. */
					row = rowCount - 1;
					
					/* This is last frame for the action. */
					/* End of animation, un-display this sprite */
					setVisible(false);
				}
				
				/* Reset the delay */
				elapsed = 0L;
			}
        }

        // Hidden and shown phases each last until more than 500 ms have built up. Each toggle
        // resets the timer, so any overshoot is dropped.
        if (blinking) {
        	/* Keep blinking on and off */
        	if (blinkOn) {
        		setVisible(true);
        		blinkTimer += elapsedTime;

        		/* Toggle every 500 milliseconds */
        		if (blinkTimer > 500) {
        			blinkTimer = 0;
        			blinkOn = false;
        		}
        	} else {
        		setVisible(false);
        		blinkTimer += elapsedTime;

        		if (blinkTimer > 500) {
        			blinkTimer = 0;
        			blinkOn = true;
        		}
        	}
        }
    }


    /**
     * Both starting and stopping reset the timer. Starting begins in the hidden phase, so the
     * jewel disappears on the next update.
     */
    final void setBlinking(boolean cond)
    {
    	blinking = cond;
    	blinkTimer = 0;

    	if (blinking) {
    		/* Start with the off state */
    		blinkOn = false;
    	} else {
    		/* For the end state, show the jewel. */
    		setVisible(true);
    	}
    }


    /**
     * Jewel is idle once its animation has run out: it is invisible
     * while still flagged as animating.
     * @return True, if jewel no longer has an animating purpose.
     */
    public final boolean isIdle()
    {
    	// Being invisible alone does not make a jewel idle, because a blinking jewel is hidden
    	// half the time without animating.
    	if (!isVisible() && isAnimating()) return true;
    	return false;
    }


    /**
     * Start or stop animating
     */
    final void setAnimating(boolean condition)
    {
		animating = condition;
    }


    /**
     * Predicate
     */
    public final boolean isAnimating()
    {
		return animating;
    }


    /**
     * Sets the kind of jewel.
     */
    public final void setKind(int kind)
    {
    	// The kind is stored as the column, so setColumn ignores out-of-range kinds and leaves the
    	// kind unchanged.
    	setColumn(kind);
    }


    /**
     * Get the kind of jewel.
     */
    public final int getKind()
    {
    	return getColumn();
    }


	/**
	 * Draw the jewel graphic to some position.
	 */
    public final void draw(Graphics g)
    {
        // super.draw resets the clip to the whole canvas, so the overlay is not clipped to the
        // cell. It is drawn even when the jewel itself is hidden.
        super.draw(g);

    	/* Overlay the mask, if it is present */
    	if (overlay != null) {
			if (overlayFrame > 0) {
	        	g.drawImage(overlay, posX, posY, Graphics.LEFT|Graphics.TOP);
			}
        }
    }
}
