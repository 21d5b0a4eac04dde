//================================================================================
// Applet host: a plain stand-in for the browser, which no registry serves here.
// It reads the first <applet> tag of a page and its <param> tags, shows the applet
// in a window of the tag's size above a status line, and runs init and start;
// closing the window runs stop and destroy. showDocument has no frames to load a
// page into, so it prints the target and the URL on standard output.
//================================================================================
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class AppletHost extends Frame implements AppletStub, AppletContext {
	URL page;
	Applet applet;
	Label status = new Label();
	String code;
	int width, height;
	boolean inApplet;
	Hashtable params = new Hashtable();	// param names upper-cased, as browsers matched them without case

	public static void main(String[] args) throws Exception {
		final AppletHost host = open(args[0]);
		host.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				host.close();
				System.exit(0);
			}
		});
	}

	//================================================================================
	// Read the page, make its applet, show it, then init and start
	//================================================================================
	static AppletHost open(String page) throws Exception {
		AppletHost host = new AppletHost(page.indexOf("://") > 0 ? new URL(page) : new File(page).toURI().toURL());
		host.applet = (Applet)Class.forName(host.code.replaceAll("\\.class$", "")).getDeclaredConstructor().newInstance();
		host.applet.setStub(host);
		host.applet.setPreferredSize(new Dimension(host.width, host.height));
		host.add("Center", host.applet);
		host.add("South", host.status);
		host.pack();
		host.applet.init();
		host.setVisible(true);
		host.applet.start();
		return host;
	}

	// Leaving the page: stop and destroy the applet, then close its window.
	void close() {
		applet.stop();
		applet.destroy();
		dispose();
	}

	AppletHost(URL page) throws Exception {
		super(page.toString());
		this.page = page;
		InputStream in = page.openStream();
		new ParserDelegator().parse(new InputStreamReader(in), new HTMLEditorKit.ParserCallback() {
			public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				if (t == HTML.Tag.APPLET && code == null) {
					code = (String)a.getAttribute(HTML.Attribute.CODE);
					width = Integer.parseInt((String)a.getAttribute(HTML.Attribute.WIDTH));
					height = Integer.parseInt((String)a.getAttribute(HTML.Attribute.HEIGHT));
					inApplet = true;
				}
			}
			public void handleEndTag(HTML.Tag t, int pos) {
				if (t == HTML.Tag.APPLET)
					inApplet = false;
			}
			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				if (t == HTML.Tag.PARAM && inApplet)
					params.put(((String)a.getAttribute(HTML.Attribute.NAME)).toUpperCase(), a.getAttribute(HTML.Attribute.VALUE));
			}
		}, true);
		in.close();
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return page; }
	/**
	 * Gives the page itself, where a browser gives the directory holding the applet's code.
	 */
	public URL getCodeBase() { return page; }
	public String getParameter(String name) { return (String)params.get(name.toUpperCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public void showStatus(String s) { status.setText(s); }
	public void showDocument(URL url, String target) { System.out.println(target + " " + url); }
	/**
	 * Ignored here; a browser replaces the page with this URL.
	 */
	public void showDocument(URL url) { }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration getApplets() { return null; }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator getStreamKeys() { return null; }
}
