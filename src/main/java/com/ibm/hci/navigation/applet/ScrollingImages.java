package com.ibm.hci.navigation.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

//
// a scrolling image bar.
//
public class ScrollingImages extends Applet implements Runnable
{
    // configuration
    int interval;		// time delay between frames, in ms
    int ointerval;		// overridden target interval
    int stepsize;		// pels scroll amount
    int ostepsize;		// overridden target stepsize
    int stepsizeminor;		// fractional component of displacement
    int cimages;		// number of images in the strip
    Image[] images;		// images to display
    String[] captions;		// caption text for each image
    URL[] hrefs;		// target links on each image
    int offset;			// current displacement offset
    int[] widths;		// width of each image
    int cxtotal;		// total achievable shift in pels
    int emptywidth;		// default width if no image is available
    boolean wholepaint = false;	// TRUE if entire area needs to be redrawn
    boolean clearback = false;	// TRUE if background should be drawn
    int cx, cy;			// size of the canvas (from Applet.size())
    boolean mouseover = false;	// TRUE if mouse is inside the applet.
    boolean mousedown = false;	// TRUE if mouse is down inside the applet
    boolean mousedrag = false;  // TRUE if mouse has moved with the button down
    int mousex, mousey;		// location of the mouse cursor
    int downx, downy;		// position of the last mouse click
    boolean hion = false;	// TRUE if the highlight is the screen, i.e.
				// should be undone on next update.
    int hiimage = -1;		// the index of the currently "hot" image
				// if the mouse is inside the applet, or
				// the one (if any) which should be hot
				// on next update.
    int hix;			// the X coord of the highlight in pels
    int hicx;			// highlight extent in pels
    Thread scrollticker;	// scroll clock thread (scrolls at fixed rate)
    Thread scrollbuffer;	// scroll buffer clock thread (uses buffers
				//   the scroll movement to give a smooth drift)
    int scrollby;		// amount that the scroller should scroll by
    int tscrollby;		// total so far for this mouse drag
    int sprockets = 1;		// whether decorative header/footer is drawn
    int dentoff;		// location of sprocket holes
    final static int DENTCX = 15;	// size of sprocket holes
    final static int DENTAL = 3;	// alignment of sprocket holes
    final static int DRAGDISTANCE = 4;	// squared distance the mouse has to
					//   move with the button down, in pels,
					//   before we consider it a drag
    public static String copyright()
    {
    	return "\n\nLicensed Materials - Property of Example Corp\n\n"
     	      +"(c) Copyright Example Corp. 1998 (1997). All Rights Reserved.\n"
	      +"US Government Users Restricted Rights - Use, duplication or\n"
	      +"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    public String getAppletInfo()
    {
	return  "ScrollingImages\n"
		+"A scrolling image bar\n\n"
		+"Jane Doe,\n"
		+"Example Corp HCI Strategy & Design\n\n\n"
		+copyright();
    }
    public String[][] getParameterInfo() {
	String pinfo[][] =
	{
	    {"interval", "int", "time delay between frames, in ms"},
	    {"stepsize", "int", "pels scroll amount (-ve for R-to-L scroll)"},
	    {"images",   "int", "number of images to include in the strip"},
	    {"sprockets", "int","sprockets style, 0=none, 1=film sprockets"},
	    {"srcN",     "url", "image resource to supply N'th image"},
	    {"captionN", "string", "caption text for the N'th image"},
	    {"hrefN",    "url", "hot-link which the N'th image will trigger"}
	};
	return pinfo;
    }

    //
    // initialize the scroller.  synchronized, since imageUpdate may report
    // an image's width before its reserved width is recorded here.
    //
    public synchronized void init()
    {
	int i;

	cy = size().height; cx = size().width; 
	// given the specified height, work out how wide an area we need
	// to reserve in order to maintain constant aspect ratio for
	// images for which the width is unknown.
	emptywidth = ( 3*(cy-10) + 3 ) / 4;

	// initialize parameters
	String parm = getParameter("interval");
	// A non-numeric parameter makes Integer.valueOf throw NumberFormatException out of init.
	ointerval = interval = parm == null ? 250 :
			       Integer.valueOf(parm).intValue();
	parm = getParameter("stepsize");
	ostepsize = stepsize = parm == null ?   4 :
			       Integer.valueOf(parm).intValue();
	parm = getParameter("images");
	cimages = parm == null ?   0 :
			       Integer.valueOf(parm).intValue();
	parm = getParameter("sprockets");
	sprockets = parm == null ?   1 :
			       Integer.valueOf(parm).intValue();
	// Any nonzero value becomes 1, since other code tests sprockets == 1.
	if(sprockets != 0)  sprockets = 1;

	// load images
	cxtotal = 0;
	images = new Image[cimages];
	widths = new int[cimages];
	captions = new String[cimages];
	hrefs = new URL[cimages];
	for(i = 0; i < cimages; ++i)
	{
	    parm = getParameter("src" + (i+1));
	    images[i] = parm == null ? null : getImage(getCodeBase(), parm);
	    // getWidth returns -1 while the width is still unknown. emptywidth is reserved until
	    // imageUpdate reports the true width.
	    int w = images[i] == null ? -1 : images[i].getWidth(this);
	    // Each image takes 2 extra pels for its separator lines. paint advances by the same
	    // widths[i] + 2.
	    cxtotal += 2 + (widths[i] = w < 0 ? emptywidth : w);
	    captions[i] = getParameter("caption" + (i+1));
	    parm = getParameter("href" + (i+1));
	    if(parm == null)  hrefs[i] = null;
	    else
		try
		{
		    hrefs[i] = new URL(getDocumentBase(), parm);
		}
		catch(MalformedURLException ex) {  hrefs[i] = null; }
	}
    }

    //
    // start the scrolling
    //
    public void start()
    {
	// create the scrolling threads
	if(scrollbuffer == null)  scrollbuffer = new Thread(this);
	if(scrollticker == null)  scrollticker = new Thread(this);

	// override current settings, and restart
	stepsize = ostepsize;
	interval = ointerval;
	// start may follow stop, so each thread is created once and started only if it is not alive.
	if(!scrollbuffer.isAlive())  scrollbuffer.start();
	if(!scrollticker.isAlive())  scrollticker.start();
    }

    //
    // stop the scrolling
    //
    public void stop()
    {
	// The threads keep running; start restores the configured step.
	stepsize = 0;
    }

    //
    // a scrolling thread.  'interval' is the time delay between frames,
    // 'stepsize' is the amount to move between frames.  If 'stepsize' is
    // zero this thread just goes into a wait state between checks.
    //
    public void run()
    {
	Thread scroller = Thread.currentThread();
	// Both threads run this method, and the current thread's identity decides its role.
	if(scroller == scrollticker)
	    {
	    while(true)
		{
		synchronized(scroller)
		    {
		    // Each frame waits interval ms. setMouse's notify cuts the wait short.
		    try { scroller.wait(interval); }
		    catch(InterruptedException ex) { }
		    }
		synchronized(this)
		    {
		    if(mousedown)
			{
			// mouse down, no movement.  if it's a drag then we
			// need to stop any deceleration in process, since
			// the user has now chosen to take control of the
			// scroller.
			if(mousedrag)
			    {
			    // A drag takes over the speed. The pels dragged since the last tick become the
			    // step, but only if they reach the configured step. With ostepsize 4, a 10-pel
			    // drag gives stepsize 10 and a 3-pel drag gives 0.
			    stepsize = Math.abs(tscrollby) < Math.abs(ostepsize) ? 0 : tscrollby;
			    stepsizeminor = 0;
			    tscrollby = 0;
			    }
			}
		    else if(stepsize == 0)
			; // do nothing
		    else
			{
			scroll(stepsize);
			// Deceleration runs only while speed or interval differs from the configured values.
			if(interval != ointerval ||
			    Math.abs(stepsize) != Math.abs(ostepsize))
			    decelerate();
			}
		    }
		}
	    }
	else
	    {
	    while(true)
		{
		synchronized(scroller)
		    {
		    try { scroller.wait(); } catch(InterruptedException ex) { }
		    }
		synchronized(this)
		    {
		    if(scrollby == 0)  ;
		    else
			{
			scroll(scrollby);
			// All drag movement collected since the last wakeup is applied in one scroll.
			scrollby = 0;
			}
		    }
		}
	    }
    }

    //
    // The image was updated in some way.
    // When a new image is first observed, its true size is discovered by
    // this call.  If its width differs from the reserved width then the
    // area will have to be redrawn.
    //
    public synchronized boolean imageUpdate(Image source, int flags,
    					    int x, int y, int cx, int cy)
    {
	// if the image width is now known (or the image failed) then we
	// should paint it at the new size.  find out the index of the image.
	int nimg = -1;	// -1 for none found (yet)
	// The index is looked up only for these flags, the same flags under which nimg is used below.
	if( (flags & (ImageObserver.WIDTH | ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
	    {
	    for(int img = 0;  img < cimages & nimg < 0;  ++img)
		if(images[img] == source)  nimg = img;
	    }
	if( (flags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
	    {
	    images[nimg] = null;
	    // This cx is the parameter, not the canvas width field.
	    cx = emptywidth;	// use the default width again
	    }

	// check whether the image is useable yet
	if( (flags & (ImageObserver.WIDTH | ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
	    {
	    // This keeps cxtotal equal to the sum of widths plus 2 per image. A reserved 60 that turns
	    // out to be 80 adds 20.
	    cxtotal += cx - widths[nimg];
	    widths[nimg] = cx;			// yep - use this.
	    clearback = true;			// uncloak from background
	    wholepaint = true;
	    }
	else  wholepaint = wholepaint ||
			   (flags & (ImageObserver.SOMEBITS|ImageObserver.FRAMEBITS|ImageObserver.ALLBITS)) != 0;

	// indicate whether our image has been completed or not
	return (flags & (ImageObserver.ERROR | ImageObserver.ABORT | ImageObserver.ALLBITS)) == 0;
    }

    //
    // paint the scrolling area...
    //
    public void paint(Graphics gc)
    {
	paint(gc, 0, cx-1, false);
    }

    //
    // deal with mouse events.
    //
    public boolean mouseEnter(Event evt, int x, int y)
    {
	setMouse(true, mousedown, x, y);
	return true;
    }
    public boolean mouseMove(Event evt, int x, int y)
    {
	setMouse(true, false, x, y);
	return true;
    }
    public boolean mouseExit(Event evt, int x, int y)
    {
	setMouse(false, mousedown, x, y);
	return true;
    }
    public boolean mouseDown(Event evt, int x, int y)
    {
	setMouse(true, true, x, y);
	return true;
    }
    public boolean mouseUp(Event evt, int x, int y)
    {
	// A release outside the canvas counts as the mouse having left.
	setMouse(x >= 0 & y >= 0 & x < cx & y < cy, false, x, y);
	return true;
    }
    public boolean mouseDrag(Event evt, int x, int y)
    {
	setMouse(x >= 0 & y >= 0 & x < cx & y < cy, true, x,y);
	return true;
    }

    //
    // draw or erase a highlight
    //
    protected void drawHilight(int hix, int hicx, int hiy, int hicy, boolean vis)
    {
	Graphics gc = getGraphics();
	gc.setColor((vis) ? Color.red : Color.black);
	gc.drawRect(hix, hiy, hicx, hicy);
	gc.dispose();
    }

    //
    // convey a caption back to the client for display (or clear it down)
    //
    protected void setCaption(boolean vis, int imindex)
    {
	// The status line shows the caption, else the link, else an empty string.
	showStatus(vis ? captions[imindex] != null ? captions[imindex]
		       			           : hrefs[imindex] != null ? hrefs[imindex].toExternalForm() : ""
		       : "");
    }

    //
    // scroll by a relative number of pels
    //
    synchronized final void scroll(int pixels)
    {
	Graphics gc = this.getGraphics();

	// work out the size of the area to redraw, recalculate the offset
	hix += pixels;
	offset += pixels;

	// Only the wrap correction goes into dentoff, never the scroll itself, so offset - dentoff
	// (the first hole's x in paint) keeps moving smoothly when offset jumps by cxtotal. Offset is
	// kept in (-cxtotal, 0]; with cxtotal 500, an offset of 3 becomes -497.  An empty strip
	// (cxtotal 0) has nothing to wrap.
	int prevoffset = offset;
	while(cxtotal > 0 && offset + cxtotal <= 0)  offset += cxtotal;
	while(cxtotal > 0 && offset > 0)  offset -= cxtotal;

	// keep the sprocket dentition in step
	dentoff += offset - prevoffset;
	while(dentoff + DENTCX <= 0)  dentoff += DENTCX;
	while(dentoff > 0)  dentoff -= DENTCX;

	// redraw the area...
	if(wholepaint)  paint(gc, 0, cx-1, false);
	else if(pixels > 0)
	    {
	    // shift the graphic right, then draw the leftmost section.
	    gc.copyArea(0, 0, cx-pixels, cy, pixels, 0);
	    // The shifted pixels are reused; only the exposed strip is repainted, which is columns
	    // 0..3 for pixels = 4.
	    paint(gc, 0, pixels-1, false);
	    }
	else
	    {
	    // shift the graphic left, then draw the rightmost section.
	    gc.copyArea(-pixels, 0, cx+pixels, cy, pixels, 0);
	    // For pixels = -4, the strip from x=4 moves left and columns cx-4..cx-1 are repainted.
	    paint(gc, cx+pixels, cx-1, false);
	    }
	gc.dispose();

	// reset mouse interactions against the scrolled position
	setMouse(mouseover, mousedown, mousex, mousey);
    }

    //
    // adjust speed towards target speed, and erase the effects of 'stepsizeminor'
    //
    synchronized final void decelerate()
    {
        // Speeds are in hundredths of a pel, and the target takes the sign of the current
        // direction. Stepsize -12 with ostepsize 4 gives speed -1200 and target -400.
        int target = 100 * (stepsize * ostepsize > 0 ? ostepsize : -ostepsize);
	int speed = 100 * stepsize + stepsizeminor;
	boolean tuneinterval = false;

	// decelerate the speed
	if(speed > target)
	    {
	    // Each call closes 1/20 of the gap, rounded up, so it never overshoots. From 1200 toward
	    // 400, 800 gives (800+19)/20 = 40, so speed becomes 1160.
	    speed -= (((speed - target) + 19) / 20);
	    tuneinterval = true;
	    }
	else if(speed < target)
	    {
	    speed += (((target - speed) + 19) / 20);
	    tuneinterval = true;
	    }

	// decelerate (tune) the interval
	if(Math.abs(speed-target) < 300)
	    {
	    // The interval is eased only within 3 pels of the target speed. Clearing tuneinterval here
	    // drops this call's speed change, so speed and interval never change on the same tick.
	    if(interval > ointerval)
		{
		interval -= (((interval - ointerval) + 19) / 20);
		tuneinterval = false;
		}
	    else if(interval < ointerval)
		{
		interval += (((ointerval - interval) + 19) / 20);
		tuneinterval = false;
		}
	    }

	// set the changed speed approximation (synchronized by the caller)
	if(tuneinterval)
	    {
	    // The remainder keeps the dividend's sign: -1160 gives stepsize -11 and minor -60.
	    stepsizeminor = speed % 100;
	    stepsize = speed / 100;
	    }
    }

    //
    // handle a mouse state change, and record the update.  mouseover and
    // mousedown indicate the overall state of the mouse.  If the text
    // could be highlighted because the mouse is over it, this is indicated
    // by hion, etc.
    //
    synchronized final void setMouse(boolean mouseover, boolean mousedown,
					int mousex, int mousey)
    {
	// This local is the wanted highlight state; this.hion is what is on screen.
	boolean hion = mouseover && !mousedown;
	// With sprockets the image area starts DENTAL + 2 = 5 pels down, below the 2-row band drawn at
	// DENTAL.
	int abovemargin = sprockets == 1 ? DENTAL + 2 : 1;

	// record the current hot image details before we change them.
	int ohix = this.hix;
	int ohicx = this.hicx;
	int ohiimage = this.hiimage;
	boolean ohion = this.hion;

	// work out whether the mouse is currently hot, and if so where.
	// recall information about what is "hot".
	if(!this.mousedown)  paint(null, mousex, mousex, true);
	if(this.hiimage < 0)  hion = false;	// stale hiimage check
	// The old highlight is erased at its old position if it has moved or should now be off.
	if(this.hion && (this.hix != ohix || ! hion) )
	    {
	    this.hion = false;
	    drawHilight(ohix, ohicx, abovemargin-1, cy-2*abovemargin+1, this.hion);
	    }
	if(hion && !this.hion)
	    {
	    this.hion = true;
	    drawHilight(this.hix, this.hicx, abovemargin-1, cy-2*abovemargin+1, this.hion);
	    }
	if(this.hion != ohion || this.hiimage != ohiimage)
	    setCaption(this.hion, this.hiimage);

	// deal with a mouse click - this will be either activating
	// the current hot image or just parking the mouse at a position.
	if(mousedown)
	    {
	    // have we "dragged" the graphic?
	    mousedrag = this.mousedown && ( mousedrag ||
		((this.downx-mousex)*(this.downx-mousex)) +
			((this.downy-mousey)*(this.downy-mousey)) >
				DRAGDISTANCE );

	    // set up the current "down" position if not already done
	    if(!this.mousedown)
		{
		// Zeroing stepsize on press stops both scrolling and deceleration.
		this.downx = mousex; this.downy = mousey; tscrollby = 0;
	        stepsize = 0; // cancel any deceleration which is going on
		}
	    }
	else if(this.mousedown)
	    {
	    if(mousedrag)
		{
		// work out a slowdown to nominally alter by 2 times the
		// mouse speed.  calculate the slowdown, then allocate this
		// to the stepsize and interval accordingly.
		int step = stepsize >= 0 ? stepsize : -stepsize;
		int newinterval = interval;
		// The loop always decrements at least once, and stops when step*newinterval <= 2*interval
		// or at 50 ms. With interval 250 and step 10 it stops at 50.
		do --newinterval; while(step*newinterval > interval*2 && newinterval > 50);
		// Scaling stepsize with the interval keeps pels per ms roughly constant while frames come
		// faster. For example, 10 pels per 250 ms becomes 10*50/250 = 2 pels per 50 ms.
		stepsize = stepsize * newinterval / interval;
		interval = newinterval;
		// Waking the ticker makes the new interval apply at once instead of after the old wait.
		synchronized(scrollticker)
		    { scrollticker.notify(); }
		}
	    else if(this.hiimage >= 0 && hrefs[this.hiimage] != null)
		getAppletContext().showDocument(hrefs[this.hiimage]);
	    }

	// if we were activating then we have detected the activation
	// for a certain change (or lack of it) in the mouse location for
	// a mouse down event.
	if(mousedown && mousedrag && mousex != this.mousex)
	    {
	    // scroll by the mouse move amount: this will drag the display
	    scrollby += mousex - this.mousex;
	    tscrollby += mousex - this.mousex;
	    // Only the buffer thread applies scrollby; drag moves between wakeups accumulate there.
	    synchronized(scrollbuffer) { scrollbuffer.notify(); }
	    }

	// update the mouse tracking information
	this.mouseover = mouseover; this.mousedown = mousedown;
	this.mousex = mousex; this.mousey = mousey;
    }

    //
    // draw all (or part) of our canvas area.  This will recalculate the
    // scroll offsets for images under the click point when running in
    // hit-test mode (hitpos is transient if doing a check)
    //
    synchronized final void paint(Graphics gc, int paintlhs, int paintrhs,
								boolean hitcheck)
    {
	int i;

	// work out whether to draw the whole area or not...
	if(wholepaint && !hitcheck)  { paintlhs = 0; paintrhs = cx-1; }

	// calculate where the sprocket holes should be displayed
	int abovemargin = sprockets == 1 ? DENTAL + 2 : 1;

	// draw the area unless just doing a hit check
	int dentx = offset - dentoff;
	if(!hitcheck)
	    {
	    gc.setColor(Color.black);
	    gc.fillRect(paintlhs, 0, paintrhs-paintlhs+1, 1);
	    gc.fillRect(paintlhs, cy-1, paintrhs-paintlhs+1, 1);
	    if(sprockets == 1)
		{
		gc.fillRect(paintlhs, DENTAL, paintrhs-paintlhs+1, 2);
		gc.fillRect(paintlhs, cy-abovemargin, paintrhs-paintlhs+1, 2);
		while(dentx + DENTCX <= paintlhs)  dentx += DENTCX;
		while(dentx > paintlhs)  dentx -= DENTCX;
		// Each 15-pel period gets 3 white hole pels and 11 black pels, and its last pel is left
		// untouched.
		while(dentx <= paintrhs)
		    {
		    gc.setColor(Color.white);
		    gc.fillRect(dentx, 1, DENTAL, 2); gc.fillRect(dentx, cy-3, DENTAL, 2);
		    gc.setColor(Color.black);
		    gc.fillRect(dentx + DENTAL, 1, DENTCX - DENTAL - 1, 2);
		    gc.fillRect(dentx + DENTAL, cy-3, DENTCX - DENTAL - 1, 2);
		    // next hole
		    dentx += DENTCX;
		    }
		}
	    // The clip keeps image drawing out of the sprocket bands.
	    gc.clipRect(paintlhs, abovemargin, paintrhs-paintlhs+1, cy-2*abovemargin);
	    }

	// draw the images, from left to right
	i = -1;  // start from the left-most image
	int imx;
	// These loops step by whole strip widths to the copy whose start is at or left of paintlhs.
	// An empty strip (cxtotal 0) has no images to draw.
	for(imx = offset;
	    cxtotal > 0 && imx + cxtotal < paintlhs;
	     imx += cxtotal) { }	// get to the leftmost one with right-edge visible
	while(cxtotal > 0 && imx > paintlhs)  imx -= cxtotal;	// now get to the left edge
	while(cxtotal > 0 && imx <= paintrhs)
	    {
	    // next image, maybe
	    if(++i >= cimages)  i = 0;

	    // In a hit check paintlhs equals paintrhs, so the only image kept is the one spanning that
	    // x.
	    if(imx + widths[i] + 2 > paintlhs)
		{
	        if(hitcheck)
		    {
		    // check whether this image overlaps the hit point
		    hiimage = i;
		    hix = imx;
		    hicx = widths[i] + 1;
		    }
		else
		    {
		    // work out the "visible" portion of the image, and draw
		    // that aligned to the bottom.
		    int imheight = images[i] == null ? -1
		                                     : images[i].getHeight(this);
		    if(imheight < 0)  imheight = cy-2*abovemargin;	// not known - use full height
		    gc.setColor(Color.black);
		    gc.drawRect(imx, abovemargin, 1, cy-2*abovemargin);
		    gc.setColor(Color.lightGray);
		    if(clearback || images[i] == null)
			    gc.fillRect(imx+1, abovemargin, widths[i]+1, cy-2*abovemargin);	// ensure it's clean
		    if(images[i] != null)
			    gc.drawImage(images[i], imx+1, cy-abovemargin-imheight, this);
		    // This fills the gap above a bottom-aligned image that is shorter than the area.
		    if(cy - 2*abovemargin > imheight && widths[i] > 0)
			    gc.fillRect(imx+1, abovemargin, widths[i], cy-2*abovemargin-imheight);
		    gc.setColor(Color.black);
		    gc.drawRect(imx+1+widths[i], abovemargin, 1, cy-2*abovemargin-1);
		    }
		}

	    imx += widths[i] + 2;
	    }

	// now draw the current highlight, if it's visible
	if(hion && !hitcheck)  drawHilight(hix, hicx, abovemargin-1, cy-abovemargin*2+1, hion);

	// indicate that a redraw has not been requested.  If we were asked
	// to draw an area of the screen that included the graphic area then
	// we cancel our flag.  Otherwise expect to be called again until
	// the complete graphic is ready (which might be another call if
	// the images are still coming in...)
	if(paintlhs <= 0 & paintrhs >= cx-1 && !hitcheck)
	    {
	    // Pending-redraw flags clear only after a full-width real paint.
	    clearback = false;
	    wholepaint = false;
	    }
    }
}
