/*
 * Runs the game as a MIDlet: the first startApp builds the one GameCanvas, shows it and starts it,
 * later calls only show it again, and destroyApp stops it.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppHolder extends MIDlet {

    /**
     * Set by the constructor; display is set on the first startApp.
     */
    public static AppHolder midlet;
    public static Display display;
    private GameCanvas canvas;

    public AppHolder() {
        midlet = this;
    }

    public final void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            canvas.start();
        } else {
            display.setCurrent(canvas);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
