/*
 * Opens the help, about and staff text screens from the title menu and checks paging and the way
 * back. pageThroughAndBack expects a two-page screen starting at page 1. Key -2 pressed twice must
 * stop at page 2, key -1 returns to page 1, and key -7 must land in the given state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextScreensTest {
    private static void pageThroughAndBack(int state, int back) throws Exception {
        assertEquals(state, Game.state());
        assertEquals(1, Game.num(Game.screen, "page"));
        assertEquals(2, Game.num(Game.screen, "pageCount"));
        Game.press(-2);
        Game.press(-2);
        assertEquals(2, Game.num(Game.screen, "page"));
        Game.press(-1);
        assertEquals(1, Game.num(Game.screen, "page"));
        Game.press(-7);
        assertEquals(back, Game.state());
    }

    @Test
    public void helpAboutAndStaffPagesTurnAndGoBack() throws Exception {
        Game.title();
        Game.open(3);
        assertEquals(7, Game.state());
        Game.press(-1);
        assertEquals(3, Game.num(Game.screen, "subMenuIndex"));
        Game.press(Game.KEY_5);
        pageThroughAndBack(19, 7);
        // Coming back from a text screen leaves the submenu index at 0.
        assertEquals(0, Game.num(Game.screen, "subMenuIndex"));
        Game.press(Game.KEY_5);
        pageThroughAndBack(13, 7);
        Game.press(-7);
        assertEquals(2, Game.state());

        Game.open(4);
        pageThroughAndBack(8, 2);
        Game.open(5);
        pageThroughAndBack(9, 2);
    }
}
