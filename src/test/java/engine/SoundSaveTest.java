/*
 * Checks that the sound item flips soundOn and switches the tune between STARTED and PREFETCHED in
 * both menus, and that hiding or pausing stops it. It also checks that the toggles and in-game
 * items 0 and 1 write and read back the two-int record of level, then sound flag.
 */
package engine;

import static engine.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.ResourceLoader;

public class SoundSaveTest
{
    private static int musicState() throws Exception
    {
        return ((Player) get(GameCanvas.class, null, "music")).getState();
    }

    @Test
    public void soundTogglesTheTuneInBothMenusAndHidingStopsIt() throws Exception
    {
        mainMenu();
        // soundOn false goes with a started tune; the toggle leaves the index at 1, and '5'
        // toggles it back.
        assertFalse(screen.soundOn);
        assertEquals(Player.STARTED, musicState());
        press(DOWN);
        press(FIRE);
        assertTrue(screen.soundOn);
        assertEquals(Player.PREFETCHED, musicState());
        assertEquals(1, ((Integer) get(GameCanvas.class, screen, "menuIndex")).intValue());
        press('5');
        assertFalse(screen.soundOn);
        assertEquals(Player.STARTED, musicState());

        // hideNotify and pauseApp both prefetch the player; showNotify and startApp start it
        // again.
        screen.hideNotify();
        assertEquals(Player.PREFETCHED, musicState());
        screen.showNotify();
        assertEquals(Player.STARTED, musicState());
        MainMIDlet midlet = (MainMIDlet) get(MainMIDlet.class, null, "midlet");
        midlet.pauseApp();
        assertEquals(Player.PREFETCHED, musicState());
        midlet.startApp();
        assertEquals(Player.STARTED, musicState());

        newGame();
        menuItem(3);
        assertEquals(2, state());
        press('5');
        assertTrue(screen.soundOn);
        assertEquals(Player.PREFETCHED, musicState());
        press(RIGHT_SOFT);
        assertEquals(1, state());
    }

    @Test
    public void soundTogglesAndContinueSaveWhatLoadReadsBack() throws Exception
    {
        mainMenu();
        // Each toggle rewrites the record's second value, and item 0 saves level 3.
        assertArrayEquals(new int[] { 0, 0 }, ResourceLoader.loadRecord(2));
        press(DOWN);
        press(FIRE);
        assertArrayEquals(new int[] { 0, 1 }, ResourceLoader.loadRecord(2));
        press(FIRE);
        assertArrayEquals(new int[] { 0, 0 }, ResourceLoader.loadRecord(2));

        newGame();
        BallMatchScreen.level = 3;
        menuItem(0);
        assertArrayEquals(new int[] { 3, 0 }, ResourceLoader.loadRecord(2));
        // Item 1 restores level 3 and soundOn false over the values changed here, and lays out
        // layout 3.
        BallMatchScreen.level = 0;
        screen.soundOn = true;
        menuItem(1);
        assertEquals(1, state());
        assertEquals(3, BallMatchScreen.level);
        assertFalse(screen.soundOn);
        assertLayout(3);
    }
}
