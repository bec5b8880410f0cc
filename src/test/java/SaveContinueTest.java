/*
 * With no save, Continue (title item 1) leaves the title in state 2. A new game then collects a
 * coin and the item and switches to the bomb form. It presses 2 at column 10 to save, passing
 * state 24 back to 5. After a second coin it quits through the in-game menu. Continue then passes
 * state 23, and the game must match the save, not the state after the second coin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveContinueTest {
    @Test
    public void theSaveBlockSavesAndContinueRestoresTheGame() throws Exception {
        Game.title();
        Game.open(1);
        assertEquals("no save: Continue does nothing", 2, Game.state());
        Game.open(0);

        final Object hero = Game.newGame();
        Game.place(3);
        Game.until("coin", () -> Game.num(hero, "coins") == 1);
        Game.place(8);
        Game.waitState(12);
        Game.press(Game.KEY_5);
        Game.waitState(5);
        Game.press(Game.KEY_9);
        Game.until("bomb form", () -> Game.num(hero, "slot") == 1);
        Game.place(10);
        Game.press(Game.KEY_2);
        Game.waitState(24);
        Game.waitState(5);

        Game.place(4);
        Game.until("coin", () -> Game.num(hero, "coins") == 2);
        Game.press(Game.KEY_POUND);
        Game.press(Game.KEY_8);
        Game.press(Game.KEY_8);
        Game.press(Game.KEY_5);
        Game.press(-6);
        assertEquals(2, Game.state());

        Game.open(1);
        Game.waitState(23);
        Game.waitState(5);
        assertEquals(1, Game.num(Game.screen, "stage"));
        assertEquals(3, Game.num(hero, "lives"));
        assertEquals(1, Game.num(hero, "coins"));
        assertEquals(30, Game.num(hero, "score"));
        assertTrue(((boolean[]) Game.get(hero, "itemFlags"))[0]);
        assertEquals(1, Game.num(hero, "slot"));
        // 10 × 24 + 9 is column 10 as Game.place sets it, the spot where the save was made.
        assertEquals(10 * 24 + 9, Game.num(hero, "x"));
        // The coin at column 3, taken before the save, must stay gone, while the coin at column 4,
        // taken after it, must be back as 121.
        assertEquals(0, Game.tile("mapLayer", 3, 13));
        assertEquals(121, Game.tile("mapLayer", 4, 13));
    }
}
