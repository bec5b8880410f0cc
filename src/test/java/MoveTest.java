/*
 * Walks the hero right with -4 and left with 4, and checks that releasing the key stops him. It
 * then jumps with keys 2, -1, 3 and 1, and the last two must move him more than 20 px right and
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {
    private static Object hero;

    private static int x() throws Exception {
        return Game.num(hero, "x");
    }

    private static int y() throws Exception {
        return Game.num(hero, "y");
    }

    /**
     * Waits for y to rise above 290, then for him to stand again at y 312, which is row 13 × 24,
     * the floor Game.place uses.
     */
    private static void jumpAndLand(int key) throws Exception {
        Game.press(key);
        Game.until("jump", () -> y() < 290);
        Game.until("landing", () -> y() == 312 && Game.flag(hero, "onGround"));
    }

    @Test
    public void walkStopJumpLandAndJumpAgain() throws Exception {
        hero = Game.newGame();
        final int start = x();
        Game.down(-4);
        Game.until("walk right", () -> x() > start + 30);
        Game.up(-4);
        int stop = x();
        // The 400 ms pause gives the game loop time to move him further if releasing had not
        // stopped him.
        Thread.sleep(400);
        assertEquals("releasing stops him", stop, x());

        Game.down(Game.KEY_4);
        Game.until("walk left", () -> x() < stop - 10);
        Game.up(Game.KEY_4);

        jumpAndLand(Game.KEY_2);
        jumpAndLand(-1);
        final int before = x();
        jumpAndLand(Game.KEY_3);
        assertTrue("3 jumps right", x() > before + 20);
        final int right = x();
        jumpAndLand(Game.KEY_1);
        assertTrue("1 jumps left", x() < right - 20);
    }
}
