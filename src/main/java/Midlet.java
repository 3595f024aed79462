import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    private GameScreen game = null;

    public void startApp() {
        // The screen is built once and kept, so resuming after pauseApp continues the same game.
        if (game == null) {
            game = new GameScreen(this);
        }
        // Set only when not already current: the host would otherwise hide the screen again
        // after showing it, which pauses the game for good.
        if (Display.getDisplay(this).getCurrent() != game) {
            Display.getDisplay(this).setCurrent(game);
        }
        game.startThread();
    }

    public void pauseApp() {
        if (game != null) {
            game.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    static {
        System.gc();
    }
}
