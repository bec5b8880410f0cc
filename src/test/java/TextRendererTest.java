/*
 * Loads sections of /words.txt into the title screen's text renderer and checks how each section
 * is cut into pages and lines. The load helpers call the renderer's load by name with the default
 * font, a width and a fixed last argument of 320, then return the page count. The lines helper
 * turns a page's height back into a line count. The renderer and its type are set once inside the
 * test and shared by the helpers, so the helpers must not run before that.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextRendererTest {
    private static Object renderer;
    private static Class type;

    /**
     * Uses draw mode 3 when none is given.
     */
    private static int load(int section, int width) throws Exception {
        return load(section, 3, width);
    }

    private static int load(int section, int drawMode, int width) throws Exception {
        Game.call(renderer, "load", new Class[] {String.class, int.class, Font.class, int.class, int.class, int.class},
                new Object[] {"/words.txt", Integer.valueOf(section), Font.getDefaultFont(), Integer.valueOf(drawMode),
                    Integer.valueOf(width), Integer.valueOf(320)});
        return ((Integer) Game.call(type, "getPageCount", new Class[0], new Object[0])).intValue();
    }

    private static int lines(int page) throws Exception {
        int height = ((Integer) Game.call(type, "getPageHeight", new Class[] {int.class},
                new Object[] {Integer.valueOf(page)})).intValue();
        // Integer division, so a page height of four line spacings gives 4, and any leftover
        // pixels are dropped.
        return height / Game.num(type, "lineSpacing");
    }

    @Test
    public void sectionsAreCutAtTheirTagsAndSplitIntoLinesAndPages() throws Exception {
        Game.title();
        renderer = Game.get(Game.screen, "textRenderer");
        type = renderer.getClass();

        assertEquals(1, load(0, 240));
        String help = new String((char[]) Game.call(type, "getText", new Class[0], new Object[0]));
        assertTrue(help, help.startsWith("Introduction\\n") && help.endsWith("Other tips"));
        assertEquals(4, lines(1));

        assertEquals(21, load(9, 240));
        assertEquals(1, lines(1));
        assertEquals(3, lines(10));
        assertEquals(2, lines(20));

        // Narrowing the width only wraps lines into more lines; the page count stays at 21.
        assertEquals("a line wider than the box wraps, pages stay", 21, load(9, 50));
        assertTrue(lines(1) > 1);
        assertEquals("more than 100 lines", 21, load(9, 20));
        assertTrue(Game.num(type, "lineCount") > 100);

        load(9, 0, 240);
        assertEquals("the draw mode asked for", 0, Game.num(type, "drawMode"));
    }
}
