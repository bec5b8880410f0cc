/*
 * Opens title item 7 to reach state 99. Key -7 goes back to state 2, 5 opens state 99 again, and
 * -6 ends the MIDlet. The end shows as its context leaving MicroEmulator's bridge and the screen's
 * running flag turning false.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void noStaysAndYesEndsTheMidlet() throws Exception {
        Game.title();
        Game.open(7);
        assertEquals(99, Game.state());
        Game.press(-7);
        assertEquals(2, Game.state());
        Game.press(Game.KEY_5);
        assertEquals(99, Game.state());
        Game.call(Game.screen, "keyPressed", new Class[] {int.class}, new Object[] {Integer.valueOf(-6)});
        Game.until("end", () -> MIDletBridge.getMIDletContext(Game.midlet) == null);
        assertEquals(Boolean.FALSE, Game.get(Game.screen, "running"));
    }
}
