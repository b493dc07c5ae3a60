import javax.microedition.midlet.MIDlet;

/**
 * Keeps the single running midlet and its canvas in statics.
 */
public class GameMidlet extends MIDlet {

    public static GameMidlet instance; // midlet instance
    public static MainCanvas game; // main canvas class

    public final void destroyApp(boolean unconditional) {

        if (game != null) {

            game.stop();

        }

        game = null;
        instance = null;

    }

    public final void pauseApp() {

        // The host pauses the midlet (its window minimised) without hiding the canvas, so the
        // canvas is told here, and repainted to show its pause text.
        if (game != null) {

            game.hideNotify();
            game.repaint();

        }

    }

    public final void startApp() {

        // startApp can run again after a pause; this guard stops a second canvas being built.
        if (instance == null) {

            instance = this;
            game = new MainCanvas(this);

        }

    }

}
