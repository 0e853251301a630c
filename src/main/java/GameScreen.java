import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** 
 * Implements the main game screen.
 */
public final class GameScreen extends FullCanvas implements Runnable
{
   /* These constants identify the state of the game,
    * i.e. whether the game is running, the player has won
    * the level, or the player has lost all his lives....
    */
   
   /**
    * The state in which the game is running.
    */
   private static final int STATE_RUNNING = 0;
   
   /**
    * The state in which the player has lost a life.
    */
   static final int STATE_LIFE_LOST = 1;
   
   /**
    * The state in which the player has won the level.
    */
   static final int STATE_WINNING = 2;
   
   /**
    * The state in which the player has paused the game and goes to the menu.
    */
   private static final int STATE_MENU = 3;
   
   /**
    * The state in which the player has lost all his lives.
    */
   private static final int STATE_END = 4;

   /* These constants identify what kind of screen element to paint...
    */

   /**
    * Draw the background image for the main game screen.
    */
   private static final int SCREEN_MAIN = 0;
   
   /**
    * Draw the sprites (cursor and enemies).
    */
   private static final int SPRITES = 1;
   
   /**
    * Draw the background image for the 'level won' screen.
    */
   private static final int SCREEN_BONUS = 2;
   
   /**
    * Draw a bonus icon.
    */
   private static final int BONUS = 3;
   
   /**
    * Erase a bonus icon.
    */
   private static final int BONUS_DOWN = 4;
   
   /**
    * Erase the icon of the active effect from the status bar.
    */
   private static final int EFFECT_DOWN = 5;
   
   /**
    * Draw the 'Game Over' image.
    */
   private static final int END = 6;
   
   /**
    * Draw the 'end of time' image.
    */
   private static final int ALLARM = 7;
   
   /**
    * Draw the background image for the pause menu screen.
    */
   private static final int SCREEN_END = 8;
   
   /**
    * The sound mode in which the game plays its sounds.
    */
   public static final int SOUND_ON = 1;
   
   /**
    * Pointer to the MIDlet object.
    */
   private FixMIDlet midlet;
   
   /**
    * Pointer to the menu screen object.
    */
   private MainMenu menuScreen;
   
   /**
    * The current modality of the game. One of
    * {@link #STATE_RUNNING}, {@link #STATE_LIFE_LOST}, {@link #STATE_WINNING},
    * {@link #STATE_MENU} or {@link #STATE_END}.
    */
   public static int state;
   
   /**
    * The sound mode of the game. Sounds are played only in the
    * {@link #SOUND_ON} mode.
    */
   public static int soundMode;

   /**
    * Variable keeping track of the last painting element used by the
    * {@link #paint(Graphics)} method.
    */
   private int paintMode = -1;
   
   /**
    * The thread used by the game for performing timed iterations.
    */
   private Thread gameThread;
   
   /**
    * The main game board.
    */
   public GameBoard board;

   /**
    * Whether the 'up' key is held down.
    */
   public boolean upPressed = false;
   
   /**
    * Whether the 'down' key is held down.
    */
   public boolean downPressed = false;
   
   /**
    * Whether the 'right' key is held down.
    */
   public boolean rightPressed = false;
   
   /**
    * Whether the 'left' key is held down.
    */
   public boolean leftPressed = false;
   
   /**
    * All enemy sprites.
    */
   public Vector sprites;

   /**
    * Index of the 'sprite' enemy we are processing.
    */
   private int enemyIndex;
   
   /**
    * The randomizer.
    */
   public static Random random;
   
   /**
    * Represents the ordinal number of the level the player is currently playing.
    */
   private int level;
   
   /**
    * Stores the number of lives the player has left.
    */
   private int lives;
   
   /**
    * Stores the type-code of the most recently spawned bonus.
    */
   private int bonusType;
   
   /**
    * Stores the number of bonuses the player has taken so far.
    */
   public int bonusCount;
   
   /**
    * The interval we wait between player moves.
    */
   private int tickDelay;
   
   /**
    * Interval between enemy moves.
    */
   private int waveInterval;
   
   /**
    * Keeps the color of the most recently spawned bonus.
    */
   private int bonusColor;
   
   /**
    * Coordinates of the current active bonus, in board coordinates.
    * 
    * @see #bonusX
    * @see #bonusY
    */
   public static int cellX, cellY;
   
   /**
    * Stores the screen coordinates of the currently-displayed bonus.
    * 
    * @see #cellX
    * @see #cellY
    */
   private int bonusX, bonusY;
   
   /**
    * Time at which the last bonus disappeared.
    */
   private long lastActionTime;
   
   /**
    * The interval the game waits after the last bonus disappears and before it spawns the next bonus.
    */
   private long actionDelay;
   
   /**
    * Time at which the current bonus spawned.
    */
   private long bonusSpawnTime;
   
   /**
    * The time during which the bonus is active. After this time, the bonus disappears.
    */
   private long bonusDuration;
   
   /**
    * The time at which the effect that is currently active was applied.
    */
   private long effectStartTime;
   
   /**
    * The duration of the 'effect' component of the current bonus.
    */
   private long effectDuration;
   
   /**
    * Whether there is a 'bonus effect' currently applied to the player.
    */
   private boolean effectActive;
   
   /**
    * This flag is set by the player-controlled sprite when it hits a bonus.
    */
   public static boolean forceHit;

   /**
    * When set, the current bonus is removed at once.
    */
   public static boolean forceExpire;
   
   /**
    * The MIDI sound currently loaded into the player.
    */
   private int currentSound;
   
   /**
    * Pointer to the current {@link Player} object in use.
    */
   public Player player;
   
   /**
    * Number of the currently-loaded track image.
    */
   private int imageIndex;
   
   public final void keyPressed(int keyCode)
   {
      // Each direction is reachable through a number key or a negative device key code; the flag
      // stays set until any key is released.
      switch (keyCode)
      {
         case Canvas.KEY_NUM6:
         case -4:
         {
            rightPressed = true;
            break;
         }
         case Canvas.KEY_NUM4:
         case -3:
         {
            leftPressed = true;
            break;
         }
         case Canvas.KEY_NUM2:
         case -1:
         {
            upPressed = true;
            break;
         }
         case Canvas.KEY_NUM8:
         case -2:
         {
            downPressed = true;
            break;
         }
         case Canvas.KEY_NUM5:
         {
            switch (state)
            {
               case STATE_WINNING:
               {
                  state = STATE_RUNNING;
                  /* Go to the next level... */
                  ++level;
                  // The track image is cleared on every odd level, so a new image is loaded on
                  // levels 3, 5, 7 and so on, and even levels reuse the previous one.
                  if ((level % 2) != 0)
                  {
                     ImageBank.levelImage = null;
                  }
                  setupLevel(level);
                  // The previous game thread has ended by the time this runs, because run() leaves
                  // its loop once the state stops being STATE_RUNNING.
                  gameThread = new Thread(this);
                  gameThread.start();
                  break;
               }
               case STATE_MENU:
               {
                  state = STATE_RUNNING;
                  // Setting resuming makes run() shift all stored times by the paused interval
                  // instead of restarting the level clock.
                  resuming = true;
                  gameThread = new Thread(this);
                  gameThread.start();
                  break;
               }
               case STATE_END:
               {
                  Display.getDisplay(midlet).setCurrent(menuScreen);
                  break;
               }
            }
            break;
         }
         case Canvas.KEY_NUM0:    // Show the user's menu
         {
            if (state == STATE_RUNNING)
            {
               state = STATE_MENU;
               // The pause time is recorded so run() can add the paused interval to every stored
               // time when play resumes.
               GameScreen.pauseStart = System.currentTimeMillis();
            }
            else
            if (state == STATE_MENU)
            {
               Display.getDisplay(midlet).setCurrent(menuScreen);
            }
            break;
         }
      }
   }

   public final void keyReleased(int keyCode)
   {
      // Releasing any key clears all four directions, so only one direction can be held at a time.
      upPressed    = false;
      downPressed  = false;
      rightPressed = false;
      leftPressed  = false;
   }

   /**
    * Time at which the current level started; a level lasts 120 seconds.
    */
   private long startTime;
   
   /**
    * Time at which the method {@link #run} last updated the position of the player-controlled sprite.
    * 
    * @see #lastWaveTime
    */
   private long lastMoveTime;
   
   /**
    * Like the above, but for the enemies on the game board.
    * 
    * @see #lastMoveTime
    */
   private long lastWaveTime;
   
   /**
    * Current time.
    */
   private long currentTime;
   
   /**
    * Whether the player has just taken the current bonus.
    */
   private boolean bonusTaken;

   /**
    * The time at which the game gets interrupted by a keypress.
    */
   public static long pauseStart;

   /**
    * Class constructor.
    */
   public GameScreen(FixMIDlet midlet, MainMenu menuScreen)
   {
      this.midlet = midlet;
      this.menuScreen = menuScreen;
      random = new Random();
      currentSound = 0;
      // The track image index starts at a random value from 1 to 6; setupLevel increments it
      // before the first load.
      imageIndex = randomRange(1, 6);
   }
   
   /**
    * Starts the game.
    */
   public final void startGame()
   {
      // A fresh vector and board per game; setupLevel relies on both being non-null.
      sprites = new Vector();
      board = new GameBoard();
      level = 1;
      lives = 2;
      bonusCount = 0;
      ImageBank.levelImage = null;
      setupLevel(1);
   }

   /**
    * Setup a particular level in the game by resetting the position and speed parameters
    * and instantiating the correct sprite shapes and colors.
    * 
    * @param level The level that the game must setup.
    */
   private final void setupLevel(int level)
   {
      tickDelay     = 80;
      bonusType     = -1;
      cellX         = -1;
      cellY         = -1;
      effectActive  = false;
      bonusTaken    = false;
      forceHit = false;
      forceExpire   = false;
      resuming      = false;
      GameScreen.state = STATE_RUNNING;
      sprites.removeAllElements();
      // The board is started with the emptied sprite vector before the enemies for this level are
      // added.
      board.start(sprites, 0, 0);
      
      /* Populate the game with enemy sprites */
      switch (level)
      {
         // The cases fall through on purpose: each level adds its own enemy plus all the ones
         // listed below it. Levels 1-2 get only red, 3-4 add green, 5-6 add blue, 7-8 yellow, 9-10
         // cyan and 11 or more fuchsia, giving up to six enemies.
         default:
         {
            sprites.addElement(new Enemy(0xFF00FF));  // Fuxia
         }
         case 9:
         case 10:
         {
            sprites.addElement(new Enemy(0x00FFFF));  // Cyan
         }
         case 7:
         case 8:
         {
            sprites.addElement(new Enemy(0xFFFF00));  // Yellow
         }
         case 5:
         case 6:
         {
            sprites.addElement(new Enemy(0x0000FF));  // Blue 
         }
         case 3:
         case 4:
         {
            sprites.addElement(new Enemy(0x00FF00));  // Green
         }
         case 1:
         case 2:
         {
            break;
         }
      }
      // The red enemy is present on every level.
      sprites.addElement(new Enemy(0xFF0000));        // Red

      /* Set the 'advance' interval of enemies */
      switch (level)
      {
         case 1:
         {
            waveInterval = 100;
            break;
         }
         case 2:
         {
            waveInterval = 80;
            break;
         }
         case 3:
         {
            waveInterval = 110;
            break;
         }
         case 4:
         {
            waveInterval = 90;
            break;
         }
         case 5:
         {
            waveInterval = 120;
            break;
         }
         case 6:
         {
            waveInterval = 100;
            break;
         }
         case 7:
         {
            waveInterval = 130;
            break;
         }
         case 8:
         {
            waveInterval = 110;
            break;
         }
         case 9:
         {
            waveInterval = 140;
            break;
         }
         case 10:
         {
            waveInterval = 120;
            break;
         }
         case 11:
         {
            waveInterval = 150;
            break;
         }
         case 12:
         {
            waveInterval = 130;
            break;
         }
         default:
         {
            // For levels above 12 this formula keeps growing the interval; for example level 13
            // gives 130 - 20 * 1 = 110, level 14 gives 130, level 15 gives 150.
            waveInterval = 130 - 20 * (14 - level);
            break;
         }
      }
      
      try
      {
         // A new track image is loaded only when the previous one was cleared, cycling through
         // indices 1 to 6.
         if (ImageBank.levelImage == null)
         {
            imageIndex++;
            if (imageIndex > 6)
            {
               imageIndex = 1;
            }
            ImageBank.levelImage = Image.createImage("/image/livelli/img" + imageIndex + ".jpg");
         }
      }
      catch (Exception e)
      {}
      // Collecting garbage here frees the replaced track image before play starts.
      System.gc();
   }

   /**
    * Whether the game has just resumed execution from the pause menu.
    */
   private boolean resuming;
   
   /**
    * Handles the end of the level's time: shows the 'time is up' image and either
    * ends the game or restarts the level with one life less.
    */
   private void loseLife()
   {
      // This runs on the game thread, so the 'time is up' image is painted before the branch on
      // the remaining lives.
      setPaintMode(ALLARM);
      if (lives == 0)
      {
         // With no lives left, state becomes STATE_END; the caller then breaks out of the loop and
         // run() shows the results.
         state = STATE_END;
         return;
      }
      playSound(4);
      lives--;
      sleep(1000);
      setupLevel(level);
      // The current thread ends after the caller breaks out of its loop, and a new thread replays
      // the level.
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Tries to place a new bonus of random type on a random free cell of the board.
    */
   private void spawnBonus()
   {
      // A cell that is not free leaves the bonus unspawned; bonusType stays -1, so the next loop
      // pass tries again.
      cellX = randomRange(1, 30);
      cellY = randomRange(1, 30);
      if (GameBoard.grid[cellX][cellY] == 0)
      {
         bonusSpawnTime = System.currentTimeMillis();
         // The bonus stays on the board for 10 to 15 whole seconds.
         bonusDuration = randomDelay(10, 15);
         bonusType = randomRange(0, 3);
         switch (bonusType)
         {
            case 0:
            {
               bonusColor = 0xFFFFFF;
               break;
            }
            case 1:
            {
               bonusColor = 0x00FF00;
               break;
            }
            case 2:
            {
               bonusColor = 0xFF0000;
               break;
            }
            case 3:
            {
               bonusColor = 0xFFCC00;
               break;
            }
         }
         // Board cells are 5 pixels wide and the board starts at screen offset (8, 19); for
         // example cell (2, 3) maps to pixel (18, 34).
         bonusX = 8 + cellX * 5;
         bonusY = 19 + cellY * 5;
         setPaintMode(BONUS);
      }
   }

   /**
    * Removes the bonus that was not taken in time and schedules the next one.
    */
   private void removeBonus()
   {
      bonusType = -1;
      forceExpire = false;
      lastActionTime = System.currentTimeMillis();
      actionDelay = randomDelay(5, 10);
      // The bonus square is blacked out only if its cell is still free; a claimed cell already
      // shows the track image.
      if (GameBoard.grid[cellX][cellY] == 0)
      {
         setPaintMode(BONUS_DOWN);
      }
      cellX = -1;
      cellY = -1;
   }

   /**
    * Applies the effect of the bonus the player has just taken.
    */
   private void startEffect()
   {
      effectActive = true;
      // bonusCount counts the bonuses taken and is passed to the result screen.
      bonusCount++;
      switch (bonusType)
      {
         case 0:
         {
            /* Slower enemies */
            waveInterval += 40;
            effectDuration = randomDelay(5, 10);
            break;
         }
         case 1:
         {
            /* Extra life */
            lives++;
            effectDuration = 2000;
            break;
         }
         case 2:
         {
            /* Extra time */
            effectDuration = randomDelay(10, 15);
            // Pushing the start time forward gives the level the same extra seconds that the
            // effect lasts.
            startTime += effectDuration;
            break;
         }
         case 3:
         {
            /* Faster cursor */
            tickDelay = 40;
            effectDuration = randomDelay(5, 10);
            break;
         }
      }
      effectStartTime = System.currentTimeMillis();
   }

   /**
    * Ends the effect of the current bonus and schedules the next one.
    */
   private void endEffect()
   {
      effectActive = false;
      // Only the slow-enemy and fast-cursor effects need undoing; extra life and extra time are
      // permanent.
      switch (bonusType)
      {
         case 0:
         {
            waveInterval -= 40;
            break;
         }
         case 3:
         {
            tickDelay = 80;
            break;
         }
      }
      bonusType = -1;
      cellX = -1;
      cellY = -1;
      lastActionTime = System.currentTimeMillis();
      actionDelay = randomDelay(5, 10);
      setPaintMode(EFFECT_DOWN);
   }

   /**
    * Plays a sound: 1 is a short tone, 2 to 5 are MIDI files.
    * 
    * @param sound The code of the sound to play.
    */
   private void playSound(int sound)
   {
      InputStream stream = null;
      try
      {
         if (soundMode != SOUND_ON)
         {
            return;
         }
         if (sound != 1)
         {
            /* Load the MIDI file only if it is not the one already loaded */
            if (currentSound == 0 || currentSound != sound)
            {
               if (currentSound != 0)
               {
                  player.close();
               }
               switch (sound)
               {
                  case 2:
                  {
                     stream = getClass().getResourceAsStream("/sound/bonusEffetto.mid");
                     break;
                  }
                  case 3:
                  {
                     stream = getClass().getResourceAsStream("/sound/fineLivello.mid");
                     break;
                  }
                  case 4:
                  {
                     stream = getClass().getResourceAsStream("/sound/vitaPersa.mid");
                     break;
                  }
                  case 5:
                  {
                     stream = getClass().getResourceAsStream("/sound/gameOver.mid");
                     break;
                  }
               }
               // A sound code outside 2 to 5 leaves stream null; the exception this causes is
               // swallowed, so such codes play nothing.
               player = Manager.createPlayer(stream, "audio/midi");
               player.realize();
               player.prefetch();
               player.setLoopCount(1);
               currentSound = sound;
            }
            player.start();
            return;
         }
         // Sound code 1 plays a short tone of 200 ms at volume 40 instead of a MIDI file.
         Manager.playTone(80, 200, 40);
      }
      catch (Exception e)
      {}
   }

   /**
    * Shows the 'Game Over' image and then the result screen.
    */
   private void showResult()
   {
      state = STATE_END;
      setPaintMode(END);
      playSound(5);
      sleep(2500);
      // The result screen gets the level, the board's total percentage and the bonus count.
      ScoreForm resultScreen = new ScoreForm(midlet, menuScreen, level, board.totalPercent, bonusCount);
      Display.getDisplay(midlet).setCurrent(resultScreen);
   }
   
   /**
    * Draws a game element on our double buffered canvas.
    * @param graphics The buffer where the element will be drawn.
    */
   public final void paint(Graphics graphics)
   {
      // Only the element chosen by paintMode is drawn over what is already on screen, so each mode
      // draws over the previous content instead of redrawing the whole frame.
      switch (paintMode)
      {
         case SCREEN_MAIN:
         {
            // When resuming from the menu, the board area is not cleared to black, so the track
            // already drawn stays visible.
            if (!resuming)
            {
               graphics.setColor(0);
               graphics.fillRect(8, 19, 160, 160);
            }
            graphics.drawImage(ImageBank.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(0x000000);
            graphics.drawString("" + level, 171, 3, Graphics.TOP | Graphics.RIGHT);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(0xFFFFFF);
            graphics.drawString("" + lives, 42, 188, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("" + board.percentClaimed, 81, 188, Graphics.TOP | Graphics.LEFT);
            if (effectActive)
            {
               if (bonusType != 1)
               {
                  graphics.drawImage(ImageBank.bonusIcons[bonusType], 155, 187, Graphics.TOP | Graphics.LEFT);
               }
            }
            break;
         }
         case SPRITES:
         {
            // A local index, since the loop in run() uses the field enemyIndex on the game thread.
            for (int i = 0; i < sprites.size(); i++)
            {
               ((Enemy) sprites.elementAt(i)).paint(graphics);
            }
            board.paint(graphics);
            graphics.setColor(0xFFCC00);
            graphics.drawRect(12, 23, 151, 151);
            graphics.setColor(0xFF0000);
            // The red bar grows one pixel every 2 seconds, reaching 60 pixels at the 120-second
            // limit.
            graphics.fillRect(52, 5, (int) (currentTime - startTime) / 2000, 9);
            if (board.emptyCells.size() > 0)
            {
               /* Draws the game track in the region where the player has just drawn on: */
               while (board.emptyCells.size() > 0)
               {
                  graphics.setClip(8 + ((ColorCell) board.emptyCells.firstElement()).column * 5,
                     19 + ((ColorCell) board.emptyCells.firstElement()).row * 5, 5, 5);
                  graphics.drawImage(ImageBank.levelImage, 8, 19, Graphics.TOP | Graphics.LEFT);
                  // bonusTaken stays set once the player claims the bonus cell, or once the board
                  // sets forceHit.
                  if (forceHit ||
                      (((ColorCell) board.emptyCells.firstElement()).column == cellX
                       && ((ColorCell) board.emptyCells.firstElement()).row == cellY))
                  {
                     bonusTaken = true;
                  }
                  board.emptyCells.removeElementAt(0);
               }
               if (bonusTaken)
               {
                  startEffect();
                  // The clip is reset so the status icons can be drawn outside the last cell.
                  graphics.setClip(0, 0, 176, 208);
                  /* Show the effect icon in the status / effect displ bar */
                  if (bonusType >= 0)
                  {
                     graphics.drawImage(ImageBank.bonusIcons[bonusType], 155, 187, Graphics.TOP | Graphics.LEFT);
                  }
                  /* If it is an 'extra life' label the label again */
                  if (bonusType == 1)
                  {
                     graphics.setColor(0x000000);
                     graphics.fillRect(36, 185, 19, 17);
                     graphics.setColor(0xFFFFFF);
                     graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                     graphics.drawString("" + lives, 42, 188, Graphics.TOP | Graphics.LEFT);
                  }
               }
               graphics.setClip(0, 0, 176, 208);
               graphics.setColor(0);
               // The old percentage is blacked out before the new value is drawn in the same
               // place.
               graphics.fillRect(80, 185, 19, 17);
               graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
               graphics.setColor(0xFFFFFF);
               graphics.drawString("" + board.percentClaimed, 81, 188, Graphics.TOP | Graphics.LEFT);
            } // end if (board.emptyCells.size() > 0)
            break;
         }
         case SCREEN_BONUS:
         {
            graphics.drawImage(ImageBank.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(ImageBank.levelImage, 8, 19, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(ImageBank.labelBonus, 88, 4, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(ImageBank.labelGame, 88, 188, Graphics.TOP | Graphics.HCENTER);
            break;
         }
         case BONUS:
         {
            graphics.setColor(bonusColor);
            graphics.fillRect(bonusX, bonusY, 5, 5);
            break;
         }
         case BONUS_DOWN:
         {
            graphics.setColor(0);
            graphics.fillRect(bonusX, bonusY, 5, 5);
            break;
         }
         case EFFECT_DOWN:
         {
            graphics.setColor(0);
            graphics.fillRect(152, 185, 19, 17);
            break;
         }
         case END:
         {
            graphics.drawImage(ImageBank.gameOverImage, 0, 104, Graphics.VCENTER | Graphics.LEFT);
            break;
         }
         case ALLARM:
         {
            graphics.drawImage(ImageBank.timeUpImage, 0, 104, Graphics.VCENTER | Graphics.LEFT);
            break;
         }
         case SCREEN_END:
         {
            graphics.drawImage(ImageBank.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(ImageBank.labelLives, 88, 4, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(ImageBank.labelEnd, 88, 188, Graphics.TOP | Graphics.HCENTER);
            break;
         }
      }
   }

   /**
    * Executes the main game loop.
    */
   public final void run()
   {
      setPaintMode(SCREEN_MAIN);
      // The short pause lets the main screen show before play starts.
      sleep(300);
      /* Skip the initialization part if we are continuing from the menu */
      if (!resuming)
      {
         pauseStart = 0;
         lastActionTime = lastWaveTime = startTime = lastMoveTime = System.currentTimeMillis();
         actionDelay = randomDelay(5, 10);
      }
      else
      {
         resuming = false;
         
         currentTime = System.currentTimeMillis();
         // Every stored timestamp is shifted by the paused time, so timers run as if the pause
         // never happened; for example a 5-second pause adds 5000 ms to each.
         lastMoveTime += (currentTime - pauseStart);
         startTime += (currentTime - pauseStart);
         lastActionTime += (currentTime - pauseStart);
         bonusSpawnTime += (currentTime - pauseStart);
         effectStartTime += (currentTime - pauseStart);
      }
      // The loop runs until a key handler, the board or the time limit changes the state, and then
      // falls to the switch below.
      while (state == STATE_RUNNING)
      {
         currentTime = System.currentTimeMillis();
         
         /* Move the player's cursor every 'tickDelay' milliseconds */
         if (currentTime - lastMoveTime >= tickDelay)
         {
            lastMoveTime = currentTime;
            // Only one direction moves per tick, checked in this order of priority.
            if (upPressed)
            {
               board.moveUp();
            }
            else
            if (downPressed)
            {
               board.moveDown();
            }
            else
            if (leftPressed)
            {
               board.moveLeft();
            }
            else
            if (rightPressed)
            {
               board.moveRight();
            }
         }

         /* Advance the enemies every 'waveInterval' milliseconds */
         if (currentTime - lastWaveTime >= waveInterval)
         {
            lastWaveTime = currentTime;
            for (enemyIndex = 0; enemyIndex < sprites.size(); enemyIndex++)
            {
               ((Enemy)sprites.elementAt(enemyIndex)).advance();
            }
         }
         
         /* Check whether the 120 second time limit of the level has been reached */
         if (currentTime - startTime >= 120000)
         {
            loseLife();
            break;
         }
         
         /* Handle the current bonus, or spawn a new one when it is time */
         if (bonusType != -1)
         {
            /* Check here if the hero sprite has stumbled upon the bonus */
            if (bonusTaken)
            {
               // The sound plays on the game thread, after paint has already applied the bonus
               // through startEffect.
               bonusTaken = false;
               forceHit = false;
               playSound(2);
            }

            /* Check whether we are within the validity time of the bonus */
            if (!effectActive)
            {
               /* Remove the bonus if we exceeded the duration or the user has forcibly expired it */
               if ((currentTime - bonusSpawnTime > bonusDuration) || forceExpire)
               {
                  removeBonus();
               }
            }
            else
            if (currentTime - effectStartTime > effectDuration)
            {
               endEffect();
            }
         }
         else
         if (currentTime - lastActionTime >= actionDelay)
         {
            spawnBonus();
            playSound(1);
         }

         // Painting the sprites every pass also drains the queue of claimed cells and detects when
         // the bonus is taken.
         setPaintMode(SPRITES);
      }
      switch (state)
      {
      /* Check the amount of lives the user has left */
         case STATE_LIFE_LOST:
         {
            /* If the user has no lives left, then show the result form */
            if (lives == 0)
            {
               // With no lives left the game ends; otherwise the level restarts on a new thread.
               showResult();
            }
            else
            {
               /* Start a new game at the current level */
               state = STATE_RUNNING;
               lives--;
               playSound(4);
               sleep(2000);
               setupLevel(level);
               gameThread = new Thread(this);
               gameThread.start();
            }
            break;
         }
         case STATE_WINNING: // The player has won the level
         {
            setPaintMode(SCREEN_BONUS);
            playSound(3);
            break;
         }
         case STATE_MENU: // We are entering the menu
         {
            setPaintMode(SCREEN_END);
            break;
         }
         case STATE_END:
         {
            showResult();
            break;
         }
      }
   }

   /**
    * Suspends the current thread execution for the specified duration.
    * 
    * @param millis The number of milliseconds this thread must be suspended.
    */
   private static void sleep(int millis)
   {
      try
      {
         Thread.sleep(millis);
      }
      /* Suppress any errors */
      catch (Exception e)
      {}
   }

   /**
    * Sets the element to paint and repaints the screen at once.
    * 
    * @param mode The element to paint.
    */
   private void setPaintMode(int mode)
   {
      // serviceRepaints blocks until paint runs, so paintMode cannot be changed again before this
      // element is drawn.
      paintMode = mode;
      repaint();
      serviceRepaints();
   }

   /**
    * Given a range, this method returns a random value within that range.
    * 
    * @param low The lowest value.
    * @param high The highest value.
    * @return A random value between 'low' and 'high'.
    */
   private static int randomRange(int low, int high)
   {
      // The modulus keeps the value within range, and abs folds negative values into it; for
      // example randomRange(1, 6) returns 1 to 6.
      return low + Math.abs(random.nextInt() % (high - low + 1));
   }

   /**
    * Returns a random delay, in milliseconds, of a whole number of seconds.
    * 
    * @param min The lowest number of seconds.
    * @param max The highest number of seconds.
    * @return The delay in milliseconds.
    */
   private static int randomDelay(int min, int max)
   {
      // For example randomDelay(5, 10) returns 5000 to 10000 ms in whole seconds.
      return 1000 * (min + Math.abs(random.nextInt() % (max - min + 1)));
   }
}
