import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet of the game.
 */
public class FixMIDlet extends MIDlet
{
   /**
    * The splash screen that is displayed at the start of the application.
    */
   private SplashScreen splashScreen;
   
   /**
    * The main menu of the game.
    */
   private MainMenu menuScreen;
   
   /**
    * The bank of images used by the application.
    */
   private ImageBank images;
   
   /**
    * Constructs the MIDlet class.
    */
   public FixMIDlet() throws IOException
   {
      // The splash screen is built in the constructor so it is ready to show as soon as startApp
      // runs.
      splashScreen = new SplashScreen();
   }
   
   /**
    * Starts the application.
    */
   public void startApp()
   {
     // Resumed after a pause: the current screen and the loaded data stay as they are.
     if (menuScreen != null)
     {
        return;
     }
     // The splash stays on screen for the two-second sleep, while images load and the menu is
     // built after it.
     Display.getDisplay(this).setCurrent(splashScreen);
     try
     {
        Thread.sleep(2000); // wait before continue...
     }
     catch (Exception e)
     {
     }
     
     /* Initializes the record store */
     RecordManager rm = new RecordManager();
     rm.close();
     
     /* Initializes the other shared data members */
     GameScreen.soundMode = GameScreen.SOUND_ON;
     // Images must be loaded before the menu is shown, since the menu and game screens read the
     // static fields of ImageBank.
     images = new ImageBank();
     images.loadImages();
     menuScreen = new MainMenu(this);
     Display.getDisplay(this).setCurrent(menuScreen);
   }
   
   /**
    * Pauses the application.
    */
   public void pauseApp()
   {
     this.notifyPaused();
   }
   
   /**
    * Destroys the application.
    */
   public void destroyApp(boolean unconditional)
   {
     this.notifyDestroyed();
   }
}
