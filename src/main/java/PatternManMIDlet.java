/*
 * Entry point: the first startApp builds a GameScreen and starts its thread, while later starts
 * show the stored screen again. initScreens records the static instance, fetches the Display and
 * creates the screen, so it must run before showScreen. destroyApp clears the display and notifies
 * the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PatternManMIDlet extends MIDlet {
    public static PatternManMIDlet instance;
    public Display display;
    private GameScreen screen;
    /**
     * Becomes 1 after the first start, which routes every later start to showScreen.
     */
    public static int startCount = 0;
    
    public final void startApp() {
        // The first start builds the game screen; later starts (after a pause) just show it again
        if (startCount == 0) {
            new GameScreen(this).startThread();

            startCount ++;
        } else {
            showScreen();
        }
    }
    
    public final void pauseApp() {}
    
    public final void destroyApp(boolean flag) {
        display.setCurrent(null);
        notifyDestroyed();
    }
    
    public void initScreens() {
        instance = this;
        this.display = Display.getDisplay(this);
        this.screen = new GameScreen();
    }
    
    public void showScreen() {
        this.display.setCurrent(this.screen);
    }

    

    public void initAll() {

        initScreens();

    }

    public void showAll() {
        showScreen();
    }
}
