import static org.junit.Assert.assertEquals;

import java.util.Vector;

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
        Game.set(shooter, "x", Short.valueOf((short) 80));
        Game.call(shooter, "setMinX", new Class[] {short.class}, new Object[] {Short.valueOf((short) 72)});
        Game.call(shooter, "setMaxX", new Class[] {short.class}, new Object[] {Short.valueOf((short) 120)});
        final Vector shots = (Vector) Game.get(Game.screen, "shooterList");
        Game.until("a shot", () -> Game.flag(shots.elementAt(1), "stopped") || Game.flag(shots.elementAt(2), "stopped"));
        Game.until("shot hits", () -> Game.num(hero, "health") == 2);
        Game.set(shooter, "x", Short.valueOf((short) 400));
        Game.call(shooter, "setMinX", new Class[] {short.class}, new Object[] {Short.valueOf((short) 400)});
        Game.call(shooter, "setMaxX", new Class[] {short.class}, new Object[] {Short.valueOf((short) 480)});

        Game.until("hero recovers", () -> Game.flag(hero, "invulnerable"));
        Object walker = Game.first("typeOneEnemies");
        Game.set(walker, "x", Short.valueOf((short) 20));
        Game.call(walker, "setMinX", new Class[] {short.class}, new Object[] {Short.valueOf((short) 20)});
        Game.call(walker, "setMaxX", new Class[] {short.class}, new Object[] {Short.valueOf((short) 44)});
        Game.until("touch hurts", () -> Game.num(hero, "health") == 1);
    }
}
