/*
 * Opens title item 6 and expects the score screen in state 0 with five names. Key -7 then returns
 * to the same game screen object in title state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void theLocalTableOpensFromTheTitleAndRightSoftReturns() throws Exception {
        Game.title();
        Game.open(6);
        Object table = Game.waitScreen("ScoreCanvas");
        assertEquals(0, Game.num(table, "state"));
        assertEquals(5, ((String[]) Game.get(table, "names")).length);
        Game.press(-7);
        assertSame(Game.screen, Game.waitScreen("GameScreen"));
        assertEquals(2, Game.state());
    }
}
