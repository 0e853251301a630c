/**
 * Represents a cell of the board.
 */
public final class ColorCell
{
   /**
    * Column into which this cell is located.
    */
   public int column;
   
   /**
    * Row into which this cell is located.
    */
   public int row;
   
   /**
    * Constructs a ColorCell directly from a set of co-ordinates.
    * 
    * @param column The column
    * @param row The row
    */
   public ColorCell(int column, int row)
   {
      this.column = column;
      this.row = row;
   }

   /**
    * Indirect constructor, this method obtains a random column and row in the
    * board region tied to the given color code.
    * 
    * @param colorCode The color code from which we gather the coordinates.
    */
   public ColorCell(int colorCode)
   {
      int low, high;
      
      // Each colour spawns in its own region: blue, cyan and red spawn in rows 2 to 14, the others
      // in rows 14 to 29, and the columns differ by colour.
      switch (colorCode)
      {
         case 0x0000FF: // Blue
         {
            this.column = randomRange(18, 29);
            this.row = randomRange(2, 14);
            return;
         }
         case 0x00FF00: // Green
         {
            low = 9;
            high = 18;
            break;
         }
         case 0x00FFFF: // Cyan
         {
            this.column = randomRange(9, 18);
            this.row = randomRange(2, 14);
            return;
         }
         case 0xFF0000: // Red
         {
            this.column = randomRange(2, 9);
            this.row = randomRange(2, 14);
            return;
         }
         case 0xFF00FF: // Fuxia
         {
            low = 18;
            high = 29;
            break;
         }
         case 0xFFFF00: // Yellow
         {
            low = 2;
            high = 9;
            break;
         }
         default:
         {
            // An unknown colour leaves both coordinates at 0.
            return;
         }
      }
      this.column = randomRange(low, high);
      this.row = randomRange(14, 29);
   }

   /**
    * Generates a random integer comprised between 'low' and 'high'.
    * 
    * @param low The lowest value.
    * @param high The highest value.
    * @return A random value between 'low' and 'high'.
    */
   private static int randomRange(int low, int high)
   {
      return (low + Math.abs(
         GameScreen.random.nextInt() 
         % (high - low + 1)));
   }
}
