import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper: MicroEmulator's headless J2SE phone with a memory record store, the game's MIDlet
// on it, and a canvas whose screens the tests paint frame by frame or let the host run.
public class Phone {
    static Common host;
    static GameCanvas canvas;
    static Image screen;

    static {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        host = new Common(context);
        // The memory record store starts empty in each JVM and keeps records between tests in one
        // run.
        host.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // Drawn at the game's 176x208 size, so pixel coordinates match the game's.
        screen = Image.createImage(176, 208);
    }

    /* A new MIDlet where the last one was destroyed, and the game loaded as run() loads it. */
    static void start() {
        // The MIDlet is reused unless a test destroyed it.
        if (Midlet.instance == null) new Midlet();
        canvas = new GameCanvas();
        // An exit test leaves this flag set.
        GameCanvas.bShallExit = false;
        GameCanvas.loadImages();
    }

    /* One pass of the game loop: paint, then count the frame. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Painting into the shared image lets pixel() read the last frame.
            canvas.paint(screen.getGraphics());
            // Nothing else advances the frame count here, so frame-based timers move only through
            // this loop.
            GameCanvas.lFrameCount++;
        }
    }

    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        // One frame between press and release lets the game act on the key exactly once.
        frames(1);
        canvas.keyReleased(keyCode);
    }

    static void action(int gameAction, int times) {
        // getKeyCode maps the game action to this device's key code.
        for (int i = 0; i < times; i++) key(canvas.getKeyCode(gameAction));
    }

    static void until(int target, int maxFrames) {
        // This stops at the target screen or after maxFrames, and it never fails; the caller's
        // asserts catch a screen not reached.
        for (int i = 0; i < maxFrames && GameCanvas.nScreen != target; i++) frames(1);
    }

    static void level(int n) {
        // n is the zero-based level index; screen 3 is its intro, and play begins on screen 4.
        GameCanvas.setScreen(3, new int[] { n });
        until(4, 40);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /* The host starts the MIDlet; its game thread then paints on the phone's display. */
    static void startHost() throws Exception {
        if (Midlet.instance == null) new Midlet();
        GameCanvas.nScreen = -1;
        MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
    }

    /* A key pressed on the running phone, held until the game thread has taken it. */
    static void hostAction(int gameAction) throws Exception {
        int keyCode = Midlet.game.getKeyCode(gameAction);
        Midlet.game.keyPressed(keyCode);
        // Releasing before the game thread reads the key could lose the press; a timeout is
        // ignored.
        await(() -> GameCanvas.nLastKeyHeld == 0, 2000);
        Midlet.game.keyReleased(keyCode);
    }

    static boolean await(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // A timeout returns false rather than throwing, so callers assert the result.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(2);
        }
        return true;
    }

    /* The game thread still calls notifyDestroyed after destroyApp, and a MIDlet made before then
       can lose its context to it, so the next test waits until that thread has ended. */
    static void stopHost() throws Exception {
        if (Midlet.game != null) GameCanvas.requestExit();
        // The result is ignored: after 3 s the next test goes on anyway.
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run"))), 3000);
    }

    static final int FIRE = Canvas.FIRE, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN;
}
