/*
 * Plays a whole boss fight. The hero is moved to the boss stage, given the first item and switched
 * to the bomb form with key 9. A second thread keeps the boss in front of him while the main
 * thread throws five bombs and checks the boss's health and phase. Once the shared flag stops that
 * thread, the test follows states 25 and 26 to the score screen, then goes back to the title menu,
 * state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Takes the boss from 25 to 0 with five thrown bombs (5 each), then plays the ending. */
public class BossTest {
    /**
     * Volatile so the magnet thread sees the main thread's write of false and leaves its loop.
     */
    private static volatile boolean holding = true;

    @Test
    public void bombsTakeTheBossThroughItsPhasesToTheEnding() throws Exception {
        final Object hero = Game.newGame();
        Game.toBoss();
        Game.place(5);
        ((boolean[]) Game.get(hero, "itemFlags"))[0] = true;
        Game.press(Game.KEY_9);
        Game.until("bomb form", () -> Game.num(hero, "slot") == 1);

        final Object boss = Game.get(Game.screen, "boss");
        // holds the boss in front of the hero, where his thrown bomb flies
        Thread magnet = new Thread() {
            public void run() {
                try {
                    while (holding) {
                        // Puts the boss 36 px right of the hero, or 86 px left when he faces left,
                        // and 40 px higher. For example, a hero at x 200 facing right puts the
                        // boss at x 236.
                        int side = Game.flag(hero, "facingLeft") ? -86 : 36;
                        Game.set(boss, "x", Short.valueOf((short) (Game.num(hero, "x") + side)));
                        Game.set(boss, "y", Short.valueOf((short) (Game.num(hero, "y") - 40)));
                        Thread.sleep(2);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        magnet.start();
        for (final int health : new int[] {20, 15, 10, 5, 0}) {
            // Throws only once the boss can be hurt and the previous bomb is gone; the first press
            // of 7 picks a bomb up, the second throws it.
            Game.until("bomb ready", () -> Game.flag(boss, "vulnerable") && !Game.flag(hero, "holdingBomb")
                    && !Game.flag(Game.get(hero, "bomb"), "inPlay"));
            Game.press(Game.KEY_7);
            Game.press(Game.KEY_7);
            Game.until("hit", () -> Game.num(boss, "health") == health);
            if (health == 20) {
                assertEquals(2, Game.num(boss, "phase"));
            } else if (health == 10) {
                assertEquals(5, Game.num(boss, "phase"));
            }
        }
        holding = false;
        Game.waitState(25);
        Game.waitState(26);
        Object score = Game.waitScreen("ScoreCanvas");
        assertEquals(1, Game.num(score, "state"));
        Game.press(-7);
        Game.press(-7);
        Game.waitScreen("GameScreen");
        assertEquals(2, Game.state());
    }
}
