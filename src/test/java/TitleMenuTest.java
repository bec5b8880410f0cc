/*
 * Checks that the title menu's eight items wrap around. Key -3 from the starting item goes to
 * index 7, and KEY_4 steps back to 6. Key -4 and KEY_6 step forward past 7 to 0. Eight -4 presses
 * come back to 0 without leaving state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void leftAndRightCycleTheEightItemsWithWrapAround() throws Exception {
        Game.title();
        Game.press(-3);
        assertEquals(7, Game.num(Game.screen, "menuIndex"));
        Game.press(Game.KEY_4);
        assertEquals(6, Game.num(Game.screen, "menuIndex"));
        Game.press(-4);
        Game.press(Game.KEY_6);
        assertEquals(0, Game.num(Game.screen, "menuIndex"));
        for (int i = 0; i < 8; i++) {
            Game.press(-4);
        }
        assertEquals(0, Game.num(Game.screen, "menuIndex"));
        assertEquals(2, Game.state());
    }
}
