/*
 * Checks the boomerang thrown with key 5. Thrown at a walker patrolling x 100 to 124, it takes the
 * walker's health to 0 and comes back hidden. A second throw from column 10 changes the map cell
 * at column 12, row 13 from 24 to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BoomerangTest {
    @Test
    public void hurtsAnEnemyComesBackAndTogglesTheDoor() throws Exception {
        final Object hero = Game.newGame();
        final Object boomerang = Game.get(hero, "boomerang");
        final Object walker = Game.first("typeOneEnemies");
        Game.patrol(walker, 100, 124);
        Game.press(Game.KEY_5);
        Game.until("enemy hit", () -> Game.num(walker, "health") == 0);
        Game.until("boomerang back", () -> !Game.flag(boomerang, "stopped"));
        assertFalse(Game.flag(boomerang, "visible"));

        Game.place(10);
        // The cell must hold 24 before the second throw, so the later 0 shows a change.
        assertEquals(24, Game.tile("mapLayer", 12, 13));
        Game.press(Game.KEY_5);
        Game.until("turn", () -> Game.flag(boomerang, "chasing"));
        assertEquals("the door cell toggled", 0, Game.tile("mapLayer", 12, 13));
    }
}
