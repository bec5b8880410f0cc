/*
 * Shows a plain Form over the game screen and expects state 28, then puts the game screen back.
 * Key 5 opens the in-game menu, state 16, and a second 5 returns to play in state 5.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingTheCanvasPausesAndFiveOpensTheInGameMenu() throws Exception {
        Game.newGame();
        Display display = Display.getDisplay(Game.midlet);
        display.setCurrent(new Form("Call"));
        Game.waitState(28);
        display.setCurrent((Displayable) Game.screen);
        Game.waitScreen("GameScreen");
        Game.press(Game.KEY_5);
        assertEquals(16, Game.state());
        Game.press(Game.KEY_5);
        assertEquals(5, Game.state());
    }
}
