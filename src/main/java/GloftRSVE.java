/*
 * MIDlet entry point. startApp creates and starts one shared GameCanvas on first launch and on
 * later calls only forwards showNotify. pauseApp sends hideNotify to that canvas before reporting
 * the pause.
 */
import javax.microedition.midlet.MIDlet;

public class GloftRSVE extends MIDlet {
    public static GloftRSVE instance = null;
    public static GameCanvas gameCanvas = null;

    public GloftRSVE() {
        instance = this;
    }

    public final void startApp() {
        instance = this;
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            gameCanvas.start();
        } else {
            gameCanvas.showNotify();
        }
    }

    public final void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
