/**
 * Rectangle given by its left, top, right and bottom edges.
 */
final class Rect
{
	/**
	 * Edges of the rectangle.
	 */
	public int left, top, right, bottom;

	/**
	 * Top-left corner of the rectangle.
	 */
	public int x, y;


	/**
	 * Create new rectangle from its edges.
	 *
	 * @param left Left edge.
	 * @param top Top edge.
	 * @param right Right edge.
	 * @param bottom Bottom edge.
	 */
	public Rect(int left, int top, int right, int bottom)
	{
		this.left = x = left;
		this.top = y = top;
		this.right = right;
		this.bottom = bottom;
	}


	/**
	 * Returns the width of the rectangle.
	 * @return Right edge less left edge.
	 */
	public final int getWidth()
	{
		return right - left;
	}


	/**
	 * Returns the height of the rectangle.
	 * @return Bottom edge less top edge.
	 */
	public final int getHeight()
	{
		return bottom - top;
	}
}
