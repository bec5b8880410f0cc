/*
 * Drives a game to its score screen and checks name entry and the stored score table. The hero is
 * placed and collects a score, then lives and health are set to zero so the game ends on the score
 * screen. Two names are refused, and each refusal shows an alert before the form returns. A third
 * name is accepted. Record 3 of the "score" store is read back, and a second game ending with no
 * score must add a sixth row.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoreScreenTest {
    /**
     * Puts the name in the text field, then fires the confirm command by name at the score object.
     * The form on screen at that moment is passed as the displayable, so no key presses on the
     * form are needed.
     */
    private static void confirmName(Object score, String name) throws Exception {
        Displayable form = Game.current();
        ((TextField) Game.get(score, "nameField")).setString(name);
        Game.call(score, "commandAction", new Class[] {Command.class, Displayable.class},
                new Object[] {Game.get(score, "confirmCommand"), form});
    }

    @Test
    public void nameFormRefusesBadNamesTopScoresAreStoredOthersAddARow() throws Exception {
        Game.newGame();
        Game.place(3);
        Game.until("coin", () -> Game.num(Game.hero(), "score") > 0);
        Game.set(Game.hero(), "lives", Byte.valueOf((byte) 0));
        Game.set(Game.hero(), "health", Byte.valueOf((byte) 0));
        Game.waitState(18);
        Object score = Game.waitScreen("ScoreCanvas");
        assertEquals(1, Game.num(score, "state"));

        Game.press(-5);
        Game.waitScreen("javax.microedition.lcdui.Form");
        confirmName(score, "");
        Game.waitScreen("javax.microedition.lcdui.Alert");
        Game.waitScreen("javax.microedition.lcdui.Form");
        confirmName(score, "\u540d\u5b57\u540d\u5b57\u540d");
        Game.waitScreen("javax.microedition.lcdui.Alert");
        Game.waitScreen("javax.microedition.lcdui.Form");
        confirmName(score, "Ann");
        Game.waitScreen("ScoreCanvas");

        Game.press(-6);
        assertEquals(0, Game.num(score, "state"));
        RecordStore store = RecordStore.openRecordStore("score", false);
        // The record is a run of UTF strings. The name is read first, the next four are skipped,
        // and the sixth must hold the score "30".
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
        store.closeRecordStore();
        assertEquals("Ann", table.readUTF());
        for (int i = 1; i < 5; i++) {
            table.readUTF();
        }
        assertEquals("30", table.readUTF());

        Game.press(-7);
        Game.waitScreen("GameScreen");
        assertEquals(2, Game.state());

        Game.play();
        Game.set(Game.hero(), "lives", Byte.valueOf((byte) 0));
        Game.set(Game.hero(), "health", Byte.valueOf((byte) 0));
        Game.waitScreen("ScoreCanvas");
        Game.press(-6);
        assertEquals(0, Game.num(score, "state"));
        String[] scores = (String[]) Game.get(score, "scores");
        // The five table rows stay as they were, and the zero score is appended after them rather
        // than ranked in.
        assertEquals("any other score shows as an extra row", 6, scores.length);
        assertEquals("0", scores[5]);
        assertEquals("30", scores[0]);
    }
}
