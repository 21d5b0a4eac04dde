/*
 * Tests the tree applet by hosting its page in an AppletHost and calling its mouse handlers
 * directly, with positions worked out from the rows' layout. open uses the shipped page as it is,
 * or copies the page's folder to a temporary directory, swaps in a tree file and adds param tags.
 * Standard output is redirected before the host opens, because the host prints each followed link
 * as "target URL", and printed() reads those lines back. Rows loaded from other files arrive some
 * time after a click, so those tests poll with waitFor before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

public class KawaTreeTest {
	/**
	 * The label of the extra row that appears after the tree rows; clicking it follows a link, as
	 * the test at 229 shows.
	 */
	static final String CREDIT = "KawaTree © 1999 J. Doe";
	AppletHost host;
	KawaTree tree;
	PrintStream stdout = System.out;
	ByteArrayOutputStream shown = new ByteArrayOutputStream();

	// The shipped page, or with params "NAME=value" added, and its tree file replaced when one is given.
	void open(String treeFile, String... params) throws Exception {
		String page = "src/main/webapp/KawaTree.html";
		if (treeFile != null || params.length > 0) {
			Path dir = Files.createTempDirectory("page");
			// The whole folder is copied so that the tree files and pages named by relative
			// addresses still resolve against the copied page.
			for (File f : new File("src/main/webapp").listFiles())
				Files.copy(f.toPath(), dir.resolve(f.getName()));
			if (treeFile != null)
				Files.writeString(dir.resolve("saTree2.txt"), treeFile);
			String tags = "";
			for (String p : params)
				tags += "<param name=\"" + p.replaceFirst("=.*", "") + "\" value=\"" + p.replaceFirst("[^=]*=", "") + "\">\n";
			page = dir.resolve("KawaTree.html").toString();
			// The tags go just before the closing applet tag, so the host counts them as the
			// applet's params.
			Files.writeString(Path.of(page), Files.readString(Path.of(page)).replace("</applet>", tags + "</applet>"));
		}
		// Output is redirected before the host opens, so anything printed during init and start is
		// caught as well.
		System.setOut(new PrintStream(shown, true));
		host = AppletHost.open(page);
		tree = (KawaTree)host.applet;
	}

	@After
	public void close() {
		System.setOut(stdout);
		host.close();
	}

	/**
	 * Returns the first row with this label, or -1 when there is none; with duplicate labels, as
	 * at 263, later rows can't be found this way.
	 */
	int row(String label) {
		for (int i = 0; i < tree.vtree.size(); i++)
			if (item(i).label.equals(label)) return i;
		return -1;
	}

	TreeItem item(int i) {
		return (TreeItem)tree.vtree.elementAt(i);
	}

	// Labels of the rows drawn, from the top row down.
	String shown() {
		List<String> l = new ArrayList<>();
		// Rows above FirstItem are scrolled out of view, and rows with visible false sit under
		// closed nodes, so neither kind is listed.
		for (int i = Math.max(tree.FirstItem, 0); i < tree.vtree.size(); i++)
			if (item(i).visible) l.add(item(i).label);
		return l.toString();
	}

	// Mouse position on a row's label: rows are VSpacing high, from the top row down.
	int x(String label) {
		return item(row(label)).itemX + 1;
	}

	int y(String label) {
		// Counts the drawn rows above the target: with two of them, y is 2*VSpacing + VSpacing/2,
		// the middle of the third drawn row.
		int n = 0;
		for (int i = tree.FirstItem; i < row(label); i++)
			if (item(i).visible) n++;
		return n * tree.VSpacing + tree.VSpacing / 2;
	}

	void click(String label) {
		// A click is imitated by a mouse release alone, with no event object.
		tree.mouseUp(null, x(label), y(label));
	}

	String printed() {
		// Clears the buffer, so each call returns only what was printed since the previous call.
		String s = shown.toString();
		shown.reset();
		return s;
	}

	URL local(String name) throws Exception {
		return new URL(host.page, name);
	}

	// Pixels of this colour once the applet is painted.
	int pixels(int rgb) {
		// The applet is painted into an off-screen image, and the alpha byte is masked off before
		// the colours are compared.
		BufferedImage im = new BufferedImage(tree.getWidth(), tree.getHeight(), BufferedImage.TYPE_INT_RGB);
		tree.paint(im.getGraphics());
		int n = 0;
		for (int x = 0; x < im.getWidth(); x++)
			for (int y = 0; y < im.getHeight(); y++)
				if ((im.getRGB(x, y) & 0xffffff) == rgb) n++;
		return n;
	}

	void waitFor(BooleanSupplier done) throws Exception {
		// Polls at most 100 times, 50 ms apart, and returns without failing; the assertion that
		// follows reports a timeout.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	@Test
	public void showsLevelZeroRowsAndTheCredit() throws Exception {
		open(null);
		assertEquals("[Guide, Links, About, " + CREDIT + "]", shown());
		assertEquals("Chargement, ligne 10", host.status.getText());
		assertTrue(pixels(0xffffff) > 0);
	}

	@Test
	public void clickOpensAndClosesANodeWithLinesToItsChildren() throws Exception {
		open(null);
		click("Links");
		assertEquals("[Guide, Links, Example site, Docs index, About, " + CREDIT + "]", shown());
		// Grey pixels stand for the lines drawn to an open node's children, and they disappear
		// once the node is closed.
		assertTrue(pixels(0x808080) > 0);
		click("Links");
		assertEquals("[Guide, Links, About, " + CREDIT + "]", shown());
		assertEquals(0, pixels(0x808080));
	}

	@Test
	public void clickFollowsLinksWithAliasesAndTheCredit() throws Exception {
		open(null);
		click("Links");
		click("Docs index");
		click("About");
		click(CREDIT);
		assertEquals("main http://www.example.com/docs/index.html\nmain " + local("about.html") + "\nsa http://jdoe.example/\n", printed());
	}

	@Test
	public void hoverHighlightsAndTellsTheRow() throws Exception {
		open(null);
		click("Links");
		tree.mouseMove(null, x("Links"), y("Links"));
		assertEquals("Links", host.status.getText());
		tree.mouseMove(null, x("Docs index"), y("Docs index"));
		assertEquals(row("Docs index"), tree.CurItem);
		assertEquals("http://www.example.com/docs/index.html", host.status.getText());
		// Hovering draws red, and leaving the applet removes it.
		assertTrue(pixels(0xff0000) > 0);
		tree.mouseExit(null, 0, 0);
		assertEquals(0, pixels(0xff0000));
	}

	@Test
	public void openingANodeMergesItsFileInPlaceOfTheFileRow() throws Exception {
		open(null);
		click("Guide");
		String merged = "[Guide, Introduction, Chapters, Appendix, Annexes, Links, About, " + CREDIT + "]";
		waitFor(() -> shown().equals(merged));
		assertEquals(merged, shown());
		// The file row "More" is gone, and the rows of its file now sit in its place, one level
		// below Guide.
		assertEquals(-1, row("More"));
		assertEquals(row("Chapter two") + 1, row("Appendix"));
		assertEquals(row("Annexes") + 1, row("Annex A"));
		assertEquals(row("Annex A") + 1, row("Links"));
		assertEquals(2, item(row("Annex A")).level);
		// A file row inside a merged file, and a second file row under the same node, each merge once.
		close();
		// P holds two file rows, and the first file, nest.txt, holds a further file row, so each
		// of them has to be merged exactly once.
		open("0 N 0 1 \"P\" \"\" \"\"\n1 F 0 0 \"F1\" \"Lnest.txt\" \"\"\n1 F 0 0 \"F2\" \"LsaTree3.txt\" \"\"\n0 L 2 2 \"Z\" \"\" \"\"\n");
		// nest.txt is written into the copied folder after the applet starts and before the click
		// that loads it.
		Files.writeString(Path.of(local("nest.txt").toURI()), "1 F 0 0 \"G\" \"LsaTree3.txt\" \"\"\n1 L 2 2 \"N1\" \"\" \"\"\n");
		click("P");
		String nested = "[P, Appendix, Annexes, N1, Appendix, Annexes, Z, " + CREDIT + "]";
		waitFor(() -> shown().equals(nested));
		assertEquals(nested, shown());
		// The list has 10 rows while 8 are drawn, so two of the merged rows stay hidden under
		// closed nodes.
		assertEquals(10, tree.vtree.size());
	}

	@Test
	public void holdingTheScrollIconsMovesTheTopRow() throws Exception {
		open(null, "SCROLLSPEED=300");
		// With every node open there are more rows than fit, which turns on the scroll-down icon.
		tree.expandAllNodes();
		waitFor(() -> tree.scrollDnOn);
		// The bottom-right corner is the scroll-down icon, and releasing the button stops the
		// scrolling after exactly one row.
		tree.mouseDown(null, tree.getWidth() - 1, tree.getHeight() - 1);
		waitFor(() -> tree.FirstItem > 0);
		tree.mouseUp(null, 0, 0);
		assertEquals(1, tree.FirstItem);
		waitFor(() -> tree.scrollUpOn);
		// The top-right corner is the scroll-up icon.
		tree.mouseDown(null, tree.getWidth() - 1, 0);
		waitFor(() -> tree.FirstItem == 0);
		tree.mouseUp(null, 0, 0);
		assertEquals(0, tree.FirstItem);
	}

	@Test
	public void startDisplayAndPublicCalls() throws Exception {
		open(null, "DISPLAY=TITEM:docs");
		// The start param moves the top row, so the list begins at Docs index.
		assertEquals("[Docs index, About, " + CREDIT + "]", shown());
		tree.expandNode("EXAMPLE", "E");
		assertEquals("[Guide, Links, Example site, Docs index, About, " + CREDIT + "]", shown());
		tree.expandAllNodesI(2);
		assertEquals("[Guide, Introduction, About, " + CREDIT + "]", shown());
		tree.retractAllNodes();
		assertEquals("[Guide, Links, About, " + CREDIT + "]", shown());
		tree.expandAllNodes();
		waitFor(() -> row("Annex A") != -1);
		assertEquals("[Guide, Introduction, Chapters, Chapter one, Chapter two, Appendix, Annexes, Annex A, Links, Example site, Docs index, About, " + CREDIT + "]", shown());
	}

	@Test(timeout = 60000)
	public void treeLineFieldsFramesOffsetAndAliases() throws Exception {
		// FRAMES=3 gives each row three link and target pairs. OFFSET=1 raises every level by one,
		// so the row at level -1 becomes 0 and the next row becomes 1. ALIAS0 expands "%" to
		// "dir/", and ALIAS1 then expands that to "dir/sub/", in links and targets alike.
		open("; comment\n\n-1 N 0 1 \"A node\" \"Whttp://x.test/n.html\" \"top\" \"\" \"\" \"\" \"\"\n"
			+ "0 L 2 2 \"Two  words\" \"L%page.html\" \"main\" \"u2.html\" \"%f2\" \"u3.html\" \"f3\"\n"
			+ "0 L 2 2 \"\" \"\" \"\" \"\" \"\" \"x.html\" \"\"\n",
			"FRAMES=3", "OFFSET=1", "ALIAS0=%,dir/", "ALIAS1=dir/,dir/sub/");
		assertEquals("[A node, " + CREDIT + "]", shown());
		assertEquals(1, item(1).level);
		click("A node");
		click("Two  words");
		// The row with the empty label is clicked on its icon, and it prints nothing.
		tree.mouseUp(null, item(2).iconX + 1, y(""));
		click("A node");
		assertEquals("[A node, " + CREDIT + "]", shown());
		// "Two  words" keeps its double space, and its three links are printed starting from the
		// third.
		assertEquals("top http://x.test/n.html\nf3 " + local("u3.html") + "\ndir/sub/f2 " + local("u2.html")
			+ "\nmain " + local("dir/sub/page.html") + "\n", printed());
	}

	@Test
	public void autoRetractClosesTheOtherNodesOfTheLevel() throws Exception {
		// With AUTORETRACT on, opening Guide closes Links, which is at the same level.
		open(null, "AUTORETRACT=1");
		click("Links");
		click("Guide");
		String guideOnly = "[Guide, Introduction, Chapters, Appendix, Annexes, Links, About, " + CREDIT + "]";
		waitFor(() -> shown().equals(guideOnly));
		assertEquals(guideOnly, shown());
	}
}
