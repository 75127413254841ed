/*
 * Runs a MIDP game canvas as a screen state machine covering logo, loading, main menu, help,
 * about, sound toggle, in-game menu, game-over and exit-confirmation screens, and hands the play
 * screen to a subclass through abstract hooks. runLoop ticks about every 40 ms, updates the
 * current screen and forces a repaint. keyPressed turns raw key codes into bit flags, applies a
 * per-screen remap, records the flags in the shared static keyState and then acts by screen.
 * changeState switches screens: it frees the old screen's resources, drops the remap table and
 * sets up the new screen, with the switching flag making paint, the loop and key handling skip
 * work meanwhile. One looping MIDI player, held statically, is started and stopped through helpers
 * that return early when it is absent.
 */
package engine;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.TextPanel;
import unnamed.ResourceLoader;
import unnamed.SpriteStrip;

/**
 * A subclass must also implement playerUpdate, because the constructor registers this canvas as
 * the music player's listener but leaves the callback abstract.
 */
public abstract class GameCanvas extends Canvas implements CommandListener, PlayerListener {
	
	static {
		new Timer();
		keyState = 0;
	}

	public static Graphics screenGraphics;

    /**
     * runLoop sets it and keeps looping while it is true.
     */
    private boolean running;
    /**
     * Bitmask of the flags currently held, one bit per key as assigned in toGameKey after
     * remapping; presses and repeats set a bit, releases clear it, and runLoop reads it to scroll
     * text panels.
     */
    public static int keyState;

    /**
     * Remap from one key flag to another for the current screen, where null means no remap;
     * changeState drops it and the new screen rebuilds it through mapKeys.
     */
    private Hashtable  keyMap;
    /**
     * The five commands that clearCommands removes from the canvas.
     */
    private Command[]  softCommands;

    private String     dialogText;

    /**
     * Current screen: -4 logo, -3 blank before the first change, -2 loading, 0 main menu, 1 play,
     * 2 sound toggle, 3 help, 4 about, 5 in-game menu, 6 the screen drawn with gameOverImage, 7
     * exit confirmation.
     */
    private int        state;
    /**
     * True while changeState swaps screens; paint, runLoop and keyPressed skip their work while it
     * is set, since images and panels may be null halfway through.
     */
    private boolean    switching;
    /**
     * Selected main-menu entry, 0 to 4, wrapping at both ends.
     */
    private int        menuIndex;
    public boolean     soundOn;

    /**
     * Selected in-game menu entry, 0 to 4; it also places the cursor at y = 72 + 20 × index.
     */
    private int        subMenuIndex;
    private Image      gameMenuImage;
    /**
     * Screen the in-game menu returns to on the right soft key: 1 after play, 6 after the
     * game-over screen.
     */
    private int        returnState;
    private Image      loadingImage;
    private boolean    ready;
    /**
     * Width in pixels of the loading bar fill, grown by paint and capped at 100.
     */
    private int        loadProgress;
    private Image      logoImage;
    /**
     * Ticks left before the logo screen gives way to loading.
     */
    private int        logoTimer;
    private Image      backgroundImage;
    private SpriteStrip menuBar;
    public Image      frameImage;
    public SpriteStrip bottomBar;
    private Image      cursorImage;
    /**
     * 1 once play has been entered and reset to 0 by the main menu; the sound screen uses it to
     * choose its backdrop and where the right soft key leads.
     */
    private int        fromGame;
    private Image      gameOverImage;
    private TextPanel  helpPanel;
    private TextPanel  aboutPanel;

    /**
     * Shared looping MIDI player, or null if it failed to load or was released; every music helper
     * returns early on null.
     */
    private static Player music = null;
    /**
     * Last volume asked for through setVolume; 0 keeps startMusic from starting.
     */
    private static int    volume = 0;

	/**
	 * Registers with MainMIDlet, leaves the screen blank in state -3, loads the music and then
	 * enters the logo screen.
	 */
	public GameCanvas() {
		MainMIDlet.setCanvas(this);
		state = -3;
		switching = false;
		menuIndex = 0;
		soundOn = true;
		subMenuIndex = 0;
		gameMenuImage = null;
		returnState = 0;
		loadProgress = 0;
		ready = false;
		logoImage = null;
		logoTimer = 0;
		backgroundImage = null;
		bottomBar = null;
		menuBar = null;
		cursorImage = null;
		frameImage = null;
		fromGame = 0;
		gameOverImage = null;
		running = false;
		softCommands = new Command[] {
			new Command(" ", Command.OK, 1), new Command("确定", Command.OK, 1), new Command("状态", Command.OK, 1),
			new Command("退出", Command.BACK, 1), new Command("返回", Command.BACK, 1) };
		dialogText = "";
		setCommandListener(this);
		// Any failure while opening or preparing the MIDI stream leaves music null, so the game
		// runs silent instead of failing.
		try {
            ByteArrayInputStream soundStream = ResourceLoader.openStream("sound", 0);
            music = Manager.createPlayer(soundStream, "audio/midi");
            music.realize();
            // A loop count of -1 repeats the tune without end.
            music.setLoopCount(-1);
            music.addPlayerListener(this);
            soundStream.close();
        } catch (Exception e) {
            music = null;
        }
        // The logo screen is entered last, after every field is set, because changeState reads
        // state to decide what to release.
        changeState(-4);
	}

	/**
	 * Releases what the old screen held, then sets up the new one. Example: leaving help for the
	 * main menu drops helpPanel, runs System.gc, resets fromGame and menuIndex to 0 and builds the
	 * main-menu remaps.
	 */
	public final void changeState(int newState) {
		switching = true;
		// Remaps belong to one screen, so they are dropped before the new screen adds its own.
		keyMap = null;
		switch (state) {
		case -4:
			logoImage = null;
			break;

		case -2:
			loadingImage = null;
			break;

		case 3:
			helpPanel = null;
			break;

		case 4:
			aboutPanel = null;
			break;

		}
		// Garbage collection runs after the old screen's images or panels are dropped and before
		// the new ones load, so both are not held at once.
		System.gc();
		state = newState;
		switch (newState) {
		case 0:
			fromGame = 0;
			menuIndex = 0;
			setMenuCommands();
			if (!soundOn) {
				setVolume(80);
				startMusic();
			} else {
				setVolume(0);
				stopMusic();
			}
			setMenuCommands();
			break;

		case 2:
			clearCommands();
            // Number 5 acts as fire, which toggles sound on this screen; number 4 and number 6 act
            // as left and right.
            mapKeys(new int[] { 0x800000 }, 256);
            mapKeys(new int[] { 0x400000 }, 4);
            mapKeys(new int[] { 0x1000000 }, 32);
			break;

		case 7:
			dialogText = "Exit Game?";
			break;

		case -4:
			// 1200 / 40 = 30, plus 7, gives 37 ticks of 40 ms, about 1.5 seconds, before runLoop
			// moves to loading.
			logoTimer = (1200 / 40) + 7;
			logoImage = ResourceLoader.loadImage("logo", ResourceLoader.logoOffsets[0]);
			break;

		case -2:
			loadingImage = ResourceLoader.loadImage("logo", ResourceLoader.logoOffsets[1]);
			// Loading runs on a separate thread while runLoop keeps painting the progress bar;
			// runLoop leaves this screen only after setReady and a full bar.
			new GameThread(this).start();
			break;

		case 3:
			helpPanel = new TextPanel("Help\n \nKey 2/Up key:\n     Upwards\nKey 8/Down key:\n     Downwards\nKey 4/Right key:\n     Shoot Leftwards\nKey 6/ Right key:\n     Shoot Rightwards\nKey 5/Key Ok:\n     Confirm/ Shoot\nLeft soft key:\n     Confirm/Menu\nRight soft key:\n     Back\n",
					null, 176, 200);
			helpPanel.setPosition(88, 110);
			helpPanel.setAnchor(Graphics.HCENTER | Graphics.VCENTER);
			clearCommands();
			clearCommands();
			break;

		case 4:
			aboutPanel = new TextPanel("Name：Funny Bubbles\nVersion：V1.0.1\nBrightleaf is a professional company which deals in mobile games and other mobile products, you can find the best and cheapest games here which can make your game experience much more wonderful, each game is selected carefully by our professional staffs in order to make you satisfied. If you have any questions or suggestions, please login our website www.brightleaf.example to find the answers or email us at support@brightleaf.example, we will be always there and waiting for you!",
					null, 176, 200);
			aboutPanel.setPosition(88, 110);
			aboutPanel.setAnchor(Graphics.HCENTER | Graphics.VCENTER);
			clearCommands();
			clearCommands();
			break;

		case 5:
			// screenGraphics here is the one kept from the last paint.
			screenGraphics.setFont(MainMIDlet.smallFont);
			gameMenuImage = ResourceLoader.loadImage("gamemenu", ResourceLoader.gameMenuOffsets[5]);
			if (!soundOn) {
				setVolume(80);
				startMusic();
			} else {
				setVolume(0);
				stopMusic();
			}
			clearCommands();
			// Number keys 2, 8, 4, 6 and 5 become up, down, left, right and fire, so the menu
			// handling in keyPressed only tests those flags.
			mapKeys(new int[] { 0x100000 }, 2);
			mapKeys(new int[] { 0x4000000 }, 64);
			mapKeys(new int[] { 0x400000 }, 4);
			mapKeys(new int[] { 0x1000000 }, 32);
			mapKeys(new int[] { 0x800000 }, 256);
			break;

		// Both play hooks run in this order, after returnState and fromGame are set for the menus
		// reached from play.
		case 1:
			returnState = 1;
			fromGame = 1;
			onEnterPlay();
			onEnterGame();
			break;

		case 6:
			returnState = 6;
			gameOverImage = ResourceLoader.loadImage("gamemenu", ResourceLoader.gameMenuOffsets[1]);
			clearCommands();
			// Only number 5 is remapped, to fire; fire restarts play from keyPressed.
			mapKeys(new int[] { 0x800000 }, 256);
			break;
		}
		switching = false;
	}

	/**
	 * Main-menu remaps: number 2 to up (2), number 8 to down (64), number 4 to left (4), number 6
	 * to right (32), and both number 5 and fire to the left soft key flag 8192, which selects an
	 * entry.
	 */
	private void setMenuCommands() {
		clearCommands();
		mapKeys(new int[] { 0x100000 }, 2);
		mapKeys(new int[] { 0x4000000 }, 64);
		mapKeys(new int[] { 0x400000 }, 4);
		mapKeys(new int[] { 0x1000000 }, 32);
		mapKeys(new int[] { 0x800000, 256 }, 8192);
	}

	/**
	 * Called from many places without checks of their own; a MediaException from start leaves the
	 * music off.
	 */
	private static void startMusic() {
		// The music also stays silent while the volume is 0.
		if (music == null || music.getState() == Player.STARTED || volume == 0) {
			return;
		}
		try {
			music.start();
			return;
		} catch (MediaException e) {
			return;
		}
	}

	/**
	 * Returns early without a player or when it is already stopped; a failing stop is ignored.
	 */
	private static void stopMusic() {
		// PREFETCHED is the state a started player returns to when stopped.
		if (music == null || music.getState() == Player.PREFETCHED) {
			return;
		}
		try {
			music.stop();
			return;
		} catch (MediaException e) {
			return;
		}
	}

	public final void releaseMusic() {
		// A closed player is not closed twice.
		if (music == null || music.getState() == Player.CLOSED) {
			return;
		} else {
			// The listener is removed before close so this canvas receives no further player
			// events; afterwards every music helper finds null and does nothing.
			music.removePlayerListener(this);
			music.close();
			music = null;
			System.gc();
			Thread.yield();
			return;
		}
	}

	/**
	 * Volume 0 stops the music and leaves the player's level untouched; any other value starts the
	 * music first and then sets the level, and every call here passes 0 or 80.
	 */
	private static void setVolume(int vol) {
		volume = vol;
		if (vol == 0) {
			stopMusic();
			return;
		}
		if (music != null) {
			startMusic();
			// The requested level is kept: a device may answer setLevel with 0 (MicroEmulator does),
			// and a kept 0 would stop startMusic from starting the tune again on resume.
			((VolumeControl) music.getControl("VolumeControl")).setLevel(vol);
		}
		return;
	}

	/**
	 * Hooks for the play screen: onEnterPlay then onEnterGame when state 1 is entered, updatePlay
	 * each tick, paintPlay from paint, handlePlayKey with each remapped key, exitGame before the
	 * app quits, saveGame after a sound toggle or the menu's save entry, loadGame from the menu's
	 * load entry.
	 */
	public abstract void loadPlayImages();
	public abstract void onEnterPlay();
	public abstract void updatePlay();
	public abstract void paintPlay();
	public abstract void exitGame();
	public abstract void handlePlayKey(int i);
	public abstract void onEnterGame();
	public abstract void saveGame();
	public abstract void loadGame();

	/**
	 * Static hooks for the MIDlet lifecycle; they only resume or pause the shared music.
	 */
	public static void startApp() {
		startMusic();
	}

	public static void pauseApp() {
		stopMusic();
	}

	/**
	 * Called by the platform when the canvas is shown or hidden, so the music follows visibility.
	 */
	public void showNotify() {
		startMusic();
	}

	public void hideNotify() {
		stopMusic();
	}

	/**
	 * Blocks its caller, ticking about every 40 ms: each tick updates the current screen unless a
	 * change is in progress, then repaints and waits for the paint. Example: last tick at 1000 ms,
	 * now 1015 ms, so it sleeps 25 ms; at 1042 ms the next tick runs and lastFrameTime becomes
	 * 1042.
	 */
	public final void runLoop() {
		long lastFrameTime = 0L;
		running = true;
		while (running) {
			long currentTime;
			if ((currentTime = System.currentTimeMillis()) >= lastFrameTime + 40L) {
				lastFrameTime = currentTime;
                if (!switching) {
                    switch (state) {
                        case -4:
                            // state is checked again because a key press may already have left the
                            // logo screen.
                            if (--logoTimer <= 0 && state == -4)
                                changeState(-2);
                            break;

                        case -2:
                            // Both conditions are needed: the loader's ready flag and a full bar
                            // drawn by paint, so the bar always completes even when loading is
                            // fast.
                            if (ready && loadProgress >= 100)
                                changeState(0);
                            break;

                        case 1:
                            updatePlay();
                            break;

                        case 3:
                            // No remap is set on this screen, so number 2 and number 8 still
                            // arrive as their own flags and are tested beside up and down. The
                            // panel is read once: a key on the event thread may leave the screen
                            // and null it during this tick.
                            TextPanel panel = helpPanel;
                            if (panel == null)
                                break;
                            if ((keyState & 2) != 0
                                    || (keyState & 0x100000) != 0)
                                panel.scroll(-2);
                            if ((keyState & 0x40) != 0
                                    || (keyState & 0x4000000) != 0)
                                panel.scroll(2);
                            break;

                        case 4:
                            panel = aboutPanel;
                            if (panel == null)
                                break;
                            if ((keyState & 2) != 0
                                    || (keyState & 0x100000) != 0)
                                panel.scroll(-2);
                            if ((keyState & 0x40) != 0
                                    || (keyState & 0x4000000) != 0)
                                panel.scroll(2);
                            break;
                    }
                }
				// serviceRepaints waits for paint to finish, so the next tick never overlaps a
				// frame being drawn.
				repaint();
				serviceRepaints();
				continue;
			}
			try {
				// Sleeps only the time left until the next 40 ms step; an interrupt just ends the
				// sleep early.
				Thread.sleep(lastFrameTime + 40L - currentTime);
			} catch (InterruptedException interruptedexception) {
			}
		}
	}

	/**
	 * Draws the current screen in a 176 by 220 layout centred at (88, 110), shifted by the
	 * MIDlet's offsets.
	 */
	public void paint(Graphics g) {
		// Each paint draws with the Graphics it is handed, which is only valid during that call.
		screenGraphics = g;
		if (switching) {
			return;
		}
		screenGraphics.translate(MainMIDlet.offsetX, MainMIDlet.offsetY);
        if (!switching)
            switch (state) {
                case -4:
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    screenGraphics.drawImage(logoImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case -3:
                default:
                    break;

                case -2:
                    screenGraphics.drawImage(loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setFont(MainMIDlet.largeFont);
                    drawOutlinedText(screenGraphics, "Funny Bubbles", 88, 50, Graphics.TOP | Graphics.HCENTER, 0x280b00, 0xfefe);
                    screenGraphics.setColor(0xa5aaaa);
                    screenGraphics.fillRect(20, 171, 102, 10);
                    screenGraphics.setColor(0x6ef9f1);
                    screenGraphics.drawRect(20, 171, 102, 10);
                    screenGraphics.setColor(0xaf00);
                    // The bar grows 4 pixels per paint, so from 0 it is full after 25 paints,
                    // about one second at 40 ms; the 100-pixel fill stays inside the 102-pixel
                    // frame.
                    loadProgress = loadProgress >= 100 ? 100 : loadProgress + 4;
                    screenGraphics.fillRect(20, 172, loadProgress, 8);
                    break;

                case 0:
                    screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    bottomBar.drawFrame(screenGraphics, 0, 8, 202);
                    // Entry 1 shows frame 1 or 2 depending on soundOn; entries 2 to 4 use frames 3
                    // to 5.
                    switch (menuIndex) {
                        case 0:
                            menuBar.drawFrame(screenGraphics, 0, 88, 166);
                            break;

                        case 1:
                            menuBar.drawFrame(screenGraphics, soundOn ? 1 : 2, 88, 166);
                            break;

                        case 2:
                            menuBar.drawFrame(screenGraphics, 3, 88, 166);
                            break;

                        case 3:
                            menuBar.drawFrame(screenGraphics, 4, 88, 166);
                            break;

                        case 4:
                            menuBar.drawFrame(screenGraphics, 5, 88, 166);
                            break;
                    }
                    break;

                case 1:
                    paintPlay();
                    break;

                case 2:
                    // The frame and sound indicator are drawn only when this screen was reached
                    // from play.
                    if (fromGame == 1) {
                        screenGraphics.drawImage(frameImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                        menuBar.drawFrame(screenGraphics, soundOn ? 1 : 2, 88, 110);
                    }
                    bottomBar.drawFrame(screenGraphics, 1, 156, 200);
                    break;

                case 3:
                    screenGraphics.setColor(0x99ff);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    helpPanel.setColor(0xe8e9ec);
                    helpPanel.draw(screenGraphics);
                    bottomBar.drawFrame(screenGraphics, 1, 166, 210);
                    break;

                case 4:
                    screenGraphics.setColor(0x99ff);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    aboutPanel.setColor(0xe8e9ec);
                    aboutPanel.draw(screenGraphics);
                    bottomBar.drawFrame(screenGraphics, 1, 166, 210);
                    break;

                case 5:
                    screenGraphics.drawImage(frameImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                    screenGraphics.drawImage(gameMenuImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                    // The cursor steps 20 pixels per entry: entry 0 at y 72, entry 4 at y 152.
                    screenGraphics.drawImage(cursorImage, 80, 72 + subMenuIndex * 20, Graphics.HCENTER | Graphics.VCENTER);
                    bottomBar.drawFrame(screenGraphics, 0, 10, 200);
                    bottomBar.drawFrame(screenGraphics, 1, 156, 200);
                    break;

                case 6:
                    screenGraphics.drawImage(frameImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                    screenGraphics.drawImage(gameOverImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                    bottomBar.drawFrame(screenGraphics, 0, 10, 200);
                    break;

                case 7:
                    screenGraphics.setColor(0x6ba4d1);
                    screenGraphics.fillRect(2, 111, 173, 54);
                    screenGraphics.setColor(0xff);
                    screenGraphics.drawRect(1, 110, 174, 55);
                    drawOutlinedText(screenGraphics, dialogText, 88, 130, Graphics.TOP | Graphics.HCENTER, 0xffde33, 0xbda9);
                    bottomBar.drawFrame(screenGraphics, 0, 8, 202);
                    bottomBar.drawFrame(screenGraphics, 1, 156, 200);
                    break;
            }
	}

	/**
	 * Records the key in keyState first, so held flags reach runLoop even while a screen change
	 * blocks dispatch, then acts by screen on the remapped flag: 8192 is the left soft key, 16384
	 * the right one, 256 fire, 2 up and 64 down.
	 */
	public void keyPressed(int keyCode) {
		setKeyState(toGameKey(keyCode), true);
        int gameKey = toGameKey(keyCode);
            if (!switching)
                switch (state) {
                    case -4:
                    	// Any key skips the rest of the logo.
                    	changeState(-2);
                        break;

                    case -3:
                    default:
                        break;

                    case 3:
                        switch (gameKey) {
                            case 16384:
                                changeState(0);
                                break;

                            default:
                                break;
                        }
                        break;

                    case 4:
                        switch (gameKey) {
                            case 16384:
                                changeState(0);
                                break;

                            default:
                                break;
                        }
                        break;

                    case 6:
                        switch (gameKey) {
                            // Fire starts play again and the left soft key opens the in-game menu;
                            // the sound setting is then reapplied whatever the key was.
                            case 256:
                                changeState(1);
                                startMusic();
                                break;

                            case 8192:
                                changeState(5);
                                startMusic();
                                break;

                            default:
                                break;
                        }
                        if (!soundOn) {
                            setVolume(80);
                            startMusic();
                        } else {
                            setVolume(0);
                            stopMusic();
                        }
                        break;

                    case 5:
                        switch (gameKey) {
                            case 2:
                                // Up and down wrap between entries 0 and 4.
                                if (subMenuIndex > 0)
                                    subMenuIndex--;
                                else
                                    subMenuIndex = 4;
                                break;

                            case 64:
                                if (subMenuIndex < 4)
                                    subMenuIndex++;
                                else
                                    subMenuIndex = 0;
                                break;

                            case 256:
                            case 8192:
                                switch (subMenuIndex) {
                                    case 0:
                                        // Entry 0 assigns state 1 directly before saving, so play
                                        // resumes without changeState and without running the play
                                        // entry hooks.
                                        state = 1;
                                        saveGame();
                                        break;

                                    case 1:
                                        loadGame();
                                        BallMatchScreen.idleTicks = 0;
                                        changeState(1);
                                        break;

                                    case 2:
                                        BallMatchScreen.idleTicks = 0;
                                        changeState(1);
                                        break;

                                    case 3:
                                        changeState(2);
                                        break;

                                    case 4:
                                        changeState(0);
                                        break;
                                }
                                break;

                            case 16384:
                                // The right soft key goes back to the screen the menu was opened
                                // from by assigning state directly, which keeps the current remaps
                                // and images.
                                if (returnState == 1)
                                    state = 1;
                                else
                                if (returnState == 6)
                                    state = 6;
                                break;
                        }
                        break;

                    case 0:
                        switch (gameKey) {
                            case 8192:
                                // Entry 1 toggles sound in place and saves the setting; the other
                                // entries switch screens.
                                if (menuIndex == 1) {
                                    soundOn = !soundOn;
                                    if (!soundOn) {
                                        setVolume(80);
                                        startMusic();
                                    } else {
                                        setVolume(0);
                                        stopMusic();
                                    }
                                    saveGame();
                                    break;
                                }
                                switch (menuIndex) {
                                    case 0:
                                        BallMatchScreen.level = 0;
                                        changeState(1);
                                        break;

                                    case 2:
                                        changeState(3);
                                        break;

                                    case 3:
                                        changeState(4);
                                        break;

                                    case 4:
                                        changeState(7);
                                        break;
                                }
                                break;

                            case 2:
                                if (menuIndex > 0)
                                    menuIndex--;
                                else
                                    menuIndex = 4;
                                break;

                            case 64:
                                if (menuIndex < 4)
                                    menuIndex++;
                                else
                                    menuIndex = 0;
                                break;
                        }
                        break;

                    case 1:
                        handlePlayKey(gameKey);
                        break;

                    case 7:
                        switch (gameKey) {
                            case 16384:
                                changeState(0);
                                break;

                            case 8192:
                                // An exception from exitGame skips exitApp and is swallowed, so
                                // the confirmation screen stays up.
                                try {
                                    exitGame();
                                    MainMIDlet.exitApp();
                                } catch (Exception exception) {
                                }
                                break;
                        }
                        break;

                    case 2:
                        switch (gameKey) {
                            case 256:
                                soundOn = !soundOn;
                                if (!soundOn) {
                                    setVolume(80);
                                    startMusic();
                                } else {
                                    setVolume(0);
                                    stopMusic();
                                }
                                saveGame();
                                break;

                            case 16384:
                                // The right soft key resumes play directly when this screen was
                                // reached from play, and otherwise returns to the main menu.
                                if (fromGame == 1) {
                                    state = 1;
                                    BallMatchScreen.idleTicks = 0;
                                } else {
                                    changeState(0);
                                }
                                break;
                        }
                        break;
                }
	}

	/**
	 * Repeats only refresh the held bit; they trigger no second action.
	 */
	public void keyRepeated(int keyCode) {
		setKeyState(toGameKey(keyCode), true);
	}

	/**
	 * The release goes through the same mapping as the press, so it clears the bit the press set.
	 */
	public void keyReleased(int keyCode) {
		setKeyState(toGameKey(keyCode), false);
	}

	// Maps soft keys, game actions and number keys to bit flags, then applies the remap table.
	private int toGameKey(int keyCode) {
		int outKey;
		// Soft keys are matched first by their raw codes -6 and -7, then number keys and game
		// action constants; any other code is converted with getGameAction and passed through this
		// method again.
		switch (keyCode) {
		case -7: // right soft key
			outKey = 0x4000;
			break;

		case -6: // left soft key
			outKey = 0x2000;
			break;

		case 0:
			outKey = 0;
			break;

		case Canvas.UP:
			outKey = 0x2;
			break;

		case Canvas.LEFT:
			outKey = 0x4;
			break;

		case Canvas.RIGHT:
			outKey = 0x20;
			break;

		case Canvas.DOWN:
			outKey = 0x40;
			break;

		case Canvas.FIRE:
			outKey = 0x100;
			break;

		case Canvas.GAME_A:
			outKey = 0x200;
			break;

		case Canvas.GAME_B:
			outKey = 0x400;
			break;

		case Canvas.GAME_C:
			outKey = 0x800;
			break;

		case Canvas.GAME_D:
			outKey = 0x1000;
			break;

		case Canvas.KEY_POUND:
			outKey = 0x10000;
			break;

		case Canvas.KEY_STAR:
			outKey = 0x20000;
			break;

		case Canvas.KEY_NUM0:
			outKey = 0x40000;
			break;

		case Canvas.KEY_NUM1:
			outKey = 0x80000;
			break;

		case Canvas.KEY_NUM2:
			outKey = 0x100000;
			break;

		case Canvas.KEY_NUM3:
			outKey = 0x200000;
			break;

		case Canvas.KEY_NUM4:
			outKey = 0x400000;
			break;

		case Canvas.KEY_NUM5:
			outKey = 0x800000;
			break;

		case Canvas.KEY_NUM6:
			outKey = 0x1000000;
			break;

		case Canvas.KEY_NUM7:
			outKey = 0x2000000;
			break;

		case Canvas.KEY_NUM8:
			outKey = 0x4000000;
			break;

		case Canvas.KEY_NUM9:
			outKey = 0x8000000;
			break;

		default:
			// The recursive call returns a flag already remapped once, and the lookup below remaps
			// that result again; a code with no game action yields 0 through case 0.
			outKey = toGameKey(getGameAction(keyCode));
			break;
		}
		// Example on the main menu: number 5 gives 0x800000, which the table turns into 8192, the
		// left soft key flag.
		if (keyMap != null) {
			Integer mapped;
			if ((mapped = (Integer) keyMap.get(new Integer(outKey))) != null) {
				outKey = mapped.intValue();
			}
		}
		return outKey;
	}

	private static void setKeyState(int outKey, boolean pressed) {
		// A press sets the bit and a release clears it; a flag of 0 changes nothing.
		keyState = pressed ? keyState | outKey : keyState & ~outKey;
	}

	/**
	 * Every code in keys maps to outKey, and a later call for the same code replaces the earlier
	 * one; the table is created on first use after changeState has dropped it.
	 */
	public final void mapKeys(int keys[], int outKey) {
        if (keyMap == null)
            keyMap = new Hashtable();
        int i = keys.length;
        while (--i >= 0)
            keyMap.put(new Integer(keys[i]), new Integer(outKey));
    }

	public void commandAction(Command command, Displayable displayable) {
		// OK and BACK are replayed as a left or right soft key press and release so they go
		// through the same key handling.
		switch (command.getCommandType()) {
		case Command.OK:
			keyPressed(-6);
			keyReleased(-6);
			break;

		case Command.BACK:
			keyPressed(-7);
			keyReleased(-7);
			break;

		default:
			break;
		}
	}

	/**
	 * Removes all five soft commands from the canvas, working from the end of the array.
	 */
	public final void clearCommands() {
		int index = softCommands.length;
		while (--index >= 0)
			removeCommand(softCommands[index]);
	}

	/**
	 * Draws the text four times in outlineColor, shifted one pixel up, right, down and left, then
	 * once in textColor on top, always with the large font and centred at x 88.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor,
			int textColor) {
		g.setFont(MainMIDlet.largeFont);
		g.setColor(outlineColor);
		g.drawString(text, 88, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(text, 89, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(text, 88, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(text, 87, y, Graphics.TOP | Graphics.HCENTER);
		g.setColor(textColor);
		g.drawString(text, 88, y, Graphics.TOP | Graphics.HCENTER);
	}

    /**
     * Fills the images shared by the menus from the gamemenu and mainmenu resources. The main
     * menu, help, about, sound, in-game menu and game-over screens draw with these without null
     * checks, so this has to run before any of them is shown.
     */
    public static void loadImages(GameCanvas canvas) {
        canvas.frameImage = ResourceLoader.loadImage("gamemenu", ResourceLoader.gameMenuOffsets[4]);

        canvas.bottomBar = new SpriteStrip(
                ResourceLoader.loadImage("gamemenu", ResourceLoader.gameMenuOffsets[2]), 2, 1);

        canvas.cursorImage = ResourceLoader.loadImage("gamemenu", ResourceLoader.gameMenuOffsets[6]);

        canvas.backgroundImage = ResourceLoader.loadImage("mainmenu", ResourceLoader.mainMenuOffsets[0]);

        canvas.menuBar = new SpriteStrip(
                ResourceLoader.loadImage("mainmenu", ResourceLoader.mainMenuOffsets[1]), 1, 6);
        // Menu bar frames are drawn centred horizontally from their top edge.
        canvas.menuBar.setAnchor(Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * Lets runLoop leave the loading screen once the bar is also full; always returns true.
     */
    public static boolean setReady(GameCanvas canvas, boolean ready) {
        canvas.ready = true;
        return true;
    }

    /**
     * Player events arrive here because the constructor adds this canvas as a listener on the
     * music player.
     */
    public abstract void playerUpdate(Player player, String s, Object obj);
}
