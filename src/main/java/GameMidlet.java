import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    /**
     * Set in the constructor; exitApp and the tests reach the running MIDlet through it.
     */
    static GameMidlet instance;
    private GameScreen screen = null;

    public GameMidlet() {
        instance = this;
    }

    protected final void startApp() {
        if (screen == null) {
            // The host calls showNotify before it makes the screen current, and
            // GameScreen.showNotify repaints at once: an empty screen is made current first.
            Display.getDisplay(this).setCurrent(new Form(""));
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected final void pauseApp() {
        screen.stopMusic();
    }

    protected final void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopMusic();
        }
    }

    /**
     * notifyDestroyed alone does not make the host call destroyApp, so exitApp calls it first to
     * stop the music.
     */
    static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
