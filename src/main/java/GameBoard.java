import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rapresenta il campo di gioco vero e proprio.
 */

public final class GameBoard extends FullCanvas {
	// mappa di gioco.
	public static byte[][] grid;
	// nemici
	private Vector enemies;

	// gestione del cursore di gioco
	private int cursorX;
	private int cursorY;
	private int prevX;
	private int prevY;
	public int dx;
	public int dy;
	private Image cursorImage;

	// disegno in atto
	public boolean drawing;

	/*	* Lista di tutte le celle vuote.
	 * Alla fine di ogni fase viene riempita di tutte le celle mai scoperte
	 * ossia con valore 0, e le restanti le si mette col valore 2.
		 */
	public Vector emptyCells;
	// Lista di tutte le celle temporaneamente appartenenti al muro in costruzione.
	// valgono 4 finche' elencate in questa lista.
	public Vector wallCells;
	// Lista delle celle della scia in costruzione (valore 3).
	public Vector trailCells;

	// direzione del cursore (1 su, 2 giu', 3 sinistra, 4 destra)
	public int direction;

	// percentuale appena conquistata
	public int percentClaimed;
	private int claimedCount;

	// percentuale totale
	public int totalPercent;

	/*
	 rappresenta il campo di gioco:
	 	 0 -> cella vuota.
	 	 1 -> cella assegnata (scoperta).
	 	 2 -> cella vuota in via di assegnazione.
	 	 3 -> scia.
         4 -> costruzione muro.
		
	 */

	public GameBoard() {
		// The grid is indexed [column][row] on a 32x32 board; the static array is shared with
		// Enemy, which reads it to bounce and detect trail hits.
		grid = new byte[32][32];
		emptyCells = new Vector();
		wallCells = new Vector();
		trailCells = new Vector();
		try {
			cursorImage = Image.createImage("/image/cursore.png");
		} catch (Exception ex) {
		}

	}

	/** Viene richiamata quando inizia una nuova partita/livello.
	 */
	public final void start(Vector enemiesVect, int x, int y) {
		enemies = enemiesVect;

		// imposto le coordinate del cursore a quelle associate alla cella di partenza
		cursorX = x;
		cursorY = y;

		// imposto la direzione a zero.
		dx = 0;
		dy = 0;

		// inizializzo le coordinate precedenti con quelle attuali
		prevX = cursorX;
		prevY = cursorY;

		// percentuale scoperta totale e per livello
		totalPercent = 0;
		percentClaimed = 0;
		// The count restarts with each level, so percentClaimed measures only the current level's
		// area.
		claimedCount = 0;
		// azzero anche il disegno in atto
		drawing = false;

		// rimuovo tutte le eventuali celle
		// usate nella precedente partita
		emptyCells.removeAllElements();
		wallCells.removeAllElements();

		trailCells.removeAllElements();

		// inizializzo tutta la griglia a zero
		for (int i = 0; i < 32; i++) {
			for (int j = 0; j < 32; j++) {
				// grid is static, so this reset also clears what Enemy reads.
				grid[i][j] = 0;
			}
		}
		//imposto a "1" i bordi perimetrali della mappa
		for (int i = 0; i < 32; i++) {
			// The border ring at 1 is where trails start and end. Fill values never land on it,
			// which keeps spreadFill inside the array.
			grid[i][0] = 1;
			grid[i][31] = 1;
		}
		for (int i = 0; i < 32; i++) {
			grid[0][i] = 1;
			grid[31][i] = 1;
		}
		System.gc();
	}

	// *** MOVIMENTI DEL CURSORE ***

	//Muove il cursore e segna la traccia (la scia).
	private void move() {
		// se vado fuori dalla mappa, su una cella con valore 2 o sulla scia lascio il cursore dov'e'
		if (isFree(cursorX + dx, cursorY + dy) && grid[cursorX + dx][cursorY + dy] != 3) {
			// salvo le vecchie coordinate
			prevX = cursorX;
			prevY = cursorY;
			// aggiorno coordinate del cursore
			cursorX += dx;
			cursorY += dy;
		}
		// azzero la direzione
		dx = 0;
		dy = 0;
		stepOnCell();
	}

	// restituisce se l'indice x,y e' una posizione valida nella griglia di gioco
	// e non e' una cella con valore 2
	private static boolean isFree(int x, int y) {
		// The bounds are checked before the grid is indexed. The border ring and walls (1) are
		// free, so the cursor can walk on them, but claimed area (2) never is.
		if (x < 0 || x > 31 || y < 0 || y > 31 || grid[x][y] == 2) {
			return false;
		}
		return true;
	}

	/**	 *Questo metodo viene richiamato quando il cursore raggiunge una cella. Puo' verificarsi una delle seguenti 4 situazioni:
	 1) Finisce il movimento
	 2) Continua il movimento
	 3) Inizia a tirare un muro
	 4) Finisce di tirare un muro
	*/
	private void stepOnCell() {
		// se sono su un quadro ........
		if (grid[cursorX][cursorY] == 1 || grid[cursorX][cursorY] == 2) {
			// ..... se stavo disegnando faccio la verifica
			if (drawing) {
				// Reaching a 1 or 2 cell closes the trail only while drawing; standing on one
				// without drawing changes nothing.
				closeTrail();
			}
		} else if (grid[cursorX][cursorY] == 0) {// sono su una cella vuota
			// imposto la cella a 3: scia
			grid[cursorX][cursorY] = 3;
			// lascio la scia (e salvo la posizione in un vettore)
			trailCells.addElement(new ColorCell(cursorX, cursorY));
			// Drawing the trail across the GameScreen target cell sets forceHit.
			if(cursorX==GameScreen.cellX && cursorY==GameScreen.cellY){
				GameScreen.forceHit=true;
				
			}
			// ho iniziato a disegnare
			if (!drawing) {
				// Drawing starts on the first 0 cell entered, so the wall cell just left is where
				// the trail is anchored.
				drawing = true;
			}

		}
	}

	// MOVIMENTO NELLE 4 DIREZIONI

	// viene richiamata quando viene premuto il tasto a sinistra.
	public final void moveLeft() {
		dx = -1;
		dy = 0;
		direction = 3;
		move();
	}

	// viene richiamata quando viene premuto il tasto a destra.
	public final void moveRight() {
		dx = 1;
		dy = 0;
		direction = 4;
		move();
	}

	// viene richiamata quando viene premuto il tasto su.
	public final void moveUp() {
		dx = 0;
		dy = -1;
		direction = 1;
		move();
	}

	// viene richiamata quando viene premuto il tasto giu'.
	public final void moveDown() {
		dx = 0;
		dy = 1;
		direction = 2;
		move();
	}

	// **** GESTIONE DEL RIEMPIMENTO DELL'AREA ASSEGNATA ******

	/*
	 Rende in via definitiva tutte le celle marcate durante il disegno.
	 */
	private void closeTrail() {
		// ho finito di disegnare
		drawing = false;
		// rendo definitive le celle disegnate
		markTrailAsFilled();
		// Scoring runs after the trail becomes 1, so the new wall already splits the board when
		// the enemy flood starts.
		updateScore();
		dx = 0;
		dy = 0;
	}

	// trasforma le celle della scia in celle assegnate
	private void markTrailAsFilled() {
		for (int i = 0; i < trailCells.size(); i++) {
			// The trail cells count toward claimedCount as claimed area.
			grid[((ColorCell) trailCells.elementAt(i)).column][((ColorCell) trailCells.elementAt(i)).row] = 1;
			// aggiorno il contatore per la percentuale conquistata in maniera definitiva (durante i livelli)
			claimedCount++;
		}
		// tolgo tutte le celle disegnate perche' ora sono state assegnate
		trailCells.removeAllElements();
	}

	/*
	  Trasforma le celle della zona vuota (ad es nel rettangolo centrale) in celle dello spazio assegnato.
	  Ossia emptyValue viene convertito in fillValue.
	 */
	private boolean spreadFill(int x, int y, byte emptyValue, byte fillValue) {
		// Only a cell already holding fillValue spreads, and it converts just one neighbour per
		// call, trying left, up, right, down in that order. This never reads outside the array
		// because cells holding fillValue are never on the border ring.
		if (grid[x][y] == fillValue) {
			if (grid[x - 1][y] == emptyValue) {
				grid[x - 1][y] = fillValue;
				// Value 4 cells are recorded so resetWallCells can return them to 0 afterwards.
				if (fillValue == 4) {
					wallCells.addElement(new ColorCell(x - 1, y));
				}
				return true;
			}
			if (grid[x][y - 1] == emptyValue) {
				grid[x][y - 1] = fillValue;
				if (fillValue == 4) {
					wallCells.addElement(new ColorCell(x, y - 1));
				}
				return true;
			}
			if (grid[x + 1][y] == emptyValue) {
				grid[x + 1][y] = fillValue;
				if (fillValue == 4) {
					wallCells.addElement(new ColorCell(x + 1, y));
				}
				return true;
			}
			if (grid[x][y + 1] == emptyValue) {
				grid[x][y + 1] = fillValue;
				if (fillValue == 4) {
					wallCells.addElement(new ColorCell(x, y + 1));
				}
				return true;
			}
		}

		return false;
	}

	private void fill(byte emptyValue, byte fillValue) {
		// The four sweeps repeat until one of them changes nothing; alternating direction lets the
		// fill travel both ways along rows and columns without recursion. Each sweep can add many
		// cells, and the loop ends once a full sweep makes no change.
		for (;;) {
			// muovo a destra
			boolean leftToRight = false;
			for (int i = 0; i < 32; i++) {
				for (int j = 0; j < 32; j++) {
					leftToRight |= spreadFill(i, j, emptyValue, fillValue);
				}
			}
			if (!leftToRight) {
				break;
			}
			// lavoro verso il basso
			boolean upToDown = false;
			for (int i = 0; i < 32; i++) {
				for (int j = 0; j < 32; j++) {
					upToDown |= spreadFill(j, i, emptyValue, fillValue);
				}
			}
			if (!upToDown) {
				break;
			}
			// trovo prima a destra poi in alto
			boolean rightToLeft = false;
			for (int i = 31; i >= 0; i--) {
				for (int j = 31; j >= 0; j--) {
					rightToLeft |= spreadFill(i, j, emptyValue, fillValue);
				}
			}
			if (!rightToLeft) {
				break;
			}
			// lavoro verso l'alto
			boolean downToUp = false;
			for (int i = 31; i >= 0; i--) {
				for (int j = 31; j >= 0; j--) {
					downToUp |= spreadFill(j, i, emptyValue, fillValue);
				}
			}
			if (!downToUp) {
				break;
			}
		}
	}

	private void markOuterBorder() {
		// Each enemy cell becomes a 4 seed, and the flood marks every 0 cell the enemies can reach
		// as 4.
		int sz = enemies.size();
		for (int i = 0; i < sz; i++) {
			// The seed overwrites whatever value the enemy stands on, and resetWallCells later
			// sets that cell to 0.
			grid[((Enemy) enemies.elementAt(i)).x][((Enemy) enemies.elementAt(i)).y] = 4;
			wallCells.addElement(new ColorCell(((Enemy) enemies.elementAt(i)).x, ((Enemy) enemies.elementAt(i)).y));
		}
		fill((byte) 0, (byte) 4);
	}

	/**
	 * Any 0 cell left after the enemy flood is cut off from every enemy. It becomes 2 and is
	 * counted here only once, because later scans only look for 0.
	 */
	private void collectEmptyCells() {
		// inserisco nella zona vuota tutte le celle ancora libere (le va a cercare tutte)
		for (int i = 0; i < 32; i++) {
			for (int j = 0; j < 32; j++) {
				if (grid[i][j] == 0) {
					grid[i][j] = 2;
					emptyCells.addElement(new ColorCell(i, j));
					claimedCount++;
				}
			}
		}
	}

	/*
	  I muri sono temporanei (cioe' solo per scopi interni. da 4 passano a 0)
	  rimetto il loro valore a zero.
	 */
	private void resetWallCells() {
		// Enemy-reachable cells are reset to 0 here, so only cells with values 1 and 2 stay
		// claimed.
		for (int i = 0; i < wallCells.size(); i++) {
			grid[((ColorCell) wallCells.elementAt(i)).column][((ColorCell) wallCells.elementAt(i)).row] = 0;
		}
		wallCells.removeAllElements();
	}

	// calcola la percentuale dell'area conquistata in maniera definitiva
	private void updateScore() {

		// marca come muro la zona raggiungibile dai nemici
		markOuterBorder();
		// va a cercare tutte le celle vuote
		collectEmptyCells();
		// This must come after collectEmptyCells. Once the 4 cells are back to 0, the enemy side
		// could no longer be told apart from the enclosed cells.
		resetWallCells();
		// calcolo la percentuale, togliendo dal totale quella gia' contata per questo livello
		totalPercent -= percentClaimed;
		// The divisor 900 is the 30x30 interior, since the border ring starts at 1 and is never
		// counted. claimedCount runs over the whole level and the division rounds down: 24 cells
		// give 2400 / 900 = 2, and 630 cells give exactly 70.
		percentClaimed = claimedCount * 100 / 900;
		// aggiorno il punteggio totale
		totalPercent += percentClaimed;
		// se ho conquistato almeno il 70%
		if (percentClaimed >= 70) {
			GameScreen.state = GameScreen.STATE_WINNING;
		}
	}

	// *** GENERAZIONE DELLA GRIGLIA ***

	// disegna l'area di gioco
	public final void paint(Graphics g) {

		// Interior cells are repainted from the level image clipped to one 5x5 cell; border cells
		// are painted black instead.
		if (prevX != 0 && prevY != 0 && prevX != 32 - 1 && prevY != 32 - 1) {
			//il SetClip e' necessario per via del disegno
			//dell'area di gioco e del tempo rimanente
			g.setClip(8 + prevX * 5, 19 + prevY * 5, 5, 5);
			// The clip limits the full level image to the previous cell's square; for example,
			// cell (3,4) maps to pixel (23,39).
			g.drawImage(ImageBank.levelImage, 8, 19, Graphics.TOP | Graphics.LEFT);
			// The clip goes back to the full 176x208 screen so that the cursor and later drawing
			// are not cut.
			g.setClip(0, 0, 176, 208);
		} else {
			// Border cells have no level image behind them and are filled with color 0.
			g.setColor(0);
			g.fillRect(8 + prevX * 5, 19 + prevY * 5, 5, 5);
		}

		// gestisco il disegno del cursore
		g.drawImage(cursorImage, 8 + cursorX * 5, 19 + cursorY * 5, Graphics.TOP | Graphics.LEFT);

	}
}
