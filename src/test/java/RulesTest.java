/*
 * Checks the game's rules by calling GameBoard, Enemy and ScoreForm directly instead of through
 * keys. The board is filled by cursor moves, enemies are placed by hand and advanced one step, and
 * results are read from the static grid and GameScreen fields. The phone starts once for the class
 * because screens need its display, and before each test the shared statics are reset and a fresh
 * board is built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: the board's claim, the enemy's bounce and the score sum. */
public class RulesTest {

	private GameBoard board;
	private Vector enemies;

	@BeforeClass
	public static void phone() {
		Phone.menu(); // screens need the phone's display
	}

	@AfterClass
	public static void stop() {
		Phone.stop();
	}

	@Before
	public void emptyBoard() {
		// These statics are shared by every test, so a fixed seed and a reset state and expire
		// flag keep each test independent of run order.
		GameScreen.random = new Random(1);
		GameScreen.state = 0;
		GameScreen.forceExpire = false;
		enemies = new Vector();
		board = new GameBoard();
		board.start(enemies, 0, 0);
	}

	@Test
	public void claimTakesTheSideNoEnemyReachesAndWinsAtSeventyPercent() {
		enemies.addElement(enemy(5, 5, 1, 1));
		move(board::moveRight, 20);
		move(board::moveDown, 31); // a line down column 20, wall to wall
		// The trail in column 20 gives 30 cells and columns 21 to 30 give 300 more, so 330 of 900
		// cells are claimed: 33000 / 900 = 36.
		assertEquals((30 + 10 * 30) * 100 / 900, board.percentClaimed);
		for (int y = 1; y <= 30; y++) {
			assertEquals(1, GameBoard.grid[20][y]);
			assertEquals(2, GameBoard.grid[25][y]);
			assertEquals(0, GameBoard.grid[15][y]);
		}
		assertEquals(0, GameScreen.state);

		move(board::moveLeft, 10);
		move(board::moveUp, 31); // and down column 10: 630 of 900 cells
		// The line in column 10 and columns 11 to 19 add 300 to the earlier 330, giving 630 / 900
		// = 70 percent, which sets state 2.
		assertEquals(70, board.percentClaimed);
		assertEquals(2, GameScreen.state);
	}

	@Test
	public void anEnemyOnEachSideLeavesOnlyTheTrailClaimed() {
		enemies.addElement(enemy(5, 5, 1, 1));
		enemies.addElement(enemy(25, 25, 1, 1));
		move(board::moveRight, 15);
		move(board::moveDown, 31);
		// With an enemy on each side, only the 30 trail cells are claimed: 3000 / 900 = 3.
		assertEquals(30 * 100 / 900, board.percentClaimed);
		assertEquals(0, GameBoard.grid[5][5]);
		assertEquals(0, GameBoard.grid[25][25]);
		assertTrue(board.emptyCells.isEmpty());
	}

	@Test
	public void cursorStaysOnTheBoardAndOffItsTrailAndClaimedCells() {
		enemies.addElement(enemy(5, 5, 1, 1));
		board.moveLeft();
		assertCursor(0, 0);
		move(board::moveRight, 25);
		move(board::moveDown, 3);
		assertEquals(3, GameBoard.grid[25][3]);
		board.moveUp(); // its own trail
		assertCursor(25, 3);
		// From row 3, 28 steps down reach the bottom wall at row 31 and close the line.
		move(board::moveDown, 28); // closes: columns 26 to 30 are claimed
		move(board::moveUp, 30);
		board.moveRight(); // a claimed cell
		// Thirty steps up from row 31 end at row 1, and the move right onto claimed column 26 is
		// refused.
		assertCursor(25, 1);
	}

	@Test
	public void enemyBouncesOffWallsAndCorners() {
		Enemy side = enemy(29, 10, 1, 1);
		side.advance(); // the right wall is next to it
		assertEnemy(side, 30, 11, -1, 1);

		Enemy corner = enemy(29, 29, 1, 1);
		corner.advance();
		// Stepping into the corner at 30,30 flips both directions.
		assertEnemy(corner, 30, 30, -1, -1);

		GameBoard.grid[12][12] = 1; // a claimed cell only diagonally ahead
		Enemy diagonal = enemy(10, 10, 1, 1);
		diagonal.advance();
		assertEnemy(diagonal, 11, 11, -1, -1);

		Enemy free = enemy(15, 20, -1, -1);
		free.advance();
		assertEnemy(free, 14, 19, -1, -1);
		assertEquals(0, GameScreen.state);
	}

	@Test
	public void enemyNextToTheTrailCostsALifeAndOnTheBonusExpiresIt() {
		GameScreen.cellX = 21;
		GameScreen.cellY = 21;
		// The enemy steps onto the bonus cell 21,21, which sets forceExpire but costs no life.
		enemy(20, 20, 1, 1).advance();
		assertTrue(GameScreen.forceExpire);
		assertEquals(0, GameScreen.state);

		GameBoard.grid[12][11] = 3;
		// The enemy's new cell, 11,11, lies next to the trail cell 12,11, so state becomes 1.
		enemy(10, 10, 1, 1).advance();
		assertEquals(1, GameScreen.state);
	}

	@Test
	public void scoreSumsLevelsPercentageAndBonuses() {
		// Level 3 counts as two finished levels: 2 × 1000 + 50 × 10 + 2 × 100 = 2700.
		ScoreForm form = new ScoreForm(null, null, 3, 50, 2);
		assertEquals("Punti livello: 2 x 1000= 2000\nPunti %= 500\nPunti bonus: 2 x 100 = 200\n\nTOTALE: 2700",
				Phone.text(form));
	}

	private static Enemy enemy(int x, int y, int dx, int dy) {
		Enemy e = new Enemy(0xFF0000);
		e.x = x;
		e.y = y;
		// The direction fields are set by name through Phone.
		Phone.set(e, "dx", dx);
		Phone.set(e, "dy", dy);
		return e;
	}

	private static void assertEnemy(Enemy e, int x, int y, int dx, int dy) {
		assertEquals(x, e.x);
		assertEquals(y, e.y);
		assertEquals(dx, Phone.getInt(e, "dx"));
		assertEquals(dy, Phone.getInt(e, "dy"));
	}

	private void assertCursor(int x, int y) {
		assertEquals(x, Phone.getInt(board, "cursorX"));
		assertEquals(y, Phone.getInt(board, "cursorY"));
	}

	/**
	 * Each call is made even when the move is refused, so extra steps against a wall leave the
	 * cursor where it is.
	 */
	private static void move(Runnable direction, int cells) {
		for (int i = 0; i < cells; i++) {
			direction.run();
		}
	}
}
