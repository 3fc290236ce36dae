import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game menu class.
 */
public final class Menu
{
	/**
	 * List of menu items.
	 */
	private String[] items;

	/**
	 * Number of menu items
	 */
	private int itemCount;

	/**
	 * Selected item's index.
	 */
	public int selected = 0;

	/**
	 * The owner rectangle for this menu.
	 */
	private Rect owner;

	/**
	 * Text font.
	 */
	private Font font;

	/**
	 * The starting y position, internally calculated.
	 */
	private int startY;

	/**
	 * Whether to include the first menu item in count and result.
	 */
	public boolean includeFirst = false;

        
	/**
	 * numItems counts index 0 even when that item is left out.
	 */
	public Menu(String[] menuItems, int numItems, Rect area, Font font)
	{
		items = menuItems;
		itemCount = numItems;
		owner = area;
		this.font = font;

		/* Default behavior when including inactive 'resume' */
		includeFirst = false;
		layout();
		resetSelection();
	}


	/**
	 * Go to first item, called every time after setting
	 * the menu to active and before drawing.
	 */
	public final void resetSelection()
	{
		// With includeFirst false, index 0 is skipped and the selection starts at 1. Layout is
		// redone because includeFirst is public and may have changed.
		selected = (includeFirst) ? 0 : 1;
		layout();
	}


	/**
	 * Layout the menu.
	 */
	private void layout()
	{
		/* Assume all items are of equal size. */
		startY = (includeFirst) ? ((owner.getHeight() - (font.getHeight() * itemCount + 5 * (itemCount-1))) / 2)
			: ((owner.getHeight() - (font.getHeight() * (itemCount-1) + 5 * (itemCount-2))) / 2);

		// With index 0 left out, itemCount-1 lines and itemCount-2 gaps of 5 px are centered.
		// Example: 7 items, font 14, height 200 give 6*14 + 5*5 = 109 and startY = 45 + owner.y.
		startY += owner.y;
	}


	/**
	 * Handle menu key input.
	 *
	 * @param canvas The game canvas holding the pressed keys.
	 */
	public final void handleInput(GameCanvas canvas)
	{
		/* Key 4 moves the selection up, key 5 down, key 6 selects. */
		if (includeFirst) {
			if (canvas.keysPressed[4]) {
				canvas.keysPressed[4] = false;
				selected--;
				if (selected < 0) selected = itemCount-1;
			}
			if (canvas.keysPressed[5]) {
				canvas.keysPressed[5] = false;
				selected++;
				if (selected >= itemCount) selected = 0;
			}
			if (!canvas.keysPressed[6]) {
				/* Nothing more to do. */
				return;
			}
		} else {
			if (canvas.keysPressed[4]) {
				canvas.keysPressed[4] = false;
				selected--;
				// Wrapping skips index 0, so moving up from item 1 goes to item itemCount-1.
				if (selected < 1) selected = itemCount-1;
			}
			if (canvas.keysPressed[5]) {
				canvas.keysPressed[5] = false;
				selected++;
				if (selected >= itemCount) selected = 1;
			}
			if (!canvas.keysPressed[6]) {
				/* Nothing more to do. */
				return;
			}
		}

		// Fire is consumed before acting, so one press triggers exactly one action.
		canvas.keysPressed[6] = false;

		/* Handle action */
		canvas.handleMenuAction(selected);
	}


	/**
	 * Render the menu.
	 */
	public final void draw(Graphics g)
	{
		int y = startY;
		int x;
		int i = (includeFirst) ? 0 : 1;

		while (i < itemCount) {
			/* Align to center of the owner rectangle */
			x = owner.x + (owner.getWidth() - font.stringWidth(items[i])) / 2;
			g.setFont(font);
			if (i == selected) {
				/* Highlighted menu item */
				g.setColor(64, 64, 64);
				g.drawString(items[i], x, y, Graphics.LEFT|Graphics.TOP);
				g.setColor(255, 255, 255);
				g.drawString(items[i], x+1, y+1, Graphics.LEFT|Graphics.TOP);
			} else {
				/* Normal item */
				g.setColor(64, 32, 0);
				g.drawString(items[i], x, y, Graphics.LEFT|Graphics.TOP);
				g.setColor(128, 128, 128);
				g.drawString(items[i], x+1, y+1, Graphics.LEFT|Graphics.TOP);
			}
			y += font.getHeight() + 5;
			i++;
		}
	}
}
