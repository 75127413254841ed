package engine;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import unnamed.WRAPPER;

/**
 * MIDlet entry point; the screen and its game-loop thread are created on the first startApp only.
 */
public class MainMIDlet
extends MIDlet
implements Runnable
{
    private static MainMIDlet midlet = null;

    private static BallMatchScreen screen = null;
    public final void setInstance() {
        midlet = this;
    }

    private static boolean fullScreen = true;

    public static final Font smallFont;
    public static final Font largeFont;

    private static int screenWidth;
    private static int screenHeight;
    public static int offsetX;
    public static int offsetY;

    private static GameCanvas canvas;

    static {
        Font tempFont;
        
        tempFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = tempFont;
        tempFont.getHeight();

        tempFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        largeFont = tempFont;
        tempFont.getHeight();

        new Vector();
        new Random();
    }
    public void startApp() {
        // startApp runs again on resume after pauseApp, so this guard stops a second screen or
        // loop thread from being made.
        if ( screen == null ) {
            setInstance();
            screen = new BallMatchScreen();

            Display display = Display.getDisplay( this );
            display.setCurrent( screen );

            new Thread( this ).start();
        }

        // Runs on every start and resume, unlike the setup above.
        GameCanvas.startApp();
    }

    public void pauseApp() {
        GameCanvas.pauseApp();
    }

    public void destroyApp( boolean aUnconditional ) {
    }

    public static void exitApp() {
        // Needs setInstance to have run first; the instance is cleared after exit.
        midlet.destroyApp(true);
        WRAPPER.exit(midlet);
        midlet = null;
    }

    public void run() {
        ( (GameCanvas) screen ).runLoop();
    }

	public static void setCanvas( GameCanvas aCanvas )
	{
		canvas = aCanvas;
		
		boolean bFullScreen = MainMIDlet.fullScreen;

		((Canvas) canvas).setFullScreenMode(bFullScreen);
		
		// Read after setFullScreenMode, since full-screen mode can change the reported size.
		screenWidth = ((Displayable) canvas).getWidth();
        screenHeight = ((Displayable) canvas).getHeight();

        // center the 176x220 play area on the screen
        int sw = screenWidth;
        int border = 0;
        int ww = 176;
        // Subtraction binds tighter than the shift, so this is (width - 176 - 2*border) / 2; a
        // 240-wide screen gives 32.
        offsetX = sw - ww - (border << 1) >> 1;
        sw = screenHeight;
        border = 0;
        ww = 220;
        offsetY = sw - ww - (border << 1) >> 1;
	}
}
