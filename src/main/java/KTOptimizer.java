/*
 * A small applet that loads a text file and shows a compacted copy of it. The top text area first
 * takes the file's address, then shows the file's text. loadKTFile fills two shared lists: the
 * alias entries and the kept lines. optimize then rebuilds the output from those lists: it
 * collapses runs of spaces and swaps each alias's text for its one-character alias. clearAll
 * empties both lists and both areas, so "Optimiser" only has something to work on after a load.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

public class KTOptimizer extends Applet {
	/**
	 * Raw alias entries: the text after the nine-character "; ALIAS: " prefix. loadKTFile gathers
	 * them and setAliases applies them.
	 */
	Vector vAliases = new Vector();
	/**
	 * Trimmed lines that are neither empty nor start with ";", kept in file order. optimize works
	 * only from these.
	 */
	Vector vLines = new Vector();
	/**
	 * Replaced on each load by the top text area's content, so the address typed there is what
	 * gets read.
	 */
	String KTFile = "saTree2.txt";

	TextArea taOriginalFile = new TextArea(6, 60);
	TextArea taOptimizedFile = new TextArea(6, 60);
	Label lblAppName = new Label("KTOptimizer", Label.LEFT);
	Label lblOriginalFile = new Label("*", Label.LEFT);
	Label lblOptimizedFile = new Label("*", Label.LEFT);
	Button btnLoad = new Button("Charger");
	Button btnOptimize = new Button("Optimiser");
	Button btnClear = new Button("Effacer");
	Button btnSelect = new Button("Sélectionner");
	
	public void init() {
		setBackground(Color.black);

		lblAppName.setFont(new Font("Courier", Font.BOLD, 24));
		lblAppName.setForeground(Color.orange);
		add(lblAppName);

		Panel pnlOriginalFile = new Panel();
		pnlOriginalFile.setLayout(new BorderLayout());
		lblOriginalFile.setForeground(Color.yellow);
		pnlOriginalFile.add("North", lblOriginalFile);
		taOriginalFile.setFont(new Font("Courier", Font.PLAIN, 12));
		taOriginalFile.setBackground(Color.white);
		pnlOriginalFile.add("South", taOriginalFile);
		add(pnlOriginalFile);

		Panel pnlOptimizedFile = new Panel();
		pnlOptimizedFile.setLayout(new BorderLayout());
		lblOptimizedFile.setForeground(Color.yellow);
		pnlOptimizedFile.add("North", lblOptimizedFile);
		taOptimizedFile.setFont(new Font("Courier", Font.PLAIN, 12));
		taOptimizedFile.setBackground(Color.white);
		pnlOptimizedFile.add("South", taOptimizedFile);
		add(pnlOptimizedFile);

		Panel pnlCommands = new Panel();
		pnlCommands.add(btnLoad);
		pnlCommands.add(btnOptimize);
		pnlCommands.add(btnClear);
		pnlCommands.add(btnSelect);
		add(pnlCommands);

		clearAll();
	}

	public boolean action(Event evt,Object arg) {
		if (evt.target instanceof Button) {
			if (arg.equals("Charger")) {
				loadKTFile();
				optimize();
			}
			if (arg.equals("Optimiser")) {
				optimize();
			}
			if (arg.equals("Effacer")) {
				clearAll();
			}
			if (arg.equals("Sélectionner")) {
				selectAll();
			}
			// Returning true marks any button click as handled, while every other event is passed
			// on by returning false.
			return true;
		} else {
			return false;
		}
	}

	private void loadKTFile() {
		URL url;
		String line = null;
		DataInputStream stream = null;
		String ff = "";
		long totChars = 0;
		int totLines = 0;
		KTFile = taOriginalFile.getText();
		if (KTFile.equals(""))
			taOptimizedFile.appendText("Vous n'avez pas indiqué l'adresse du fichier texte !\n");
		else {
			clearAll();
			try {
				if (KTFile.startsWith("http://")) {
					url = new URL(KTFile);
				} else {
					url = new URL(getDocumentBase(), KTFile);
				}
				stream = new DataInputStream(new BufferedInputStream(url.openStream()));
				while ((line = stream.readLine()) != null) {
					// The counts cover every line read, blanks and comments included, and totChars
					// leaves out the line ends.
					totLines++;
					totChars += line.length();
					ff = ff + line + "\n";
					// Alias lines start with ";", so they feed vAliases here but are kept out of
					// vLines.
					getAlias(line);
					if (!line.equals("") && !line.startsWith(";"))
						vLines.addElement(line.trim());
				}
				stream.close();
				taOriginalFile.setText(ff);
			} catch (IOException e) {
				// A read that fails midway closes the file all the same.
				try { stream.close(); } catch (Exception e2) { }
				taOptimizedFile.appendText("Erreur de lecture. L'adresse du fichier est-elle correcte ?\n");
				// Puts the typed address back so it can be corrected; the label below still
				// reports whatever was read before the failure.
				taOriginalFile.setText(KTFile);
			}
			lblOriginalFile.setText("Fichier texte original (" + totLines + " lignes, " + totChars + " octets) :");
		}
	}

	private void getAlias(String line) {
		if (line.startsWith("; ALIAS: ")) {
			vAliases.addElement(line.substring(9));
		}
	}

	private String setAlias(String line, String srcAlias, String dstAlias) {
		int p = 0;
		// Replaces every occurrence of the long text with the short alias, searching again after the
		// alias just put in.
		while ((p = line.indexOf(dstAlias, p)) != -1) {
			line = line.substring(0, p) + srcAlias + line.substring(p + dstAlias.length());
			p += srcAlias.length();
		}
		return line;
	}

	// Each alias entry holds a one-character alias, one separator character, then the text it stands for.
	private String setAliases(String line) {
		for (int i = 0; i < vAliases.size(); i++) {
			// Aliases apply in file order, so text already replaced by an earlier alias can no
			// longer match a later one. For example, the entry "X=foo bar" turns every "foo bar"
			// into "X".
			String alias = (String)vAliases.elementAt(i);
			// An entry with no text after its alias has nothing to replace.
			if (alias.length() > 2)
				line = setAlias(line, alias.substring(0, 1), alias.substring(2));
		}
		return line;
	}

	private void optimize() {
		String ff = "";
		long totChars = 0;
		if (vLines.size() == 0)
			taOptimizedFile.appendText("Le fichier original ne comporte aucune ligne.\n");
		else {
			taOptimizedFile.setText("");
			for (int i = 0; i < vLines.size(); i++) {
				String line = (String)vLines.elementAt(i);
				// Spaces collapse before aliases apply, so an alias's text only matches if it is
				// written with single spaces.
				line = delSpaces(line);
				line = setAliases(line);
				// The count leaves out the newlines joined between lines; none follows the last
				// line.
				totChars += line.length();
				ff = ff + line;
				if (i != vLines.size() - 1)
					ff = ff + "\n";
			}
			taOptimizedFile.setText(ff);
			lblOptimizedFile.setText("Fichier texte optimisé (" + vLines.size() +  " lignes, " + totChars + " octets) :");
			// Leaves the compacted text selected and focused, ready to copy.
			selectAll();
		}
	}

	/**
	 * Each call removes one space from the first double space and recurses until none is left. For
	 * example, "a   b" becomes "a  b" and then "a b".
	 */
	private String delSpaces(String line) {
		int p;
		if ((p = line.indexOf("  ")) == -1) {
			return line;
		}
		return delSpaces(line.substring(0, p) + line.substring(p + 1));
	}

	private void clearAll() {
		lblOriginalFile.setText("Fichier texte original :");
		lblOptimizedFile.setText("Fichier texte optimisé :");
		taOriginalFile.setText("");
		taOptimizedFile.setText("");
		vAliases.removeAllElements();
		vLines.removeAllElements();
	}

	private void selectAll() {
		taOptimizedFile.selectAll();
		taOptimizedFile.requestFocus();
	}

}
