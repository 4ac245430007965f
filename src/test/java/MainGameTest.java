/*
 * Drives MainGame end to end: before every test it starts a fresh copy in a headless
 * MicroEmulator, then sends key events through the emulator's DisplayAccess. Results are read from
 * the current Displayable, from private sprite and score fields read by reflection, and from
 * off-screen renders of each screen's paint(). Timing-dependent behaviour is checked by polling
 * with await until a condition holds or TIMEOUT_MS passes, rather than by fixed sleeps. Thread
 * joins check that the menu's repaint thread and the GameScreen loop end when their screen is left
 * or the host destroys the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.MIDletThread;

/**
 * Starts MainGame in MicroEmulator, headless, as the host starts it, and presses the phone's keys
 * through the emulator's display. One test a job.
 */
public class MainGameTest {
    /**
     * Upper bound for await polling, for press's latch and for all thread joins but the
     * grace-period one; reaching it fails the test instead of hanging it.
     */
    private static final long TIMEOUT_MS = 60000;

    /**
     * Reassigned by each call to launch, including the second launch inside the host-closing test.
     */
    private MainGame game;
    private Display display;
    /**
     * Taken before Headless.main, so elapsed times measured from it include the emulator's own
     * start-up.
     */
    private long launchedAt;

    @Before
    public void launch() {
        // Set before Headless.main because AWT reads this property when it first initialises.
        System.setProperty("java.awt.headless", "true");
        launchedAt = System.currentTimeMillis();
        // The system class loader makes the emulator load the same MainGame class the test uses,
        // so the cast below and the reflective field reads work.
        Headless.main(new String[] {"--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "MainGame"});
        game = (MainGame) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(game);
    }

    @Test
    public void launchShowsTheSplashThenBuildsTheScreensAndShowsTheMenu() throws Exception {
        // Awaiting the splash first makes the test fail if the menu appears without it.
        await("the splash screen", () -> display.getCurrent() instanceof SplashScreen);
        MenuScreen menu = awaitMenu();
        // At least 2900 ms must pass from launch before the menu becomes current.
        assertTrue(System.currentTimeMillis() - launchedAt >= 2900);
        assertNotNull(game.loadingScreen);
        assertNotNull(game.gameScreen);
        assertTrue(menu.thread.isAlive());
    }

    @Test
    public void upAndDownMoveTheHighlightAndWrapRound() throws Exception {
        MenuScreen menu = awaitMenu();
        // A fresh menu highlights row 1; three DOWNs go 2, 3 and wrap to 1, then UP from 1 wraps
        // to 3.
        assertEquals(1, highlighted(menu));
        for (int row : new int[] {2, 3, 1}) {
            press(menu.getKeyCode(Canvas.DOWN));
            assertEquals(row, highlighted(menu));
        }
        press(menu.getKeyCode(Canvas.UP));
        assertEquals(3, highlighted(menu));
    }

    @Test
    public void aboutShowsTheSplashImageUntilTheRightSoftKey() throws Exception {
        MenuScreen menu = awaitMenu();
        Image splash = Image.createImage("/Splash.png");
        // The expected About screen is Splash.png drawn at the origin of a blank image the size of
        // the menu, so the comparison is pixel-exact.
        int[] about = pixels(menu.getWidth(), menu.getHeight(), g -> g.drawImage(splash, 0, 0, 0));
        press(menu.getKeyCode(Canvas.DOWN));
        press(menu.getKeyCode(Canvas.FIRE));
        assertArrayEquals(about, pixels(menu));
        // A second FIRE must leave the About image unchanged.
        press(menu.getKeyCode(Canvas.FIRE));
        assertArrayEquals(about, pixels(menu));
        press(-7);
        // After key -7, the menu is shown again with About, row 2, still highlighted.
        assertEquals(2, highlighted(menu));
    }

    @Test
    public void fireOnGameShowsLoadingThenRunsTheGame() throws Exception {
        MenuScreen menu = awaitMenu();
        // Captured before FIRE so the join below checks this specific thread.
        Thread repaints = menu.thread;
        long fired = System.currentTimeMillis();
        press(menu.getKeyCode(Canvas.FIRE));
        await("the loading screen", () -> display.getCurrent() instanceof LoadingScreen);
        repaints.join(TIMEOUT_MS);
        assertFalse(repaints.isAlive());
        await("the game screen", () -> display.getCurrent() == game.gameScreen);
        // At least 1900 ms must pass between FIRE and the game screen becoming current.
        assertTrue(System.currentTimeMillis() - fired >= 1900);
        Sprite platform = sprite(game.gameScreen, "platform1");
        int y = platform.getY();
        // A falling y value shows the game loop is moving platform1 up the screen.
        await("the game loop", () -> platform.getY() < y);
    }

    @Test
    public void thePlayerFallsRidesAPlatformAndScores() throws Exception {
        GameScreen screen = startGame();
        Sprite player = sprite(screen, "player");
        Sprite lift = sprite(screen, "platform4");
        Sprite first = sprite(screen, "platform1");
        int height = screen.getHeight();
        int x = player.getX();
        // Moves right until 60 px past the start while the player shows frame 1, then back within
        // 10 px of the start showing frame 2.
        steer(screen, Canvas.RIGHT, 1, () -> player.getX() >= x + 60);
        steer(screen, Canvas.LEFT, 2, () -> player.getX() <= x + 10);

        await("the player falling", () -> player.getY() > height / 2);
        await("the player landing", () -> score(screen) > 0);
        // The lift-to-player offset is recorded once the first score shows the player has landed.
        int gap = lift.getY() - player.getY();
        int score = score(screen);
        int liftY = lift.getY();
        await("the platform rising", () -> lift.getY() <= liftY - 30);
        // Within 3 px of the recorded offset means the player rose with the lift.
        assertTrue(Math.abs(lift.getY() - player.getY() - gap) <= 3);
        int points = score(screen) - score;
        assertEquals(0, points % 10);
        // About 10 points per 3 px of rise: a 30 px rise gives 10 * 30 / 3 = 100, and 90 to 110
        // passes.
        assertTrue(points + " points", Math.abs(points - 10 * (liftY - lift.getY()) / 3) <= 10);

        await("a platform back below the screen", () -> first.getY() > height + 5);
        assertEquals(40, first.getX());
    }

    @Test
    public void touchingABorderShowsGameEndAndStopsThePlay() throws Exception {
        GameScreen screen = startGame();
        Image gameEnd = Image.createImage("/GameEnd.png");
        int width = screen.getWidth();
        // Full-screen render of GameEnd.png; with a 240 px wide screen the check below starts at
        // index 7200, row 30.
        int[] end = pixels(width, screen.getHeight(), g -> g.drawImage(gameEnd, 0, 0, 0));
        await("GameEnd.png over the screen", () -> {
            int[] shown = pixels(screen);
            for (int i = 30 * width; i < end.length; i++) {  // below the score
                if (shown[i] != end[i]) {
                    return false;
                }
            }
            return true;
        });
        Sprite player = sprite(screen, "player");
        int x = player.getX();
        // The loop goes on: LEFT still moves the player; nothing else moves.
        hold(screen, Canvas.LEFT, () -> player.getX() <= x - 50);
        // Records y for the player and all four platforms; equality after another 50 px of LEFT
        // shows no sprite moved vertically.
        int[] heights = heights(screen);
        hold(screen, Canvas.LEFT, () -> player.getX() <= x - 100);
        assertArrayEquals(heights, heights(screen));
    }

    @Test
    public void fallingOntoTheBottomBorderEndsTheGameToo() throws Exception {
        GameScreen screen = startGame();
        Sprite player = sprite(screen, "player");
        hold(screen, Canvas.RIGHT, () -> player.getX() >= 180);  // clear of every platform
        // gameEnd reaching y 0 marks the end of play.
        await("the game end", () -> sprite(screen, "gameEnd").getY() == 0);
        // The player's bottom edge must be within 15 px of the screen's bottom.
        assertTrue(player.getY() + player.getHeight() > screen.getHeight() - 15);
    }

    @Test
    public void fireOnExitDropsTheScreensAndHandsBackToTheHost() throws Exception {
        MenuScreen menu = awaitMenu();
        Thread repaints = menu.thread;
        // UP from the default Game row wraps round to Exit.
        press(menu.getKeyCode(Canvas.UP));
        // Unlike press(), sends no release and does not wait on the display; completion is
        // observed as the Launcher becoming current.
        keys().keyPressed(menu.getKeyCode(Canvas.FIRE));
        await("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        repaints.join(TIMEOUT_MS);
        assertFalse(repaints.isAlive());
        assertNull(game.gameScreen);
        assertNull(game.loadingScreen);
        // menuScreen is read by reflection, unlike the other two fields.
        assertNull(field(game, "menuScreen"));
    }

    @Test
    public void theHostClosingTheMIDletEndsTheMenuAndGameLoops() throws Exception {
        Thread repaints = awaitMenu().thread;
        MIDletBridge.getMIDletAccess(game).destroyApp(true);  // as File > Close MIDlet does
        repaints.join(TIMEOUT_MS);
        assertFalse(repaints.isAlive());

        // A second launch reassigns game and display to a new MIDlet.
        launch();
        Set<Thread> loops = gameLoops();
        startGame();
        Set<Thread> started = gameLoops();
        // The set difference leaves only loop threads started by this game, excluding any left
        // from earlier launches; exactly one must remain.
        started.removeAll(loops);
        assertEquals(1, started.size());
        MIDletBridge.getMIDletAccess(game).destroyApp(true);
        Thread loop = started.iterator().next();
        // As the host does, after a grace period interrupt a loop left waiting for a repaint that
        // the closed display no longer serves.
        loop.join(MIDletThread.graceTerminationPeriod);
        loop.interrupt();
        // After the interrupt the loop must end within TIMEOUT_MS.
        loop.join(TIMEOUT_MS);
        assertFalse(loop.isAlive());
    }

    private MenuScreen awaitMenu() throws Exception {
        await("the menu", () -> display.getCurrent() instanceof MenuScreen);
        // The current Displayable is read again after the wait and cast.
        return (MenuScreen) display.getCurrent();
    }

    private GameScreen startGame() throws Exception {
        MenuScreen menu = awaitMenu();
        // Relies on a fresh menu highlighting Game, so a single FIRE starts play.
        press(menu.getKeyCode(Canvas.FIRE));
        await("the game screen", () -> display.getCurrent() == game.gameScreen);
        return game.gameScreen;
    }

    /** The threads now running a GameScreen's loop. */
    private static Set<Thread> gameLoops() {
        Set<Thread> loops = new HashSet<>();
        // Scans every live thread's stack; a thread with several GameScreen.run frames is still
        // added once, since loops is a set.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement call : thread.getValue()) {
                // Matches the unqualified class name, as GameScreen is in the default package.
                if (call.getClassName().equals("GameScreen") && call.getMethodName().equals("run")) {
                    loops.add(thread.getKey());
                }
            }
        }
        return loops;
    }

    private DisplayAccess keys() {
        // Fetched anew on every call, so after a relaunch it follows the current game.
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    /** Presses and releases a key, then waits until the display has handled it. */
    private void press(int keyCode) throws Exception {
        keys().keyPressed(keyCode);
        keys().keyReleased(keyCode);
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially is serialised with event delivery, so the latch counting down means both
        // key events queued before it were handled.
        display.callSerially(handled::countDown);
        assertTrue(handled.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
    }

    /** Holds a game key down until done holds. */
    private void hold(Canvas screen, int action, Callable<Boolean> done) throws Exception {
        int keyCode = screen.getKeyCode(action);
        keys().keyPressed(keyCode);
        try {
            await("the key's effect", done);
        } finally {
            keys().keyReleased(keyCode);
        }
    }

    /** Holds RIGHT or LEFT until done; the player shows the frame and moves 5 px a frame. */
    private void steer(GameScreen screen, int action, int frame, Callable<Boolean> done) throws Exception {
        Sprite player = sprite(screen, "player");
        Sprite lift = sprite(screen, "platform4");  // rises 3 px a frame, so it counts the frames
        int start = lift.getY();
        await("two frames with no key", () -> lift.getY() <= start - 6);
        int x = player.getX();
        int y = lift.getY();
        hold(screen, action, () -> done.call() && player.getFrame() == frame);
        // The lift rises 3 px a frame, so a 36 px rise counts as 12 frames.
        int frames = (y - lift.getY()) / 3;
        int moved = Math.abs(player.getX() - x);
        assertEquals(0, moved % 5);
        // For 12 frames, moves of 55 to 65 px pass, and only in multiples of 5.
        assertTrue(moved + " px in " + frames + " frames", Math.abs(moved - 5 * frames) <= 5);
    }

    /** The row (1 Game, 2 About, 3 Exit) whose button the menu paints at x 45, not 70. */
    private static int highlighted(MenuScreen menu) {
        int[] shown = pixels(menu);
        int width = menu.getWidth();
        int row = 0;
        for (int i = 0; i < 3; i++) {
            // Samples rows at y 125, 155 and 185, 10 px into each 30 px step from 115.
            int line = (115 + 30 * i + 10) * width;
            assertNotEquals(shown[line + 20], shown[line + 75]);
            // A highlighted button starts at x 45 and so covers x 50; otherwise x 50 matches the
            // pixel at x 20.
            if (shown[line + 50] != shown[line + 20]) {
                // At most one row may be highlighted; 0 is returned if none is.
                assertEquals(0, row);
                row = i + 1;
            }
        }
        return row;
    }

    private static int[] heights(GameScreen screen) throws Exception {
        String[] names = {"player", "platform1", "platform2", "platform3", "platform4"};
        int[] heights = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            heights[i] = sprite(screen, names[i]).getY();
        }
        return heights;
    }

    private static int[] pixels(MenuScreen menu) {
        return pixels(menu.getWidth(), menu.getHeight(), menu::paint);
    }

    private static int[] pixels(GameScreen screen) {
        return pixels(screen.getWidth(), screen.getHeight(), screen::paint);
    }

    private static int[] pixels(int width, int height, Consumer<Graphics> painter) {
        Image shot = Image.createImage(width, height);
        painter.accept(shot.getGraphics());
        int[] rgb = new int[width * height];
        // With scanlength width, pixel (x, y) lands at index y * width + x, which highlighted and
        // the border check rely on.
        shot.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    private static int score(GameScreen screen) throws Exception {
        // Field.get boxes the int field, which is unboxed here.
        return (Integer) field(screen, "score");
    }

    private static Sprite sprite(GameScreen screen, String name) throws Exception {
        return (Sprite) field(screen, name);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses; setAccessible
        // allows reading private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition is checked at least once; any exception it throws ends the wait and the
        // test.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(1);
        }
    }
}
