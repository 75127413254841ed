/*
 * Starts the emulator in state -4, presses a key to reach state -2, then waits for main menu state
 * 0 with loading at 100 and a ball created.
 */
package engine;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logoSkipsOnAnyKeyThenLoadingFillsThenMainMenu() throws Exception
    {
        Emulator.start();
        assertEquals(-4, Emulator.state());
        Emulator.press('7');
        assertEquals(-2, Emulator.state());
        Emulator.assertState(0);
        assertEquals(100, Emulator.intOf(GameCanvas.class, Emulator.screen, "loadProgress"));
        assertNotNull(Emulator.get(BallMatchScreen.class, null, "ball"));
    }
}
