/*
 * Loads a tree of labelled items from text files named by applet parameters, draws it as an
 * indented list with icons and optional connecting lines, and opens the URLs of clicked items in
 * browser frames. init reads the parameters, waits for the images, cuts the icon strip and fills
 * vtree, a flat list in display order where each item's level gives its depth. Items are shown or
 * hidden through their visible flag, and every drawing and hit test walks vtree from FirstItem. A
 * background thread scrolls while a scroll button is held, repaints, and merges the files queued
 * in vFiles when a node with FILE children is expanded. The synchronized methods share vtree,
 * vFiles and FirstItem with that thread.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class KawaTree extends Applet implements Runnable {
	
	/**
	 * A node's branch is the run of items after it with a greater level, so every index into this
	 * list shifts when a merge inserts or removes items.
	 */
	Vector vtree = new Vector();
	/**
	 * Added to every level read from a tree file.
	 */
	int ofs;
	/**
	 * Number of URL/target pairs read from each line and used on a click, from 0 to 3.
	 */
	int	FrameCount;
	/**
	 * Set to -1 by expandAllNodesI when nothing is visible, which makes paintTree draw only a
	 * fixed text.
	 */
	int	FirstItem;		// Top of Tree Display
	/**
	 * Recounted on every paint; drawScrollBtns compares it with the rows that fit.
	 */
	int	ItemsVisible;	// items drawn in Tree Display
	/**
	 * Index drawn in FntHilite; -1 when the pointer is over no item.
	 */
	int	CurItem = -1;	// Current item mouse
	/**
	 * Replaced by cropIcons with the icon width plus 4 before any tree line is read, so item x
	 * positions use the real icon width.
	 */
	int	IconIndent = 20;
	/**
	 * Set in init to the larger of icon height and font height.
	 */
	int	VSpacing;		// Line Height
	boolean AutoRetract;	// Retract others nodes when expanding

	// Fonts
	String FntFace;
	public String TreeColor;
	/**
	 * FntType is not assigned in the code shown, so it keeps 0, which Font reads as the plain
	 * style.
	 */
	int	FntSize, FntType;
	Color FntColor, FntHilite;
	Font fnt;
	FontMetrics fm;
	
	Image bkg;			// Background
	Color clrBkg;		// If no Background image used
	/**
	 * A vertical strip of IconCount icons of equal height; icoW and icoH hold the size of one
	 * icon.
	 */
	Image ImageList;	// Concatenate icons
	int IconCount, icoW, icoH;
	/**
	 * Icon numbers in tree lines, SCROLLUP and SCROLLDN are indexes into this list.
	 */
	Vector vImageList = new Vector(5, 5);	// Icons List
	/**
	 * Off-screen buffer, rebuilt by paint when the applet size differs from aplW and aplH.
	 */
	Image im2;
	/**
	 * Icon indexes of the two scroll buttons.
	 */
	int	scrollUp, scrollDn;
	/**
	 * Recomputed by drawScrollBtns on every paint; mouseDown and run only act on a button that is
	 * shown.
	 */
	boolean	scrollUpOn = false,
			scrollDnOn = false;

	MediaTracker mt;
	/**
	 * icon1 of the first leaf read, used for the credits line; -1 until a leaf is found.
	 */
	private int FLIcon;
	/**
	 * If the document base contains any of these substrings, the credits line is not appended.
	 */
	private String[] aw={"jdoe", "multimania"};

	Thread thr;
	/**
	 * Set by mouseDown on a shown button and cleared by mouseUp; while one is set, run moves the
	 * top by one visible item per pause.
	 */
	boolean	mDown, mUp;  // Mouse button on scroller 
	/**
	 * Milliseconds slept between thread iterations.
	 */
	public	int	thrPause;
	/**
	 * Filled from ALIAS0, ALIAS1 and so on, and applied in that order.
	 */
	Vector vAliases = new Vector();	// alias definitions "name,value"
	/**
	 * Shared by readItem and getToken, so only one line can be parsed at a time.
	 */
	private StringTokenizer zst;

	/**
	 * Pending merges, each "file index level retractFlag"; indexes are shifted by each merge, so
	 * they stay current.
	 */
	Vector vFiles = new Vector();	// list of files to merge progressively
	/**
	 * Size for which im2 was created.
	 */
	int aplW, aplH;

	/**
	 * Order matters: images must be loaded before cropIcons reads their size, and cropIcons must
	 * set IconIndent and icoH before readFile computes item positions and before VSpacing is
	 * derived.
	 */
	public void init() {
		mt = new MediaTracker(this);

		// Background
		String s = getParameter("BACKGROUND");
		bkg = null;
		clrBkg = null;

		// No BACKGROUND gives white, a value starting with '#' is a hex colour, and anything else
		// is an image URL relative to the document base that mapBkg tiles.
		if (s == null)
			clrBkg = Color.white;
		else if (s.startsWith("#"))
			clrBkg = H2C(s);
		else
			mt.addImage(bkg = getImage(getDocumentBase(), getParameter("BACKGROUND")), 0);

		// Other images
		mt.addImage(ImageList = getImage(getDocumentBase(), getParameter("IMAGELIST")), 1);

		// These parameters are required: parseInt throws on a missing one and init stops there.
		IconCount = Integer.parseInt(getParameter("ICONCOUNT"));
		scrollUp = Integer.parseInt(getParameter("SCROLLUP"));
		scrollDn = Integer.parseInt(getParameter("SCROLLDN"));
		ofs = Integer.parseInt(getParameter("OFFSET"));

		FrameCount = Integer.parseInt(getParameter("FRAMES"));
		FntFace = getParameter("FONTFACE");
		FntSize = Integer.parseInt(getParameter("FONTSIZE"));
		fnt = new Font(FntFace, FntType, FntSize);
		fm = getFontMetrics(fnt);
		FntColor = H2C(getParameter("FONTCOLOR"));	// normal
		FntHilite = H2C(getParameter("FONTHILITE"));	// selected
		
		TreeColor = getParameter("TREECOLOR");

		s = getParameter("SCROLLSPEED");
		thrPause = (s == null ? 75 : Integer.parseInt(s));

		// Only presence counts, so even an empty value turns automatic retraction on.
		AutoRetract = getParameter("AUTORETRACT") != null;
		FLIcon = -1;

		// Wait for Images
		try {
			// Waits for the background (ID 0) and icon strip (ID 1); failures are ignored here.
			mt.waitForAll();
		}
		catch (Exception e) {}

		// split image list into icons
		cropIcons();

		// For example, icons 16 high and a font 14 high give rows 16 apart.
		VSpacing = icoH > fm.getHeight() ? icoH : fm.getHeight();
		getAliases();	 // get alias names and aliases for values

		// Read Init file
		readFile(getParameter("TREEFILE"), 0, 0);

		// No leaf in the file leaves FLIcon at -1, so icon 0 is used instead.
		if (FLIcon == -1)
			FLIcon = 0;

		// Display Credits ?
		String base = getDocumentBase().toString();
		boolean bShow = false;
		for (int i=0; i<aw.length; i++)
			if (base.indexOf(aw[i])!=-1) {
				bShow = true;
				break;
			}

		// The credits line is appended after the tree as a top-level leaf with an absolute URL.
		if (!bShow) {
			TreeItem ti = new TreeItem();
			ti.label = "KawaTree © 1999 J. Doe";
			ti.url1Type = TreeItem.WWW;
			ti.url1 = "http://jdoe.example/";
			ti.target1 = "sa";
			ti.icon1 = ti.icon2=FLIcon;
			// Font height without leading, the same as for items read from files.
			ti.itemH = fm.getHeight() - fm.getLeading();
			ti.itemW = fm.stringWidth(ti.label);
			ti.itemX = IconIndent;
			vtree.addElement(ti);
		}

		// Shows only level-0 items and resets the top to index 0 before any DISPLAY mode is
		// applied.
		retractAllNodes();
		// DISPLAY takes SHORT or nothing (top level only), LONG, TITEM:text, EITEM:text or ICON:n;
		// after upper-casing, "titem:news" becomes "TITEM:NEWS", which still finds a label such as
		// "Latest News" because the label search ignores case.
		s = getParameter("DISPLAY");
		if (s==null)
			s="SHORT";
		s = s.toUpperCase();

		if (s.equals("LONG"))
			expandAllNodes();
		if (s.startsWith("TITEM:"))
			expandNode(s.substring(6), "M");  // Top of Tree
		if (s.startsWith("EITEM:"))
			expandNode(s.substring(6), "E");  // Expand without moving the top of tree
		if (s.startsWith("ICON:"))
			expandAllNodesI(Integer.parseInt(s.substring(5)));	// Expand All Items with a particular icon
	}

	//================================================================================
	// Read tree file
	//================================================================================
	private int readFile(String sFile, int Pos, int level) {
		// Parses each line of sFile, resolved against the document base, and inserts the items at
		// Pos, Pos+1 and onward; returns how many were inserted, so a read that stops early still
		// reports its true count to moreFiles.
		int nb = 0;
		DataInputStream dis = null;
	
		try {
			URL url = new URL(getDocumentBase(), sFile);
			dis = new DataInputStream(new BufferedInputStream(url.openStream()));
			String data;
			while ((data = dis.readLine()) != null) {
				// Parse String
				if (!data.startsWith(";") && !data.equals("")) {
					TreeItem ti = readItem(data);

					// Ajout à la liste
					vtree.insertElementAt(ti, Pos++);

					// The first leaf found sets the icon used by the credits line.
					if (FLIcon==-1 && ti.type==TreeItem.LEAF)
						FLIcon = ti.icon1;

					nb++;
					showStatus("Chargement, ligne " + nb);
				}
			}
			dis.close();
		}
		catch (Exception e) {
			// A line that fails to parse ends the reading; the file is closed all the same.
			try { dis.close(); } catch (Exception e2) { }
		}
		return nb;
	}

	//================================================================================
	// Create TreeItem for one line of file
	//================================================================================
	private TreeItem readItem(String data) {
		// A line reads: level, type, icon1, icon2, label, then pairs of URL and target depending
		// on FrameCount, separated by spaces; double quotes allow spaces inside a field. Example:
		// 1 L 2 3 "My page" Lpage.html main gives level ofs+1, a leaf with icons 2 and 3, label My
		// page, url1 page.html resolved locally, target main.
		TreeItem ti = new TreeItem();
		// Delimiters are returned as tokens so getToken can detect quotes.
		zst = new StringTokenizer(data, "\" ", true);

		// Level
		int l = Integer.parseInt(getToken());
		ti.level = ofs + l;
		// With IconIndent 20, level 2 gives itemX 60 and iconX 40; the icon is drawn at itemX
		// minus IconIndent, also 40.
		ti.itemX = IconIndent + IconIndent * ti.level;
		ti.iconX = ti.level * IconIndent;

		// Type
		String s = getToken();
		// Any type letter other than N or L makes a FILE item, whose url1 names another tree file
		// merged when its parent is expanded.
		ti.type = s.equals("N") ? TreeItem.NODE
				: s.equals("L") ? TreeItem.LEAF
				: TreeItem.FILE;

		ti.icon1 = Integer.parseInt(getToken());
		ti.icon2 = Integer.parseInt(getToken());
		ti.label = getToken();
		ti.itemH = fm.getHeight() - fm.getLeading();
		ti.itemW = fm.stringWidth(ti.label);
		if (FrameCount>0) {	// At least the URL to display
			// Aliases are replaced before the first character is taken as the kind: W (any case)
			// means an absolute web URL, anything else a URL relative to the document base. A
			// field of one character or less leaves url1 empty.
			s = delAliases(getToken());
			if (s.length()>1) {
				ti.url1 = s.substring(1);
				if (s.substring(0, 1).equalsIgnoreCase("W"))	// Local or Web?
				 	ti.url1Type = TreeItem.WWW;
				else
				 	ti.url1Type = TreeItem.LCL;
			}
			ti.target1 = delAliases(getToken());
		}
	
		if (FrameCount>1) {
			ti.url2 = delAliases(getToken());
			ti.target2 = delAliases(getToken());
		}
	
		if (FrameCount>2) {
			ti.url3 = delAliases(getToken());
			ti.target3 = delAliases(getToken());
		}

		return ti;
	}

	//================================================================================
	// Extract Next Token from Line
	//================================================================================
	public String getToken() {
		// return next token, eventually empty
		String s = "";
		while (zst.hasMoreTokens() && (s=zst.nextToken("\" "))!=null && s.equals(" "));
		if (s.equals("\"")) {
			// Passing a new delimiter set makes the tokenizer keep spaces inside the quoted field;
			// the set stays in effect until the next call to the skipping loop restores space and
			// quote.
			s = zst.nextToken("\"");
			if (s.equals("\"")) return "";
			// Uses the quote-only delimiters just set, so this consumes the closing quote.
			zst.nextToken();	// remove final " 
		}
		return s;
	}

	//================================================================================
	// Start Applet, start Thread
	//================================================================================
	public void start() {
		// stop clears thr, so a later start creates a fresh thread.
		if (thr == null) {
			thr = new Thread(this);
			thr.start();
		}
		// A button held when the applet stopped must not keep scrolling after it starts again.
		mUp = mDown = false;
	}

	//================================================================================
	// Listen Thread -> Scroller
	//================================================================================
	public void run() {
		while(true) {
			// The flags are cleared once a button is no longer shown, so scrolling stops at either
			// end.
			if (!scrollUpOn) mUp = false;
			if (!scrollDnOn) mDown = false;
			if (mUp) {
				// Steps back past hidden items to the previous visible one: with FirstItem 5 and
				// items 4 and 3 hidden, it lands on 2.
				FirstItem--;
				TreeItem ti = (TreeItem)vtree.elementAt(FirstItem);
				while (!ti.visible) {
					ti = (TreeItem)vtree.elementAt(--FirstItem);
				}
			}
			if (mDown) {
				FirstItem++;
				TreeItem ti = (TreeItem)vtree.elementAt(FirstItem);
				while (!ti.visible) {
					ti = (TreeItem)vtree.elementAt(++FirstItem);
				}
			}
			repaint();
			// Queued file merges run on this thread, one pass per pause.
			moreFiles();
			try {Thread.sleep(thrPause);}
			catch (InterruptedException e) { }
		}
	}

	//================================================================================
	// Stop Thread
	//================================================================================
	public synchronized void stop() {
		// Clearing thr lets start create a new thread.
		if (thr != null) {
			thr.stop();
			thr = null;
		}
	}

	//================================================================================
	// Show a URL in a Target Frame
	//================================================================================
	private void showFrame(String url, String target) {
		// Nothing is shown for an empty URL or target, and a malformed URL is ignored.
		if (url.equals("") || target.equals(""))
			return;
		try {
			URL u = new URL(getDocumentBase(), url);
			getAppletContext().showDocument(u, target);
		}
		catch (MalformedURLException e) { }
	}

	//================================================================================
	// Show leaf
	//================================================================================
	private void showLeaf(TreeItem ti) {
		// Frames three and two are loaded before frame one; url1 is absolute for WWW items and
		// relative to the document base otherwise.
		try {
			if (FrameCount>=3)
				showFrame(ti.url3, ti.target3);
			if (FrameCount>=2)
				showFrame(ti.url2, ti.target2);
			// With FrameCount 0 items carry no URLs at all.
			if (FrameCount<1) return;
			URL url;
			if (ti.url1Type==TreeItem.WWW)
				url = new URL(ti.url1);
			else
				url = new URL(getDocumentBase(), ti.url1);
			getAppletContext().showDocument(url, ti.target1);
		}
		catch (MalformedURLException e) { }
	}

	//================================================================================
	// Get Aliases
	//================================================================================
	private void getAliases() {
		// Parameters ALIAS0, ALIAS1, ... until one is missing
		int nb = 0;
		String s;
		// Reading stops at the first missing number, so with only ALIAS0 and ALIAS2 set, ALIAS2 is
		// never read.
		while((s=getParameter("ALIAS" + nb))!=null) {
			vAliases.addElement(s);
			nb++;
		}
	}

	//================================================================================
	// Replace Alias inside a string by its value
	//================================================================================
	private String delAlias(String sIn, String alias, String value) {
		// from sIn, remove alias found and replace with value (ie removes it)
		String left, right;
		int i;
		// Example: sIn "$H/a.html", alias "$H" and value "docs" give "docs/a.html".
		i = sIn.indexOf(alias);
		// Replaces every occurrence, searching again after the value just put in.
		while (i!=-1) {
			left = sIn.substring(0, i);
			right = sIn.substring(i+alias.length());
			sIn = new StringBuffer().append(left).append(value).append(right).toString();
			// Searching resumes after the inserted value, so a value containing the alias cannot
			// loop.
			i=sIn.indexOf(alias, left.length() + value.length());
		}
		return sIn;
	}

	//================================================================================
	// Use Aliases
	//================================================================================
	private String delAliases(String sIn) {
		// from sIn, remove Alias/Names found and replace with aliases/values (ie removes it)
		String alias;
		StringTokenizer st;
		// Each entry is "name,value" split at commas, so the value ends at the next comma and an
		// entry without a comma makes nextToken throw. Later aliases also see text inserted by
		// earlier ones.
		for (int x=0; x<vAliases.size(); x++) {
			alias = (String)vAliases.elementAt(x);
			st=new StringTokenizer(alias, ",");
		
			alias = st.nextToken();
			String value = st.nextToken();
			sIn = delAlias(sIn, alias, value);
		}
		return sIn;
	}

	//================================================================================
	// Merge files
	//================================================================================
	private synchronized void moreFiles() {
		// Retract and show them as position follows the last
		int Pos, level, nb;
		StringTokenizer st;
		String sFile;
		boolean bRetract;
		// Each queued entry is "file index level retractFlag".
		while(vFiles.size()>0) {
			st = new StringTokenizer((String)vFiles.elementAt(0));
			sFile = st.nextToken();
			Pos = Integer.parseInt(st.nextToken());		// position in Vtree
			level = Integer.parseInt(st.nextToken());		// level at which the file is merged
			bRetract = Integer.parseInt(st.nextToken())==1;	// must sub-branches be re-retracted after merging
			// Items go right after the FILE item, which is then removed, so the merged lines take
			// its place.
			nb = readFile(sFile, Pos+1, level);
			vtree.removeElementAt(Pos);			// removes the node pointing to the file
			vFiles.removeElementAt(0);
			// Net growth: nb inserted minus the one removed; e.g. 3 lines read make a later queued
			// index 9 become 11. Other entries for the removed file item are dropped.
			for (int k = vFiles.size() - 1; k >= 0; k--) {
				st = new StringTokenizer((String)vFiles.elementAt(k));
				String s = st.nextToken();
				int n = Integer.parseInt(st.nextToken());
				// An entry pointing at the same index names the FILE item just removed, queued
				// twice.
				if (n == Pos)
					vFiles.removeElementAt(k);
				else if (n > Pos)
					vFiles.setElementAt(s + " " + (n + nb - 1) + " " + st.nextToken() + " " + st.nextToken(), k);
			}
			// Retracting and re-expanding the parent hides the deeper merged items, shows its
			// direct children, and queues any FILE children among them.
			if (bRetract) {
				// The parent is the nearest item above whose level is below the file's.
				int nParent = Pos-1;
				while (((TreeItem)vtree.elementAt(nParent)).level >= level) nParent--;
				TreeItem ti = (TreeItem)vtree.elementAt(nParent);
				retractNode(ti, nParent);
				expandNode(ti, nParent, false, true);
			}
		}
	}

	//================================================================================
	// Expand a Node
	//================================================================================
	public synchronized void expandNode(String sItem, String sExpand) {
		// Retract All
		TreeItem ti=null;
		// Retracting everything first leaves only the path to the match open.
		retractAllNodes();

		// Get highest parent then expand
		String sMatch = sItem.toUpperCase();
		int nb = -1;
		// Picks the first item whose label contains sItem, ignoring case; nothing happens when
		// none matches.
		for (int i = 0; i<vtree.size(); i++) {
			ti = (TreeItem)vtree.elementAt(i);
			if (ti.label.toUpperCase().indexOf(sMatch)!=-1) {
				nb = i;
				break;
			}
		}	

		if (nb==-1) return;
		expandNode(ti, nb, AutoRetract, true);

		int nLevel = ti.level;
		// Walking upward, each NODE with a level lower than any seen so far is an ancestor: for a
		// match at level 3 on index 10, a level-2 node at 7 and a level-1 node at 4 are expanded,
		// but a level-2 node at 2 is not.
		for (int i = nb - 1; i >= 0; i-- ) {
			TreeItem tiTemp = (TreeItem)vtree.elementAt(i);

			if ((tiTemp.level < nLevel) && (tiTemp.type == TreeItem.NODE)) {
				nLevel = tiTemp.level;
				expandNode(tiTemp, i, false, true);
			}
		}

		// Position on Top of Tree
		if (sExpand.equalsIgnoreCase("M"))
			FirstItem = nb;
	}

	//================================================================================
	// Getting the y-position for a line
	//================================================================================
	private int getItemY(int nb) {
		// Returns the text baseline: one row plus one row per visible item from FirstItem up to
		// nb. With VSpacing 16, FirstItem 0 and items 0 and 2 visible but 1 hidden, nb 3 gives 48;
		// any nb not above FirstItem gives 16.
		if (nb < 0) return 0;
		int nItemCnt = 0;
	
		for (int i = FirstItem; i < nb; i++ ) {
			TreeItem tiTemp = (TreeItem)vtree.elementAt(i);
			if (tiTemp.visible) {
				nItemCnt++;
			}
		}
		return VSpacing+nItemCnt*VSpacing;
	}

	//================================================================================
	// Function to retract this node
	//================================================================================
	private void retractNode(TreeItem ti, int nNr) {
		// Hides every item after the node with a greater level, up to the next item of the same or
		// a lower level; nested nodes are also closed, while the node keeps its own visibility.
		ti.open = false;
		int nLevel = ti.level;
		boolean bLoop = true;

		for (int i = nNr + 1; (i < vtree.size()) && (bLoop); i++) {
			TreeItem tiTemp = (TreeItem)vtree.elementAt(i);
			if (tiTemp.level > nLevel) {
				tiTemp.state(false);
			}
			else bLoop = false;
		}
	}

	//================================================================================
	// Retract all nodes
	//================================================================================
	public synchronized void retractAllNodes() {
		// Retract all nodes to level 0
		for (int i = 0; i < vtree.size(); i++ ) {
			// Level-0 items are shown and their branches hidden.
			TreeItem tiTemp = (TreeItem)vtree.elementAt(i);
			if (tiTemp.level == 0) {
				tiTemp.visible = true;
				retractNode(tiTemp, i );
			}
        }
        FirstItem = 0;
        repaint();
	}

	//================================================================================
	// Show branch of requested node
	//================================================================================
	private void expandNode(TreeItem ti, int nNr, boolean bOthersRetracted, boolean bMergeFile) {
		// Show all items below this node between this line and the next Line of this level
		ti.state(true);

		int nLevel = ti.level;
		boolean bLoop = true;

		for (int i = nNr + 1; (i < vtree.size()) && (bLoop); i++) {
			TreeItem tiTemp = (TreeItem)vtree.elementAt(i);
			// The scan stops at the next item of the same level.
			if (tiTemp.level == nLevel) {
				bLoop = false;
			}
			else if ((tiTemp.level == nLevel + 1)) {
				// A FILE child is queued for moreFiles, for example "sub.txt 12 2 1"; the flag
				// tells moreFiles whether to retract and re-expand the parent after the merge.
				tiTemp.visible = true;
				if (tiTemp.type == TreeItem.FILE)
					vFiles.addElement(new StringBuffer()
					.append(tiTemp.url1).append(" ")
					.append(i).append(" ")
					.append(nLevel+1).append(" ")
					.append(bMergeFile ? 1 : 0).toString());
			}
		}

		// Retract all other nodes of the same level
		if (bOthersRetracted) {
			// Retracts every other item of the same level anywhere in the tree, not only the
			// siblings under the same parent.
			for (int j = 0; j < vtree.size(); j++) {
				TreeItem tiTemp = (TreeItem)vtree.elementAt(j);
				if (tiTemp.level == nLevel) {
					if (j!=nNr)
						retractNode(tiTemp, j);
				}
			}
		}
	}

	//================================================================================
	// Expand all nodes
	//================================================================================
	public synchronized void expandAllNodes() {
		// Every item is expanded with the merge flag 0, so FILE items met are queued and merged
		// without re-retracting.
		for (int i = 0; i < vtree.size(); i++) {
			TreeItem tiTemp = (TreeItem)vtree.elementAt(i);
			expandNode(tiTemp, i, false, false);
		}
		repaint();
	}

	//================================================================================
	// Expand all nodes with special icon
	//================================================================================
	public synchronized void expandAllNodesI(int Icon) {
		// First pass: only items whose icon1 matches are shown.
		for (int i = 0; i < vtree.size(); i++) {
			TreeItem tiTemp = (TreeItem)vtree.elementAt(i);
			tiTemp.visible = (tiTemp.icon1 == Icon);
		}

		// Backward pass: lvl holds the level of the nearest later matching non-node, and a NODE
		// above it with a lower level is opened, lowering lvl. A leaf at level 3 on index 9 opens
		// a level-2 node at 6 and a level-1 node at 2, but not a level-2 node at 4.
		int lvl = 0;
		for (int i = vtree.size() - 1; i >= 0; i-- ) {
			TreeItem tiTemp = (TreeItem)vtree.elementAt(i);
			if ((tiTemp.type != TreeItem.NODE) && (tiTemp.icon1 == Icon)) {
				lvl = tiTemp.level;
			}
			if ((tiTemp.type == TreeItem.NODE) && (tiTemp.level < lvl)) {
				tiTemp.state(true);
				lvl = tiTemp.level;
			}
		}
		// -1 when nothing matched, which makes paintTree show only its fixed text.
		FirstItem = getFirstVisible();
		repaint();
	}

	//================================================================================
	// Cut image list into icons
	//================================================================================
	private void cropIcons() {
		// A strip 16 wide and 160 high with ICONCOUNT 10 gives 16×16 icons and IconIndent 20; icon
		// i starts at row i*icoH. ICONCOUNT must be positive.
		icoH = ImageList.getHeight(this) / IconCount;
		icoW = ImageList.getWidth(this);
		IconIndent = icoW + 4;
		for (int i=0; i<IconCount; i++) {
			CropImageFilter filtre = new CropImageFilter(0, i*icoH, icoW, icoH);
			Image im = createImage(new FilteredImageSource(ImageList.getSource(), filtre));
			vImageList.addElement(im);
			mt.addImage(im, 0);
		}
		try {
			// Waits for the cropped images, added under ID 0.
			mt.waitForAll();
		}
		catch (Exception e) { }
	}

	//================================================================================
	// Get last visible line of the branch
	//================================================================================
	private int getLastSub(TreeItem tiN, int i) {
		// Returns the index of the node's last visible direct child, or -1, for the end of its
		// connector line. For a level-1 node at 4 followed by levels 2 (visible), 3, 2 (visible),
		// 1, it returns 7.
		if (i >= vtree.size() - 1) return -1;
		int LastSub = -1;
		i++;
		TreeItem tiTemp = (TreeItem)vtree.elementAt(i);
		while ((tiTemp.level > tiN.level) && (i < vtree.size())) {
			if ( (tiTemp.level == tiN.level + 1) && (tiTemp.visible) ) {
				LastSub = i;
			}
			i++;
			if (i <  vtree.size() ) {
				tiTemp = (TreeItem)vtree.elementAt(i);
			}
		}
		return LastSub;
	}

	//================================================================================
	// Mouse button down
	//================================================================================
	public boolean mouseDown(Event e, int x, int y) {
		//Det if scroller is pressed
		if (scrollUpOn) {
			// The up button sits at the top-right corner, the down button at the bottom-right,
			// each one icon in size.
			Rectangle btnUp = new Rectangle(size().width - icoW, 0, icoW, icoH);
			if (btnUp.inside(x, y)) mUp = true;
		}
		if (scrollDnOn) {
			Rectangle btnDn = new Rectangle(size().width - icoW, size().height - icoH, icoW, icoH);
			if (btnDn.inside(x, y)) mDown = true;
		}
		return true;
	}

	//================================================================================
	// Mouse Button Released
	//================================================================================
	public synchronized boolean mouseUp(Event e, int x, int y) {
		// Releasing after a scroll only stops scrolling and is not taken as a click.
		if (mUp || mDown)
			mUp = mDown = false;
		else {
			int nItem = getCurItem(x, y);
			if (nItem != -1) {
				TreeItem ti = (TreeItem)vtree.elementAt(nItem);
				// A click toggles a node; a leaf, or a node that is open after the toggle, then
				// has its URLs shown, so closing a node opens no pages.
				if (ti.type == TreeItem.NODE) {
					if (ti.open)
						retractNode(ti, nItem);
					else
						expandNode(ti, nItem, AutoRetract, true);
				}
				if  ((ti.type == TreeItem.LEAF) || ((ti.type == TreeItem.NODE) && (ti.open)))
					showLeaf(ti);
			}
			repaint();
		}
		return true;
	}

	//================================================================================
	// Mouse out of window
	//================================================================================
	public boolean mouseExit(Event e, int x, int y) {
		CurItem = -1;
		repaint();
		return true;
	}

	//================================================================================
	// Mouse over an item
	//================================================================================
	public synchronized boolean mouseMove(Event e, int x, int y) {
		CurItem = getCurItem(x, y);
	
		if (CurItem != -1) {
			TreeItem ti = (TreeItem)vtree.elementAt(CurItem);
			// Nodes show their label in the status bar, other items their first URL.
			if (ti.type == TreeItem.NODE)
				showStatus(ti.label);	// => label
			else
				showStatus(ti.url1);		// => file
		}
		repaint();
		return true;
	}

	//================================================================================
	// Get current item
	//================================================================================
	private int getCurItem(int mx, int my) {
		boolean bLoop = true;
		int nReturn = -1;
		for (int nLine = FirstItem; (nLine < vtree.size()) && (bLoop); nLine++) {
			TreeItem ti = (TreeItem)vtree.elementAt(nLine);
			if (ti.visible) {
				// The hit area starts at the icon, spans one indent plus the label width, and is
				// one row high ending at the baseline.
				Rectangle rItem = new Rectangle(ti.iconX, getItemY(nLine) - VSpacing, ti.itemW + IconIndent, VSpacing);
				if (rItem.inside(mx, my)) {
					bLoop = false;
					nReturn = nLine;
				}
			}
		}
		return nReturn;
	}

	//================================================================================
	// Search for first visible item
	//================================================================================
	private int getFirstVisible() {
		boolean bLoop = true;
		int nReturn = -1;
		// Returns -1 when no item is visible.
		for (int i = 0; (i < vtree.size()) && (bLoop); i++) {
			TreeItem ti = (TreeItem)vtree.elementAt(i);

			if (ti.visible) {
				bLoop = false;
				nReturn = i;
			}
		}
		return nReturn;
	}

	//================================================================================
	// Display applet (dont erase)
	//================================================================================
	public synchronized void paint(Graphics g) {
		// Drawing goes to im2 and is copied in one step.
		if ((im2 == null) || (aplW != size().width) || (aplH != size().height)) {
			aplW = size().width;
			aplH = size().height;
			im2 = createImage(aplW, aplH);
		}
		Graphics g2 = im2.getGraphics();

		// Background
		if (bkg == null) {
			g2.setColor(clrBkg);
			g2.fillRect(0, 0, size().width, size().height);
		}
		else
			mapBkg(g2, bkg);
		paintTree(g2);
		g.drawImage(im2, 0, 0, this);
	}

	//================================================================================
	// Display applet (dont erase)
	//================================================================================
	public void update(Graphics g) {
		// Skipping the default clear avoids flicker; the buffer covers the whole area anyway.
		paint(g);
	}

	//================================================================================
	// Display Graphical Tree
	//================================================================================
	private void paintTree(Graphics g) {
		g.setFont(fnt);

		// Vide
		if (FirstItem==-1) {
			// With nothing to show, a fixed text is drawn and the scroll buttons are skipped.
			g.drawString("Vide", 10, 10);
			return;
		}
		else {
			int i, nLine;
			int itemX, itemY;
			ItemsVisible = 0;
			Image im;
			for (nLine = FirstItem; nLine < vtree.size(); nLine++ ) {
				if (nLine == CurItem)
					g.setColor(FntHilite);
				else
					g.setColor(FntColor);

				TreeItem ti = (TreeItem)vtree.elementAt(nLine) ;
				itemX = ti.itemX;
				itemY = getItemY(nLine);
				if (ti.visible) {
					// Open items use icon1 and closed ones icon2; leaves stay open, so they always
					// use icon1.
					im = (ti.open ? (Image)vImageList.elementAt(ti.icon1) : (Image)vImageList.elementAt(ti.icon2));
					// The icon's bottom edge sits on the text baseline.
					g.drawImage(im, itemX - IconIndent, itemY - im.getHeight(this),this);
					g.setFont(fnt);
					g.drawString(ti.label, itemX, itemY);
					ItemsVisible++;
					if (TreeColor!=null) {
						if (ti.level>0) {
							g.setColor(H2C(TreeColor));
							// Draws a short horizontal tick at mid-row from the icon's left edge
							// half an indent leftward.
							g.drawLine(itemX-IconIndent, itemY-VSpacing/2,
							itemX-IconIndent-IconIndent/2, itemY-VSpacing/2);
						}
					}
					// Drawing stops after the first item whose baseline is below the applet, so
					// ItemsVisible then exceeds the rows that fit.
					if (itemY > size().height) break;
				}
			}

			// For each open node, a vertical line runs at the middle of its icon column, where its
			// children's ticks end, from its row (or the top when it is scrolled off) down to
			// mid-row of its last visible direct child.
			if (TreeColor!=null) {
				g.setColor(H2C(TreeColor));
				for (i = 0; i < vtree.size(); i++) {
					TreeItem ti = (TreeItem)vtree.elementAt(i);
					itemX = ti.itemX;
					itemY = (i<FirstItem ? 0 : getItemY(i));

					if ((ti.type == TreeItem.NODE) && (ti.open)) {
						int LastSub = getLastSub(ti, i);
						// Skipped when the node has no visible child or the last one is above the
						// top.
						if (LastSub >= FirstItem) {
							itemY = getItemY(LastSub) - VSpacing/2;
							g.drawLine(itemX - IconIndent + IconIndent/2, itemY,
							 itemX-IconIndent + IconIndent/2, (i<FirstItem?0:getItemY(i)));
						}
					}
				}
			}
		}
		drawScrollBtns(g);
	}

	//================================================================================
	// Map Background Image
	//================================================================================
	private void mapBkg(Graphics g, Image im) {
		int iW = im.getWidth(this);
		int iH = im.getHeight(this);
		int x,y;

		// Tile counts are rounded up: width 250 with a 100-wide tile gives 2, then 3 since 200 is
		// less than 250.
		int nCol= size().width / iW;
		int nLines= size().height / iH;

		if (nCol*iW < size().width) nCol++;
		if (nLines*iH < size().height) nLines++;

		for (x=0; x < nCol; x++) {
			for (y=0; y < nLines; y++)
				g.drawImage(im, x * im.getWidth(this),
					y * im.getHeight(this), this);
		}
	}

	//================================================================================
	// Scroll Buttons
	//================================================================================
	private void drawScrollBtns( Graphics g) {
		scrollDnOn = false;
		scrollUpOn = false;
		// Up is shown once the top has moved past the first visible item.
		if (FirstItem > getFirstVisible())
			scrollUpOn = true;
		// Height 160 with VSpacing 16 fits 10 rows; down is shown when more items were drawn from
		// FirstItem.
		int ItemsDrawn = size().height/VSpacing;
		if (ItemsVisible > ItemsDrawn)
			scrollDnOn = true;
		if (scrollUpOn)
			g.drawImage((Image)vImageList.elementAt(scrollUp), size().width - icoW, 0,this);
		if (scrollDnOn)
			g.drawImage((Image)vImageList.elementAt(scrollDn), size().width - icoW, size().height - icoH,this);
	}

	//================================================================================
	// Convert Hexadecimal to Color
	//================================================================================
	private Color H2C(String cC){
		// Drops the first character and reads the rest as hex RGB, so the value must look like
		// "#RRGGBB".
		return new Color(Integer.parseInt(cC.substring(1), 16));
	}

	//================================================================================
	// About 
	//================================================================================
	public final String getAppletInfo() {
		return "KawaTree © 1999 J. Doe";
	}

}
