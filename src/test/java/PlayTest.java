import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The game itself, played with the keys from the main menu's first item. */
public class PlayTest {

	/** The running GameScreen. */
	private Object game;

	@After
	public void stop() {
		Phone.stop();
	}

	@Test
	public void closingTheTrailClaimsTheAreaNoEnemyReaches() {
		play();
		freezeEnemies();
		// From the start cell (0,0), 25 steps right along the top wall reach (25,0).
		step(Canvas.KEY_NUM6, 25); // along the top wall
		step(Canvas.KEY_NUM8, 4); // a trail down column 25
		assertEquals(3, grid()[25][4]);
		// The trail is (25,1) to (25,4) plus (26,4) to (30,4), and the enclosed cells are columns
		// 26 to 30 in rows 1 to 3. Reaching the wall at (31,4) closes the trail.
		step(-4, 6); // and right, back to the wall: 9 trail and 15 enclosed cells of 900
		// 24 * 100 / 900 rounds down to 2.
		Phone.await("the claim", () -> Phone.getInt(board(), "percentClaimed") == 24 * 100 / 900);

		byte[][] grid = grid();
		for (int x = 26; x <= 30; x++) {
			assertEquals(1, grid[x][4]); // the trail is a wall now
			for (int y = 1; y <= 3; y++) {
				assertEquals(2, grid[x][y]); // enclosed: claimed
			}
		}
		assertEquals(1, grid[25][1]);
		assertEquals(0, grid[10][20]); // the enemy's side stays free
		Phone.await("the claimed cells to be drawn",
				() -> ((Vector) Phone.get(board(), "emptyCells")).isEmpty());
	}

	@Test
	public void enemyOnTheTrailOrTimeUpCostsALifeUntilGameOver() {
		play();
		long started = startTime();
		step(-4, 20);
		// The enemy's column sweeps the whole board, so it meets a trail down column 20.
		for (int y = 1; y < 30 && lives() == 2; y++) {
			// The cursor moves down one cell at a time and stops as soon as a life is lost.
			step(-2, 1);
		}
		Phone.await("the enemy to touch the trail", () -> lives() == 1);
		Phone.await("the level to restart", () -> startTime() != started);
		assertEquals(1, Phone.getInt(game, "level"));
		// After the restart, no trail cell (3) is left on the grid.
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				assertTrue(grid()[x][y] != 3);
			}
		}

		long expired = timeUp();
		Phone.await("the time-up picture", () -> paintMode() == 7);
		Phone.await("the level to restart", () -> startTime() != expired);
		assertEquals(0, lives());
		assertEquals(0, state());

		timeUp();
		Phone.await("the Game Over picture", () -> paintMode() == 6);
		Phone.waitFor("Punteggio");
	}

	@Test
	public void bonusTakenAppliesItsEffectUntilItEndsAndAnUntakenOneGoes() {
		Phone.menu();
		Phone.setStatic("GameScreen", "random", new Random(11)); // a faster-cursor bonus at (25,21)
		start();
		freezeEnemies();
		Phone.set(game, "lastActionTime", 0L); // time for a bonus
		Phone.await("a bonus", () -> bonusType() != -1);
		int bx = (Integer) Phone.getStatic("GameScreen", "cellX");
		int ex = Phone.getInt(enemies().elementAt(0), "x");
		assertEquals(3, bonusType());
		// The bonus must lie more than one column right of the enemy so the line between them
		// separates the two.
		assertTrue(bx > ex + 1);

		// a line down the column before the bonus closes the part that holds it and no enemy
		step(-4, bx - 1);
		step(-2, 31);
		Phone.await("the bonus to be taken", () -> (Boolean) Phone.get(game, "effectActive"));
		assertEquals(1, Phone.getInt(game, "bonusCount"));
		// The effect halves tickDelay from 80 to 40.
		assertEquals(40, Phone.getInt(game, "tickDelay"));

		Phone.set(game, "effectStartTime", 0L); // the effect's time is over
		Phone.await("the effect to end", () -> !(Boolean) Phone.get(game, "effectActive"));
		assertEquals(80, Phone.getInt(game, "tickDelay"));
		assertEquals(-1, bonusType());

		Phone.set(game, "lastActionTime", 0L);
		Phone.await("the next bonus", () -> bonusType() != -1);
		Phone.set(game, "bonusSpawnTime", 0L); // not taken in time
		// the game thread clears the bonus's cell last
		Phone.await("the bonus to go", () -> (Integer) Phone.getStatic("GameScreen", "cellX") == -1);
		assertEquals(-1, bonusType());
		long delay = (Long) Phone.get(game, "actionDelay");
		// The next bonus waits between 5000 and 10000 ms.
		assertTrue(delay >= 5000 && delay <= 10000);
	}

	@Test
	public void claimingSeventyPercentWinsAndFiveStartsTheNextLevel() {
		play();
		freezeEnemies();
		Object picture = Phone.getStatic("ImageBank", "levelImage");
		claimSeventyPercent();
		Phone.await("the level-won screen", () -> paintMode() == 2);
		// 630 * 100 / 900 is exactly 70, the least that wins.
		assertEquals(70, Phone.getInt(board(), "percentClaimed"));

		nextLevel();
		assertEquals(2, Phone.getInt(game, "level"));
		assertEquals(1, enemies().size());
		// Level 2 keeps the same picture; level 3 brings a new one.
		assertSame(picture, Phone.getStatic("ImageBank", "levelImage"));
		claimSeventyPercent();

		nextLevel();
		assertEquals(3, Phone.getInt(game, "level"));
		assertEquals(2, enemies().size());
		assertEquals(0x00FF00, Phone.getInt(enemies().elementAt(0), "color"));
		assertEquals(0xFF0000, Phone.getInt(enemies().elementAt(1), "color"));
		assertNotSame(picture, Phone.getStatic("ImageBank", "levelImage"));
	}

	@Test
	public void pauseStopsTheClockAndLeadsBackToTheMenu() throws Exception {
		play();
		step(-4, 3);
		Phone.press(Canvas.KEY_NUM0);
		assertEquals(3, state());
		Phone.await("the pause screen", () -> paintMode() == 8);
		long started = startTime();
		Phone.pause(500);
		Phone.press(Canvas.KEY_NUM5);
		Phone.await("the game to resume", () -> !(Boolean) Phone.get(game, "resuming"));
		// The start time moves forward by at least the pause, so paused time is not counted.
		assertTrue(startTime() - started >= 500);
		assertEquals(3, Phone.getInt(board(), "cursorX"));

		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp(); // the phone pauses the MIDlet, e.g. for a call, and resumes it
		host.startApp();
		assertSame(game, Phone.current());
		assertEquals(3, Phone.getInt(board(), "cursorX"));

		Object board = board();
		Phone.press(Canvas.KEY_NUM0);
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor("MainMenu");
		start();
		assertNotSame(board, board());
		assertEquals(0, Phone.getInt(board(), "cursorX"));
		assertEquals(2, lives());
	}

	@Test
	public void scoreFormSavesTheScoreInTheRankingOrCancels() {
		play();
		loseLifeToTime();
		loseLifeToTime();
		freezeEnemies();
		step(-4, 29);
		// Column 29 holds 30 trail cells and column 30 holds 30 enclosed cells: 60 cells, 6000 /
		// 900 = 6.
		step(-2, 31); // columns 29 and 30: 6%
		step(-3, 1);
		// Column 28 adds 30 more trail cells for 90 in all; 9000 / 900 = 10.
		step(-1, 31); // and column 28: 90 cells, 10% in all
		timeUp();
		Phone.waitFor("Punteggio");
		assertEquals("Punti livello: 0 x 1000= 0\nPunti %= 100\nPunti bonus: 0 x 100 = 0\n\nTOTALE: 100",
				Phone.text());

		Phone.command("Salva");
		TextField name = (TextField) ((Form) Phone.current()).get(4);
		name.setString("Mario");
		Phone.command("OK");
		Phone.waitFor("Classifica");
		String ranking = " 1) Mario 100\n 2) __________ 0\n 3) __________ 0\n 4) __________ 0\n"
				+ " 5) __________ 0\n 6) __________ 0\n 7) __________ 0\n 8) __________ 0\n";
		assertEquals(ranking, Phone.text());
		Phone.command("Menu");
		Phone.waitFor("MainMenu");

		start();
		loseLifeToTime();
		loseLifeToTime();
		timeUp();
		Phone.waitFor("Punteggio");
		// Cancelling saves nothing, so the ranking below is unchanged.
		Phone.command("Annulla");
		Phone.waitFor("MainMenu");
		MenuTest.select(2);
		Phone.waitFor("Classifica");
		assertEquals(ranking, Phone.text());
	}

	@Test
	public void soundPlaysOnlyWhenOn() {
		play(); // the MIDlet starts with sound on
		loseLifeToTime();
		assertEquals(4, Phone.getInt(game, "currentSound"));
		assertNotNull(Phone.get(game, "player"));
		Phone.stop();

		Phone.menu();
		MenuTest.select(1);
		// select(1) confirms the sound item, which sets soundMode 0 as MenuTest shows; one step up
		// returns to item 0 to play.
		Phone.press(-1);
		start();
		loseLifeToTime();
		assertEquals(0, Phone.getInt(game, "currentSound"));
		assertNull(Phone.get(game, "player"));
	}

	/** Starts a game from the main menu. */
	private void play() {
		Phone.menu();
		start();
	}

	/** Confirms the menu's current item, play, and waits for the game's loop. */
	private void start() {
		Phone.press(-5);
		Phone.waitFor("GameScreen");
		game = Phone.current();
		Phone.await("the game loop", () -> paintMode() == 1);
	}

	/** 5 on the level-won screen; the next level's loop runs once this returns. */
	private void nextLevel() {
		Phone.await("the level to be won", () -> state() == 2);
		long started = startTime();
		Phone.press(Canvas.KEY_NUM5);
		freezeEnemies();
		Phone.await("the next level", () -> startTime() != started);
	}

	/**
	 * A line down column 10 from wall to wall: the red enemy starts in columns 2 to 9, so columns
	 * 11 to 30 and the line, 630 of the 900 cells, are claimed.
	 */
	private void claimSeventyPercent() {
		step(-4, 10);
		step(-2, 31);
	}

	/** Enemies stay where they start (they move every waveInterval ms). */
	private void freezeEnemies() {
		// The value is in milliseconds, far longer than any test.
		Phone.set(game, "waveInterval", 100000000);
	}

	/** The level's clock runs out: the game thread sees 120 s gone on its next pass. */
	private long timeUp() {
		// The clock is set 120 s back, so the level's time is already used up.
		long expired = System.currentTimeMillis() - 120000;
		Phone.set(game, "startTime", expired);
		return expired;
	}

	/** The level's clock runs out with lives left: the level restarts. */
	private void loseLifeToTime() {
		int lives = lives();
		long expired = timeUp();
		Phone.await("the level to restart", () -> startTime() != expired);
		assertEquals(lives - 1, lives());
	}

	/** Holds the key until the cursor moves one cell, n times. */
	private void step(int key, int n) {
		for (int i = 0; i < n; i++) {
			Object board = board();
			int x = Phone.getInt(board, "cursorX");
			int y = Phone.getInt(board, "cursorY");
			// The key is held until the cursor moves and then released, so each pass moves exactly
			// one cell.
			Phone.display().keyPressed(key);
			Phone.await("the cursor to move",
					() -> Phone.getInt(board, "cursorX") != x || Phone.getInt(board, "cursorY") != y);
			Phone.display().keyReleased(key);
			Phone.sync();
		}
	}

	private Object board() {
		return Phone.get(game, "board");
	}

	private Vector enemies() {
		return (Vector) Phone.get(game, "sprites");
	}

	private static byte[][] grid() {
		return (byte[][]) Phone.getStatic("GameBoard", "grid");
	}

	private static int state() {
		return (Integer) Phone.getStatic("GameScreen", "state");
	}

	private int lives() {
		return Phone.getInt(game, "lives");
	}

	private int paintMode() {
		return Phone.getInt(game, "paintMode");
	}

	private int bonusType() {
		return Phone.getInt(game, "bonusType");
	}

	private long startTime() {
		return (Long) Phone.get(game, "startTime");
	}
}
