/*
 * Keeps static handles to this MIDlet and its game, which starts on its own thread.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    public static Midlet instance = null;
    public static GameCanvas game = null;

    public Midlet() { instance = this; }

    public void startApp() {
        // The null check keeps a resumed app from starting a second game thread.
        if (game == null) new Thread(game = new GameCanvas()).start();
    }

    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {
        GameCanvas.bShallExit = true;
        game = null;
        instance = null;
    }
}
