import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It starts the one GameCanvas, whose intro hands over to MenuScreen.
 */
public final class Lifelimit extends MIDlet {
    private static Lifelimit instance;

    public Lifelimit() {
        instance = this;
    }

    public static Lifelimit getInstance() {
        return instance;
    }

    protected void startApp() {
        // startApp runs again after a pause; the canvas made on the first run stays.
        if (GameCanvas.getInstance() == null) {
            Display.getDisplay(this).setCurrent(new GameCanvas());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
