/*
 * Presses 5 on the title menu and follows states 3, 4 and 5. It then expects stage 1, 3 lives, 3
 * hearts and energy 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsStageOneWithThreeLivesHeartsAndFullEnergy() throws Exception {
        Game.title();
        Game.press(Game.KEY_5);
        Game.waitState(3);
        Game.waitState(4);
        Game.waitState(5);
        Object hero = Game.hero();
        assertEquals(1, Game.num(Game.screen, "stage"));
        assertEquals(3, Game.num(hero, "lives"));
        assertEquals(3, Game.num(hero, "health"));
        assertEquals(5, Game.energy());
    }
}
