package engine;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, once a JVM, and drives its canvas with the
 * device's key codes.
 */
final class Emulator
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static BallMatchScreen screen;
    static Display display;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet once a JVM and returns as soon as it has started. */
    static void start() throws Exception
    {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "engine.MainMIDlet" });
            screen = (BallMatchScreen) get(MainMIDlet.class, null, "screen");
            display = Display.getDisplay((MainMIDlet) get(MainMIDlet.class, null, "midlet"));
        }
    }

    /** The main menu, reached the way a finished screen changes to it. */
    static void mainMenu() throws Exception
    {
        start();
        waitFor(() -> ((Boolean) get(GameCanvas.class, screen, "ready")).booleanValue());
        onEventThread(() -> screen.changeState(0));
    }

    /** Main menu item 1. */
    static void newGame() throws Exception
    {
        mainMenu();
        press(FIRE);
        assertState(1);
    }

    /**
     * Runs what the host would run on its event thread there, as the keys of the window reach the
     * canvas, and waits for it.
     */
    static void onEventThread(Runnable event) throws Exception
    {
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                event.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        if (!done.await(8, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run the event");
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    static void press(int keyCode) throws Exception
    {
        onEventThread(() -> {
            screen.keyPressed(keyCode);
            screen.keyReleased(keyCode);
        });
    }

    /** In play: presses and releases right after a game tick, so that no tick sees the key held. */
    static void tap(int keyCode) throws Exception
    {
        int ticks = BallMatchScreen.idleTicks;
        waitFor(() -> BallMatchScreen.idleTicks != ticks);
        press(keyCode);
    }

    static void hold(int keyCode, long millis) throws Exception
    {
        onEventThread(() -> screen.keyPressed(keyCode));
        Thread.sleep(millis);
        onEventThread(() -> screen.keyReleased(keyCode));
    }

    static int state() throws Exception
    {
        return intOf(GameCanvas.class, screen, "state");
    }

    static void assertState(int wanted) throws Exception
    {
        waitFor(() -> state() == wanted && !((Boolean) get(GameCanvas.class, screen, "switching")).booleanValue());
    }

    /** Left soft in play, then the in-game menu's item at index. */
    static void menuItem(int index) throws Exception
    {
        press(LEFT_SOFT);
        while (intOf(GameCanvas.class, screen, "subMenuIndex") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitFor(Condition condition) throws Exception
    {
        for (int i = 0; i < 400 && !condition.holds(); ++i) {
            Thread.sleep(20);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out; state " + state());
        }
    }

    static int[] grid() throws Exception
    {
        return (int[]) get(BallMatchScreen.class, null, "ballGrid");
    }

    /** The board holds the level's layout and nothing else. */
    static void assertLayout(int level) throws Exception
    {
        int[] layout = ((int[][]) get(BallMatchScreen.class, null, "levelLayouts"))[level];
        int[] grid = grid();
        for (int i = 0; i < grid.length; ++i) {
            assertEquals("cell " + i, i < layout.length ? layout[i] : -1, grid[i]);
        }
    }

    /** Empties the board, then puts colour pairs[i + 1] in cell pairs[i]. */
    static void board(int... pairs) throws Exception
    {
        int[] grid = grid();
        Arrays.fill(grid, -1);
        for (int i = 0; i < pairs.length; i += 2) {
            grid[pairs[i]] = pairs[i + 1];
        }
    }

    /** Fires the current ball and waits until it has stuck. */
    static void shoot() throws Exception
    {
        Ball ball = (Ball) get(BallMatchScreen.class, null, "ball");
        press(FIRE);
        waitFor(() -> ball.getState() == 0);
    }

    static int intOf(Class type, Object object, String name) throws Exception
    {
        return ((Integer) get(type, object, name)).intValue();
    }

    static void set(Class type, String name, int value) throws Exception
    {
        field(type, name).setInt(null, value);
    }

    static Object get(Class type, Object object, String name) throws Exception
    {
        return field(type, name).get(object);
    }

    private static Field field(Class type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
