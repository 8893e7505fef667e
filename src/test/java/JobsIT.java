/*
 * Drives the game through its jobs on MicroEmulator's headless phone in one of two ways: painting
 * frames one at a time with Phone's frame, key and action helpers, or letting startHost run the
 * MIDlet and its game thread. Each test then reads GameCanvas and Resources statics to check the
 * screen, menu choice, level grid, sound or saved record. Those statics are shared, so setUp
 * builds a fresh canvas before each test and tearDown waits for any game thread to end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

// One short test for each job, with keys fed to the canvas as the phone feeds them.
public class JobsIT {
    @Before
    public void setUp() {
        // Makes a Midlet only when none is left, then a new canvas with images loaded and
        // bShallExit cleared.
        Phone.start();
    }

    @After
    public void tearDown() throws Exception {
        // Waits up to three seconds until no thread is inside GameCanvas.run, so a host-started
        // game thread cannot change statics during the next test.
        Phone.stopHost();
    }

    @Test
    public void startShowsLoadingBarThenTitleThenMainMenu() throws Exception {
        StringBuilder seen = new StringBuilder();
        Phone.startHost();
        // The game thread paints on its own, so the test polls nScreen every 2 ms rather than
        // stepping frames.
        assertTrue(Phone.await(() -> {
            int screen = GameCanvas.nScreen;
            // The -1 set by startHost is skipped, and a screen is appended only when it differs
            // from the last digit, so polls seeing 0, 0, 1, 1, 2 give "012".
            if (screen >= 0 && !seen.toString().endsWith(String.valueOf(screen))) seen.append(screen);
            return screen == 2;
        }, 10000));
        assertEquals("012", seen.toString());
    }

    @Test
    public void mainMenuCyclesThroughFiveEntries() {
        // until stops as soon as nScreen is 2, within 30 frames, so no fixed frame count is
        // assumed.
        Phone.until(2, 30);
        // Four presses give 4 and a fifth wraps to 0, and LEFT from 0 wraps back to 4, so the
        // choices form a ring of five.
        Phone.action(Phone.RIGHT, 4);
        assertEquals(4, GameCanvas.nChoice);
        Phone.action(Phone.RIGHT, 1);
        assertEquals(0, GameCanvas.nChoice);
        Phone.action(Phone.LEFT, 1);
        assertEquals(4, GameCanvas.nChoice);
    }

    @Test
    public void soundTogglesInMainMenuAndGameMenu() {
        // Sound is forced off first, so the first FIRE turns it on whatever an earlier test left
        // in pUserData[1].
        GameCanvas.pUserData[1] = 0;
        Phone.until(2, 30);
        Phone.action(Phone.RIGHT, 2);
        Phone.action(Phone.FIRE, 1);
        assertEquals(1, GameCanvas.pUserData[1]);
        assertEquals(Resources.onOff[1], Resources.mainMenu[2]);
        // Sound only records play and stop, so SOUND_PLAYING shows play was called; turning sound
        // off leaves snd null.
        assertEquals(Sound.SOUND_PLAYING, GameCanvas.snd.getState());
        Phone.action(Phone.FIRE, 1);
        assertEquals(0, GameCanvas.pUserData[1]);
        assertEquals(Resources.onOff[0], Resources.mainMenu[2]);
        assertNull(GameCanvas.snd);

        Phone.level(0);
        // Key code -6 is the code openGameMenu uses to open the game menu, and six frames pass
        // before its entries take keys.
        Phone.key(-6);
        Phone.frames(6);
        assertEquals(Resources.onOff[0], Resources.gameMenu[3]);
        // Three DOWN presses reach entry 3, whose label gameMenu[3] follows the same onOff strings
        // as the main menu.
        Phone.action(Phone.DOWN, 3);
        Phone.action(Phone.FIRE, 1);
        assertEquals(1, GameCanvas.pUserData[1]);
        assertEquals(Resources.onOff[1], Resources.gameMenu[3]);
        assertEquals(Sound.SOUND_PLAYING, GameCanvas.snd.getState());
    }

    @Test
    public void newGameShowsLevelOneIntroThenItsPlayScreen() {
        Phone.until(2, 30);
        // FIRE on choice 0 shows screen 3 with nChoice 0, the index of level 1.
        Phone.action(Phone.FIRE, 1);
        assertEquals(3, GameCanvas.nScreen);
        assertEquals(0, GameCanvas.nChoice);
        // Screen 3 moves on to 4 by itself within 40 frames. By then nLevel is levelInfo[0][1]
        // columns wide and the record's first int is 0.
        Phone.until(4, 40);
        assertEquals(4, GameCanvas.nScreen);
        assertEquals(Resources.levelInfo[0][1], GameCanvas.nLevel.length);
        assertEquals(7, GameCanvas.nLevel[10][9]);
        assertEquals(0, GameCanvas.bytesToInts(GameCanvas.loadRecord("user"))[0]);
    }

    @Test
    public void continueStartsTheLastLevelReached() {
        // Calling Phone.start again after the save builds the canvas with {7, 0} already stored.
        // Continue then shows screen 3 with nChoice 7, the record's first int.
        GameCanvas.saveRecord("user", GameCanvas.intsToBytes(new int[] { 7, 0 }));
        Phone.start();
        Phone.until(2, 30);
        Phone.action(Phone.RIGHT, 1);
        Phone.action(Phone.FIRE, 1);
        assertEquals(3, GameCanvas.nScreen);
        assertEquals(7, GameCanvas.nChoice);
    }

    @Test
    public void helpShowsSwappedPaletteScrollsAndReturns() {
        Phone.until(2, 30);
        Phone.action(Phone.RIGHT, 3);
        Phone.action(Phone.FIRE, 1);
        // The pixel at (2, 100) is checked one frame after screen 7 shows, to catch the help image
        // painted with its swapped palette.
        assertEquals(7, GameCanvas.nScreen);
        Phone.frames(1);
        assertEquals(0xdcc7c9, Phone.pixel(2, 100));
        Phone.action(Phone.DOWN, 2);
        assertEquals(2, GameCanvas.nCursor);
        // Three UP presses from 2 stop at 0, so the scroll is held at the top.
        Phone.action(Phone.UP, 3);
        assertEquals(0, GameCanvas.nCursor);
        Phone.action(Phone.FIRE, 1);
        assertEquals(2, GameCanvas.nScreen);
    }

    @Test
    public void exitEndsTheMidletAndSavesTheRecord() throws Exception {
        // hostAction waits until the game thread clears nLastKeyHeld, so each press is taken
        // before the next. RIGHT, RIGHT, FIRE turns sound on from the stored 0, then RIGHT, RIGHT,
        // FIRE picks choice 4.
        GameCanvas.saveRecord("user", GameCanvas.intsToBytes(new int[] { 3, 0 }));
        Phone.startHost();
        // The instance is kept so the bridge can be asked for its context, which is null once the
        // MIDlet has ended.
        Midlet midlet = Midlet.instance;
        assertTrue(Phone.await(() -> GameCanvas.nScreen == 2, 10000));
        Phone.hostAction(Phone.RIGHT);
        Phone.hostAction(Phone.RIGHT);
        Phone.hostAction(Phone.FIRE);
        Phone.hostAction(Phone.RIGHT);
        Phone.hostAction(Phone.RIGHT);
        Phone.hostAction(Phone.FIRE);
        assertTrue(Phone.await(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000));
        // Level 3 is kept and the sound flag turned on by the first FIRE is saved as the second
        // int: {3, 1}.
        assertArrayEquals(new int[] { 3, 1 }, GameCanvas.bytesToInts(GameCanvas.loadRecord("user")));
    }

    @Test
    public void closingTheMidletStopsTheGameThreadWhichSavesTheRecord() throws Exception {
        GameCanvas.saveRecord("user", GameCanvas.intsToBytes(new int[] { 3, 0 }));
        Phone.startHost();
        assertTrue(Phone.await(() -> GameCanvas.nScreen == 2, 10000));
        // The flag is set directly, so a stored 1 can come only from the save made when the game
        // thread stops after destroyApp.
        GameCanvas.pUserData[1] = 1;
        MIDletBridge.getMIDletAccess(Midlet.instance).destroyApp(true);
        // That save runs on the game thread after destroyApp returns, so the record is polled for
        // up to three seconds.
        assertTrue(Phone.await(() -> GameCanvas.bytesToInts(GameCanvas.loadRecord("user"))[1] == 1, 3000));
    }

    @Test
    public void creaturesWalkFallTurnAndFreezeWhileTheCameraScrolls() {
        // Level index 2: after 7 frames one creature is out. It falls until y is 144, walks with
        // positive dx and later turns back.
        Phone.level(2);
        Phone.frames(7);
        assertEquals(1, GameCanvas.nCurrCreatures);
        Sprite c = GameCanvas.pCreatures[0];
        int y = c.y;
        Phone.frames(12);
        assertTrue(c.y > y);
        assertEquals(144, c.y);
        assertTrue(c.dx > 0);
        Phone.frames(20);
        assertTrue(c.dx < 0);

        Phone.action(Phone.RIGHT, 1);
        // One RIGHT moves the camera by 16 pixels, one cell.
        assertEquals(16, Sprite.cameraX);

        // After key code -7 the creature's x stays the same over five frames, while lTimeElapsed
        // still rises by 1000, 200 per painted frame.
        Phone.key(-7);
        int x = c.x;
        long time = GameCanvas.lTimeElapsed;
        Phone.frames(5);
        assertEquals(x, c.x);
        assertEquals(time + 1000, GameCanvas.lTimeElapsed);
    }

    @Test
    public void itemsArePickedFromWhatIsLeftAndPlacedWhereAllowed() {
        Phone.level(1);
        // FIRE gives game state 1 with item 0 selected. RIGHT jumps straight to item 5 and LEFT
        // returns to 0.
        Phone.action(Phone.FIRE, 1);
        assertEquals(1, GameCanvas.nGameState);
        assertEquals(0, GameCanvas.nSelectedItem);
        Phone.action(Phone.RIGHT, 1);
        assertEquals(5, GameCanvas.nSelectedItem);
        Phone.action(Phone.LEFT, 1);
        assertEquals(0, GameCanvas.nSelectedItem);

        Phone.action(Phone.FIRE, 1);
        assertEquals(2, GameCanvas.nGameState);
        // The first FIRE in state 2 is refused at the cursor's starting cell (3, 3): pItems[0]
        // stays 1 and the cell stays 0. After moving 3 right and 7 down to (6, 10) the item is
        // placed, its count drops to 0 and the state returns to 0.
        Phone.action(Phone.FIRE, 1);
        assertEquals(1, GameCanvas.pItems[0]);
        assertEquals(0, GameCanvas.nLevel[3][3]);
        assertEquals(2, GameCanvas.nGameState);

        Phone.action(Phone.RIGHT, 3);
        Phone.action(Phone.DOWN, 7);
        Phone.action(Phone.FIRE, 1);
        assertEquals(0, GameCanvas.pItems[0]);
        assertEquals(10, GameCanvas.nLevel[6][10]);
        assertEquals(0, GameCanvas.nGameState);
    }

    @Test
    public void gameMenuContinuesExplodesReturnsAndExits() {
        Phone.level(0);
        openGameMenu(0);
        assertEquals(0, GameCanvas.nState);

        // After entry 4, nCurrCreatures equals levelInfo[0][2] and the first creature's data[0] is
        // 2, the value a deadly tile gives in RulesIT.
        openGameMenu(4);
        assertEquals(Resources.levelInfo[0][2], GameCanvas.nCurrCreatures);
        assertEquals(2, GameCanvas.pCreatures[0].data[0]);

        openGameMenu(1);
        assertEquals(2, GameCanvas.nScreen);

        // Entry 1 left play, so the level is loaded again before the menu can be opened.
        Phone.level(0);
        openGameMenu(2);
        assertEquals(0, GameCanvas.nScreen);
        assertEquals(-1, GameCanvas.nChoice);
        Phone.frames(9);
        assertTrue(GameCanvas.bShallExit);
    }

    private static void openGameMenu(int entry) {
        Phone.key(-6);
        Phone.frames(6);
        assertEquals(1, GameCanvas.nMenuState);
        // Counts DOWN presses from wherever the cursor was left, wrapping over five entries:
        // cursor 4 to entry 1 takes (1 - 4 + 5) % 5 = 2 presses.
        Phone.action(Phone.DOWN, (entry - GameCanvas.nCursor + 5) % 5);
        Phone.action(Phone.FIRE, 1);
        // Five more frames let the chosen entry act before the caller checks.
        Phone.frames(5);
    }

    @Test
    public void levelEndsWonOrLostAndLeadsOn() {
        Phone.level(0);
        // Left alone, level 1 reaches screen 5 with bAnimToggle true, then screen 6 while paused,
        // then screen 3 with nChoice 1, the next level.
        Phone.until(5, 200);
        assertTrue(GameCanvas.bAnimToggle);
        Phone.until(6, 30);
        assertTrue(GameCanvas.bPaused);
        Phone.until(3, 60);
        assertEquals(1, GameCanvas.nChoice);

        Phone.level(1);
        // Pushing lTimeElapsed to levelInfo[1][11] * 1000 makes the next frame end the level with
        // bAnimToggle false, and nChoice is still 1 afterwards.
        GameCanvas.lTimeElapsed = Resources.levelInfo[1][11] * 1000;
        Phone.frames(1);
        assertEquals(5, GameCanvas.nScreen);
        assertFalse(GameCanvas.bAnimToggle);
        Phone.until(3, 100);
        assertEquals(1, GameCanvas.nChoice);

        Phone.level(5);
        // On level index 5 the creatures end it with bAnimToggle false before its time is up.
        Phone.until(5, 300);
        assertFalse(GameCanvas.bAnimToggle);
        assertTrue(GameCanvas.lTimeElapsed < Resources.levelInfo[5][11] * 1000);

        Phone.level(24);
        // Each move is {tile, column, row} written as nLevel[column][row] = tile. These tiles let
        // the last level be won, after which the game reaches screen 1.
        int[][] moves = { { 2, 1, 9 }, { 10, 12, 10 }, { 5, 17, 9 }, { 5, 25, 9 }, { 4, 32, 9 }, { 10, 39, 10 } };
        for (int[] m : moves) GameCanvas.nLevel[m[1]][m[2]] = m[0];
        Phone.until(5, 600);
        assertTrue(GameCanvas.bAnimToggle);
        Phone.until(1, 100);
        assertEquals(1, GameCanvas.nScreen);
    }
}
