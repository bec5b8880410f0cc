/*
 * Gives the hero all four items and takes him through each form in the order key 9 switches to
 * them, using key 7 for each form's action. The bomb clears tile 7 at column 3. Fire and then ice
 * each turn the cell at column 18, row 13 into 22. The angel flies up while energy drains, and the
 * energy refills once he lands. Ice sends a shot back to its shooter, and a bomb blast at the pit
 * bottom leaves play in state 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormsTest {
    /**
     * Static so the lambda in next can read the hero the test stored.
     */
    private static Object hero;

    /**
     * Presses 9 and waits for the given slot. It then checks that the hero's animation is the same
     * object held in the Hero field named by form, so form must be a real field name.
     */
    private static void next(final int slot, String form) throws Exception {
        Game.press(Game.KEY_9);
        Game.until(form, () -> Game.num(hero, "slot") == slot);
        assertSame(Game.get(hero, form), Game.get(hero, "animation"));
    }

    @Test
    public void nineSwitchesAndSevenUsesEachForm() throws Exception {
        hero = Game.newGame();
        boolean[] items = (boolean[]) Game.get(hero, "itemFlags");
        // Flags 0 to 3 give slots 1 to 4, which next reaches as bombForm, fireForm, angelForm and
        // iceForm.
        for (int i = 0; i < 4; i++) {
            items[i] = true;
        }

        next(1, "bombForm");
        // Tile 7 is put in rows 11 to 13 of column 3 so the blast finds one to clear whichever of
        // rows 11 and 12 it reaches.
        for (int row = 11; row <= 13; row++) {
            Game.setTile(3, row, 7);
        }
        Game.press(Game.KEY_7);
        assertTrue("holds the bomb", Game.flag(hero, "holdingBomb"));
        Game.press(Game.KEY_7);
        Game.until("blast clears tile 7", () -> Game.tile("mapLayer", 3, 11) == 0 || Game.tile("mapLayer", 3, 12) == 0);

        next(2, "fireForm");
        Game.place(15);
        Game.press(Game.KEY_7);
        Game.until("fire opens the exit", () -> Game.tile("mapLayer", 18, 13) == 22);
        assertTrue(Game.tile("mapLayer", 16, 12) <= -121);

        next(3, "angelForm");
        // Energy is read before takeoff so that the drain can be measured against it.
        final int energy = Game.energy();
        Game.press(Game.KEY_7);
        assertTrue(Game.flag(hero, "flying"));
        final int y = Game.num(hero, "y");
        Game.down(Game.KEY_2);
        Game.until("flying up", () -> Game.num(hero, "y") < y - 40);
        Game.up(Game.KEY_2);
        Game.until("energy drains", () -> Game.energy() < energy - 1);
        Game.press(Game.KEY_7);
        assertFalse(Game.flag(hero, "flying"));
        final int low = Game.energy();
        Game.until("energy comes back", () -> Game.energy() > low);

        next(4, "iceForm");
        // Resets the exit cell that fire opened, so the ice check sees it become 22 again.
        Game.setTile(18, 13, 0);
        Game.setTile(2, 13, 9);
        Game.place(1);
        Game.press(Game.KEY_7);
        Game.until("ice opens the exit", () -> Game.tile("mapLayer", 18, 13) == 22);
        Game.until("energy", () -> Game.energy() > 0);
        final Object shooter = Game.first("typeTwoEnemies");
        Game.shoot(shooter);
        Game.press(Game.KEY_7);
        Game.until("the shot turned back hits its shooter", () -> Game.num(shooter, "health") == 1);
        // Tile 10 goes in column 6, where the hero is placed next and is expected to swim without
        // losing one of his 3 lives.
        Game.setTile(6, 13, 10);
        Game.place(6);
        Game.until("swimming", () -> Game.flag(hero, "swimming"));
        assertEquals(3, Game.num(hero, "lives"));
        final Object bomb = Game.get(Game.screen, "bombObject");
        final Object blast = Game.get(Game.screen, "explosion");
        // a bomb dropped into the pit (column 17) blows up at the bottom of the map
        Game.set(bomb, "x", Short.valueOf((short) (17 * 24 + 5)));
        Game.set(bomb, "y", Short.valueOf((short) (15 * 24)));
        Game.set(bomb, "timerDuration", Byte.valueOf((byte) 30));
        Game.set(bomb, "inPlay", Boolean.TRUE);
        Game.until("the bomb blows up", () -> Game.flag(blast, "inPlay"));
        Game.until("the blast at the bottom is over", () -> !Game.flag(blast, "inPlay"));
        // State 5 here shows that the blast at the bottom of the map did not end play.
        assertEquals(5, Game.state());
    }
}
