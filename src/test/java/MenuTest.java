/*
 * Drives the running game's main menu through Phone: each test starts the MIDlet in the emulator,
 * presses keys or fires commands, then checks the screen reached, fields read by name, record
 * store contents or painted pixels. Phone.stop runs after every test to end any game thread.
 * select walks the selection down from item 0, so a test that uses it must start on a freshly
 * shown menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@After
	public void stop() {
		Phone.stop();
	}

	@Test
	public void startShowsSplashFillsRankingAndShowsMenu() throws Exception {
		Phone.start();
		assertEquals("SplashScreen", Phone.screen());
		Phone.waitFor("MainMenu");

		// Passing false opens the store without creating it, so this throws unless startup already
		// made the store; eight records, each holding the same zero-score entry, are expected.
		RecordStore store = RecordStore.openRecordStore("exxx", false);
		assertEquals(8, store.getNumRecords());
		for (int id = 1; id <= 8; id++) {
			assertEquals("__________ 0", new String(store.getRecord(id)));
		}
		store.closeRecordStore();

		assertNotNull(Phone.getStatic("ImageBank", "labelGame"));
		byte[] packed = new byte[291]; // the first bonus icon
		new DataInputStream(getClass().getResourceAsStream("/image/bonus.dat")).readFully(packed);
		ImageBank bank = new ImageBank();
		bank.resourceStream = new ByteArrayInputStream(packed) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 100)); // a stream that hands out 100 bytes at a time
			}
		};
		// The 291 bytes arrive as 100, 100 and 91, so readBytes must keep reading after a short
		// read to return all of them.
		assertArrayEquals(packed, (byte[]) Phone.call(bank, "readBytes", 291));
		assertEquals(0, Phone.getInt(Phone.current(), "menuIndex"));
		Image screen = Phone.paint();
		// Menu rows are 23 pixels apart from y 34, so row 2 is sampled at 34 + 46 + 5 = 85; x 88
		// is the middle of the 176-pixel width.
		assertEquals(0xFF0000, Phone.rgb(screen, 88, 34 + 5)); // item 0 in red: selected
		assertEquals(0x0000FF, Phone.rgb(screen, 88, 34 + 2 * 23 + 5)); // item 2 in blue
	}

	@Test
	public void upAndDownWrapAndSelectTogglesSound() {
		Phone.menu();
		Object menu = Phone.current();
		// Up from item 0 wraps to the last item, 5, and down from 5 wraps back to 0.
		Phone.press(-1);
		assertEquals(5, Phone.getInt(menu, "menuIndex"));
		Phone.press(-2);
		assertEquals(0, Phone.getInt(menu, "menuIndex"));
		Phone.press(-2);
		assertEquals(1, Phone.getInt(menu, "menuIndex"));

		// On item 1 the two keys set soundMode to 0 and then to 1, and each time the red pixel
		// count must match the labels drawn for that mode.
		Phone.press(-5);
		assertEquals(0, Phone.getStatic("GameScreen", "soundMode"));
		assertEquals(soundRowWidth(0) * 18, redPixelsInSoundRow());
		Phone.press(-6);
		assertEquals(1, Phone.getStatic("GameScreen", "soundMode"));
		assertEquals(soundRowWidth(1) * 18, redPixelsInSoundRow());
	}

	/** The selected sound item is drawn in red: its label and the label of the sound mode. */
	private static int soundRowWidth(int mode) {
		return ((Image[]) Phone.getStatic("ImageBank", "redMenuItems"))[1].getWidth()
				+ ((Image[]) Phone.getStatic("ImageBank", "redLabels"))[mode].getWidth();
	}

	/**
	 * Counts pure red pixels in row 1's band, y 57 to 79, across the full width; the test expects
	 * 18 of them for each pixel of label width.
	 */
	private static int redPixelsInSoundRow() {
		Image screen = Phone.paint();
		int red = 0;
		for (int y = 34 + 23; y < 34 + 2 * 23; y++) {
			for (int x = 0; x < 176; x++) {
				red += Phone.rgb(screen, x, y) == 0xFF0000 ? 1 : 0;
			}
		}
		return red;
	}

	@Test
	public void helpAndCreditsReturnToMenu() {
		Phone.menu();
		select(4);
		Phone.waitFor("Help");
		Phone.command("Menu");
		Phone.waitFor("MainMenu");
		Phone.press(-1);
		Phone.press(-5);
		Phone.waitFor("Credits");
		Phone.command("Menu");
		Phone.waitFor("MainMenu");
	}

	@Test
	public void rankingListsStoredEntriesBestFirstAlsoAfterATwoWordName() throws Exception {
		Phone.menu();
		// The class is loaded through the game's class loader so the entries reach the store the
		// running game reads; adding 500, 700 and 600 out of order checks that the ranking sorts
		// by score and keeps a two-word name whole.
		Object records = Class.forName("RecordManager", true, Phone.game).newInstance();
		Phone.call(records, "addEntry", "Mario", 500);
		Phone.call(records, "addEntry", "Anna Bi", 700);
		Phone.call(records, "addEntry", "Luca", 600);
		select(2);
		Phone.waitFor("Classifica");
		assertEquals(" 1) Anna Bi 700\n 2) Luca 600\n 3) Mario 500\n 4) __________ 0\n"
				+ " 5) __________ 0\n 6) __________ 0\n 7) __________ 0\n 8) __________ 0\n", Phone.text());
		Phone.command("Menu");
		Phone.waitFor("MainMenu");
	}

	@Test
	public void exitEndsTheMIDlet() {
		Phone.menu();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		// Up from item 0 wraps to item 5, and confirming that item ends the MIDlet.
		Phone.press(-1);
		Phone.display().keyPressed(-5); // no sync: the display ends with the MIDlet
		Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		// Once the current MIDlet changes, it must not be a new FixMIDlet.
		assertNotEquals("FixMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

	/** Moves the selection down from item 0 to the item, and confirms it. */
	static void select(int item) {
		for (int i = 0; i < item; i++) {
			Phone.press(-2);
		}
		Phone.press(-5);
	}
}
