/*
 * Places the hero at numbered spots and checks that each sign opens its message page (3, then 18).
 * The second sign also changes map tile (18, 13) to 22. A later spot advances the stage to 2 and
 * leads on to a visible boss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignsAndExitTest {
    @Test
    public void signsSwitchAndExitsLeadOnToTheBoss() throws Exception {
        Game.newGame();
        Game.place(7);
        Game.waitState(12);
        assertEquals(3, Game.num(Game.screen, "messagePage"));
        Game.press(Game.KEY_5);
        Game.waitState(5);

        Game.setTile(2, 13, 26);
        Game.place(2);
        Game.waitState(12);
        assertEquals(18, Game.num(Game.screen, "messagePage"));
        assertEquals(22, Game.tile("mapLayer", 18, 13));
        Game.press(Game.KEY_5);
        Game.waitState(5);

        Game.place(18);
        Game.waitFor("stage", 2);
        Game.waitState(5);
        Game.toBoss();
        assertTrue(Game.flag(Game.get(Game.screen, "boss"), "visible"));
    }
}
