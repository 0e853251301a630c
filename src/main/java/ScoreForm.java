import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/* gestisce il punteggio conseguito durante l'intera partita */
public final class ScoreForm extends Form implements CommandListener {
	
	// punteggio appena conseguito
	
	private int score;
	
	// permette di inserire il nome del vincitore
	private TextField nameField;
	
	// Salva il punteggio ottenuto
	private Command saveCommand;
	
	// torna al menu senza salvare il punteggio
	private Command cancelCommand;
	
	 // torna al menu principale
	private Command menuCommand;
	
	// salva definitivamente il punteggio e mostra la classifica
	private Command okCommand;
	
	//piattaforma
	private FixMIDlet midlet;

	// riferimento al menu principale
	private MainMenu menu;

	
	public ScoreForm(FixMIDlet m,MainMenu mainMenu,int level,int totalPercent,int bonus) {
		 super("Punteggio");
		 this.nameField=new TextField("Inserisci il tuo nome","",10,TextField.ANY);
		 this.saveCommand=new Command("Salva",Command.OK,1);
		 this.cancelCommand=new Command("Annulla",Command.EXIT,1);
		 this.menuCommand=new Command("Menu",Command.SCREEN,1);
		 this.okCommand=new Command("OK",Command.SCREEN,1);

		midlet=m;
		// Finished levels count from level-1. Example: level 3, 50% in total and 2 bonuses give
		// 2000+500+200 = 2700.
		score=1000*(level-1)+10*totalPercent+100*bonus;
		menu=mainMenu;

		append("Punti livello: "+(level-1)+" x 1000= "+1000*(level-1)+"\n");
		append("Punti %= "+10*totalPercent+"\n");
		append("Punti bonus: "+bonus+" x 100 = "+(100*bonus)+"\n\n"); 
		append("TOTALE: "+score);
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable d) {
			if(c==saveCommand) {
				// Save swaps itself for OK and shows the name field, so the score is written only
				// once the player confirms.
				removeCommand(saveCommand);
				addCommand(okCommand);
				append(nameField);
			}else if(c==cancelCommand || c==menuCommand) {
				Display.getDisplay(midlet).setCurrent(menu);
			}else if(c==okCommand) {
				showRanking();
			}
	}
	
	/* Schermata per la classifica */
	private void showRanking() {
		Form f = new Form("Classifica");
		RecordManager rm = new RecordManager();
		// The score is stored before the ranking is read back, so the new entry can appear in the
		// list.
		rm.addEntry(nameField.getString(),score);

		Vector v = rm.getEntries();
		// This assumes at least 8 ranking entries exist.
		for (int i = 0; i < 8; i++) {
			f.append(" " + (i + 1) + ") " + v.elementAt(i) +
					 "\n");
		}
		f.addCommand(menuCommand);
		f.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(f);
	}


	
	 
	
}
