/*
 * Entry point: the first startApp creates the screen, shows it and starts a thread whose run
 * drives the screen's loop, while every startApp and pauseApp call is forwarded to GameCanvas.
 * setCanvas records the canvas and the offsets that centre the play area. exitApp relies on
 * setInstance having stored the instance.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import unnamed.WRAPPER;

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
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }
    public void startApp() {
        if ( screen == null ) {
            setInstance();
            screen = new BallMatchScreen();

            Display display = Display.getDisplay( this );
            display.setCurrent( screen );

            new Thread( this ).start();
        }

        GameCanvas.startApp();
    }

    public void pauseApp() {
        GameCanvas.pauseApp();
    }

    public void destroyApp( boolean aUnconditional ) {
    }

    public static void exitApp() {
        // The instance is destroyed first and then handed to WRAPPER.exit, after which the static
        // reference is cleared.
        midlet.destroyApp(true);
        WRAPPER.exit(midlet);
        midlet = null;
    }

    public void run() {
        screen.runLoop();
    }

	public static void setCanvas( GameCanvas aCanvas )
	{
		canvas = aCanvas;
		
		// Full-screen mode is set before the size is read, so the offsets are measured against the
		// full-screen size.
		canvas.setFullScreenMode(fullScreen);
		
		screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();

        // center the 176x220 play area on the screen; a 240-wide screen gives 32
        offsetX = screenWidth - 176 >> 1;
        // The shift binds looser than the minus, so the difference is halved; a 320-high screen
        // gives 50.
        offsetY = screenHeight - 220 >> 1;
	}
}
