/*
 * Reads one tagged section of a little-endian UTF-16 text resource and splits it into lines and
 * pages that fit a box. It draws one page left-aligned or centred, or scrolls all lines upward one
 * pixel per call. All state is static, so one text is held at a time. The constructor sets line
 * spacing, and mode chooses breaking at any character (0) or at spaces (1 or 2). load fills the
 * text and then runs layout, so it must come before draw, getPageHeight or scrollToEnd. Pages and
 * lines are numbered from 1.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    // escape letters after a backslash: 'n' ends the line, 'p' ends the page
    private static char[] escapeChars;
    /**
     * One tag per section number, so load accepts sections 0 to 10.
     */
    private static char[][] tagNames;
    private static char[] text;
    private static int textLength;
    private static int pageCount;
    private static int lineCount;
    private static int contentHeight;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Character offsets of each line's first character and of the position just past its last
     * drawn character.
     */
    private static int[] lineStarts;
    private static int[] lineEnds;
    /**
     * 1-based number of the first line on each page.
     */
    private static int[] pageStartLines;
    /**
     * Page number at which each section opened by a page escape begins.
     */
    private static int[] pageIndices;
    private static int lineSpacing;
    private static int drawMode;
    /**
     * A value of -1 after reset makes the next scrolling draw start over.
     */
    private static int scrollOffset;
    private static int mode;

    /**
     * Line spacing is the given height plus 3 pixels, for example 12 becomes 15. mode is set back
     * to 0, so setMode must follow construction.
     */
    public TextRenderer(final int lineHeight) {
        this(lineHeight, 0);
    }

    private TextRenderer(final int lineHeight, final int ignored) {
        TextRenderer.lineSpacing = lineHeight + 3;
        TextRenderer.mode = 0;
    }

    public static void setMode(final int newMode) {
        if (newMode >= 3 || newMode < 0) {
            throw new IllegalArgumentException();
        }
        TextRenderer.mode = newMode;
    }

    public static void reset() {
        TextRenderer.textLength = 0;
        TextRenderer.text = null;
        TextRenderer.lineStarts = null;
        TextRenderer.pageStartLines = null;
        TextRenderer.scrollOffset = -1;
    }

    public static int getPageCount() {
        return TextRenderer.pageCount;
    }

    public static char[] getText() {
        return TextRenderer.text;
    }

    public static void scrollToEnd() {
        // This is the last offset the scrolling draw accepts. The next mode-4 draw moves one pixel
        // past it, and the one after that restarts from lineSpacing.
        TextRenderer.scrollOffset = TextRenderer.contentHeight + TextRenderer.boxHeight;
    }

    public static void draw(final Graphics graphics, final int page, final int x, final int y) {
        int lineY = y;
        final char[] chars = TextRenderer.text;
        final int firstLine = TextRenderer.pageStartLines[page - 1];
        final int lastLine = (page < TextRenderer.pageCount) ? (TextRenderer.pageStartLines[page] - 1) : TextRenderer.lineCount;
        final Font font = graphics.getFont();
        switch (TextRenderer.drawMode) {
            case 3: {
                int line = firstLine;
                do {
                    final int start = TextRenderer.lineStarts[line - 1];
                    final int length = TextRenderer.lineEnds[line - 1] - start;
                    if (length != 0) {
                        // Centres each line as x plus half the space left over once the text width
                        // is taken from boxWidth.
                        graphics.drawChars(chars, start, length, x + (TextRenderer.boxWidth - font.charsWidth(chars, start, length)) / 2, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += TextRenderer.lineSpacing;
                } while (line++ < lastLine);
                break;
            }
            case 4: {
                // all lines scroll upwards through the clipped box, one pixel per call
                int line = TextRenderer.pageStartLines[0];
                final int totalLines = TextRenderer.lineCount;
                final int bottom = y + TextRenderer.boxHeight;
                // The offset grows by one per call; once it leaves 0 to contentHeight + boxHeight
                // it restarts at lineSpacing, so the first line enters one spacing above the
                // bottom.
                TextRenderer.scrollOffset = (TextRenderer.scrollOffset >= 0 && TextRenderer.scrollOffset <= TextRenderer.contentHeight + TextRenderer.boxHeight) ? ++TextRenderer.scrollOffset : TextRenderer.lineSpacing;
                // Example: y 0, boxHeight 100 and offset 15 put the first line at 85, with later
                // lines below it.
                int scrollY = bottom - TextRenderer.scrollOffset;
                // The clip is left in place when this method returns.
                graphics.setClip(x, y, TextRenderer.boxWidth, TextRenderer.boxHeight);
                do {
                    final int start = TextRenderer.lineStarts[line - 1];
                    final int length = TextRenderer.lineEnds[line - 1] - start;
                    // Lines entirely above or below the box are skipped.
                    if (length != 0 && scrollY > y - TextRenderer.lineSpacing && scrollY < bottom) {
                        graphics.drawChars(chars, start, length, x + (TextRenderer.boxWidth - font.charsWidth(chars, start, length)) / 2, scrollY, Graphics.TOP | Graphics.LEFT);
                    }
                    scrollY += TextRenderer.lineSpacing;
                } while (line++ < totalLines);
                break;
            }
            default: {
                int line = firstLine;
                do {
                    final int start = TextRenderer.lineStarts[line - 1];
                    final int length = TextRenderer.lineEnds[line - 1] - start;
                    if (length != 0) {
                        graphics.drawChars(chars, start, length, x, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += TextRenderer.lineSpacing;
                } while (line++ < lastLine);
                break;
            }
        }
    }

    private static void layout(final Font font, final int drawMode, final int boxWidth, final int boxHeight) {
        if (TextRenderer.text == null) {
            throw new NullPointerException();
        }
        TextRenderer.boxWidth = boxWidth;
        TextRenderer.boxHeight = boxHeight;
        final char[] text = TextRenderer.text;
        TextRenderer.drawMode = drawMode;
        // Sized by the text length as an upper bound, then trimmed by the copies at the end.
        final int[] starts = new int[TextRenderer.textLength + 1];
        final int[] ends = new int[TextRenderer.textLength + 1];
        final int[] pageStarts = new int[TextRenderer.textLength + 1];
        final int[] sectionPages = new int[TextRenderer.textLength + 1];
        int lines = 0;
        int pages = 0;
        int pos = 0;
        int sections = 0;
        int lineWidth = 0;
        // Starting at boxHeight makes the very first line open page 1.
        int pageY = TextRenderer.boxHeight;
        final int length = TextRenderer.textLength;
        boolean escaped = false;
        boolean newSection = true;
        if (TextRenderer.mode == 0) {
            System.out.println("break");
            while (pos < length) {
                starts[lines++] = pos;
                if (pageY >= TextRenderer.boxHeight) {
                    pageStarts[pages++] = lines;
                    pageY = TextRenderer.lineSpacing - 3;
                    if (newSection) {
                        sectionPages[sections++] = pages;
                        newSection = false;
                    }
                }
                // Takes characters while the running width, which counts the next character too,
                // stays below boxWidth, breaking without regard to words. A backslash followed by
                // n or p ends the line, and p also forces a new page and section.
                for (int width = font.charWidth(text[pos]); width < TextRenderer.boxWidth && pos < length; width += font.charWidth(text[(pos < length) ? pos : (length - 1)])) {
                    if (text[pos++] == '\\') {
                        final char next = text[pos];
                        if (next == TextRenderer.escapeChars[0]) {
                            pos++;
                            escaped = true;
                            break;
                        }
                        if (next == TextRenderer.escapeChars[1]) {
                            pos++;
                            escaped = true;
                            pageY = TextRenderer.boxHeight;
                            newSection = true;
                            break;
                        }
                    }
                }
                // An escape is left out of the line. Example: "ab\nc" reaches pos 4, so the first
                // line ends at 2 and shows "ab".
                ends[lines - 1] = escaped ? (pos - 2) : pos;
                escaped = false;
                pageY += TextRenderer.lineSpacing;
            }
        }
        else {
            // word wrapping: lines break only at spaces or escapes
            int lineStart = 0;
            // lineStart and lineEnd always hold the most recent place where a line may break.
            int lineEnd = 0;
            int wordWidth = 0;
            while (pos < length) {
                starts[lines++] = lineStart;
                if (pageY >= TextRenderer.boxHeight) {
                    pageStarts[pages++] = lines;
                    pageY = TextRenderer.lineSpacing - 3;
                    if (newSection) {
                        sectionPages[sections++] = pages;
                        newSection = false;
                    }
                }
                while (pos < length) {
                    final char ch = text[pos++];
                    if (ch == '\\') {
                        final char next = text[pos];
                        if (next == TextRenderer.escapeChars[0]) {
                            pos++;
                            escaped = true;
                            lineStart = pos;
                            lineEnd = pos - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                        if (next == TextRenderer.escapeChars[1]) {
                            pos++;
                            pageY = TextRenderer.boxHeight;
                            escaped = true;
                            newSection = true;
                            lineStart = pos;
                            lineEnd = pos - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                    }
                    else if (ch == ' ' || pos >= length) {
                        // If the pending word would overflow, pos steps back so the space or final
                        // character is read again for the next line, which starts with that word's
                        // width.
                        if (lineWidth + wordWidth > TextRenderer.boxWidth) {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            --pos;
                            break;
                        }
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        // The next line starts after the space, and the end excludes it.
                        lineStart = pos;
                        lineEnd = pos - 1;
                    }
                    // Adds the width of the character at pos, the one read next; at the end of the
                    // text the index is held at the last character.
                    wordWidth += font.charWidth(text[(pos < length) ? pos : (length - 1)]);
                }
                // A final line without an escape runs to the end of the text.
                if (pos >= length && !escaped) {
                    lineEnd = length;
                }
                escaped = false;
                ends[lines - 1] = lineEnd;
                pageY += TextRenderer.lineSpacing;
            }
        }
        TextRenderer.lineStarts = new int[lines];
        System.arraycopy(starts, 0, TextRenderer.lineStarts, 0, lines);
        TextRenderer.lineEnds = new int[lines];
        System.arraycopy(ends, 0, TextRenderer.lineEnds, 0, lines);
        TextRenderer.pageStartLines = new int[pages];
        System.arraycopy(pageStarts, 0, TextRenderer.pageStartLines, 0, pages);
        TextRenderer.pageIndices = new int[sections];
        System.arraycopy(sectionPages, 0, TextRenderer.pageIndices, 0, sections);
        TextRenderer.lineCount = lines;
        TextRenderer.pageCount = pages;
        // Used as the scrolling range. Example: 10 lines at spacing 15 give 160.
        TextRenderer.contentHeight = TextRenderer.lineSpacing * lines + 10;
    }

    public final void load(final String resource, final int section, final Font font, final int drawMode, final int width, final int height) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(GameScreen.openResource("a".getClass(), resource));
            int tagLength = tagNames[section].length;
            final char[] tag;
            if (section == 5) {
                final int baseLength = tagLength;
                tag = new char[tagLength += ((String) null).length()];
                System.arraycopy(tagNames[section], 0, tag, 0, baseLength);
                final char[] suffix = ((String) null).toCharArray();
                System.arraycopy(suffix, 0, tag, baseLength, suffix.length);
            }
            else {
                tag = new char[tagLength];
                System.arraycopy(tagNames[section], 0, tag, 0, tagLength);
            }
            // A closing tag is read into at most 15 characters, and a section holds at most 3000.
            final char[] closingTag = new char[15];
            final char[] content = new char[3000];
            int closingLength = 0;
            int count = 0;
            boolean inside = false;
            boolean finished = false;
            boolean started = false;
            // the first character of the file is skipped
            readChar(dataInputStream);
            try {
                while (true) {
                    char ch;
                    // Carriage returns and line feeds are dropped, so line breaks in the text must
                    // come from escapes.
                    if ((ch = readChar(dataInputStream)) != '\n' && ch != '\r') {
                        if (ch == '<') {
                            if ((ch = readChar(dataInputStream)) == '/') {
                                do {
                                    closingTag[closingLength++] = readChar(dataInputStream);
                                } while (closingTag[closingLength - 1] != '>');
                                // the section lies between two closing tags with its name
                                if (--closingLength == tagLength) {
                                    for (int i = 0; i < closingLength; i++) {
                                        if (closingTag[i] != tag[i]) {
                                            closingLength = 0;
                                            break;
                                        }
                                    }
                                    if (closingLength != 0) {
                                        if (inside) {
                                            finished = true;
                                        }
                                        else {
                                            inside = true;
                                        }
                                    }
                                }
                                closingLength = 0;
                            }
                        }
                        else if (inside) {
                            // started is set only by an ordinary character after the opening
                            // marker, so the '/' left in ch by that marker is not stored.
                            started = true;
                        }
                        if (inside && started) {
                            if (finished) {
                                // The terminating tag stops reading before anything more is
                                // stored.
                                break;
                            }
                            content[count++] = ch;
                        }
                    }
                }
            }
            catch (final EOFException ex) {}
            TextRenderer.text = null;
            TextRenderer.textLength = count;
            TextRenderer.text = new char[count];
            System.arraycopy(content, 0, TextRenderer.text, 0, TextRenderer.textLength);
            System.gc();
        }
        catch (Exception ex) {
            // Any failure while reading, a read error included, reaches the caller as
            // IllegalArgumentException.
            throw new IllegalArgumentException();
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (Exception ex) {}
        }
        // Layout always runs on the freshly loaded text.
        layout(font, drawMode, width, height);
    }

    // reads one little-endian UTF-16 character
    private static char readChar(final DataInputStream dataInputStream) throws IOException {
        final int read = dataInputStream.read();
        final int read2 = dataInputStream.read();
        // The OR of the two values is negative if either read returned -1.
        if ((read | read2) < 0) {
            throw new EOFException();
        }
        return (char)((read2 << 8) + read);
    }

    public static int getPageHeight(final int page) {
        return (((page < TextRenderer.pageCount) ? (TextRenderer.pageStartLines[page] - 1) : TextRenderer.lineCount) - TextRenderer.pageStartLines[page - 1] + 1) * TextRenderer.lineSpacing;
    }

    static {
        TextRenderer.tagNames = new char[][] { { 'H' }, { 'A' }, { 'S' }, { 'P' }, { 'E' }, { 'D' }, { 'I' }, { 'G' }, { 'C' }, { 'T' }, { 'O' } };
        TextRenderer.escapeChars = new char[] { 'n', 'p' };
    }
}
