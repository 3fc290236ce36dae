/**
 * Locale-specific string definitions.
 */
public final class Texts
{
	/**
	 * All the text strings in the game, one array per language.
	 */
	private final static String[][] texts = {{
				"Resume",
				"New game",
				"High scores",
				"Game controls",
				"How to play",
				"Credits",
				"Quit",
                "Loading, please wait...",
                "Presents",
                "Level",
				"Game Over",
				"You Win",
				"Level Completed",
                "Press Fire to Start",
                "Controls",
                "Keys",
                "Actions",
                "Move up",
                "Move down",
                "Move left",
                "Move right",
                "Select",
                "Menu",
                "Pause",
                "Paused",
                "Enter your name",
                "OK",
                "Actions",
				"Score",
				"Total Score",
				"Time",
				"Sound On",
                "Sound Off",
				"Clear jewels by arranging them in lines of three or more of the same color.\n" +
                "Do this by swapping any two touching jewels before the board fills up and before time is up!\n"
                + "Be careful! Jewels roll in with every swap you make.\n" +
                "Clear 100 jewels on time to go to the next level.\n"
            },

        {
				"Resume",
				"New game",
				"High scores",
				"Game controls",
				"How to play",
				"Credits",
				"Quit",
                "Loading, please wait...",
                "Presents",
                "Level",
				"Game Over",
				"You Win",
				"Level Completed",
                "Press Fire to Start",
                "Controls",
                "Keys",
                "Actions",
                "Move up",
                "Move down",
                "Move left",
                "Move right",
                "Select",
                "Menu",
                "Pause",
                "Paused",
                "Enter your name",
                "OK",
                "Actions",
				"Score",
				"Total Score",
				"Time",
				"Sound On",
                "Sound Off",
				"Clear jewels by arranging them in lines of three or more of the same color.\n" +
                "Do this by swapping any two touching jewels before the board fills up and before time is up!\n"
                + "Be careful! Jewels roll in with every swap you make.\n" +
                "Clear 100 jewels on time to go to the next level.\n"
            }
    };


	/**
	 * Get the text with the given index from the first language.
	 *
	 * @param id Index of the text.
     *
	 * @return The text string.
	 */
    public static String getText(int id)
    {
        // Always reads from the first array, texts[0], so the second array is never used by this
        // method. Valid ids run from 0 to 33, and any other id throws
        // ArrayIndexOutOfBoundsException. For example, getText(2) returns "High scores", which
        // serves both as the name form title and as the score table title, getText(25) returns
        // "Enter your name" and getText(26) returns "OK". Both arrays hold the same strings in the
        // same order, so an id means the same text in either one.
        return texts[0][id];
    }
}
