import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

/**
 * A utility class to show the how-to-play info for the game in as
 * little fuss as possible.
 */
public final class InfoAlert
{
	/**
	 * Read once, when the class loads. Text 33 is the how-to-play message.
	 */
	private static String message = Texts.getText(33);

	/**
	 * Private constructor to prevent direct instantiation.
	 */
	private InfoAlert()
	{
	}


	/**
	 * Show the Alert.
	 *
	 * @param display The Display to use for showing the alert.
	 */
	public static void show(Display display)
	{
		Alert a = new Alert(Texts.getText(4));
		// FOREVER keeps the alert up until the user dismisses it.
		a.setTimeout(Alert.FOREVER);
		a.setString(message);
		display.setCurrent(a);
	}
}
