/*
 * Loads the canvas images, then the play images, then the game on a background thread, and only
 * then marks the canvas ready.
 */
package engine;

public final class GameThread
extends Thread
{
    private final GameCanvas canvas;
    
    public GameThread( GameCanvas aCanvas )
    {
        canvas = aCanvas;
    }

    public final void run()
	{
        GameCanvas.loadImages( canvas );

        canvas.loadPlayImages();
        canvas.loadGame();

        GameCanvas.setReady( canvas, true );
    }
}
