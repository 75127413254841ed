/*
 * Drives play from the state 1 that newGame reaches, writing the static grid, level and idleTicks
 * directly and pressing keys with tap, hold and shoot. It then checks the angle index, ball state,
 * grid cells and stored layouts to cover aiming, sticking, popping, level changes, the timed
 * push-down, game over and the in-game menu.
 */
package engine;

import static engine.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.ResourceLoader;

public class PlayTest
{
    @Before
    public void play() throws Exception
    {
        newGame();
    }

    private static int angle() throws Exception
    {
        return intOf(Aimer.class, null, "angleIndex");
    }

    @Test
    public void newGameLaysOutLevelZeroWithTheLauncherStraightUp() throws Exception
    {
        assertEquals(0, BallMatchScreen.level);
        assertLayout(0);
        // 22 is the middle of the range 0 to 44 and gives a horizontal speed of 0.
        assertEquals(22, angle());
        assertEquals(0, Ball.getSpeedX());
        assertEquals(0, ((Ball) get(BallMatchScreen.class, null, "ball")).getState());
    }

    @Test
    public void arrowsAndDigitsTurnTheLauncherAndWrapAtBothEnds() throws Exception
    {
        // '4' lowers the index and '6' raises it, like LEFT and RIGHT: 22, 21, 22, 23, 22; then 23
        // LEFT taps wrap from 0 to 44, and '6' wraps 44 back to 0.
        tap(LEFT);
        assertEquals(21, angle());
        tap('6');
        tap(RIGHT);
        assertEquals(23, angle());
        tap('4');
        assertEquals(22, angle());
        assertEquals(0, Ball.getSpeedX());
        for (int i = 0; i < 23; ++i) {
            tap(LEFT);
        }
        assertEquals(44, angle());
        tap('6');
        assertEquals(0, angle());
        // Holding the key turns the launcher on repeated ticks; speedX must match cosTable at the
        // new index.
        hold(RIGHT, 400);
        assertTrue(angle() > 3);
        assertEquals(Ball.getSpeedX(), ((int[]) get(Aimer.class, null, "cosTable"))[angle()]);
    }

    /** The colour the aimer draws at 76, 206, where the launcher frame shows beside the ball. */
    private static int launcherPixel() throws Exception
    {
        Image image = Image.createImage(176, 220);
        ((Aimer) get(BallMatchScreen.class, null, "aimer")).paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 76, 206, 1, 1);
        return rgb[0];
    }

    private static int framePixel(int frame)
    {
        int[] rgb = new int[1];
        // The top-left pixel of frame pN identifies which frame the aimer painted.
        ResourceLoader.loadImage("p" + frame + ".png").getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void rightHandAnglesMirrorTheLeftHandFramesAndBothKeysCycleAllBases() throws Exception
    {
        // Angle a must show frame 44 - a; for example, angle 30 shows frame 14. Four LEFT taps
        // then must visit all four imageIndex values and end where they began.
        for (int a = 23; a <= 44; ++a) {
            tap(RIGHT);
            assertEquals(a, angle());
            assertEquals("angle " + a, framePixel(44 - a), launcherPixel());
        }
        int base = intOf(Aimer.class, null, "imageIndex");
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 4; ++i) {
            tap(LEFT);
            seen[intOf(Aimer.class, null, "imageIndex")] = true;
        }
        assertEquals(base, intOf(Aimer.class, null, "imageIndex"));
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
    }

    @Test
    public void aShotIntoAnEmptyTopRowSticksThere() throws Exception
    {
        // Only cell 0 is taken, so the straight shot of colour 0 sticks in top-row cell 4.
        board(0, 1);
        shoot();
        assertEquals(0, grid()[4]);
    }

    @Test
    public void aSteepShotBouncesOffTheSideWall() throws Exception
    {
        board(0, 1);
        // 22 LEFT taps give angle 0; the ball must pass through phase 1 before it sticks, in a
        // cell whose x is past 60.
        for (int i = 0; i < 22; ++i) {
            tap(LEFT);
        }
        Ball ball = (Ball) get(BallMatchScreen.class, null, "ball");
        press(FIRE);
        waitFor(() -> ball.getPhase() != 0 || ball.getState() == 0);
        assertEquals(1, ball.getPhase());
        waitFor(() -> ball.getState() == 0);
        int[] grid = grid();
        int stuck = -1;
        for (int i = 0; i < grid.length; ++i) {
            if (i != 0 && grid[i] == 0) {
                stuck = i;
            }
        }
        int[] cellX = (int[]) get(BallMatchScreen.class, null, "cellX");
        assertTrue("stuck in cell " + stuck, stuck >= 0 && cellX[stuck] > 60);
    }

    @Test
    public void aGroupOfThreePopsCutOffBallsFallAndTheNextColourIsOnTheBoard() throws Exception
    {
        // Cells 5 and 6 plus the shot in cell 14 make three of colour 0, which clear; cell 16 is
        // then cut off and falls as fallColors[0], leaving only colour 1 for nextColor.
        board(0, 1, 5, 0, 6, 0, 16, 2);
        shoot();
        int[] grid = grid();
        assertTrue(grid[5] < 0 && grid[6] < 0 && grid[14] < 0);
        assertEquals(-1, grid[16]);
        assertEquals(1, grid[0]);
        assertEquals(2, ((int[]) get(BallMatchScreen.class, screen, "fallColors"))[0]);
        assertEquals(1, intOf(BallMatchScreen.class, null, "nextColor"));
    }

    @Test
    public void aShotSticksInTheFreeCellNextToTheBallItHitsAndAPairStays() throws Exception
    {
        // The shot sticks in cell 14, making only two of colour 0, so nothing clears.
        board(4, 0, 5, 1);
        shoot();
        assertEquals(0, grid()[14]);
        assertEquals(0, grid()[4]);
        assertEquals(1, grid()[5]);
    }

    @Test
    public void clearingTheBoardShowsTheCountAndLeftSoftLoadsTheNextLayout() throws Exception
    {
        // The shot's three 0s empty the board; level already reads 1 before left soft lays out
        // that layout.
        board(4, 0, 5, 0);
        shoot();
        assertTrue(((Boolean) get(BallMatchScreen.class, screen, "levelComplete")).booleanValue());
        assertEquals(1, BallMatchScreen.level);
        press(LEFT_SOFT);
        assertEquals(1, state());
        assertLayout(1);
        assertFalse(((Boolean) get(BallMatchScreen.class, screen, "levelComplete")).booleanValue());
    }

    @Test
    public void clearingTheEighthBoardWinsAndLeftSoftGoesToTheMainMenu() throws Exception
    {
        // From level 7, clearing the board sets level 8; DOWN, FIRE, UP, FIRE from the main menu
        // returns to play, and item 1 then lays out layout 0.
        BallMatchScreen.level = 7;
        menuItem(2);
        assertLayout(7);
        board(4, 0, 5, 0);
        shoot();
        assertEquals(8, BallMatchScreen.level);
        press(LEFT_SOFT);
        assertEquals(0, state());
        press(DOWN);
        press(FIRE);
        press(UP);
        press(FIRE);
        tap(LEFT);
        assertEquals(21, angle());
        menuItem(1);
        assertLayout(0);
    }

    @Test
    public void after1000TicksTheBoardMovesDownTwoRowsAndNewRowsFillTheTop() throws Exception
    {
        board(0, 1, 30, 2, 80, 0);
        // From 999 the count soon resets, which the wait detects; cells 0 and 30 then show up 19
        // cells later, and the top 19 cells get colours 0 to 2.
        BallMatchScreen.idleTicks = 999;
        waitFor(() -> BallMatchScreen.idleTicks < 999);
        int[] grid = grid();
        assertEquals(1, grid[19]);
        assertEquals(2, grid[49]);
        assertEquals(-1, grid[30]);
        assertEquals(-1, grid[80]);
        for (int i = 0; i < 19; ++i) {
            assertTrue(grid[i] >= 0 && grid[i] < 3);
        }
    }

    @Test
    public void onTheLastBoardPushDownDrawsOnlyColoursThatHaveABallImage() throws Exception
    {
        // Each of level 7's three push-downs must add only colours below 9.
        BallMatchScreen.level = 7;
        menuItem(2);
        for (int n = 0; n < 3; ++n) {
            BallMatchScreen.idleTicks = 999;
            waitFor(() -> BallMatchScreen.idleTicks < 999);
            for (int i = 0; i < 19; ++i) {
                assertTrue("cell " + i, grid()[i] < 9);
            }
        }
    }

    @Test
    public void aBallThatReachesTheTopBesideTheTakenCornerCellSticksBelowIt() throws Exception
    {
        board(0, 1, 1, 2);
        Ball ball = (Ball) get(BallMatchScreen.class, null, "ball");
        // x100 and y100 are overwritten right after firing to put the ball at the top beside taken
        // cells 0 and 1; it must stick in cell 10.
        press(FIRE);
        set(Ball.class, "x100", 2000);
        set(Ball.class, "y100", 1600);
        waitFor(() -> ball.getState() == 0);
        assertEquals(0, grid()[10]);
    }

    @Test
    public void aBallInTheBottomCellsEndsTheGameFireReplaysLeftSoftOpensTheMenu() throws Exception
    {
        // A ball in cell 90 or cell 84 ends play in state 6; '5' restarts layout 0, and left soft
        // opens state 5.
        grid()[90] = 0;
        assertState(6);
        press('5');
        assertEquals(1, state());
        assertLayout(0);
        grid()[84] = 1;
        assertState(6);
        press(LEFT_SOFT);
        assertEquals(5, state());
    }

    @Test
    public void inGameMenuWrapsGoesBackAndOpensItsItems() throws Exception
    {
        // Item 0 stays in play, the index wraps like the main menu's, item 2 restores layout 0
        // over a changed cell, item 3 opens state 2, and item 4 goes to state 0.
        press(LEFT_SOFT);
        assertEquals(5, state());
        press(RIGHT_SOFT);
        assertEquals(1, state());
        menuItem(0);
        assertEquals(1, state());
        press(LEFT_SOFT);
        press(UP);
        assertEquals(4, intOf(GameCanvas.class, screen, "subMenuIndex"));
        press('8');
        assertEquals(0, intOf(GameCanvas.class, screen, "subMenuIndex"));
        press(RIGHT_SOFT);
        grid()[0] = 5;
        menuItem(2);
        assertEquals(1, state());
        assertLayout(0);
        menuItem(3);
        assertEquals(2, state());
        press(RIGHT_SOFT);
        assertEquals(1, state());
        menuItem(4);
        assertEquals(0, state());
    }
}
