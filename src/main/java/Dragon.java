import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Dragon extends MIDlet {

    private DragonCanvas canvas = null;

    public void startApp() {
        // The canvas is built once and kept, so resuming after pauseApp continues the same game.
        if (canvas == null) {
            canvas = new DragonCanvas(this);
        }
        // Set only when not already current: the host would otherwise hide the canvas again
        // after showing it, which pauses the game for good.
        if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.startCanvas();
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.pauseCanvas();
        }
    }

    // Throws nothing: the canvas calls it itself on Quit.
    public void destroyApp(boolean unconditional) {
    }
}
