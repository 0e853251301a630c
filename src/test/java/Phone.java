import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FixMIDlet the way the phone does, in MicroEmulator's headless mode (record store in
 * memory), and reaches the running game through what the display holds. The game's classes are
 * loaded by the emulator's own class loader, so their members are read by name.
 */
final class Phone {

	/** The class loader that holds the running game's classes and their static fields. */
	static ClassLoader game;

	/**
	 * Starts the MIDlet as the phone does and returns once it shows its first screen. The
	 * emulator runs startApp on the thread that starts it, so that thread is not the test's.
	 */
	static void start() {
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		// Headless.main runs startApp on the calling thread, so it gets its own thread.
		new Thread(() -> Headless.main(new String[] { "FixMIDlet" })).start();
		await("the MIDlet to start", () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			// Requiring a different MIDlet than before skips one left over from an earlier test,
			// and current() must be non-null so the first screen is shown.
			return m != before && m != null && m.getClass().getName().equals("FixMIDlet")
					&& current() != null;
		});
		// getStatic and setStatic resolve classes through this loader; the test's own loader would
		// give other classes.
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Starts the MIDlet and waits for the main menu. */
	static void menu() {
		start();
		waitFor("MainMenu");
	}

	/** Ends a game still running on its own thread, so it does not outlive the test. */
	static void stop() {
		// game stays null until the first start, so a test that never started a MIDlet skips this.
		if (game != null) {
			setStatic("GameScreen", "state", 3);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		// This is null until the MIDlet and its display exist, so await conditions can poll it
		// during startup.
		return access == null || access.getDisplayAccess() == null ? null : display().getCurrent();
	}

	static String screen() {
		Displayable d = current();
		// Forms are named by their title and other screens by class name; waitFor compares against
		// this.
		return d == null ? null : d instanceof Form ? ((Form) d).getTitle() : d.getClass().getName();
	}

	static void await(String what, BooleanSupplier condition) {
		// The deadline is 15 seconds with a poll every 5 ms, and a failure reports the screen then
		// shown.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what + " (screen " + screen() + ")");
			}
			pause(5);
		}
	}

	static void waitFor(String screen) {
		await(screen, () -> screen.equals(screen()));
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
		sync();
	}

	/** Waits until the display has handled the key and command events sent so far. */
	static void sync() {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events queued before it, so the latch is released only once
		// those are handled.
		display().getDisplay().callSerially(done::countDown);
		try {
			Assert.assertTrue("events not handled", done.await(15, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Fires the command with that label on the current screen, as its soft key does. */
	static void command(String label) {
		Displayable d = current();
		for (Object c : (Vector) call(d, "getCommands")) {
			if (((Command) c).getLabel().equals(label)) {
				display().commandAction((Command) c, d);
				sync();
				return;
			}
		}
		Assert.fail("no command " + label + " on " + screen());
	}

	/** The text of the current form's string items. */
	static String text() {
		return text((Form) current());
	}

	static String text(Form f) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < f.size(); i++) {
			// Only StringItems are read, so a TextField's content is not part of the text.
			if (f.get(i) instanceof StringItem) {
				b.append(((StringItem) f.get(i)).getText());
			}
		}
		return b.toString();
	}

	/** Paints the current canvas into a 176x208 image, as the phone's screen shows it. */
	static Image paint() {
		Image img = Image.createImage(176, 208);
		call(current(), "paint", img.getGraphics());
		return img;
	}

	static int rgb(Image img, int x, int y) {
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so callers compare plain 0xRRGGBB values.
		return px[0] & 0xFFFFFF;
	}

	// *** reflection on the game's own classes ***

	static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object o, String name) {
		return ((Integer) get(o, name)).intValue();
	}

	static Object getStatic(String cls, String name) {
		try {
			return field(Class.forName(cls, true, game), name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void setStatic(String cls, String name, Object value) {
		try {
			field(Class.forName(cls, true, game), name).set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Object o, String name, Object... args) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Methods match by name and argument count only, not by types, starting from the
				// runtime class and going up.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(o, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static Field field(Class c, String name) {
		// The search walks the superclasses so inherited fields are found too; it throws only when
		// none matches.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}
}
