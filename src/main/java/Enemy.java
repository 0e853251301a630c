/*
 * Moves one enemy marker diagonally across the shared GameBoard.grid, one cell per advance call.
 * Each step applies dx and dy, ends the life if trail cells (value 3) lie next to it, marks the
 * bonus cell for expiry when it lands on it, then turns away from cells of value 1. paint erases
 * the previous cell in black and draws the current one, so each advance must be followed by a
 * paint to keep the screen in step.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Classe per la gestione del cursore nemico.
 */
 public final class Enemy extends FullCanvas {
public int x;
	public int y;
	private int prevX;
	private int prevY;

	/* incremento */
	private int dx;
	private int dy;

	// cella di partenza
	private ColorCell origin;

	// valore casuale estratto
	private int roll;
	private int color;

	/**
	 * Starts on the column and row of a ColorCell built from the colour and picks each direction
	 * component at random. prevX and prevY start equal to the position, so the first paint erases
	 * and redraws the same cell.
	 */
	public Enemy(int c) {
		color = c;
		origin = new ColorCell(c);
		x = origin.column;
		y = origin.row;
		prevX = x;
		prevY = y;

		roll = randomBetween(1, 2);
		dx = (roll == 1) ? 1 : -1;
		roll = randomBetween(1, 2);
		dy = (roll == 1) ? 1 : -1;
	}
	public final void advance() {
		prevX = x;
		prevY = y;

		/* aggiornamento posizione */
		x += dx;
		y += dy;

		checkTrailHit();
		checkBonusHit();
		bounceOffWalls();
	}
	private void checkTrailHit() {
		/*
		 il nemico colpisce la scia in costruzione
		 */
		if (GameBoard.grid[x + dx][y] == 3 || GameBoard.grid[x][y + dy] == 3) {
			GameScreen.state = GameScreen.STATE_LIFE_LOST;
		}
	}

	private void checkBonusHit() {
		if (x == GameScreen.cellX && y == GameScreen.cellY) {
			GameScreen.forceExpire = true;
		}
	}
	/**
	 * Only a component whose side neighbour is a filled cell is reversed. The diagonal corner is
	 * tested only when neither side matched, and then both components flip. Example: with dx=1,
	 * dy=1 and grid[x][y+1]==1, dy becomes -1 and dx stays 1.
	 */
	private void bounceOffWalls() {
		boolean noSideHit = true;

		if (dx > 0) {
			if (dy > 0) {
				if (GameBoard.grid[x][y + 1] == 1) {
					dy = -1 * dy;
					noSideHit = false;
				}

				if (GameBoard.grid[x + 1][y] == 1) {
					dx = -1 * dx;
					noSideHit = false;
				}

				if (noSideHit) {
					if (GameBoard.grid[x + 1][y + 1] == 1) {
						dx = -1 * (dx);
						dy = -1 * (dy);
					}
				}

			} else {
				if (GameBoard.grid[x][y - 1] == 1) {
					dy = -1 * dy;
					noSideHit = false;
				}

				if (GameBoard.grid[x + 1][y] == 1) {
					dx = -1 * dx;
					noSideHit = false;
				}

				if (noSideHit) {
					if (GameBoard.grid[x + 1][y - 1] == 1) {
						dx = -1 * (dx);
						dy = -1 * (dy);
					}
				}

			}
		} else {
			if (dy > 0) {
				if (GameBoard.grid[x][y + 1] == 1) {
					dy = -1 * dy;
					noSideHit = false;
				}

				if (GameBoard.grid[x - 1][y] == 1) {
					dx = -1 * dx;
					noSideHit = false;
				}

				if (noSideHit) {
					if (GameBoard.grid[x - 1][y + 1] == 1) {
						dx = -1 * (dx);
						dy = -1 * (dy);
					}
				}

			} else {
				if (GameBoard.grid[x][y - 1] == 1) {
					dy = -1 * dy;
					noSideHit = false;
				}

				if (GameBoard.grid[x - 1][y] == 1) {
					dx = -1 * dx;
					noSideHit = false;
				}

				if (noSideHit) {
					if (GameBoard.grid[x - 1][y - 1] == 1) {
						dx = -1 * (dx);
						dy = -1 * (dy);
					}
				}

			}
		}
	}

	// disegna il cursore nemico
	public final void paint(Graphics g) {
		// cancello la posizione precedente
		g.setColor(0);
		g.fillArc(8 + prevX * 5, 19 + prevY * 5, 5, 5, 0, 360);
		g.setColor(color);
		g.fillArc(8 + x * 5, 19 + y * 5, 5, 5, 0, 360);
	}

	/**
	 * With (1,2), nextInt()%2 is -1, 0 or 1, abs gives 0 or 1, and the result is 1 or 2.
	 */
	private static int randomBetween(int left, int right) {
		return left + Math.abs(GameScreen.random.nextInt() % (right - left + 1));
	}
}
