import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The main game canvas. It implements the game loop, handles key events,
 * menu display, heads up display and other vital parts of the game.
 */
final class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * States: 0 loading, 1 and 2 logos, 3 intro text, 4 title, 5 menu, 6 level number, 7 playing,
     * 8 game over, 9 level completed, 10 help, 11 credits, 12 high scores.
     */
    private int state = 0;
    /**
     * This is saved when * opens the menu, so Resume can return to it.
     */
    public int previousState = 0;

    // Key indices: 0 menu (*), 1 pause (#), 2 left, 3 right, 4 up, 5 down, 6 fire.
    public boolean[] keysHeld = new boolean[7];
    /**
     * Set on key release and cleared when consumed, so true means the key was released since it
     * was last handled.
     */
    public boolean[] keysPressed = new boolean[7];

    private final SlidingJewelsMIDlet midlet;


    private final Display display;

    private long lastFrameTime;

    /**
     * It is volatile so that run sees the change made by stopGame on another thread.
     */
    private volatile Thread gameThread = null;

    private long frameDelta;

    private boolean paused = false;
    private boolean pauseKeyDown = false;


    public Image backgroundImage; // The background image

    public Image studioLogo; // The second logo, also shown with the credits
    public Image titleImage; // The title image
    public Image jewelsImage; // The jewels image

    public Image splashLogo; // The first logo of the splash screen
    
    public Image selectorImage; // The selector image
    public Image menuBackground; // The menu background.

    public Image fireImage; // The fire overlay image.

    private Image bufferImage = null;

    private Font font;
    private Font largeFont;
    private Font highlightFont;

    private Random random;

    // Timers
    private long logoTimer = 0; // Time passed while displaying the second logo
    private long splashTimer = 0; // Time passed while displaying the splash screen.
    private long messageTimer = 0; // Time passed while displaying the level number
    private long levelClearTimer = 0; // Level clear timer. 
    private long gameOverTimer = 0; // Game over message timer. 
    private long introTimer = 0; // Timer of the text shown before the title screen. 
    private long blinkTimer = 0; // For making the press fire text blink.
    private boolean blinkOn = true;

    private String[] menuItems = {Texts.getText(0), Texts.getText(1), 
                                  Texts.getText(31), Texts.getText(2), 
                                  Texts.getText(3), Texts.getText(4), 
                                  Texts.getText(5), Texts.getText(6)};
    private Menu menuScreen;
    private boolean soundOn = true;

    private int creditsY; // Vertical coordinate of the credits.

    private HighScoreTable highScoreTable; // The high score table.
    private PlayerNameForm nameForm; // The form to enter the player name.

    private boolean levelEnded = false; // True after a level is completed, until the next one starts.

    // The boundary of the jewel board
    private Rect boardBounds =
        new Rect(12, 25, 162,
        160);

    // The jewel board.
    private Jewel[][] board;

    private Jewel selectedJewel; // The currently selected jewel.

    private Vector fallingLeft; // Left side falling jewels.
    private Vector fallingRight; // Right side falling jewels.

    private AnimatedSprite cursor; // The selection cursor

    private int jewelsCleared = 0; // number of jewels removed so far

    private int level; // level number

    // Keys held in the last frame: left, right, up, down, fire.
    private boolean[] keyState = new boolean[5];

    // We need to center the game on the screen.
    private int offsetX = 0;
    private int offsetY = 0;

    private boolean resumeAllowed = false; // If true, player can resume game.

    private char cursorCol = 0; // The current column the cursor is over.
    private char cursorRow = 0; // The current row the cursor is over.

    private char selectedCol = 0; // The column of the currently selected jewel.
    private char selectedRow = 0; // The row of the currently selected jewel.

    // Sounds that the sprites and the canvas make.
    public Player vanishSound = null;
    public Player selectSound = null;
    public Player explodeSound = null;

    private boolean jewelSelected = false; // Is there a selected jewel.

    private int fireCount = 0; // Number of flaming jewels on the board.

    private int totalRemoved = 0; // Total jewel removed this level.

    /**
     * Time in milliseconds. The limits run from 360000 (6:00) for level 1 down to 100000 (1:40)
     * for level 10 and are indexed by level - 1, so only levels 1 to 10 are valid.
     */
    private long timeLeft; // How much time is left in this level.

    // How much time the player has at each level.
    private int[] levelTimeLimits =
    {360000, 300000, 280000, 250000, 220000,
     200000, 180000, 150000, 120000, 100000};

  /**
    * Creates a new instance of the game canvas.
    */
  public GameCanvas(SlidingJewelsMIDlet midlet, Display display) {

    // This is set before any size query, so getWidth and getHeight later report the full screen.
    setFullScreenMode(true);
    
    font = Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN,
                        Font.SIZE_SMALL);

    // This paints state 0, the loading text.
    repaint();
    
    largeFont =Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_BOLD,
                            Font.SIZE_MEDIUM);
    highlightFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                 Font.STYLE_BOLD,
                                 Font.SIZE_LARGE);

    this.midlet = midlet;
    this.display = display;

    frameDelta = 0;

    // Create a random number generator
    random = new Random();
  }

  /**
    * Initializes the board and the pieces.
    */
  private void initBoard() {

    // Create the lists of falling jewels.
    fallingLeft = new Vector();
    fallingRight = new Vector();


    // Indexed [row][column]: 9 rows by 10 columns of 15-pixel cells, matching boardBounds (12 + 10
    // * 15 = 162 and 25 + 9 * 15 = 160).
    board = new Jewel[9][10];

    for (int i = 0; i < 9; ++i)
      for (int j = 0; j < 10; ++j)
        board[i][j] = null;


    cursor = new AnimatedSprite(this, selectorImage);
  }

  /**
    * Loads the game resources and sets up the screens.
    */
  private void loadResources() {

    soundOn = true;

    // Create sounds.
    vanishSound = createSound("/vanish.wav", "audio/x-wav");
    selectSound = createSound("/select.wav", "audio/x-wav");
    explodeSound = createSound("/explode.wav", "audio/x-wav");

    // Load all the images.
    splashLogo = SlidingJewelsMIDlet.loadImage("xingmobile");
    studioLogo = SlidingJewelsMIDlet.loadImage("condetsoft");
    titleImage = SlidingJewelsMIDlet.loadImage("title");
    backgroundImage = SlidingJewelsMIDlet.loadImage("bkg");
    jewelsImage = SlidingJewelsMIDlet.loadImage("jewels");
    selectorImage = SlidingJewelsMIDlet.loadImage("selector");
    menuBackground = SlidingJewelsMIDlet.loadImage("menu_bkg");
    fireImage = SlidingJewelsMIDlet.loadImage("fire");

    // Create drawing buffer.
    createBuffer(getWidth(), getHeight());

    // Center the 176x208 game on the screen.
    offsetX = (getWidth() - 176) / 2;
    // A 240x320 screen gives offsets of 32 and 56. On a screen smaller than 176x208 the offsets go
    // negative and the game is clipped.
    offsetY = (getHeight() - 208) / 2;

    // Adjust the boundaries of the board on the screen.
    boardBounds.left += offsetX;
    // This must run only once, after the offsets are known, because every board position is
    // derived from these bounds.
    boardBounds.top += offsetY;
    boardBounds.right += offsetX;
    boardBounds.bottom += offsetY;

    // Initialize the jewel board
    initBoard();
    
    menuScreen = new Menu(menuItems, menuItems.length,
                          new Rect(0, 0, getWidth(), getHeight()),
                          font);


    // Create the player name form.
    nameForm = new PlayerNameForm(display, this);

    // Create the high score table.
    highScoreTable = new HighScoreTable(nameForm, getWidth(), getHeight(), font);

    // Current state of the keys.
    for (int i = 0; i < 5; ++i)
      keyState[i] = false;
  }

  
  /**
    * Creates an off-screen image of the screen size, cleared to black.
    */
  private void createBuffer(int width, int height) {
    bufferImage = Image.createImage(width, height);

    // Clear the screen.
    Graphics g = bufferImage.getGraphics();
    g.setColor(0x0);
    g.fillRect(0, 0, width, height);
  }
  
  /**
    * Starts the game loop.
    */
  public final synchronized void startGame() {

    // Resources load on the caller's thread before the loop exists, so paint shows state 0 in the
    // meantime.
    loadResources();

    gameThread = new Thread(this);
    // This is set just before start so that the first frame's delta is small.
    lastFrameTime = System.currentTimeMillis();
    gameThread.start();
  }
  
  /**
    * Ends the game loop.
    */
  public final synchronized void stopGame() {
    // run notices this at its next loop check and then calls midlet.quit().
    gameThread = null;
  }

  /**
    * This is the game loop.
    */
  public final void run() {
    Thread thisThread = Thread.currentThread();
    
    // This leaves the loading screen (state 0), because startGame has already loaded the resources
    // before starting this thread.
    state = 1;
    
    try {
      // The loop ends when stopGame clears gameThread, when another thread replaces it, or when
      // quit is requested. In each case midlet.quit() runs afterwards, while an interrupt during
      // wait leaves without calling it.
      while (thisThread == gameThread && thisThread != null && !midlet.quitRequested) {

        long currentFrameTime = System.currentTimeMillis();
        
        frameDelta = currentFrameTime - lastFrameTime;
        // When the clock has not advanced, the loop spins without touching lastFrameTime, so the
        // next delta still spans the whole frame.
        if (frameDelta == 0)
          continue;
        
        lastFrameTime = currentFrameTime;

        updateInput();

        // All timers, animation and state changes are advanced inside paint, so a frame that is
        // not painted does not advance the game.
        repaint(0, 0, getWidth(), getHeight());

        // Need to draw immediately.
        serviceRepaints();

        // Aim for at least 20 ms per frame.
        if (frameDelta < 20) {
          synchronized (this) {
            // This waits for the rest of the 20 ms; a 5 ms delta, for example, waits 15 ms. wait
            // requires holding this monitor and releases it while waiting.
            this.wait(20 - frameDelta);
          }
        } else 
          if (thisThread != null)
            Thread.yield();          
      }

      if (midlet != null)
        midlet.quit();

    } catch (InterruptedException ie) {
    }
  }
  
  /**
    * Draws the black backdrop buffer over the whole screen.
    */
  private void drawBuffer(Graphics g) {
    // The screens other than the board draw this first, covering whatever the last frame left.
    if (bufferImage == null) {

      // No buffer available, fill the screen with black instead.
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, getWidth(), getHeight());
      return;
    }

    
    g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
    * Draws the current state and advances its timers.
    */
  public final void paint(Graphics g) {
    
    switch(state) {
      case 0: // Loading
        drawBuffer(g);
        drawCenteredText(g, Texts.getText(7), font);
        break;

      case 1: // First logo
        drawBuffer(g);
        drawBackground(g);
        drawCenteredImage(g, splashLogo);
        // Timers count the frameDelta of painted frames only: 1000 ms for each logo and the intro,
        // and 3000 ms for messages.
        splashTimer += frameDelta;
        
        if (splashTimer > 1000) {
          state = 2;
          logoTimer = 0;
        }
        break;

      case 2: // Second logo
        drawBuffer(g);
        drawBackground(g);
        drawCenteredImage(g, studioLogo);
        logoTimer += frameDelta;
        
        if (logoTimer > 1000) {
          state = 3;
          logoTimer = 0;
        }
        break;

      case 3: // Intro text
        drawBuffer(g);
        drawBackground(g);
        drawCenteredText(g, Texts.getText(8), largeFont);
          
        introTimer += frameDelta;

        if (introTimer > 1000) {
          showTitle();
          introTimer = 0;
        }
        break;

      case 4: // Title screen
        drawBuffer(g);
        drawTitle(g);
        break;

      case 5: // Menu
        drawBuffer(g);
        drawBackground(g);
        menuScreen.draw(g);
        break;

      case 6: // Level number
        drawBuffer(g);
        drawBackground(g);
        drawCenteredText(g, Texts.getText(9) + " " + level, largeFont);
          
        messageTimer += frameDelta;

        if (messageTimer > 3000) {
          messageTimer = 0;
          showPlayScreen();
        }
        break;

      case 7: // Playing
        drawBoard(g);
        break;

      case 8: // Game over
        drawBoard(g);
          
        // While paused, the message and its timer are frozen, and # still toggles pause in this
        // state.
        if (!paused) {
          drawCenteredText(g, Texts.getText(10), highlightFont);
          gameOverTimer += frameDelta;

          if (gameOverTimer > 3000) {
            gameOverTimer = 0;
            // A game over leads to the high score table only when findPlayer does not return -1.
            if (highScoreTable.findPlayer() != -1)
              showHighScores();
            else
              showMenu();
          }
        }
        break;

      case 9: // Level completed
        drawBoard(g);

        if (!paused) {
          drawCenteredText(g, Texts.getText(level == 10 ? 11 : 12), highlightFont);

          levelClearTimer += frameDelta;

          if (levelClearTimer > 3000) {
            levelClearTimer = 0;
            // Next level
            if (level == 10) {
              // Finishing level 10 ends the game, so Resume is no longer offered.
              resumeAllowed = false;
              showFinalScreen();
            }
            else
              startLevel(level + 1);
          }
        }
        break;

      case 10: // Help
        drawBuffer(g);
        drawBackground(g);
        drawHelp(g);
        break;

      case 11: // Credits
        drawBuffer(g);
        drawBackground(g);
        drawCenteredImage(g, studioLogo);
        drawCredits(g);
        drawLetterbox(g);
        break;

      case 12: // High scores
        drawBuffer(g);
        drawBackground(g);
        highScoreTable.draw(g);
        break;
    }
  }

  /**
    * Displays the title screen.
    */
  private void showTitle() {

    blinkTimer = 0;
    blinkOn = true;
    // Otherwise a fire release left over from the intro would leave the title at once.
    keysPressed[6] = false;
    state = 4;
  }

  /**
    * Displays the help screen.
    */
  private void showHelp() {
    state = 10;
  }

  /**
    * Displays the high score table.
    */
  private void showHighScores() {
    state = 12;
  }

  /**
    * Draws the title screen consisting of the title and the text that
    * blinks when player is to press the fire button.
    */
  private void drawTitle(Graphics g) {
    int x = (getWidth() - titleImage.getWidth()) / 2;

    int y = (getHeight() - titleImage.getHeight()) / 2;

    g.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
      
    if (blinkOn)
      drawOutlinedText(g, Texts.getText(13), font, getWidth() / 2, 197 + offsetY);
      
    blinkTimer += frameDelta;
      
    // The text blinks every 500 ms of painted time.
    if (blinkTimer > 500) {
      blinkOn = !blinkOn;
      blinkTimer = 0;
    }
  }

  /**
    * Draws the text that keeps blinking in the middle of the screen.
    */
  private void drawBlinkText(Graphics g, String text, Font specialFont) {
      if (blinkOn)
        drawCenteredText(g, text, specialFont);
      
      blinkTimer += frameDelta;
      
      if (blinkTimer > 500) {
        blinkOn = !blinkOn;
        blinkTimer = 0;
      }      
  }

  /**
    * Draws the specified image horizontally centered near the top of the
    * screen. This is used for drawing the logos.
    */
  private void drawCenteredImage(Graphics g, Image image) {
      g.drawImage(image, (getWidth() - image.getWidth()) / 2, 30, Graphics.TOP | Graphics.LEFT);
  }

  /**
    * Draws nicely outlined text centered at a given location.
    */
  private static void drawOutlinedText(Graphics g,
                                String s,
                                Font specialFont,
                                int x,
                                int y) {

    // Calculate the center
    int centerX = specialFont.stringWidth(s) / 2;
    int centerY = specialFont.getHeight() / 2;

    int left = x - centerX;
    int top = y - centerY;

    g.setFont(specialFont);

    // A dark copy is drawn first, then a light copy one pixel down and to the right, giving the
    // outline look.
    g.setColor(64, 64, 64);
      g.drawString(s, left, top, Graphics.TOP | Graphics.LEFT);

    g.setColor(200, 200, 200);
      g.drawString(s, left + 1, top + 1, Graphics.TOP | Graphics.LEFT);
  }

  /**
    * Draws a piece of text in the middle of the screen with a special
    * font.
    */
  private void drawCenteredText(Graphics g, String text, Font specialFont) {
      int x = (getWidth() - specialFont.stringWidth(text)) / 2;
      int y = (getHeight() - specialFont.getHeight()) / 2;

      g.setFont(specialFont);

      g.setColor(64, 64, 64);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);

      g.setColor(200, 200, 200);
      g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
  }


  /**
    * Draws the credits on the screen.
    */
  private void drawCredits(Graphics g) {

    final String[] lines = { "Sliding Jewels",
                              "Version 1.0",
                              "",
                              "Design & Programming",
                              "Dana Reed",
                              "",
                              "Arts",
                              "Dana Reed",
                              "",
                              "Thanks to",
                              "Lee & Morgan K." };
    final int linesHeight = font.getHeight() * lines.length
                            + 3 * (lines.length - 1);
    int y = creditsY;

    g.setFont(font);

    for (int line = 0; line < lines.length; ++line) {

      // Compute the horizontal coordinate of the line.
      int x = (getWidth() - font.stringWidth(lines[line])) / 2;

      // Draw the line
      g.setColor(64, 64, 64);
      g.drawString(lines[line], x, y, Graphics.TOP | Graphics.LEFT);

      g.setColor(255, 255, 255);
      g.drawString(lines[line], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

      y += font.getHeight() + 3;
    }

    // Move the text up.
    creditsY--;

    // Once the whole block has scrolled above the top, it restarts below the bottom. It moves one
    // pixel per frame, so its speed depends on the frame rate. With a 12-pixel font, the block is
    // 11 * 12 + 10 * 3 = 162 pixels tall.
    if (creditsY <= -linesHeight)
      creditsY = getHeight();
  }


  /**
    * Draws the helpscreen used by players to find basic game commands.
    */
  private void drawHelp(Graphics g) {
    final String title = Texts.getText(14);
    final String[] keys = new String [] {
      Texts.getText(15),
      "2",
      "8",
      "4",
      "6",
      "5",
      "*",
      "#"
    };
    final String[] actions = { Texts.getText(27), Texts.getText(17), 
                            Texts.getText(18), Texts.getText(19), Texts.getText(20), 
                            Texts.getText(21), Texts.getText(22), Texts.getText(23) };

    // This centers the title, a blank line and the eight key lines, plus 10 pixels of spacing.
    int y = (getHeight()
               - (font.getHeight() * (keys.length + 2 + 1) + 10)) / 2;

    g.setFont(font);

    {
      // Draw the title
      int x = (getWidth() - font.stringWidth(title)) / 2;
      
      g.setColor(128, 128, 128);
      g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);

      g.setColor(255, 255, 255);
      g.drawString(title, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

      y += font.getHeight() + font.getHeight() + 1;
    }

    // Save the left coordinate (referece)
    int x = (getWidth()
             - font.stringWidth(Texts.getText(15) + "   " + actions[5])) / 2;
    // The action column starts after the first key label and three spaces. The block is centered
    // on that label plus actions[5].
    int x2 = x + font.stringWidth(Texts.getText(15) + "   ");


    for (int i = 0; i < keys.length; ++i) {

      g.setColor(128, 128, 128);
      g.drawString(keys[i], x, y, Graphics.TOP | Graphics.LEFT);

      g.setColor(255, 255, 255);
      g.drawString(keys[i], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

      g.setColor(128, 128, 128);
      g.drawString(actions[i], x2, y, Graphics.TOP | Graphics.LEFT);

      g.setColor(255, 255, 255);
      g.drawString(actions[i], x2 + 1, y + 1, Graphics.TOP | Graphics.LEFT);

      y += font.getHeight() + 1;
    }
  }

  /**
    * Starts a new level and shows the level number.
    * @param levelNumber is the level to start.
    */
  private void startLevel(int levelNumber) {
    level = levelNumber;
    paused = false;

    // Player can now resume game.
    resumeAllowed = true;

    // If this is the first level, reset everything.
    if (level == 1) {
      // Only a new game resets the score; later levels add to it.
      jewelsCleared = 0;
    }
    
    levelEnded = false;
    messageTimer = 0;

    // Clear the selection.
    jewelSelected = false;
    // A selection does not carry over into a new level.
    selectedJewel = null;

    // Remove all falling jewels.
    fallingLeft.removeAllElements();
    // Falling jewels from the last level are discarded, not landed.
    fallingRight.removeAllElements();

    fireCount = 0;

    // Time limit for this level
    timeLeft = levelTimeLimits[level - 1];

    // Reset the number of jewels removed from the board.
    totalRemoved = 0;

    // Init the position of the jewels.
    for (int j = 0; j < 9; ++j) {

      for (int i = 0; i < 10; ++i) {
        // Rows 0-5 start empty, and rows 6-8 are filled with random kinds.
        board[j][i] = null;

        // Only the bottom three rows start filled.
        if (j < 6)
          continue;

        // Create new jewel at the location x, y
        board[j][i] = new Jewel(this, jewelsImage);
        board[j][i].setPosition(boardBounds.left + i * 15,
          boardBounds.top + j * 15);
        board[j][i].reset();

        int kindOfJewel = randomInt(board[j][i].getColCount());
        board[j][i].setKind(kindOfJewel);
        board[j][i].setVisible(true);
      }
    }
    
    // Check for matches at the lower 3 rows of the board and remove
    // any matching jewels.
    for (int j = 6; j < 9; ++j) {
      for (int i = 0; i < 10; ++i) {
        // Runs that happen to appear in the starting rows are marked here and vanish once play
        // starts. They count toward the score.
        if (board[j][i] != null)
          matchAndRemove(board[j][i]);
      }
    }

    // The cursor starts at row 4, column 5.
    cursorCol = 5;
    cursorRow = 4;
    
    state = 6;
  }

  /**
    * Starts the action.
    */
  private void showPlayScreen() {
    // Finally, start the action!
    state = 7;
  }

  /**
    * Returns a random integer from 0 to limit - 1.
    * @param limit is max value.
    */
  public final int randomInt(int limit) {
    // limit must be positive, because a zero limit throws ArithmeticException.
    return (Math.abs(random.nextInt()) % limit);
  }


  /**
    * The player has lost!
    */
  private void showGameOver() {
    
    resumeAllowed = false;

    // Saving happens on the game thread. The frame timer is reset below so the time it took is not
    // counted toward the 3000 ms message.
    highScoreTable.submit(jewelsCleared);
    highScoreTable.save();

    gameOverTimer = 0;

    // Reset the frame timer after saving the score.
    lastFrameTime = System.currentTimeMillis();

    state = 8;
  }

  /**
    * The player has compleated the game!
    */
  private void showFinalScreen() {
    // The credits start at the bottom of the screen.
    creditsY = getHeight();
    
    state = 11;
  }


  /**
    * The player has completed the level.
    */
  private void showLevelComplete() {
    
    // When the credits are reached after the last level, this decides whether fire leads to the
    // high scores.
    levelEnded = true;

    highScoreTable.submit(jewelsCleared);
    highScoreTable.save();

    levelClearTimer = 0;

    // Reset the frame timer after saving the score.
    lastFrameTime = System.currentTimeMillis();

    state = 9;
  }

  
  /**
    * Reads the keys and act accordingly.
    */
  private void updateInput() {
    
    // Other states fall through to the * and # handling, and updateCursor then ignores them unless
    // the game is being played.
    switch(state) {
      case 4:
        if (keysPressed[6]) {
          keysPressed[6] = false;
          // Fire on the title puts the name form on the display in place of this canvas.
          display.setCurrent(nameForm);
          return;
        }
        return;

      case 12:
        if (keysPressed[6]) {
          keysPressed[6] = false;
          showMenu();
          return;
        }
        return;

      case 10:
        if (keysPressed[6]) {
          keysPressed[6] = false;
          showMenu();
          return;
        }
        return;
    
      case 11:
        if (keysPressed[6]) {
          keysPressed[6] = false;
          
          if (levelEnded && highScoreTable.findPlayer() != -1)
            showHighScores();
          else
            showMenu();

          return;
        }
        return;

      case 5:
        menuScreen.handleInput(this);
        return;
    }

    // Press * to go to the menu.
    if (keysHeld[0]) {
      // Holding * does not repeat this, because on the next frame the menu is handled above.
      previousState = state;
      showMenu();
    }

    // Press # to pause the game.
    if (keysHeld[1]) {
      // Pause toggles only on the press edge, so holding # does not flip it every frame.
      if (!pauseKeyDown) {
        pauseKeyDown = true;
        
        paused = !paused;

        if (paused) {
          blinkTimer = 0; // reset.
          blinkOn = true;
        }
      }
    } else {
      pauseKeyDown = false;
    }

    updateCursor();
  }

  /**
    * Moves the cursor and selects or swaps jewels while playing.
    */
  private void updateCursor() {

    if (state != 7 || paused)
      return;

    // Try to move cursor left.
    if (keysHeld[2]) {
      
      // If it hasn't been pressed in the last frame, then we update the
      // cursor.
      if (!keyState[0]) {
          
        // The cursor wraps around: moving left from column 0 goes to column 9, and moving right
        // from column 9 goes to column 0.
        cursorCol = (cursorCol == 0) ? 9 :
                                       (char)(cursorCol - 1);
      }

      // keyState keeps each key's state from the last frame, so holding a direction moves the
      // cursor only once.
      keyState[0] = true;
    }
    else
      keyState[0] = false;


    // Try to move cursor right.
    if (keysHeld[3]) {
      
      // If it hasn't been pressed in the last frame, then we update the
      // cursor.
      if (!keyState[1]) {
          
        cursorCol = (cursorCol == 9) ? 0 : 
                    (char)(cursorCol + 1);
      }

      keyState[1] = true;
    }
    else
      keyState[1] = false;

    // Try to move cursor up.
    if (keysHeld[4]) {
      
      // If it hasn't been pressed in the last frame, then we update the
      // cursor.
      if (!keyState[2]) {
          
        // Rows wrap the same way, between row 0 and row 8.
        cursorRow = (cursorRow == 0) ? 8 :
                                       (char)(cursorRow - 1);
      }

      keyState[2] = true;
    }
    else
      keyState[2] = false;

    // Try to move cursor down.
    if (keysHeld[5]) {
      
      // If it hasn't been pressed in the last frame, then we update the
      // cursor.
      if (!keyState[3]) {
        cursorRow = (cursorRow == 8) ? 0 :
                    (char)(cursorRow + 1);
      }

      keyState[3] = true;
    }
    else
      keyState[3] = false;

    // Do nothing if fire is not pressed or if it has been pressed in the
    // last frame.
    if (!keysHeld[6])  {
      keyState[4] = false;
      return;
    }

    // Fire acts only on the frame it goes down; holding it does nothing more.
    if (keyState[4])
      return;

    keyState[4] = true;

    // Let's check whether there is a jewel under the cursor.
    Jewel currentJewel = board[cursorRow][cursorCol];

    // Firing on an empty cell changes nothing, including the current selection.
    if (currentJewel == null)
      return;

    boolean matchFound = false;

    // If there is a currently selected jewel, then it means we are
    // trying to exchange jewels.
    if (jewelSelected) {
            
      // Unselect the jewel
      selectedJewel.setBlinking(false);
      jewelSelected = false;        

      // Selecting the same jewel again only unselects it.
      if (selectedJewel != board[cursorRow][cursorCol]) {

        // Adjacency is measured from the cell saved when the jewel was selected.
        int rowDiff = selectedRow - cursorRow;
        int colDiff = selectedCol - cursorCol;

        // Only adjacent jewels (diagonals included) can be swapped.
        if ((Math.abs(rowDiff) <= 1) && (Math.abs(colDiff) <= 1)) {

          // New jewels are spawned on every adjacent swap, whether or not it makes a match.
          spawnFallingJewels();

          // Only the kind, overlay and overlay frame change hands. The two Jewel objects stay in
          // their cells and keep their screen positions.
          int selectedKind = selectedJewel.getKind();
          Image selectedOverlay = selectedJewel.getOverlay();
          int selectedFrame = selectedJewel.overlayFrame;
          
          selectedJewel.setKind(board[cursorRow][cursorCol].getKind());
          selectedJewel.setOverlay(board[cursorRow][cursorCol].getOverlay());
          selectedJewel.overlayFrame = board[cursorRow]
                                              [cursorCol].overlayFrame;

          // Ok swap 'em
          board[cursorRow][cursorCol].setKind(selectedKind);
          
          // The overlay and its frame are swapped too.
          board[cursorRow][cursorCol].setOverlay(selectedOverlay);
          board[cursorRow][cursorCol].overlayFrame = selectedFrame;

          // If their kind has changed, then we should check for matches.
          boolean cursorMatched = false,
                  selectedMatched = false;

          cursorMatched = matchAndRemove(board[cursorRow][cursorCol]);
          selectedMatched = matchAndRemove(selectedJewel);

          if (cursorMatched || selectedMatched) {
            // The explode sound plays when either swapped jewel is special, and the vanish sound
            // otherwise.
            playSound(!board[cursorRow][cursorCol].isSpecial() && !selectedJewel.isSpecial()
                      ? vanishSound : explodeSound);
            matchFound = true;
          }
        }
      }
      
      selectedJewel = null;
    } else {
      
      selectedRow = cursorRow;
      selectedCol = cursorCol;

      selectedJewel = board[cursorRow][cursorCol];
      selectedJewel.setBlinking(true);

      jewelSelected = true;
    }

    // Selecting, unselecting, and a swap without a match all play the select sound.
    if (!matchFound)
      playSound(selectSound);
  }

  /**
    * Draws the board and its jewels, the cursor and the background.
    */
  private synchronized void drawBoard(Graphics g) {

    // Draw the background.
    g.drawImage(backgroundImage, offsetX, offsetY,
                Graphics.TOP | Graphics.LEFT);

    boolean animating = false;
    boolean gridChanged = false;

    int temp_fireCount = 0;

    if (state == 7 && !paused) {
    
      for (int j = 0; j < 9; ++j) {
        for (int i = 0; i < 10; ++i) {
        
          if (board[j][i] == null) continue;

          // Jewels leave the board here, in the draw pass, once their removal animation has
          // finished. Both branches do this, so even while paused, finished jewels are counted and
          // cleared.
          if (board[j][i].isIdle()) {
            ++jewelsCleared;
            ++totalRemoved;
            board[j][i] = null;
            gridChanged = true;
          } else {
          
            if (board[j][i].isAnimating())
              animating = true;
            
            else if (board[j][i].isOverlayShown())
              ++temp_fireCount;

            // Only jewels still on the board are advanced; when paused or not playing, they are
            // drawn frozen.
            board[j][i].update(frameDelta);
            board[j][i].draw(g);
          }
        }
      }
    } else {
    
      for (int j = 0; j < 9; ++j) {
        for (int i = 0; i < 10; ++i) {
      
          if (board[j][i] == null) continue;

          if (board[j][i].isIdle()) {
            ++jewelsCleared;
            ++totalRemoved;
            board[j][i] = null;
            gridChanged = true;
          } else {
            
            if (board[j][i].isAnimating())
              animating = true;
            
            else if (board[j][i].isOverlayShown())
              ++temp_fireCount;

            board[j][i].draw(g);
          }
        }
      }
    }

    

    // Only jewels that are neither idle nor animating and show the overlay are counted.
    // spawnFallingJewels reads this count to limit flaming jewels.
    fireCount = temp_fireCount;

    // Update and draw left and right falling jewels.
    drawFallingJewels(g);

    // After removals, dropAll runs instead of the end checks. The end of the level and game over
    // are only tested on a frame with no removals and no animation, so a clearing chain always
    // finishes first.
    if (state == 7 && !paused) {
    
      // After removing jewels, we should move the jewels down.
      if (gridChanged)
        dropAll();
      
      // Once nothing is animating, check whether the level is over.
      else
      if (!animating) {
        // The end-of-level test comes first, so a board that meets it counts as a win even if a
        // jewel sits in the top row.
        if (shouldEndLevel())
          showLevelComplete();
        else
          if (hasTopRowJewel())
            showGameOver();
      }
    }

    // Display the selection cursor.
    cursor.setPosition(boardBounds.left + cursorCol *
      15 + 1, boardBounds.top +
      cursorRow * 15 + 1);

    cursor.update(frameDelta);
    cursor.draw(g);

    // Both transitions above change the state, so this countdown is skipped in a frame that has
    // already ended the level or the game.
    if (state == 7 && !paused) {
      timeLeft -= frameDelta;

      // The game ends only once the time goes below zero, so a value of exactly 0 still allows one
      // more frame.
      if (timeLeft < 0) {
          timeLeft = 0;
          showGameOver();
      }
    }

    long timeSecond = timeLeft / 1000;

    // Level and jewels removed at the top of the board
    String text = Texts.getText(9) + ": " + level;
    // drawOutlinedText centers on x, so adding half the width left-aligns the text at offsetX +
    // 12. The label on the right is right-aligned at offsetX + 164 the same way.
    drawOutlinedText(g, text, font, offsetX + 12 + font.stringWidth(text) / 2, offsetY + 11);

    text = Texts.getText(28) + ": " + totalRemoved;
    drawOutlinedText(g, text, font, offsetX + 176 - 12 - font.stringWidth(text) / 2, offsetY + 11);

    // Time and score at a lower part.
    text = Texts.getText(30) + ": " +
        padTwoDigits(String.valueOf((timeSecond % 3600) / 60)) + ":" +
        padTwoDigits(String.valueOf((timeSecond % 3600) % 60));
    drawOutlinedText(g, text, font, offsetX + 12 + font.stringWidth(text) / 2, offsetY + 174);

    text = Texts.getText(29) + ": " + jewelsCleared;
    drawOutlinedText(g, text, font, offsetX + 12 + font.stringWidth(text) / 2, offsetY + 192);

    // Is the game paused?
    if (paused)
      drawBlinkText(g, Texts.getText(24), largeFont);

    drawLetterbox(g);
  }

  /**
    * This helper function forces an integer represented as a string to
    * display as two digits. Therefore if you turn 1 into a two digit string,
    * it will display as 01.
    */
  private static String padTwoDigits(String toPad) {
    // This only pads to two characters: "5" becomes "05", and longer strings are left unchanged.
    return (toPad.length() < 2) ? "0" + toPad : toPad;
  }


  /**
    * Draws the jewels falling on both sides of the board.
    */
  private void drawFallingJewels(Graphics g) {

    // Let's draw left falling jewels.
    Enumeration jewels = fallingLeft.elements();

    while (jewels.hasMoreElements()) {
      Jewel jewel = (Jewel)jewels.nextElement();

      // Left jewels step right and down by their anchor offsets once per frame, so their speed
      // follows the frame rate and not frameDelta. Nothing moves while paused or outside play.
      if (state == 7 && !paused) {
            
        // Where would it be if it jewel has fallen?
        int x = jewel.getX() + jewel.getAnchorX();
        int y = jewel.getY() + jewel.getAnchorY();

        // The conditions are tested in this order so that jewelAt is only called for a point
        // inside the board, since jewelAt does no bounds checking. When the next step would leave
        // the board or hit a jewel, the jewel lands on the cell it is on now.
        if (x >= boardBounds.right || y >= boardBounds.bottom
                || jewelAt(x, y) != null) {
          
          // The jewel has landed, put it on the board.
          setJewelAt(jewel.getX(), jewel.getY(), jewel);

          // A landed jewel is matched at once, so it can clear a run before dropAll runs.
          boolean removed = matchAndRemove(jewel);

          if (removed)
            playSound(jewel.isSpecial() ? explodeSound : vanishSound);

          fallingLeft.removeElement(jewel);
          continue;
        } else {
          
          // Animate falling jewel
          jewel.setPosition(x, y);
          if (jewel != null)
            jewel.update(frameDelta);
        }
      }

      if (jewel != null)
        jewel.draw(g);
    }

    // Let's draw right falling jewels.
    jewels = fallingRight.elements();

    while (jewels.hasMoreElements()) {
      Jewel jewel = (Jewel)jewels.nextElement();

      if (state == 7 && !paused) {

        // Where would it be if it jewel has fallen?
        int x = jewel.getX() - jewel.getAnchorX(); // note the (-)
        int y = jewel.getY() + jewel.getAnchorY();

        // This mirrors the left side: right jewels step left and down, and land when the step
        // would reach the left edge.
        if (x <= boardBounds.left || y >= boardBounds.bottom
                || jewelAt(x, y) != null) {
          
          // The jewel has landed, put it on the board.
          setJewelAt(jewel.getX(), jewel.getY(), jewel);

          boolean removed = matchAndRemove(jewel);

          if (removed)
            playSound(jewel.isSpecial() ? explodeSound : vanishSound);

          fallingRight.removeElement(jewel);
          continue;
        }
        else {
          
          // Animate falling jewel
          jewel.setPosition(x, y);
          if (jewel != null)
            jewel.update(frameDelta);
        }
      }

      if (jewel != null)
        jewel.draw(g);
    }
  }

  /**
    * Is there a jewel somewhere on the top-most row of the grid.
    */
  private boolean hasTopRowJewel() {
    
    // Any jewel left in row 0 once the board settles ends the game.
    for (int i = 0; i < 10; ++i)
      if (board[0][i] != null) return true;

    return false;
  }

  /**
    * Is the board empty?
    */
  private boolean boardEmpty() {

    for (int j = 0; j < 9; ++j)
      for (int i = 0; i < 10; ++i)
        if (board[j][i] != null) return false;

    return true;
  }


  /**
    * Checks whether level should end.
    */
  private boolean shouldEndLevel() {

    // First of all, if the board is cleared, then end the level.
    if (boardEmpty())
      return true;

    // Otherwise the level ends only if time is left and at least 100
    // jewels were removed.
    if (timeLeft <= 0 || totalRemoved < 100)
      return false;

    return true;
  }

  /**
    * Spawns one falling jewel at each side of the board.
    */
  private void spawnFallingJewels() {

    Jewel jewel;
    // If column 0 is full, the left jewel starts in row 0.
    int row = 0;

    // Find the lowest free row on the leftmost column of the board.
    // This is the row of the newly spawned jewel.
    for (int i = 8; i >= 0; --i)
      if (board[i][0] == null) {
        row = i;
        break;
      }

    // Left side falling jewels.
    jewel = new Jewel(this, jewelsImage);
    // This is column 0 of the board.
    jewel.setPosition(boardBounds.left + 0,
                      boardBounds.top + row * 15);
    jewel.reset();
    
    // rand ranges over 0..colCount, so a flaming jewel comes up with a chance of 1 in (colCount +
    // 1). It only happens while fewer than two flaming jewels were counted in the last drawn
    // frame. Flaming jewels always use the last kind.
    int rand = randomInt(jewel.getColCount() + 1);

    // Sometimes a flaming jewel, while fewer than two are on the board.
    if (rand == jewel.getColCount() && fireCount < 2) {
      jewel.setKind(jewel.getColCount() - 1);
      jewel.setOverlay(fireImage);
      jewel.overlayFrame = 1;
    }
    else
      jewel.setKind(randomInt(jewel.getColCount()));
    
    jewel.setVisible(true);

    // Animate the jewel.
    fallingLeft.addElement(jewel);

    // Find the lowest free row on the rightmost column of the board.
    // This is the row of the newly spawned jewel.
    for (int i = 8; i >= 0; --i)
      if (board[i][9] == null) {
        row = i;
        break;
      }

    // Right side fallingjewels.
    jewel = new Jewel(this, jewelsImage);
    
    // 135 is 9 * 15, the x offset of column 9. If column 9 is full, row keeps the value found for
    // column 0.
    jewel.setPosition(boardBounds.left + 135,
                      boardBounds.top + row * 15);
    jewel.reset();
    
    rand = randomInt(jewel.getColCount() + 1);

    if (rand == jewel.getColCount() && fireCount < 2) {
      jewel.setKind(jewel.getColCount() - 1);
      jewel.setOverlay(fireImage);
      jewel.overlayFrame = 1;
    }
    else
      jewel.setKind(randomInt(jewel.getColCount()));
    
    jewel.setVisible(true);
    
    // Animate the jewel.
    fallingRight.addElement(jewel);
  }

  /**
    * This is the function that will remove the jewels. It will return
    * true if at least three jewels have been found. Any 3 jewels or more
    * in a row (horizontally/vertically/diagonally) are removed when this
    * procedure is called.
    * @param jewel is the jewel for which we want to search for neighbours.
    */
  private boolean matchAndRemove(Jewel jewel) {

    if (jewel == null)
      return false;

    // Invisible jewels never match.
    if (!jewel.isVisible())
      return false;

    // A jewel with the fire overlay uses the bonus rules.
    if (jewel.isSpecial())
      return matchWithBonus(jewel);

    // Nothing is deleted here. Matched jewels are only set animating, and drawBoard takes them off
    // the board once they report idle, counting each one toward the score and the level total.
    int row = rowOf(jewel.getY());
    int col = columnOf(jewel.getX());

    // Parse horizontally.
    boolean matched = false;

    // Look up to 2 columns to the left and right of the jewel.
    int startColumn = columnOf(jewel.getX()) - 2;
    int endColumn = columnOf(jewel.getX()) + 2;

    if (startColumn < 0) startColumn = 0;
    if (endColumn >= 10) endColumn = 9;

    // Each i is the leftmost cell of a triple, so the last start is endColumn - 2. For a jewel in
    // column 1 the window is 0..3 and the triples start at columns 0 and 1.
    for (int i = startColumn; i <= endColumn - 2; ++i) {
        if (board[row][i] != null && board[row][i + 1] != null &&
            board[row][i + 2] != null &&
            board[row][i].getKind() == board[row][i + 1].getKind() &&
            board[row][i + 1].getKind() == board[row][i + 2].getKind()) {

          if (!board[row][i].isAnimating())
            board[row][i].setAnimating(true);
          
          if (!board[row][i + 1].isAnimating())
            board[row][i + 1].setAnimating(true);
          
          if (!board[row][i + 2].isAnimating())
            board[row][i + 2].setAnimating(true);

          matched = true;
        }
    }

    // Parse vertically.
    int startRow = 0;
    int endRow = 6;

    col = columnOf(jewel.getX());

    // This pass checks every triple in the column, rows 0-2 through 6-8, not only the ones that
    // touch the jewel. j + 2 reaches row 8 at most.
    for (int j = startRow; j <= endRow; ++j) {
      if (board[j][col] != null && board[j + 1][col] != null &&
          board[j + 2][col] != null &&
          board[j][col].getKind() == board[j + 1][col].getKind() &&
          board[j + 1][col].getKind() == board[j + 2][col].getKind()) {

          if (!board[j][col].isAnimating())
            board[j][col].setAnimating(true);
          
          if (!board[j + 1][col].isAnimating())
            board[j + 1][col].setAnimating(true);
          
          if (!board[j + 2][col].isAnimating())
            board[j + 2][col].setAnimating(true);

          matched = true;
      }
    }

    // Parse diagonally from top left to bottom right.
    startRow = rowOf(jewel.getY()) - 2;

    if (startRow < 0) startRow = 0;

    endRow = rowOf(jewel.getY()) + 2;

    if (endRow >= 9)
      endRow = 8;

    startColumn = columnOf(jewel.getX()) - 2;
    if (startColumn < 0) startColumn = 0;

    endColumn = columnOf(jewel.getX()) + 2;
    if (endColumn >= 10)
        endColumn = 9;

    // The diagonal passes use the 5x5 box around the jewel, clamped to the board. A triple starts
    // at every cell of the box that leaves room for two more diagonal steps.
    for (int j = startRow; j <= endRow - 2; ++j) {
      for (int i = startColumn; i <= endColumn - 2; ++i) {
        if (board[j][i] != null && board[j + 1][i + 1] != null &&
            board[j + 2][i + 2] != null
            && board[j][i].getKind() ==
            board[j + 1][i + 1].getKind()
            && board[j + 1][i + 1].getKind() ==
            board[j + 2][i + 2].getKind()) {

            if (!board[j][i].isAnimating())
              board[j][i].setAnimating(true);
            
            if (!board[j + 1][i + 1].isAnimating())
              board[j + 1][i + 1].setAnimating(true);
            
            if (!board[j + 2][i + 2].isAnimating())
              board[j + 2][i + 2].setAnimating(true);
            
            matched = true;
        }
      }
    }

    // Parse diagonally from top right to bottom left.
    startRow = rowOf(jewel.getY()) - 2;

    if (startRow < 0) startRow = 0;

    endRow = rowOf(jewel.getY()) + 2;

    if (endRow >= 9)
      endRow = 8;

    startColumn = columnOf(jewel.getX()) - 2;
    if (startColumn < 0) startColumn = 0;

    endColumn = columnOf(jewel.getX()) + 2;
    if (endColumn >= 10) endColumn =
        9;

    for (int j = startRow; j <= endRow - 2; ++j) {
      // Here i is the top-right cell of the triple and steps left, so it must stay at least two
      // columns right of startColumn.
      for (int i = endColumn; i >= startColumn + 2; --i) {
        if (board[j][i] != null && board[j + 1][i - 1] != null &&
            board[j + 2][i - 2] != null
            && board[j][i].getKind() ==
            board[j + 1][i - 1].getKind()
            && board[j + 1][i - 1].getKind() ==
            board[j + 2][i - 2].getKind()) {
            if (!board[j][i].isAnimating())
                board[j][i].setAnimating(true);

            if (!board[j + 1][i - 1].isAnimating())
              board[j + 1][i - 1].setAnimating(true);
            
            if (!board[j + 2][i - 2].isAnimating())
              board[j + 2][i - 2].setAnimating(true);
            
            matched = true;
        }
      }
    }
    
    return matched;
    
  }

  /**
    * Matching used for flaming jewels. It works like matchAndRemove, but
    * a run of three only counts if at least one of its jewels shows the
    * fire overlay.
    */
  private boolean matchWithBonus(Jewel jewel) {

    if (jewel == null)
      return false;

    if (!jewel.isVisible())
      return false;

    int row = rowOf(jewel.getY());
    int col = columnOf(jewel.getX());

    // Parse horizontally.
    boolean matched = false;

    // Look up to 2 columns to the left and right of the jewel.
    int startColumn = columnOf(jewel.getX()) - 2;
    int endColumn = columnOf(jewel.getX()) + 2;

    if (startColumn < 0) startColumn = 0;
    if (endColumn >= 10)
      endColumn = 9;

    for (int i = startColumn; i <= endColumn - 2; ++i) {

      // The windows are the same as in matchAndRemove, but a triple of equal kinds only counts
      // when at least one of its three jewels shows the overlay.
      if (board[row][i] != null && board[row][i + 1] != null &&
          board[row][i + 2] != null &&
          board[row][i].getKind() == board[row][i + 1].getKind() &&
          board[row][i + 1].getKind() == board[row][i + 2].getKind() &&
          (board[row][i].isOverlayShown() || board[row][i + 1].
          isOverlayShown() || board[row][i + 2].isOverlayShown())) {

          if (!board[row][i].isAnimating())
            board[row][i].setAnimating(true);
          
          if (!board[row][i + 1].isAnimating())
            board[row][i + 1].setAnimating(true);
          
          if (!board[row][i + 2].isAnimating())
            board[row][i + 2].setAnimating(true);
          
          matched = true;
      }
    }

    // Parse vertically.
    int startRow = 0;
    int endRow = 6;

    col = columnOf(jewel.getX());

    for (int j = startRow; j <= endRow; ++j) {

      if (board[j][col] != null && board[j + 1][col] != null &&
          board[j + 2][col] != null &&
          board[j][col].getKind() == board[j + 1][col].getKind() &&
          board[j + 1][col].getKind() == board[j + 2][col].getKind() &&
          (board[j][col].isOverlayShown() || board[j + 1][col].
          isOverlayShown() || board[j + 2][col].isOverlayShown())) {
          
          if (!board[j][col].isAnimating())
            board[j][col].setAnimating(true);
          
          if (!board[j + 1][col].isAnimating())
            board[j + 1][col].setAnimating(true);
          
          if (!board[j + 2][col].isAnimating())
            board[j + 2][col].setAnimating(true);

          matched = true;
      }
    }

    // Parse diagonally from top left to bottom right.
    startRow = rowOf(jewel.getY()) - 2;

    if (startRow < 0) startRow = 0;

    endRow = rowOf(jewel.getY()) + 2;

    if (endRow >= 9)
      endRow = 8;

    startColumn = columnOf(jewel.getX()) - 2;

    if (startColumn < 0) startColumn = 0;

    endColumn = columnOf(jewel.getX()) + 2;

    if (endColumn >= 10)
      endColumn = 9;

    for (int j = startRow; j <= endRow - 2; ++j) {
      for (int i = startColumn; i <= endColumn - 2; ++i) {
        if (board[j][i] != null && board[j + 1][i + 1] != null &&
            board[j + 2][i + 2] != null
            && board[j][i].getKind() ==
            board[j + 1][i + 1].getKind()
            && board[j + 1][i + 1].getKind() ==
            board[j + 2][i + 2].getKind() &&
            (board[j][i].isOverlayShown() || board[j + 1][i +
            1].isOverlayShown() || board[j + 2][i + 2].isOverlayShown())) {

            if (!board[j][i].isAnimating())
              board[j][i].setAnimating(true);
            
            if (!board[j + 1][i + 1].isAnimating())
              board[j + 1][i + 1].setAnimating(true);
            
            if (!board[j + 2][i + 2].isAnimating())
              board[j + 2][i + 2].setAnimating(true);
            
            matched = true;
          }
      }
    }

    // Parse diagonally from top right to bottom left.
    startRow = rowOf(jewel.getY()) - 2;

    if (startRow < 0) startRow = 0;

    endRow = rowOf(jewel.getY()) + 2;

    if (endRow >= 9)
        endRow = 8;

    startColumn = columnOf(jewel.getX()) - 2;
    if (startColumn < 0) startColumn = 0;

    endColumn = columnOf(jewel.getX()) + 2;

    if (endColumn >= 10)
      endColumn = 9;

    for (int j = startRow; j <= endRow - 2; ++j)
      for (int i = endColumn; i >= startColumn + 2; --i) {
        if (board[j][i] != null && board[j + 1][i - 1] != null &&
            board[j + 2][i - 2] != null
            && board[j][i].getKind() ==
            board[j + 1][i - 1].getKind()
            && board[j + 1][i - 1].getKind() ==
            board[j + 2][i - 2].getKind() && (board[j][i].isOverlayShown() ||
            board[j + 1][i - 1].isOverlayShown() || board[j + 2][i - 2].
            isOverlayShown())) {
            
            if (!board[j][i].isAnimating())
                board[j][i].setAnimating(true);

            if (!board[j + 1][i - 1].isAnimating())
              board[j + 1][i - 1].setAnimating(true);
            
            if (!board[j + 2][i - 2].isAnimating())
              board[j + 2][i - 2].setAnimating(true);
            
            matched = true;
        }
      }

    return matched;
      
  }

  /**
    * Drop a jewel to the bottom row, left and right side if possible.
    */
  private Jewel dropJewel(Jewel jewel) {
      int x = jewel.getX();
      int y = jewel.getY() + jewel.getAnchorY();

      // The jewel first falls straight down, then slides diagonally down-left, then down-right.
      // Each move happens only while the target cell is inside the board and empty. Every step
      // clears the old cell before moving, so the jewel is on the board exactly once when this
      // returns.
      while (y < boardBounds.bottom && jewelAt(x, y) == null) {
          // Remove from game board.
          setJewelAt(jewel.getX(), jewel.getY(), null);
          jewel.setPosition(x, y);

          // Re-add
          y = jewel.getY() + jewel.getAnchorY();
          x = jewel.getX();
      }

      // Finalize position on board.
      setJewelAt(jewel.getX(), jewel.getY(), jewel);

      // Now drop to left side if possible (from the new position).
      x = jewel.getX() - jewel.getAnchorX();
      y = jewel.getY() + jewel.getAnchorY();

      while (x > boardBounds.left && y < boardBounds.bottom && jewelAt(x, y) == null) {
      // Remove from game board.
      setJewelAt(jewel.getX(), jewel.getY(), null);
      jewel.setPosition(x, y);

      // Re-add
      x = jewel.getX() - jewel.getAnchorX();
      y = jewel.getY() + jewel.getAnchorY();
    }

      // Again, finalize position on board.
      setJewelAt(jewel.getX(), jewel.getY(), jewel);

      // Now drop to right side if possible (from the new position).
      x = jewel.getX() + jewel.getAnchorX();
      y = jewel.getY() + jewel.getAnchorY();

      while (x < boardBounds.right && y < boardBounds.bottom && jewelAt(x, y) == null) {
          // Remove from game board.
          setJewelAt(jewel.getX(), jewel.getY(), null);
    jewel.setPosition(x, y);

          // Re-add
          x = jewel.getX() + jewel.getAnchorX();
          y = jewel.getY() + jewel.getAnchorY();
      }

      // Last, finalize position on board.
      setJewelAt(jewel.getX(), jewel.getY(), jewel);

      return jewel;
  }

  /**
    * Drops every visible jewel that is not animating, scanning from the
    * bottom row up, and checks for matches where it lands.
    */
  private void dropAll() {

    boolean gridChanged = false;
    boolean specialFound = false;

    // Scanning from row 8 upward lets lower jewels settle first, so the ones above fall onto their
    // final cells. Animating jewels are skipped because they are about to be removed.
    for (int j = 8; j >= 0; --j) {
      for (int i = 0; i < 10; ++i) {
        if (board[j][i] != null && !board[j][i].isAnimating()) {
          
          if (board[j][i].isVisible()) {
            Jewel jewel = dropJewel(board[j][i]);
            boolean removed = matchAndRemove(jewel);

            if (removed) {
              if (jewel.isSpecial())
                specialFound = true;
              
              gridChanged = true;
            }
          }
        }
      }
    }

    // One sound plays per pass even if several jewels matched. The explode sound wins if any
    // matched jewel was special.
    if (gridChanged)
      playSound(specialFound ? explodeSound : vanishSound);
  }


  /**
    * Displays the menu.
    */
  public final void showMenu() {

    // Resume is offered only while a game can be continued.
    menuScreen.includeFirst = resumeAllowed;
    menuScreen.resetSelection();

    // This clears releases left over from the previous screen so they are not read as menu input.
    keysPressed[4] = keysPressed[5] = false;
    keysPressed[6] = false;
    
    state = 5;
  }

  /**
    * Handles game menu actions.
    */
  public final void handleMenuAction(int action) {
    
    switch(action) {
      case 0: // Resume
        // Returns to the saved state, and the timers of that state continue from where they
        // stopped.
        state = previousState;
        break;

      case 1: // New game
        startLevel(1);
        break;

      case 2: // Sound on/off
        soundOn = !soundOn;

        if (soundOn)
          menuItems[2] = Texts.getText(31);
        else
          menuItems[2] = Texts.getText(32);

        break;

      case 3: // High scores
        showHighScores();
        break;

      case 4: // Help
        showHelp();
        break;

      case 5: // How to play
        InfoAlert.show(display);
        break;

      case 6: // Credits
        showFinalScreen();
        break;

      case 7: // Exit
        // run sees this at its next loop check and calls midlet.quit().
        midlet.quitRequested = true;
        break;
    }
  }

  /**
    * Command listener. Currently unused.
    */
  public final void commandAction(Command command, Displayable displayable) {

  }

  /**
    * Takes care of key press events.
    */
  public final void keyPressed(int keyCode) {

    // A value of 0 means the key has no game action, so the number keys are mapped by hand. Where
    // they do map to a game action, the cases below handle them.
    int gameAction = getGameAction(keyCode);

    switch(gameAction) {
      // Keys without a game action: use the number keys directly.
      case 0:
        switch(keyCode) {
          case Canvas.KEY_NUM2:
            keysHeld[4] = true;
            // This is cleared on press so that a release is only reported after a full press.
            keysPressed[4] = false;
            break;

          case Canvas.KEY_NUM4:
            keysHeld[2] = true;
            keysPressed[2] = false;
            break;

          case Canvas.KEY_NUM5:
            keysHeld[6] = true;
            keysPressed[6] = false;
            break;

          case Canvas.KEY_NUM6:
            keysHeld[3] = true;
            keysPressed[3] = false;
            break;

          case Canvas.KEY_NUM8:
            keysHeld[5] = true;
            keysPressed[5] = false;
            break;
        }
        break;

      case Canvas.UP:
        keysHeld[4] = true;
        keysPressed[4] = false;
        break;

      case Canvas.DOWN:
        keysHeld[5] = true;
        keysPressed[5] = false;
        break;

      case Canvas.RIGHT:
        keysHeld[3] = true;
        keysPressed[3] = false;
        break;

      case Canvas.LEFT:
        keysHeld[2] = true;
        keysPressed[2] = false;
        break;

      case Canvas.FIRE:

        keysHeld[6] = true;
        keysPressed[6] = false;
        break;
    }

    // '*' opens the menu, '#' pauses.
    switch(keyCode) {
      // These are checked by key code, apart from the game action, so * and # work whichever
      // action they map to.
      case Canvas.KEY_STAR:
        keysHeld[0] = true;
        keysPressed[0] = false;
        break;

      case Canvas.KEY_POUND:
        keysHeld[1] = true;
        keysPressed[1] = false;
        break;
    }
  }

  /**
    * Takes care of key release events.
    */
  public final void keyReleased(int keyCode) {

    int gameAction = getGameAction(keyCode);

    switch(gameAction) {
      // Keys without a game action: use the number keys directly.
      case 0:
        switch(keyCode) {
          case Canvas.KEY_NUM2:
            keysHeld[4] = false;
            keysPressed[4] = true;
            break;

          case Canvas.KEY_NUM4:
            keysHeld[2] = false;
            keysPressed[2] = true;
            break;

          case Canvas.KEY_NUM5:
            keysHeld[6] = false;
            keysPressed[6] = true;
            break;

          case Canvas.KEY_NUM6:
            keysHeld[3] = false;
            keysPressed[3] = true;
            break;

          case Canvas.KEY_NUM8:
            keysHeld[5] = false;
            keysPressed[5] = true;
            break;
        }
        break;

      case Canvas.UP:
        keysHeld[4] = false;
        keysPressed[4] = true;
        break;

      case Canvas.DOWN:
        keysHeld[5] = false;
        keysPressed[5] = true;
        break;

      case Canvas.RIGHT:
        keysHeld[3] = false;
        keysPressed[3] = true;
        break;

      case Canvas.LEFT:
        keysHeld[2] = false;
        keysPressed[2] = true;
        break;

      case Canvas.FIRE:
        keysHeld[6] = false;
        keysPressed[6] = true;
        break;
    }

    // '*' opens the menu, '#' pauses.
    switch(keyCode) {
      case Canvas.KEY_STAR:
        keysHeld[0] = false;
        keysPressed[0] = true;
        break;

      case Canvas.KEY_POUND:
        keysHeld[1] = false;
        keysPressed[1] = true;
        break;
    }
  }

  /**
    * Returns the board column of the horizontal screen coordinate x.
    */
  private int columnOf(int x) {
    // This uses integer division, so x = 147 with left 12 gives column 9. There is no range check,
    // so callers must keep x inside boardBounds.
    return (x - boardBounds.left) / 15;
  }

  /**
    * Returns the board row of the vertical screen coordinate y.
    */
  private int rowOf(int y) {
    return (y - boardBounds.top) / 15;
  }

  /**
    * Returns the jewel at the given screen coordinates.
    */
  private Jewel jewelAt(int x, int y) {
    int column = columnOf(x);
    int row = rowOf(y);

    // Callers must check bounds first, because a point off the board throws
    // ArrayIndexOutOfBoundsException.
    return board[row][column];
  }

  /**
    * Sets the jewel at the given screen coordinates.
    */
  private void setJewelAt(int x, int y, Jewel j) {
    int column = columnOf(x);
    int row = rowOf(y);

    board[row][column] = j;
  }
  
  /**
    * Blacks out the area around the 176x208 game when the screen is
    * larger.
    */
  private void drawLetterbox(Graphics g) {

    // There is nothing to cover unless the screen exceeds 176x208 in some direction.
    if (getWidth() <= 176 &&
      getHeight() <= 208)
      return;

    final int boundRight = 176 + offsetX;
    final int boundBottom = 208 + offsetY;

    // Draw environment box.
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, offsetX, getHeight());
    g.fillRect(boundRight, 0, getWidth(), getHeight());

    g.fillRect(offsetX, 0, boundRight, offsetY);
    g.fillRect(offsetX, boundBottom, boundRight, getHeight());
  }

  private void drawBackground(Graphics g) {
    g.drawImage(menuBackground, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
  }

  /**
    * Creates and prefetches a sound from a resource file. Returns null if
    * the sound cannot be created.
    */
  private Player createSound(String filename, String type) {
    // Returns null when loading fails, and playSound ignores null players.
    Player sound = null;

    try {
      InputStream in = getClass().getResourceAsStream(filename);
      sound = Manager.createPlayer(in, type);
      // Prefetching at load time lets the first play start without delay.
      sound.prefetch();
    }
    catch (IOException ioe) {
    }
    catch (MediaException me) {
    }
    
    return sound;
  }

  /**
    * Plays a sound from the start, if sound is on.
    */
  private void playSound(Player sound) {

    if (!soundOn)
      return;

    if (sound == null)
      return;

    try {
      // Stopping and rewinding restarts a sound that is still playing instead of waiting for it to
      // end.
      sound.stop();
      sound.setMediaTime(0);
      sound.start();
    } catch (MediaException me) {
    }
  }
}
