import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Dragon extends MIDlet {

    private DragonCanvas canvas = null;

    public void startApp() {
        // The canvas is built once and kept, so resuming after pauseApp continues the same game.
        if (canvas == null) {
            canvas = new DragonCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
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
