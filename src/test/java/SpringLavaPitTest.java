/*
 * Places the hero on a spring and waits for its y to drop below 200. It then places the hero on
 * lava after a tile change, and at a pit, waiting for lives to fall to 2 and then 1.
 */
import org.junit.Test;

public class SpringLavaPitTest {
    @Test
    public void springsThrowUpLavaAndPitsKill() throws Exception {
        final Object hero = Game.newGame();
        Game.place(13);
        Game.until("thrown up", () -> Game.num(hero, "y") < 200);

        Game.setTile(2, 13, 12);
        Game.place(2);
        Game.until("lava kills", () -> Game.num(hero, "lives") == 2);
        Game.place(17);
        Game.until("the pit kills", () -> Game.num(hero, "lives") == 1);
    }
}
