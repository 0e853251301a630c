import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds the images used by the application.
 */
public final class ImageBank
{
   /**
    * White label image.
    */
   public static Image labelLevel;
   
   /**
    * White label image.
    */
   public static Image labelTime;
   
   /**
    * White label image, drawn at the top of the pause menu screen.
    */
   public static Image labelLives;
   
   /**
    * White label image, drawn at the top of the 'level won' screen.
    */
   public static Image labelBonus;

   /**
    * White label image, drawn at the bottom of the pause menu screen.
    */
   public static Image labelEnd;
   
   /**
    * White label image, drawn at the bottom of the 'level won' screen.
    */
   public static Image labelGame;
   
   /**
    * Reference to the background image of the main game screen.
    */
   public static Image boardImage;
   
   /**
    * Reference to the image of the game track.
    */
   public static Image levelImage;
   
   /**
    * Table of images with bonuses.
    */
   public static Image[] bonusIcons = new Image[4];
   
   /**
    * Size of the images related to bonuses.
    */
   public static int bonusSizes[] = new int[4];
   
   /**
    * Table of red images for the menu items.
    */
   public static Image[] redMenuItems = new Image[6];
   
   /**
    * Size of the red images.
    */
   public static int redMenuSizes[] = new int[6];
   
   /**
    * Table of blue images for the menu items.
    */
   public static Image[] blueMenuItems = new Image[6];
   
   /**
    * Size of the blue images.
    */
   public static int blueMenuSizes[] = new int[6];

   /**
    * Two further images read from the red menu resource.
    */
   public static Image[] redLabels = new Image[2];
   
   /**
    * Two further images read from the blue menu resource.
    */
   public static Image[] blueLabels = new Image[2];
   
   /**
    * Reference to the background image of the menu and of the 'level won' screen.
    */
   public static Image menuBackground;
   
   /**
    * Reference to the 'game over' image.
    */
   public static Image gameOverImage;
   
   /**
    * Reference to the 'time is up' image.
    */
   public static Image timeUpImage;
   
   /**
    * Input stream pointing to a data file containing all images.
    */
   public InputStream resourceStream;
   
   /**
    * Class constructor.
    */
   public ImageBank()
   {
      // These are the byte lengths of the images packed one after another in each .dat file, in
      // reading order; changing a file means updating these numbers.
      bonusSizes[0] = 291;
      bonusSizes[1] = 250;
      bonusSizes[2] = 399;
      bonusSizes[3] = 404;
      redMenuSizes[0] = 594;
      redMenuSizes[1] = 596;
      redMenuSizes[2] = 641;
      redMenuSizes[3] = 647;
      redMenuSizes[4] = 483;
      redMenuSizes[5] = 513;
      blueMenuSizes[0] = 594;
      blueMenuSizes[1] = 596;
      blueMenuSizes[2] = 641;
      blueMenuSizes[3] = 647;
      blueMenuSizes[4] = 483;
      blueMenuSizes[5] = 512;
   }
   
   /**
    * Reads the specified number of bytes from the resource file.
    * 
    * @param size The amount of bytes to be read.
    * @return Array of bytes that have been read.
    */
   private byte[] readBytes(int size)
   {
      byte[] byteArray = null;
      try
      {
         byteArray = new byte[size];
         // A single read may return fewer bytes than requested, so the bytes are read until the
         // array is full.
         new DataInputStream(resourceStream).readFully(byteArray, 0, size);
      }
      catch (Exception e)
      {
         System.out.println(e.toString());
      }
      return byteArray;
   }

   /**
    * Loads all images that will be used by the application.
    */
   public final void loadImages()
   {
      try
      {
         /* Open the 'resource file' containing the images for the bonuses: */
         resourceStream = getClass().getResourceAsStream("/image/bonus.dat");
         for (int i = 0; i < 4; i++)
         {
            bonusIcons[i] = Image.createImage(
               readBytes(bonusSizes[i]), 0, 
               bonusSizes[i]);
         }
         
         /* Open the resource file containing the images for the blue menu items: */
         resourceStream.close();
         resourceStream = getClass().getResourceAsStream(
            "/image/vociMenuBlu.dat");
         for (int x = 0; x < 6; x++)
         {
            blueMenuItems[x] = Image.createImage(
               readBytes(blueMenuSizes[x]), 0, 
               blueMenuSizes[x]);
         }
         
         // The two labels follow the six menu items in the same file.
         blueLabels[0] = Image.createImage(
            readBytes(434), 0, 434);
         blueLabels[1] = Image.createImage(
            readBytes(419), 0, 419);

         /* Open the resource file containing the images for the red menu items: */
         resourceStream.close();
         resourceStream = getClass().getResourceAsStream(
            "/image/vociMenuRosse.dat");
         for (int index = 0; index < 6; index++)
         {
            redMenuItems[index] = Image.createImage(
               readBytes(redMenuSizes[index]), 0, 
               redMenuSizes[index]);
         }
         redLabels[0] = Image.createImage(readBytes(433), 0, 433);
         redLabels[1] = Image.createImage(readBytes(419), 0, 419);

         /* The images of the background and the game are always in png format: */
         boardImage = Image.createImage("/image/board.png");
         menuBackground = Image.createImage("/image/sfondoMenu.png");
         gameOverImage = Image.createImage("/image/gameOver.png");
         timeUpImage = Image.createImage("/image/tempoScaduto.png");

         /* Open the resource file containing the 'white labels': */
         resourceStream.close();
         resourceStream = getClass().getResourceAsStream(
            "/image/scritteBianche.dat");
         labelLives = Image.createImage(readBytes(609),
            0, 609);
         labelBonus = Image.createImage(readBytes(663),
            0, 663);
         labelLevel = Image.createImage(readBytes(501),
            0, 501);
         labelTime = Image.createImage(readBytes(408),
            0, 408);
         labelEnd = Image.createImage(readBytes(464),
            0, 464);
         labelGame = Image.createImage(readBytes(640),
            0, 640);
         resourceStream.close();
         System.gc();
      }
      catch (Exception e)
      {
         // Any failure stops loading, so the images after the failing one stay null.
         System.out.println(e.getMessage());
      }
   }
}
