/*
 * From play, # opens state 16 and 5 goes back to play. Key -6 reopens state 16, and -2 then 5
 * enter state 21, where 5 turns sound off and -7 goes back. Keys 8 then 5 reach state 99, where -7
 * backs out, and 5 then -6 end at the title in state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void continueMusicAndExitToTheTitle() throws Exception {
        Game.newGame();
        Game.press(Game.KEY_POUND);
        assertEquals(16, Game.state());
        Game.press(Game.KEY_5);
        assertEquals(5, Game.state());

        Game.press(-6);
        assertEquals(16, Game.state());
        Game.press(-2);
        Game.press(Game.KEY_5);
        assertEquals(21, Game.state());
        Game.press(Game.KEY_5);
        assertFalse(Game.flag(Game.screen, "soundEnabled"));
        Game.press(-7);
        assertEquals(16, Game.state());

        Game.press(Game.KEY_8);
        Game.press(Game.KEY_5);
        assertEquals(99, Game.state());
        Game.press(-7);
        assertEquals(16, Game.state());
        Game.press(Game.KEY_5);
        Game.press(-6);
        assertEquals(2, Game.state());
    }
}
