/*
 * tests the ScrollingImages applet by hosting it as a browser would, through one proxy that acts
 * as both its stub and its context and answers from a parameter map, then reading its fields, the
 * pixels a Robot captures and the status texts and documents it hands the host. create builds and
 * initialises an applet, show also puts it on screen, starts it and waits until the whole strip is
 * measured, and replace swaps in a new applet in the same frame. drawn, waitFor and pixel poll for
 * up to five seconds, since image loading, painting and scrolling run on other threads.
 */
package com.ibm.hci.navigation.applet;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//
// the applet as a browser holds it: shown in a Frame, with a host that
// hands it its parameters, a code base (a temporary folder with small
// images) and a document base below it, and records what it passes to
// showStatus and showDocument.  Needs a display (Xvfb).
//
public class ScrollingImagesTest
{
    /**
     * serves as the code base and holds a.png and b.png; each test gets a fresh one.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * 24-bit RGB values, matching pixel(), which masks off alpha.
     */
    final static int GREEN = 0x00a000, BLUE = 0x0000c0, GREY = 0xc0c0c0, BLACK = 0, RED = 0xff0000;
    // a.png is 40x90, b.png 80x60, slot 3 has no src and gone.png fails: the
    // image area is 90 high, so blank slots reserve 68 and the strip is 264 wide.
    final static String[] STRIP = { "images", "4", "src1", "a.png", "caption1", "A", "href1", "a.html",
	"src2", "b.png", "href2", "b.html", "src4", "gone.png", "href4", "nosuch:x" };
    ScrollingImages applet;
    Frame frame;
    Robot robot;
    URL docbase;
    /**
     * Vectors are synchronized, so the applet's threads can append through the host while the test
     * reads.
     */
    Vector<String> status = new Vector<String>();
    Vector<URL> shown = new Vector<URL>();

    @Before public void images() throws Exception
    {
	robot = new Robot();
	image("a.png", 40, 90, GREEN);
	image("b.png", 80, 60, BLUE);
    }

    //
    // the applet with the parameters of STRIP, overridden by parms
    //
    void create(String... parms) throws Exception
    {
	// the document base sits one folder below the code base, so a relative href like b.html
	// resolves to doc/b.html.
	URL codebase = folder.getRoot().toURI().toURL();
	docbase = new URL(codebase, "doc/page.html");
	Map<String, String> map = new HashMap<String, String>();
	for(int i = 0; i < STRIP.length; i += 2)  map.put(STRIP[i], STRIP[i+1]);
	// a later pair overrides STRIP, and a null value makes getParameter answer null, as for a
	// parameter never given.
	for(int i = 0; i < parms.length; i += 2)  map.put(parms[i], parms[i+1]);
	// one proxy answers for both interfaces; getAppletContext returns the proxy itself, so
	// showStatus and showDocument reach the two lists, and every other call answers null.
	Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
	    new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
		switch(method.getName())
		    {
		    case "getParameter":	return map.get(args[0]);
		    case "getCodeBase":		return codebase;
		    case "getDocumentBase":	return docbase;
		    case "getAppletContext":	return proxy;
		    case "isActive":		return true;
		    // Toolkit images load in the background, which is why the tests wait for widths and
		    // pixels.
		    case "getImage":		return Toolkit.getDefaultToolkit().createImage((URL)args[0]);
		    case "showStatus":		status.add((String)args[0]); return null;
		    case "showDocument":	shown.add((URL)args[0]); return null;
		    default:			return null;
		    }
	    });
	applet = new ScrollingImages();
	applet.setStub((AppletStub)host);
	applet.setBounds(0, 0, 300, 100);
	applet.init();
    }

    //
    // show the applet with the whole strip loaded, and start it
    //
    void show(String... parms) throws Exception
    {
	create(parms);
	frame = new Frame();
	frame.setUndecorated(true);
	frame.setLayout(null);
	frame.add(applet);
	frame.setBounds(0, 0, 300, 100);
	frame.setVisible(true);
	applet.start();
	// a drag's notify is lost unless the buffer thread already waits for it
	waitFor(() -> applet.cxtotal == 264 && applet.scrollbuffer.getState() == Thread.State.WAITING);
    }

    //
    // put a new applet with these parameters in the shown one's place
    //
    void replace(String... parms) throws Exception
    {
	create(parms);
	// the frame holds only the applet, so index 0 is the old one.
	frame.remove(0);
	frame.add(applet);
    }

    @After public void close()
    {
	// only tests that called show have a frame; stopping first ends the applet's scrolling before
	// its window goes.
	if(frame != null)  { applet.stop(); frame.dispose(); }
    }

    void image(String name, int w, int h, int rgb) throws Exception
    {
	BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	// one colour throughout, so any pixel of an image identifies it.
	for(int x = 0; x < w; ++x)  for(int y = 0; y < h; ++y)  im.setRGB(x, y, rgb);
	ImageIO.write(im, "png", new File(folder.getRoot(), name));
    }

    //
    // wait until every image has loaded or failed and the host has shown the
    // whole strip at offset 0.  repaint outside the applet's lock: the host
    // clears the area, then its paint waits for that lock.
    //
    void drawn() throws Exception
    {
	for(long end = System.currentTimeMillis() + 5000; ; )
	    {
	    applet.repaint();
	    robot.waitForIdle();
	    // AND of every loaded image's flags with ALLBITS stays nonzero only when all have ALLBITS;
	    // blank and failed slots are null and skipped.
	    int loaded = ImageObserver.ALLBITS;
	    for(Image im : applet.images)  if(im != null)  loaded &= applet.checkImage(im, null);
	    // green at x 2 and blue at x 60 show offset 0, a at the left and b after it.
	    if(loaded != 0 && !applet.wholepaint && pixel(2, 94) == GREEN && pixel(60, 94) == BLUE)  return;
	    assertTrue("timed out", System.currentTimeMillis() < end);
	    }
    }

    int pixel(int x, int y)
    {
	// flushes pending drawing so the capture sees it; -1 while the applet is not on screen matches
	// no colour, so callers keep polling.
	Toolkit.getDefaultToolkit().sync();
	try
	    {
	    Rectangle r = new Rectangle(applet.getLocationOnScreen(), applet.getSize());
	    return robot.createScreenCapture(r).getRGB(x, y) & 0xffffff;
	    }
	catch(Exception ex) { return -1; }
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException
    {
	for(long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20))
	    {
	    // checked holding the applet's monitor, so an update the applet makes under that monitor
	    // is seen whole.
	    synchronized(applet) { if(condition.getAsBoolean())  return; }
	    assertTrue("timed out", System.currentTimeMillis() < end);
	    }
    }

    void mouse(int id, int x, int y)
    {
	// dispatched straight into the applet without moving the real pointer; only a move carries no
	// button held.
	applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(),
	    id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test public void initReadsParametersAndDefaults() throws Exception
    {
	create();
	// absent parameters give interval 250, stepsize 4 and sprockets 1.
	assertEquals(250, applet.interval);
	assertEquals(4, applet.stepsize);
	assertEquals(1, applet.sprockets);
	assertEquals(4, applet.cimages);
	assertEquals("A", applet.captions[0]);
	assertNull(applet.captions[1]);
	// relative hrefs resolve against the document base, not the code base.
	assertEquals(new URL(docbase, "b.html"), applet.hrefs[1]);
	assertNull("a missing src leaves a blank slot", applet.images[2]);
	assertEquals(68, applet.widths[2]);
	assertNull("a malformed href leaves no link", applet.hrefs[3]);

	// a negative stepsize is kept, while sprockets 7 reads as 1 and 0 as 0.
	create("interval", "40", "stepsize", "-3", "sprockets", "7");
	assertEquals(40, applet.interval);
	assertEquals(-3, applet.stepsize);
	assertEquals(1, applet.sprockets);
	create("sprockets", "0");
	assertEquals(0, applet.sprockets);
    }

    @Test public void describesItself() throws Exception
    {
	create();
	assertTrue(applet.getAppletInfo().startsWith("ScrollingImages\n"));
	String[] names = { "interval", "stepsize", "images", "sprockets", "srcN", "captionN", "hrefN" };
	String[][] info = applet.getParameterInfo();
	// only the first seven rows and their order are checked.
	for(int i = 0; i < names.length; ++i)  assertEquals(names[i], info[i][0]);
    }

    @Test(timeout = 30000) public void scrollsByItselfUntilStopped() throws Exception
    {
	show("interval", "20", "stepsize", "5");
	waitFor(() -> applet.offset != 0);
	// 264 is no multiple of 5: any other step or direction leaves a remainder
	waitFor(() -> Math.floorMod(applet.offset, 264) % 5 == 0);
	// stopped under the lock so no tick moves offset between stop and the read.
	synchronized(applet) { applet.stop(); }
	int stopped = applet.offset;
	// 100 ms is five intervals of 20.
	Thread.sleep(100);
	assertEquals(stopped, applet.offset);
	applet.start();
	waitFor(() -> applet.offset != stopped);

	// a strip with no images has nothing to wrap, and its sprockets still scroll
	applet.stop();
	replace("interval", "20", "images", null);
	applet.start();
	waitFor(() -> applet.offset != 0);
    }

    @Test public void paintsTheStrip() throws Exception
    {
	// stepsize 0 holds the strip still so pixels can be compared.
	show("stepsize", "0");
	drawn();
	assertEquals("black edge", BLACK, pixel(10, 0));
	assertEquals("sprocket hole", 0xffffff, pixel(1, 1));
	assertEquals("between holes", BLACK, pixel(5, 98));
	assertEquals("image separator", BLACK, pixel(42, 50));
	assertEquals("image bottom-aligned", BLUE, pixel(60, 94));
	assertEquals("grey above a short image", GREY, pixel(60, 20));
	assertEquals("blank slot", GREY, pixel(160, 50));
	// a scroll moves what is drawn and repaints only the exposed strip
	Graphics gc = applet.getGraphics();
	// a dot drawn straight on screen: it moves with scroll(-20) to 130 and comes back with
	// scroll(20), so the applet copied the pixels rather than repainting them.
	gc.setColor(Color.magenta);
	gc.fillRect(150, 50, 1, 1);
	applet.scroll(-20);
	// at offset -20, x 299 shows strip position 319, wrapped by 264 to 55, inside b.
	waitFor(() -> pixel(299, 94) == BLUE);
	assertEquals(0xff00ff, pixel(130, 50));
	assertEquals(GREY, pixel(150, 50));
	applet.scroll(20);
	waitFor(() -> pixel(2, 94) == GREEN);
	assertEquals(0xff00ff, pixel(150, 50));

	replace("sprockets", "0");
	drawn();
	assertEquals("no sprockets", GREY, pixel(2, 1));

	replace("images", null);
	// called directly, since an empty strip has no images for drawn() to wait on.
	applet.paint(applet.getGraphics());
	assertEquals("sprockets of an empty strip", 0xffffff, pixel(1, 1));
    }

    @Test public void imageWidthsReplaceTheReservedWidth() throws Exception
    {
	create();
	// each loaded image's width replaces the reserved one; a failed load leaves its slot null.
	waitFor(() -> applet.widths[0] == 40 && applet.widths[1] == 80 && applet.images[3] == null);
	assertEquals("a failed image keeps the reserved width", 68, applet.widths[3]);
	// widths and cxtotal are filled in as images load, without the applet being shown.
	assertEquals(264, applet.cxtotal);
    }

    @Test public void hoverFramesAndCaptionsTheImage() throws Exception
    {
	show("stepsize", "0");
	drawn();
	mouse(MouseEvent.MOUSE_ENTERED, 10, 50);
	// the status shows the caption, else the link, else an empty string, and a red frame marks the
	// hovered image.
	assertEquals("A", status.lastElement());
	assertEquals(RED, pixel(0, 50));
	mouse(MouseEvent.MOUSE_MOVED, 60, 50);
	assertEquals("the link without a caption", new URL(docbase, "b.html").toString(), status.lastElement());
	assertEquals(BLACK, pixel(0, 50));
	assertEquals(RED, pixel(42, 50));
	mouse(MouseEvent.MOUSE_MOVED, 160, 50);
	assertEquals("", status.lastElement());
	mouse(MouseEvent.MOUSE_MOVED, 60, 50);
	mouse(MouseEvent.MOUSE_EXITED, 60, 150);
	assertEquals("", status.lastElement());
	assertEquals(BLACK, pixel(42, 50));

	mouse(MouseEvent.MOUSE_ENTERED, 10, 50);
	// a press clears both, as the slot may now start a drag.
	mouse(MouseEvent.MOUSE_PRESSED, 10, 50);
	assertEquals("", status.lastElement());
	assertEquals(BLACK, pixel(0, 50));

	// the frame and caption follow the strip under a still mouse
	mouse(MouseEvent.MOUSE_RELEASED, 10, 50);
	// the mouse at x 10 now points at strip position 50, inside b.
	applet.scroll(-40);
	assertEquals(new URL(docbase, "b.html").toString(), status.lastElement());
	assertEquals(RED, pixel(2, 50));
    }

    @Test public void clickOpensTheLink() throws Exception
    {
	show("stepsize", "0");
	mouse(MouseEvent.MOUSE_ENTERED, 60, 50);
	mouse(MouseEvent.MOUSE_PRESSED, 60, 50);
	// a release 1 pel from the press still counts as a click.
	mouse(MouseEvent.MOUSE_RELEASED, 61, 50);
	assertEquals(List.of(new URL(docbase, "b.html")), shown);
	// a slot without a link, and a strip without images, open nothing
	mouse(MouseEvent.MOUSE_PRESSED, 160, 50);
	mouse(MouseEvent.MOUSE_RELEASED, 160, 50);
	replace("images", null);
	mouse(MouseEvent.MOUSE_ENTERED, 60, 50);
	mouse(MouseEvent.MOUSE_PRESSED, 60, 50);
	mouse(MouseEvent.MOUSE_RELEASED, 60, 50);
	assertEquals(List.of(new URL(docbase, "b.html")), shown);
    }

    @Test public void dragMovesTheStripAndFlingsIt() throws Exception
    {
	show("stepsize", "0");
	mouse(MouseEvent.MOUSE_ENTERED, 100, 50);
	mouse(MouseEvent.MOUSE_PRESSED, 100, 50);
	int pressed = applet.offset;
	mouse(MouseEvent.MOUSE_DRAGGED, 102, 50);
	// the drag begins only once the pointer moves more than 2 pels from the press.
	assertFalse("2 pels is no drag", applet.mousedrag);
	mouse(MouseEvent.MOUSE_DRAGGED, 130, 50);
	waitFor(() -> Math.floorMod(applet.offset - pressed, 264) == 28);
	// let go within the tick that holds the dragged speed
	waitFor(() -> { if(applet.stepsize == 28)  mouse(MouseEvent.MOUSE_RELEASED, 130, 50); return !applet.mousedown; });
	// the fling runs faster than the configured 250 ms and 4 pels, and the strip keeps moving
	// after release.
	assertTrue(applet.interval < 250 && applet.stepsize > 2);
	int released = applet.offset;
	waitFor(() -> applet.offset != released);
	assertTrue(shown.isEmpty());
    }

    @Test public void scrollWrapsOffsetAndKeepsSprocketPhase() throws Exception
    {
	show("stepsize", "0");
	for(int pixels : new int[] { 5, -300 })
	    {
	    // phase ties the sprocket offset to the strip offset; after a scroll the two must still
	    // differ by the same amount plus pixels, modulo the 15-pel sprocket pitch.
	    int phase = applet.offset - applet.dentoff;
	    applet.scroll(pixels);
	    // offset always lies in (-264, 0] and dentoff in (-15, 0], whichever way the scroll wraps.
	    assertTrue(applet.offset <= 0 && applet.offset > -264);
	    assertTrue(applet.dentoff <= 0 && applet.dentoff > -15);
	    assertEquals(0, Math.floorMod(applet.offset - applet.dentoff - phase - pixels, 15));
	    }
    }

    @Test public void decelerateEasesToTheConfiguredSpeedAndInterval() throws Exception
    {
	applet = new ScrollingImages();
	applet.ostepsize = 4; applet.ointerval = 250;
	applet.stepsize = -12; applet.interval = 50;
	for(int i = 0; i < 200; ++i)
	    {
	    // speed in hundredths of a pel: stepsize -12 with minor 0 is -1200, to ease toward -400.
	    int speed = 100*applet.stepsize + applet.stepsizeminor, interval = applet.interval;
	    applet.decelerate();
	    int nspeed = 100*applet.stepsize + applet.stepsizeminor;
	    // each call changes speed or interval, never both.
	    assertTrue("one at a time", nspeed == speed || applet.interval == interval);
	    assertTrue("toward the target, keeping the direction", nspeed >= speed && nspeed <= -400);
	    assertTrue(applet.interval >= interval && applet.interval <= 250);
	    }
	assertEquals(-4, applet.stepsize);
	assertEquals(0, applet.stepsizeminor);
	assertEquals(250, applet.interval);
    }
}
