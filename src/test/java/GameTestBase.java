import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Anito once per JVM in MicroEmulator, headless and in-process, and drives it
 * with key codes as a player does. Each test starts at the title menu.
 */
public abstract class GameTestBase {
    /**
     * The arrow, fire and soft keys have negative codes; digit, * and # keys are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Canvas states seen while the game started. */
    static final Vector<Integer> startStates = new Vector<>();
    private static boolean started;

    @BeforeClass
    public static void startGame() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Records every change of canvas state until the main menu is reached, so tests can check
        // the order of the start-up screens.
        Thread watch = new Thread(() -> {
            while (startStates.isEmpty() || startStates.lastElement() != MainCanvas.MAIN_MENU) {
                if (startStates.isEmpty() || startStates.lastElement() != MainCanvas.state) {
                    startStates.add((int) MainCanvas.state);
                }
                Thread.onSpinWait();
            }
        });
        // A daemon thread, so it never keeps the JVM alive.
        watch.setDaemon(true);
        watch.start();
        // The system class loader lets the tests and the game share the same static fields.
        Headless.main(new String[]{"--usesystemclassloader", "AnitoCotL"});
        waitFor(() -> MainCanvas.state == MainCanvas.MAIN_MENU && MainCanvas.menuScreen != null, 15000);
    }

    /** Back to the title menu, as leaving the game does. */
    @Before
    public void toTitle() throws Exception {
        if (MainCanvas.state != MainCanvas.MAIN_MENU) {
            // A story page is paged through before the game is left.
            if (GameScreen.phase == 6) {
                play();
            }
            frozen(() -> call("exitGame"));
            waitFor(() -> MainCanvas.state == MainCanvas.MAIN_MENU && MainCanvas.menuScreen != null, 5000);
        }
        // Clears the menu state an earlier test may have left behind.
        MainCanvas.confirmShown = false;
        TitleScreen.state = TitleScreen.STATE_TITLE;
    }

    static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // The key is held long enough for the game loop to see it.
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // Gives the game time to react before the test checks anything.
        Thread.sleep(140);
    }

    /** Holds a key down for ms. */
    static void hold(int code, int ms) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(100);
    }

    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // Fails the test once ms has passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs step while the game loop waits, so that the test sets up state safely. */
    static void frozen(Step step) throws Exception {
        MainCanvas.paused = true;
        // Gives the loop time to finish its frame and see the pause.
        Thread.sleep(150);
        try {
            step.run();
        } finally {
            // The game always runs again, even when the step fails.
            MainCanvas.paused = false;
        }
    }

    /** Draws the game's current screen, as the canvas does, and returns its pixels; fails on any exception. */
    static int[] draw() throws Exception {
        int w = MainCanvas.WIDTH;
        int h = MainCanvas.HEIGHT;
        int[] px = new int[w * h];
        frozen(() -> {
            javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, h);
            MainCanvas.gameScreen.render(img.getGraphics());
            img.getRGB(px, 0, w, 0, 0, w, h);
        });
        return px;
    }

    /** Calls one of GameScreen's private static methods. */
    static Object call(String method) throws Exception {
        // Only a no-argument method can be called this way.
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** From the title: New game, confirmed; waits for the first story page. */
    static void newGame() throws Exception {
        while (TitleScreen.menuIndex != 0) {
            key(RIGHT);
        }
        key(FIRE);
        // Confirms the new game.
        key(SOFT_LEFT);
        waitFor(() -> MainCanvas.state == MainCanvas.INGAME && MainCanvas.gameScreen != null
                && GameScreen.phase == 6, 10000);
    }

    /** From a story page: pages on, starts the level and reads its opening messages. */
    static void play() throws Exception {
        // Lets the story page finish appearing before it is paged.
        Thread.sleep(300);
        while (GameScreen.phase == 6) {
            key(SOFT_LEFT);
        }
        waitFor(() -> MainCanvas.state == MainCanvas.INGAME, 5000);
        // Closes each opening message with SOFT_RIGHT until the intro has been shown and no
        // message is left.
        while (GameScreen.introDialogActive || !GameScreen.levelIntroShown || GameScreen.showingMessage) {
            if (GameScreen.showingMessage) {
                key(SOFT_RIGHT);
            } else {
                Thread.sleep(50);
            }
        }
    }
}
