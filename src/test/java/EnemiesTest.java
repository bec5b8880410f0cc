/*
 * Checks three enemy kinds. The first flyer moves in x while its y stays the same. A shot from the
 * first shooter takes the hero from 3 hearts to 2. After he is vulnerable again, the first
 * walker's touch takes him to 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnemiesTest {
    @Test
    public void shotsAndTouchesCostHeartsAndFlyersFly() throws Exception {
        final Object hero = Game.newGame();
        final Object flyer = Game.first("typeThreeEnemies");
        final int flyerX = Game.num(flyer, "x");
        final int flyerY = Game.num(flyer, "y");
        Game.until("flyer flies", () -> Game.num(flyer, "x") != flyerX);
        assertEquals(flyerY, Game.num(flyer, "y"));

        Object shooter = Game.first("typeTwoEnemies");
        Game.shoot(shooter);
        Game.until("shot hits", () -> Game.num(hero, "health") == 2);
        // Sends the shooter away so that it cannot hit him again before the touch is checked.
        Game.patrol(shooter, 400, 480);

        Game.until("hero recovers", () -> Game.flag(hero, "vulnerable"));
        Object walker = Game.first("typeOneEnemies");
        Game.patrol(walker, 20, 44);
        Game.until("touch hurts", () -> Game.num(hero, "health") == 1);
    }
}
