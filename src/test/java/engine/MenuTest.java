/*
 * Drives the main menu from state 0 through Emulator: moving the index with the arrows and the '2'
 * and '8' keys, selecting with FIRE, '5', left soft or an OK command, and the help and about text
 * panels, whose scroll offset textY is read by reflection.
 */
package engine;

import static engine.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    @Before
    public void toMainMenu() throws Exception
    {
        mainMenu();
    }

    private static int menuIndex() throws Exception
    {
        return intOf(GameCanvas.class, screen, "menuIndex");
    }

    @Test
    public void menuWrapsWithArrowsAndDigits() throws Exception
    {
        // UP from 0 wraps to 4 and '8' from 4 wraps to 0, so the menu has five items and both
        // directions wrap.
        press(UP);
        assertEquals(4, menuIndex());
        press('8');
        assertEquals(0, menuIndex());
        press(DOWN);
        press(DOWN);
        assertEquals(2, menuIndex());
        press('2');
        assertEquals(1, menuIndex());
    }

    @Test
    public void eachPaintDrawsTheMenuWithTheGraphicsItIsHanded() throws Exception
    {
        // Fresh mutable images are white and only the second one is checked, so a paint that kept
        // drawing into an earlier Graphics would leave pixel 88, 166 white.
        Image first = Image.createImage(176, 220);
        Image second = Image.createImage(176, 220);
        int[] rgb = new int[1];
        onEventThread(() -> {
            screen.paint(first.getGraphics());
            screen.paint(second.getGraphics());
        });
        second.getRGB(rgb, 0, 1, 88, 166, 1, 1);
        assertNotEquals(0xffffffff, rgb[0]);
    }

    @Test
    public void fireFiveAndLeftSoftSelect() throws Exception
    {
        // FIRE, '5' and left soft each select the highlighted item, reaching states 3, 4 and 7
        // here.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(3, state());
        mainMenu();
        press(UP);
        press(UP);
        press('5');
        assertEquals(4, state());
        mainMenu();
        press(UP);
        press(LEFT_SOFT);
        assertEquals(7, state());
    }

    @Test
    public void helpScrollsWhileHeldAndStopsAtBothEnds() throws Exception
    {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        Object panel = get(GameCanvas.class, screen, "helpPanel");
        // At textY 0, DOWN hits the top clamp; '2' held for 3.5 s scrolls to the bottom clamp,
        // where UP leaves it unchanged, and '8' moves it back toward 0.
        hold(DOWN, 200);
        assertEquals(0, intOf(panel.getClass(), panel, "textY"));
        hold('2', 3500);
        int end = intOf(panel.getClass(), panel, "textY");
        assertTrue(end < -20);
        hold(UP, 200);
        assertEquals(end, intOf(panel.getClass(), panel, "textY"));
        hold('8', 200);
        assertTrue(intOf(panel.getClass(), panel, "textY") > end);
        press(RIGHT_SOFT);
        assertEquals(0, state());
    }

    @Test
    public void aboutWrapsItsTextToTheScreen() throws Exception
    {
        press(UP);
        press(UP);
        press(FIRE);
        Object panel = get(GameCanvas.class, screen, "aboutPanel");
        Vector lines = (Vector) get(panel.getClass(), panel, "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); ++i) {
            assertTrue(MainMIDlet.smallFont.stringWidth((String) lines.elementAt(i)) <= 176);
            // Newlines after the first two lines and spaces after the rest rebuild the wrapped
            // paragraph for the check on its ending.
            text.append(lines.elementAt(i)).append(i < 2 ? "\n" : " ");
        }
        assertTrue(lines.size() > 10);
        assertTrue(text.toString().trim().endsWith("If you have any questions or suggestions, please login our website "
                + "www.brightleaf.example to find the answers or email us at support@brightleaf.example, we will be "
                + "always there and waiting for you!"));
        hold(UP, 200);
        // Holding UP moves the about text below 0.
        assertTrue(intOf(panel.getClass(), panel, "textY") < 0);
        press(RIGHT_SOFT);
        assertEquals(0, state());
    }

    @Test
    public void okAndBackCommandsActAsTheSoftKeys() throws Exception
    {
        press(DOWN);
        press(DOWN);
        // OK selects like FIRE, and BACK returns to state 0.
        onEventThread(() -> screen.commandAction(new Command("", Command.OK, 1), screen));
        assertEquals(3, state());
        onEventThread(() -> screen.commandAction(new Command("", Command.BACK, 1), screen));
        assertEquals(0, state());
    }
}
