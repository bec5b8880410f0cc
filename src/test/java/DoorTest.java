/*
 * Walks right from column 11 into a door, reaching state 12 with message page 21, and confirms
 * with 5 into state 6 at x 48. It then walks right from column 17 back to play, state 5, at x 12 ×
 * 24 + 48 = 336.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorTest {
    @Test
    public void theDoorLeadsToTheOtherMapAndBack() throws Exception {
        Object hero = Game.newGame();
        Game.place(11);
        Game.down(-4);
        Game.waitState(12);
        Game.up(-4);
        assertEquals(21, Game.num(Game.screen, "messagePage"));
        Game.press(Game.KEY_5);
        assertEquals(6, Game.state());
        assertEquals(2 * 24, Game.num(hero, "x"));

        Game.place(17);
        Game.down(-4);
        Game.waitState(5);
        Game.up(-4);
        assertEquals(12 * 24 + 48, Game.num(hero, "x"));
    }
}
