/*
 * Tests the optimizer applet by opening its page in an AppletHost before each test and closing it
 * after, so every test starts from a fresh applet. Buttons are imitated by sending the applet an
 * action event carrying the button's label. The original-file area takes the file's address before
 * loading and the file's text after it. The tests cover loading, optimizing, clearing, selecting
 * and the messages for a missing or unreadable address.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Event;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KTOptimizerTest {
	AppletHost host;
	KTOptimizer opt;

	@Before
	public void open() throws Exception {
		host = AppletHost.open("src/main/webapp/KTOptimizer.html");
		opt = (KTOptimizer)host.applet;
	}

	@After
	public void close() {
		host.close();
	}

	void press(String label) {
		// Every press uses btnLoad as the event target, and only the label passed as the argument
		// differs from one button to the next.
		opt.action(new Event(opt.btnLoad, Event.ACTION_EVENT, label), label);
	}

	void load(String address) {
		opt.taOriginalFile.setText(address);
		press("Charger");
	}

	// A file of the test's own, by its absolute address.
	String file(String text) throws Exception {
		// The file URI is absolute, so the applet reads this file directly instead of resolving
		// the name against its page.
		Path f = Files.createTempFile("tree", ".txt");
		Files.writeString(f, text);
		return f.toUri().toString();
	}

	@Test
	public void loadShowsTheFileAndOptimizesIt() throws Exception {
		load("saTree2.txt");
		assertEquals(Files.readString(Path.of("src/main/webapp/saTree2.txt")), opt.taOriginalFile.getText());
		// Loading alone also fills the optimized area, which drops from 15 lines to 10 here.
		assertEquals("Fichier texte original (15 lignes, 666 octets) :", opt.lblOriginalFile.getText());
		assertEquals(10, opt.taOptimizedFile.getText().split("\n").length);
	}

	@Test
	public void optimizeDropsCommentsSqueezesSpacesAndSetsAliases() throws Exception {
		// Each alias replaces a text with its sign, and the second alias uses the first: the link
		// is first cut to "W$x.html" and then to "W#.html", as the expected text at 56 shows.
		load(file("; ALIAS: $ http://a.test/dir/\n; ALIAS: # $x\n\n  0 L 2 2   \"A  b\" \"Whttp://a.test/dir/x.html\" \"main\"  \n"
			+ "0 N 0 1 \"N\" \"\" \"\"\n"));
		// The area is emptied because loading has already optimized the file once.
		opt.taOptimizedFile.setText("");
		press("Optimiser");
		String text = "0 L 2 2 \"A b\" \"W#.html\" \"main\"\n0 N 0 1 \"N\" \"\" \"\"";
		assertEquals(text, opt.taOptimizedFile.getText());
		assertEquals("Fichier texte optimisé (2 lignes, " + (text.length() - 1) + " octets) :", opt.lblOptimizedFile.getText());
		// After optimizing, the whole result is left selected.
		assertEquals(text, opt.taOptimizedFile.getSelectedText());
	}

	@Test
	public void clearResetsAreasLabelsAndLines() throws Exception {
		load("saTree2.txt");
		press("Effacer");
		assertEquals("", opt.taOriginalFile.getText() + opt.taOptimizedFile.getText());
		assertEquals("Fichier texte original :", opt.lblOriginalFile.getText());
		assertEquals("Fichier texte optimisé :", opt.lblOptimizedFile.getText());
		assertEquals(0, opt.vLines.size() + opt.vAliases.size());
	}

	@Test
	public void selectSelectsTheOptimizedText() throws Exception {
		load("saTree2.txt");
		opt.taOptimizedFile.select(0, 0);
		press("Sélectionner");
		assertEquals(opt.taOptimizedFile.getText(), opt.taOptimizedFile.getSelectedText());
	}

	@Test
	public void messagesForNoAddressABadAddressAndNothingLoaded() throws Exception {
		String none = "Le fichier original ne comporte aucune ligne.\n";
		press("Optimiser");
		assertEquals(none, opt.taOptimizedFile.getText());
		opt.taOptimizedFile.setText("");
		load("");
		assertEquals("Vous n'avez pas indiqué l'adresse du fichier texte !\n" + none, opt.taOptimizedFile.getText());
		// Each load replaces the optimized area's text, so only this error and the no-lines line
		// are left; the bad address stays in the original area.
		load("missing.txt");
		assertEquals("Erreur de lecture. L'adresse du fichier est-elle correcte ?\n" + none, opt.taOptimizedFile.getText());
		assertEquals("missing.txt", opt.taOriginalFile.getText());
	}
}
