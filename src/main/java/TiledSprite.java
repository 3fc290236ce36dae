import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TiledSprite represents a rectangular sprite containing many uniform subcells.
 * These are useful for frame animations and the like, where
 * rendering equal sized portions of a single large image gives similar rendering
 * behavior as rendering a whole new image. The subcells can be animated
 * using frames.
 *
 * This class is intended to be used as the basis class for more specialized
 * sprite classes.
 */
class TiledSprite extends Sprite
{
	/**
	 * Rows (vertical partition)
	 */
	protected int rowCount = 1;

	/**
	 * Columns (horizontal partition)
	 */
	protected int colCount = 1;

	/**
	 * The row and column to be displayed.
	 */
	protected int row = 0, column = 0;

	/**
	 * Pixel size of one cell, recomputed by setImage and by the count setters.
	 */
	protected int cellHeight = 1, cellWidth = 1;

	/**
	 * No-args constructor. Constructs a sprite with a single
	 * one pixel cell.
	 */
	public TiledSprite()
	{
		super();
		rowCount = 1;
		colCount = 1;
		row = 0;
		column = 0;
		cellHeight = 1;
		cellWidth = 1;
	}

	/**
	 * Sets the image associated with this sprite. The cell size
	 * is reset to the size of the whole image.
	 *
	 * This method should be called before the row/column counts,
	 * because those settings require that the source image is available.
	 *
	 * @param image The image for the sprite.
	 * @see Sprite
     */
	public final void setImage(Image image)
	{
		// Resets the cell size to the whole image but keeps the row and column counts, so the
		// counts must be set again after a new image. A null image throws NullPointerException.
		this.image = image;
		cellHeight = this.image.getHeight();
		cellWidth = this.image.getWidth();
	}


	/**
	 * Returns total number of columns available.
	 * @return total number of columns available.
	 */
	public final int getColCount()
	{
		return colCount;
	}


	/**
	 * Returns current column.
	 * @return current column.
	 */
	public final int getColumn()
	{
		return column;
	}


	/**
	 * Returns cell height.
	 * @return cell height.
	 */
	public final int getCellHeight()
	{
		return cellHeight;
	}


	/**
	 * Returns cell width.
	 * @return cell width.
	 */
	public final int getCellWidth()
	{
		return cellWidth;
	}

	/**
	 * Returns the x anchor location of the sprite. Anchor
	 * values are relative to the top-left corner of the sprite.
	 * @return The x anchor.
	 */
	public final int getAnchorX()
	{
		return anchorX;
	}


	/**
	 * Returns the y anchor location of the sprite. Anchor
	 * values are relative to the top-left corner of the sprite.
	 * @return The y anchor.
	 */
	public final int getAnchorY()
	{
		return anchorY;
	}


    /**
     * Divides the source image vertically into the given number of rows.
     * The current row is reset to zero.
     *
     * @param rows The number of rows.
     * @return True, if set could be done.
     */
	public final boolean setRowCount(int rows)
	{
		/* Must have one or more rows */
		if (rows < 1) return false;
		// Integer division drops leftover pixels. Example: a 105-pixel-high image in 10 rows gives
		// 10-pixel cells, and the bottom 5 pixels are never shown.
		int newHeight = image.getHeight() / rows;

		/* Must have one or more pixels in cell */
		if (newHeight < 1) return false;

		/* All ok */
		rowCount = rows;
		// The row is reset, so the row must be set after the count.
		row = 0;
		cellHeight = newHeight;

		return true;
	}


	/**
	 * Divides the source image horizontally into the given number of
	 * columns. The current column is reset to zero.
	 * @param cols The number of columns.
	 * @return True, if set could be done.
	 */
	public final boolean setColCount(int cols)
	{
		if (cols < 1) return false;
		// More columns than pixels gives zero-width cells, so the call is refused and the old
		// division kept.
		int newWidth = image.getWidth() / cols;

		/* Must have one or more pixels sized cells */
		if (newWidth < 1) return false;

		colCount = cols;
		column = 0;
		cellWidth = newWidth;

		return true;
	}


	/**
	 * Sets the current row of this sprite.
	 * Tries to set row to defined values. Fails if the given
	 * row is the same as the current row, or the given row is
	 * not available.
	 * @param newRow The row number to set.
     * @return false, if the set cannot be done.
	 */
	public final boolean setRow(int newRow)
	{
		if (newRow >= rowCount || newRow < 0) return false;
		// False here does not mean failure, because the row already has the requested value.
		if (newRow == row) return false;
		row = newRow;
		return true;
	}


	/**
	 * Sets the current column of this sprite.
	 * Tries to set column to defined values. Fails if the given
	 * column is the same as the current column, or the given column is
	 * not available.
	 * @param newColumn The column number to set.
	 * @return false, if the set cannot be done.
	 */
	public final boolean setColumn(int newColumn)
	{
		if (newColumn >= colCount || newColumn < 0) return false;
		// As with setRow, false is also returned when the column is already the requested one.
		if (newColumn == column) return false;
		column = newColumn;
		return true;
	}


	/**
	 * This method implements the core game update logic for this
	 * object.
	 */
	public void update(long elapsedMillis)
	{
		super.update(elapsedMillis);
	}


	/**
	 * Draw the current row and column of the sprite image at some
	 * position.
	 */
	public void draw(Graphics g)
	{
		if (!isVisible())
		{
			return;
		}

		// The clip limits drawing to one cell, and the whole image is shifted so the wanted cell
		// lands at posX,posY. Example: 30-pixel cells at column 3, row 1 draw the image at
		// posX-90, posY-30.
		g.setClip(posX, posY, getCellWidth(), getCellHeight());
		g.drawImage(image, posX - getCellWidth() * column, posY - getCellHeight() * row,
				Graphics.LEFT | Graphics.TOP);
		// The clip goes back to the whole canvas, not to any earlier clip, and game must be set
		// before drawing.
		g.setClip(0, 0, game.getWidth(), game.getHeight());
	}
}
