/*
 * Lets a walker near the hero's start hurt him until a life is lost, and checks that his hearts
 * are back at 3. It then moves the walker away, sets lives to 0 and places him in column 17,
 * expecting state 18 and the score screen in state 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
    @Test
    public void noHeartsCostALifeAndNoLifeEndsTheGame() throws Exception {
        final Object hero = Game.newGame();
        Object walker = Game.first("typeOneEnemies");
        Game.patrol(walker, 20, 44);
        Game.until("a life lost", () -> Game.num(hero, "lives") == 2);
        assertEquals(3, Game.num(hero, "health"));
        Game.patrol(walker, 300, 340);

        Game.set(hero, "lives", Byte.valueOf((byte) 0));
        Game.place(17);
        Game.waitState(18);
        Object score = Game.waitScreen("ScoreCanvas");
        assertEquals(1, Game.num(score, "state"));
    }
}
