/*
 * Collects the player's name on a form with a single text field of at most 11 characters and an OK
 * command, with the form acting as its own command listener. On OK the field is read, the canvas
 * is asked to show its menu and then made the current screen. The high score table reads the
 * stored name through getPlayerName to match and highlight entries.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Player name command form class.
 */
public final class PlayerNameForm extends Form implements CommandListener
{
	private String playerName;
	private Command okCommand;
	private Display display;
	private GameCanvas game;
	private TextField nameField;

	public PlayerNameForm(Display display, GameCanvas game)
	{
		super(Texts.getText(2));
		this.display = display;
		this.game = game;

		setCommandListener(this);

		// Default name, so getPlayerName returns "Player" until OK is first pressed.
		playerName = "Player";

		nameField = new TextField(Texts.getText(25) + ":", "",
				11, TextField.ANY);

		append(nameField);

		clearField();
		okCommand = new Command(Texts.getText(26), Command.OK, 1);
		addCommand(okCommand);
	}


	/**
	 * React to the ok command.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == okCommand)
		{
			// The name is stored before the menu is shown, so the menu and canvas see the new
			// value.
			readName();
			game.showMenu();
			display.setCurrent(game);
		}
	}


	/**
	 * Clear the text field.
	 */
	private void clearField()
	{
		nameField.setString("");
	}


	/**
	 * Read the player's name.
	 */
	private void readName()
	{
		playerName = nameField.getString();
		// An empty field falls back to the same default name as the constructor.
		if (playerName.length() == 0) playerName = "Player";
	}


	/**
	 * Returns the extracted player name.
	 *
	 * @return Player name.
	 */
	public final String getPlayerName()
	{
		return playerName;
	}
}
