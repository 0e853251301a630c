import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Implements a simple record manager for the fixing game. This class is responsible
 * for keeping track of the high scores of the player.
 */
public final class RecordManager
{
   /**
    * Record store that will be open as soon as the class is instantiated.
    */
   private RecordStore store = null;
   
   /**
    * Class constructor. Opens, or creates if it does not exist, the record store.
    */
   public RecordManager()
   {
      open();
   }
   
   /**
    * Opens the 'exxx' record store, creating it with empty entries if it holds no records.
    */
   private void open()
   {
      try
      {
         // Passing true creates the store when it does not exist yet.
         store = RecordStore.openRecordStore("exxx", true);
         if (store.getNumRecords() == 0)
         {
            // A new store is filled with eight placeholder entries with score 0; every entry has a
            // name, a space and a score, which addEntry parses.
            byte ab[] = ("__________ 0").getBytes();
            for (int i = 0; i < 8; i++)
            {
               store.addRecord(ab, 0, ab.length);
            }
         }
      }
      catch (Exception e)
      {
         logError(e.toString());
      }
   }
   
   /**
    * Closes the record store.
    */
   public final void close()
   {
      try
      {
         store.closeRecordStore();
      }
      catch (Exception e)
      {
         logError(e.toString());
      }
   }
   
   /**
    * Adds an entry to the high scores, shifting the lower entries down by one.
    * 
    * @param name Name of the player.
    * @param score The score reached by the player.
    */
   public final void addEntry(String name, int score)
   {
      this.open();
      Vector vector = new Vector();
      try
      {
         byte ab[] = new byte[5];
         // Record ids start at 1; the buffer only grows, so it always fits the largest record read
         // so far.
         for (int num = 1; num <= this.store.getNumRecords(); num++)
         {
            if (this.store.getRecordSize(num) > ab.length)
            {
               ab = new byte[this.store.getRecordSize(num)];
            }
            int length = this.store.getRecord(num, ab, 0);
            vector.addElement(new String(ab, 0, length));
         }
         for (int index = 0; index < vector.size(); index++)
         {
            String entry = (String)vector.elementAt(index);
            // The score is the text after the last space, as entries are written (name, a space,
            // score), so a name may hold spaces too.
            int entryScore = Integer.parseInt(entry.substring(entry.lastIndexOf(" ") + 1));
            // Scores are kept highest first, so the first entry not above the new score is where
            // the new entry goes.
            if (score >= entryScore)
            {
               ab = (name + " " + score).getBytes();
               try
               {
                  store.setRecord(index + 1, ab, 0, ab.length);
                  // Each later entry moves down one place, and the last entry falls off, keeping
                  // the table at its size.
                  while (++index < vector.size())
                  {
                     ab = entry.getBytes();
                     entry = (String)vector.elementAt(index);
                     store.setRecord(index + 1, ab, 0, ab.length);
                  }
               }
               catch (Exception e)
               {
                  logError(e.toString());
               }
            }
         }
      }
      catch (Exception e)
      {
         logError(e.toString());
      }
      close();
   }
   
   /**
    * Returns a vector containing the table of high scores.
    * @return A Vector containing all high scores.
    */
   public final Vector getEntries()
   {
      // Every call opens and closes the store, so a manager never keeps it open between calls.
      open();
      Vector vector = new Vector();
      try
      {
         byte []b = new byte[5];
         for (int recordId = 1; recordId <= this.store.getNumRecords(); recordId++)
         {
            if (this.store.getRecordSize(recordId) > b.length)
            {
               b = new byte[this.store.getRecordSize(recordId)];
            }
            int recordLength = this.store.getRecord(recordId, b, 0);
            vector.addElement(new String(b, 0, recordLength));
         }
      }
      catch (Exception e)
      {
         logError(e.toString());
      }
      close();
      return vector;
   }
   
   /**
    * Routes the error to the System Console.
    * 
    * @param string Message
    */
   private static void logError(String string)
   {
      System.err.println("Msg: " + string);
   }
}
