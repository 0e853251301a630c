/*
 * Shows the six-item main menu and reacts to keys. Codes -1 and -2 move the highlighted index with
 * wrap-around, and codes -6 and -5 run the chosen item. Item 0 resets the game screen, shows it
 * and runs it on a new thread. Item 1 toggles the shared sound mode. Items 2 to 4 open text forms
 * whose Menu command brings this canvas back through commandAction, and item 5 ends the MIDlet.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends FullCanvas implements CommandListener {

	private FixMIDlet midlet;
	private GameScreen game;
	
	private int menuIndex;
	public Command menuCommand;

	public MainMenu(FixMIDlet m) {
		menuIndex = 0;
		menuCommand = new Command("Menu", Command.SCREEN, 1);
		midlet = m;
		game = new GameScreen(midlet, this);
	}

	/**
	 * Only menuCommand is handled here. It is the command added to every form this menu opens, so
	 * choosing it puts this canvas back on screen.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == menuCommand) {
			Display.getDisplay(midlet).setCurrent(this);
		}
	}

	public final void keyPressed(int k) {
		switch (k) {
		case -1:
			if (menuIndex == 0) {
				menuIndex = 5;
			} else {
				menuIndex--;
			}
			break;
		case -2:
			if (menuIndex == 5) {
				menuIndex = 0;
			} else {
				menuIndex++;
			}
			break;
		// Both codes activate the current item. The indices follow the drawing order, so ranking
		// is 2, credits 3 and help 4.
		case -6:
		case -5:
			switch (menuIndex) {
			case 0:
				// startGame is called before the thread exists, and the thread is started only
				// after the game canvas has been made current.
				game.startGame();
				Thread thread = new Thread(game);
				Display.getDisplay(midlet).setCurrent(game);
				thread.start();
				break;
			case 1:
				if (GameScreen.soundMode == GameScreen.SOUND_ON) {
					// soundMode also indexes the label image arrays in paint, so it must stay a
					// valid index for them.
					GameScreen.soundMode = 0;
				} else {
					GameScreen.soundMode = GameScreen.SOUND_ON;
				}
				break;
			// These branches return without repainting because a form, or the exit, takes the
			// place of this canvas.
			case 4:
				showHelp();
				return;
			case 2:
				showRanking();
				return;
			case 3:
				showCredits();
				return;
			case 5:
				midlet.destroyApp(true);
				return;
			}
		}
		repaintNow();
	}

	public final void paint(Graphics g) {
		// sfondo
		g.setColor(0);
		g.fillRect(8, 19, 32 * 5, 32 * 5); // 160x160
		g.drawImage(ImageBank.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(ImageBank.labelLevel, 88, 4, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(ImageBank.labelTime, 6, 188, Graphics.TOP | Graphics.LEFT);

		// menu
		for (int i = 0; i < 6; i++) {
			if (menuIndex == i) {
				if (i == 1) {
					// Item 1 draws its text and the sound label as one block centred on the
					// 176-pixel width, with a 5-pixel gap. Widths of 60 and 30 give a left edge of
					// (176-95)/2 = 40 and put the label at 105. Rows start at 34 and are 23 pixels
					// apart.
					g.drawImage(ImageBank.redLabels[GameScreen.soundMode], (176 - ( ImageBank.redMenuItems[i].getWidth() + ImageBank.redLabels[GameScreen.soundMode].getWidth() + 5 ) ) / 2 + ImageBank.redMenuItems[i].getWidth() + 5, 34+ 23 * i, Graphics.TOP | Graphics.LEFT);
					g.drawImage( ImageBank.redMenuItems[i], ( 176 - ( ImageBank.redMenuItems[i].getWidth() + ImageBank.redLabels[GameScreen.soundMode].getWidth() + 5 ) ) / 2, 34 + 23 * i, Graphics.TOP | Graphics.LEFT );
				} else {
					g.drawImage( ImageBank.redMenuItems[i], 88, 34 + 23 * i, Graphics.TOP | Graphics.HCENTER );
				}
			} else {
				if (i == 1) {
					g.drawImage(ImageBank.blueLabels[GameScreen.soundMode], (176 - ( ImageBank.blueMenuItems[i].getWidth() + ImageBank.blueLabels[GameScreen.soundMode].getWidth() + 5 ) ) / 2 + ImageBank.blueMenuItems[i].getWidth() + 5, 34+ 23 * i, Graphics.TOP | Graphics.LEFT);
					g.drawImage( ImageBank.blueMenuItems[i], ( 176 - ( ImageBank.blueMenuItems[i].getWidth() + ImageBank.blueLabels[GameScreen.soundMode].getWidth() + 5 ) ) / 2, 34 + 23 * i, Graphics.TOP | Graphics.LEFT );
				} else {
					g.drawImage( ImageBank.blueMenuItems[i], 88, 34 + 23 * i, Graphics.TOP | Graphics.HCENTER );
				}
			}
		}
	}

	/**
	 * serviceRepaints blocks until the queued paint has run, so the new highlight is drawn before
	 * keyPressed returns.
	 */
	private void repaintNow() {
		repaint();
		serviceRepaints();
	}

	private void showHelp() {
		Form f = new Form("Help");
		f.append("Muovi il cursore (joystick o tasti 4-6-8-2, 0 per la pausa) e scopri le immagini di paesaggi mozzafiato che si nascondono dietro ogni livello.\n");
		f.append("Ma stai attendo ai cursori nemici: solo sui bordi non verrai preso. Se invece uno si scontrer\u00e0 con il tuo cursore o la tua scia perderai una vita.\n\n");
		f.append("Per superare un quadro dovrai scoprire almeno il 70% di esso entro il tempo a disposizione.\n");
		f.append("Recupera quanti piu' bonus possibili: ognuno potra' esserti di grande aiuto per superare il livello. Piu' salirai di livello e piu' i nemici si faranno sempre piu' veloci e numerosi.\n\n");
		f.append("In bocca al lupo!");
		f.addCommand(menuCommand);
		f.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(f);
	}

	private void showCredits() {
		Form f = new Form("Credits");
		f.append("Acme Studio srl\n\n");
		f.append("info@acme-studio.example\n");
		f.append("www.acme-studio.example\n");
		f.addCommand(menuCommand);
		f.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(f);
	}

	private void showRanking() {
		Form f = new Form("Classifica");
		RecordManager rm = new RecordManager();
		Vector v = rm.getEntries();
		// Lists the first eight ranking entries, numbered from 1.
		for (int i = 0; i < 8; i++) {
			f.append(" " + (i + 1) + ") " + v.elementAt(i) + "\n");
		}
		f.addCommand(menuCommand);
		f.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(f);
	}
}
