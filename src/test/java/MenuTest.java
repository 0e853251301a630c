import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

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

		RecordStore store = RecordStore.openRecordStore("exxx", false);
		assertEquals(8, store.getNumRecords());
		for (int id = 1; id <= 8; id++) {
			assertEquals("__________ 0", new String(store.getRecord(id)));
		}
		store.closeRecordStore();

		assertNotNull(Phone.getStatic("ImageBank", "labelGame"));
		assertEquals(0, Phone.getInt(Phone.current(), "menuIndex"));
		Image screen = Phone.paint();
		assertEquals(0xFF0000, Phone.rgb(screen, 88, 34 + 5)); // item 0 in red: selected
		assertEquals(0x0000FF, Phone.rgb(screen, 88, 34 + 2 * 23 + 5)); // item 2 in blue
	}
}
