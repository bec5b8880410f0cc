/*
 * Opens title item 2, state 20, with sound on. Key 5 turns it off and -6 turns it back on, both
 * without leaving state 20. Key -7 returns to the title in state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicSettingTest {
    private static boolean on() throws Exception {
        return Game.flag(Game.screen, "soundEnabled");
    }

    @Test
    public void selectTogglesTheMusicAndRightSoftGoesBack() throws Exception {
        Game.title();
        Game.open(2);
        assertEquals(20, Game.state());
        assertTrue(on());
        Game.press(Game.KEY_5);
        assertFalse(on());
        Game.press(-6);
        assertTrue(on());
        assertEquals(20, Game.state());
        Game.press(-7);
        assertEquals(2, Game.state());
    }
}
