/*
 * Opens main menu item 4 with UP and FIRE, leaves state 7 with right soft, then reopens it and
 * ends the MIDlet with left soft.
 */
package engine;

import static engine.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitDialogGoesBackOnRightSoftAndEndsTheMidletOnLeftSoft() throws Exception
    {
        mainMenu();
        press(UP);
        press(FIRE);
        assertEquals(7, state());
        press(RIGHT_SOFT);
        assertEquals(0, state());
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet);
        press(UP);
        press(FIRE);
        press(LEFT_SOFT);
        // Ending is asynchronous, so this polls MicroEmulator; the static midlet field is then
        // null.
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));
        assertNull(get(MainMIDlet.class, null, "midlet"));
    }
}
