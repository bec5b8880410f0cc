/*
 * Places the hero on pickups in stage 1: a coin at column 3 worth 30 points, energy at column 5
 * and a life at column 6. With 9 coins held, the coin at column 4 wraps the count to 0 and adds a
 * life. The item at column 8 opens message page 14 and sets item flag 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    @Test
    public void coinsEnergyLivesAndItems() throws Exception {
        final Object hero = Game.newGame();
        Game.place(3);
        Game.until("coin", () -> Game.num(hero, "coins") == 1);
        assertEquals(30, Game.num(hero, "score"));

        // Energy starts at 3 so that a pickup can be seen as a rise to 4.
        Game.set(hero, "energy", Byte.valueOf((byte) 3));
        Game.place(5);
        Game.until("energy", () -> Game.energy() == 4);
        Game.place(6);
        Game.until("extra life", () -> Game.num(hero, "lives") == 4);

        Game.set(hero, "coins", Byte.valueOf((byte) 9));
        Game.place(4);
        Game.until("tenth coin", () -> Game.num(hero, "coins") == 0);
        assertEquals("ten coins make a life", 5, Game.num(hero, "lives"));

        Game.place(8);
        Game.waitState(12);
        assertEquals(14, Game.num(Game.screen, "messagePage"));
        assertTrue(((boolean[]) Game.get(hero, "itemFlags"))[0]);
        Game.press(Game.KEY_5);
        Game.waitState(5);
        int score = Game.num(hero, "score");
        // Writes tile 124 back at column 8, where the hero still stands, so that the item is taken
        // a second time; the score must then rise by 2000.
        Game.setTile(8, 13, 124);
        Game.waitState(12);
        assertEquals("a second copy adds 2000", score + 2000, Game.num(hero, "score"));
    }
}
