/*
 * Starts the game and checks that both string checks on the screen's class return false. The game
 * must then sit in state 1, and pressing KEY_5 moves it to state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAndIntroLeadToTheTitleMenu() throws Exception {
        Game.start();
        Class screen = Game.screen.getClass();
        assertFalse(((Boolean) Game.call(screen, "verifyString0", new Class[0], new Object[0])).booleanValue());
        assertFalse(((Boolean) Game.call(screen, "verifyString9", new Class[0], new Object[0])).booleanValue());
        assertEquals(1, Game.state());
        Game.press(Game.KEY_5);
        assertEquals(2, Game.state());
    }
}
