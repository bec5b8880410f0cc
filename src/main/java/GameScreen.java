/*
 * Runs a MIDP full-screen game as one canvas driven by an integer state. A background thread takes
 * at most one queued key event per frame, runs the current state's logic, repaints synchronously
 * and sleeps out an 80 ms frame; paint draws whichever screen the same state selects. A second
 * constructor first shows a splash image decrypted from an embedded byte table (RC4 keyed by a
 * SHA-1 digest), then hands over to the MIDlet once the static loadState reaches 1. Assets, two
 * tile maps with their own camera and engine, MIDI music and a three-record save store are all
 * loaded and switched from here, and both maps share one hero and its projectiles.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends FullCanvas implements Runnable {

    private static boolean initDone = false;
    /**
     * Static gate that resumeMusic checks together with soundEnabled. Most title menu choices set
     * it true; opening the score screen, finishing the scripted sequence and the score-submission
     * state set it false, so the title state's per-frame resumeMusic call does not restart the
     * track.
     */
    private static boolean musicOn = true;
    private Thread gameThread;
    private boolean running;
    /**
     * Target frame length of the game loop in milliseconds. run sleeps away whatever part of it
     * the update and repaint did not use, which caps the game at about 12 frames a second.
     */
    private long frameDelay;
    /**
     * Current level, 1 to 7. Stage 7 loads the boss files instead of a main and alternate pair,
     * nextStage wraps 8 back to 1, and the value also indexes midiFiles when music is switched
     * back on during play.
     */
    public int stage;
    /**
     * Screen selector read by both run and paint: 0 intro, 1 press a key, 2 title menu, 3 and 4
     * loading, 5 and 6 play on the main and alternate map, 7 help menu, 8, 9, 13 to 15 and 19 text
     * pages, 12 message box, 16 in-game menu, 18 and 29 score submission, 20 and 21 music option,
     * 23 restore, 24 save, 25 and 26 the playEnding sequence, 28 pause, 99 exit prompt. It is
     * public, and this class reacts to 12, 18, 24 and 25 without ever assigning them.
     */
    public int state;
    /**
     * Play state (5 or 6) to come back to from the in-game menu, the message box and state 18. It
     * is set whenever play starts and when the menu key is pressed during play.
     */
    public int returnState;
    /**
     * Set by Continue on the title menu and consumed in state 3, which then goes to the restore
     * state 23 instead of the fresh level setup 4.
     */
    private boolean continuePending;
    /**
     * State that was active when hideNotify forced the pause screen 28. Pressing 5 there returns
     * to it, except that play states and the message box send the player to the in-game menu
     * instead.
     */
    private int savedState;
    /**
     * Makes the expensive asset and world construction in state 3 happen once per canvas; later
     * new games only restart the hero and reload the level.
     */
    private boolean assetsLoaded;
    /**
     * Ensures startMusic creates the title player only on the first title-menu frame; after that
     * state 2 only resumes it.
     */
    private boolean musicStarted;
    /**
     * Page of the loaded text that drawMessageBox frames. The save screen sets 19 and state 26
     * sets 20 just before drawing.
     */
    public int messagePage;
    /**
     * Frame counter shared by the intro, the press-a-key blink, the loading waits, the save screen
     * and the score wait. The transitions out of the timed screens reset it to 0, since each of
     * them counts from zero and state 4 and 23 only load data while it is 0.
     */
    public int counter;
    /**
     * Step counter of the scripted sequence in states 25 and 26; playEnding acts at 10, 20 and 30,
     * resets it to 0 on entering state 26, and state 26 ends at 90.
     */
    public int phaseTimer;
    /**
     * While true, run still clears the pending key flags but ignores their keys. It is set when
     * New Game or Continue is chosen and cleared when play starts, so presses during loading are
     * dropped rather than queued.
     */
    private boolean transitioning;
    /**
     * Title menu item, 0 to 7, wrapping both ways. It also selects which 15-pixel row of the menu
     * image paint shows.
     */
    private int menuIndex;
    /**
     * Highlighted item of the help menu (0 to 3) or of the in-game menu (0 to 2); it is reset to 0
     * whenever either menu is opened.
     */
    private int subMenuIndex;
    /**
     * Title and intro images are released (set to null and followed by System.gc) when loading or
     * level setup starts, and paint reloads them lazily whenever it finds them null, so they cost
     * memory only while their screens are visible.
     */
    private Image firstIntroImage;
    private Image secondIntroImage;
    private Image introImage;
    private Image logo60Image;
    private Image menuImage;
    private Image arrowImage;
    /**
     * Loaded once in state 3. Both TileMaps share mapImage and hudImage, and hudImage also
     * supplies the HUD digits, the bottom bar pieces and the item icons.
     */
    private Image mapImage;
    private Image hudImage;
    private Image fireBackground;
    private Image skyBackground;
    /**
     * Tile layer of the main map; TileMap.instance points at it once state 3 has run.
     */
    private TileMap mapLayer;
    private Animation redSprite;
    private Animation greenSprite;
    private Animation attackSprite;
    private Animation effectSprite;
    private Animation effectSpriteA;
    private Animation effectSpriteB;
    private Animation waterEffect;
    private Animation bombAttack;
    private Animation bombEffect;
    private Animation fireEffect;
    private Animation switchSprite;
    private Animation waterSprite;
    /**
     * Fixed enemy pools for the main map with 7, 9 and 5 members, created once in initGameWorld.
     * loadLevel reuses them by hiding every member and reactivating one per record, so a level
     * file can place no more enemies of a kind than its pool holds.
     */
    private Vector typeOneEnemies;
    private Vector typeTwoEnemies;
    private Vector typeThreeEnemies;
    /**
     * First of the three Chasers in shots; it is the hero's own boomerang and is given the hero as
     * its target.
     */
    private Chaser boomerang;
    private Bomb bombObject;
    private Entity iceBlast;
    private Entity fireBlast;
    private Entity explosion;
    /**
     * The three Chasers, shared by the hero, by the type-two enemies of both maps and by both
     * GameEngines.
     */
    private Vector shots;
    /**
     * Objects handed to mainScene: the main enemy pools, then the boss and three orbs from
     * initGameWorld, then the hero and projectiles appended in state 3.
     */
    private Vector sceneActors;
    private Hero hero;
    private Entity orbLarge;
    private Entity orbSmall;
    private Entity orbMedium;
    private Striker boss;
    /**
     * Play state (5 or 6) that ran an update most recently; Resume in the in-game menu and closing
     * the message box return here.
     */
    private int lastState;
    /**
     * Eight bytes of level positions filled by U, V, W and X records (the low bytes of x and y for
     * each, -1 when absent) and passed to setTiles of both maps.
     */
    private byte[] mapBuffer;
    /**
     * mainScene and mainController, and altScene with altController, form two complete worlds
     * built around the same hero and projectiles; states 5 and 6 choose which one updates and
     * draws, and only the main one receives the boss.
     */
    private Camera mainScene;
    private GameEngine mainController;
    private TileMap altMapLayer;
    private Camera altScene;
    private GameEngine altController;
    /**
     * Objects handed to altScene: the alternate enemy pools of 3, 4 and 3, followed by the same
     * hero and projectile objects as sceneActors.
     */
    private Vector altActors;
    private Vector altTypeOne;
    private Vector altTypeTwo;
    private Vector altTypeThree;
    /**
     * Base names of the images loaded into images[] in this order. Their hashes in spriteHashes
     * let loadSpriteSet turn the hashed image references in .sfb files into indexes of that array.
     */
    private static String[] spriteNames = {"zhujue", "zhujue-2", "zhadan", "huo", "tianshi", "bing", "R", "R-2", "G", "G-2", "hanbing", "xiaoguo", "xiaoguo-2", "BOSS", "BOSS-2", "zhujue-water"};
    /**
     * Public and static, indexed in the order of spriteNames; filled in state 3 before any sprite
     * set is parsed.
     */
    public static Image[] images;
    /**
     * Parallel to images: for each name, h = h * 33 + char over its characters, starting at 0; for
     * example "R" gives 82 and "G" 71.
     */
    private static int[] spriteHashes;
    /**
     * Only one player exists at a time; playTrack closes the old one before creating the next.
     */
    private Player midiPlayer;
    /**
     * The user's music toggle from the music option screens; while false, playTrack does nothing
     * and resumeMusic never starts playback.
     */
    private boolean soundEnabled;
    /**
     * High-score screen that the title menu and the score-submission states hand over to, after
     * setting the static ScoreCanvas.running flag.
     */
    private ScoreCanvas scoreCanvas;
    /**
     * Track per index: index 0 is the title track, and indexes 1 to 7 match stage numbers when
     * music is switched back on during play.
     */
    private String[] midiFiles;
    /**
     * Set once the hero has settled in state 26; it makes paint show message page 20 over the
     * black screen.
     */
    private boolean endingTextShown;
    private Image fadeImage;
    /**
     * Width of the text "Loading..." and height of the small system font; drawBanner uses them to
     * centre page 2 of the loaded text near the bottom and to place the hero just left of it.
     */
    private int loadingWidth;
    private int fontHeight;
    /**
     * Paints remaining, starting at 5 after a menu move, during which that side's title arrow is
     * drawn from the upper half of arrowImage; moving one way zeroes the other side's counter.
     */
    private int leftBlink;
    private int rightBlink;
    /**
     * Four-paint cycle of the title arrows: paint 1 draws them next to the menu, paints 2 and 3
     * three pixels further out, paint 4 draws none and resets the count.
     */
    private int blinkCount;
    /**
     * Rows of four numbers describing pieces of hudImage for drawBottomBar. Most rows are source
     * x, source y, width, height; rows 10, 12, 14, 16, 18 and 20 instead hold the source x and y
     * of a full or lit piece followed by its screen x and its y offset from 274, and take their
     * size from the row before. Example: row 14 puts item icon 0 at (188, 279) with row 13's 16 by
     * 16 size.
     */
    private int[][] spriteRects;
    private TextRenderer textRenderer;
    /**
     * menuTop centres four text lines vertically; with a 16-pixel font it is (320 - 64) / 2 = 128,
     * and textBaseY = 8 + 128 = 136 is the middle of the first line, from which the menu arrows
     * step lineHeight + 3 per item.
     */
    private int lineHeight;
    private int textBaseY;
    private int menuTop;
    private static Font font;
    /**
     * Left edge and reference y of drawMessageBox; the box itself starts 20 pixels above boxY, at
     * y 65.
     */
    private int boxX;
    private int boxY;
    /**
     * Static one-key latch: keyPressed records a key only when none is held and no release is
     * still waiting, so run sees exactly one press and then its release, each on its own frame.
     */
    private static boolean keyHeld = false;
    private static boolean keyPressedPending = false;
    private static boolean keyReleasedPending = false;
    /**
     * Key code of the latched press; keyReleased only accepts the release of this same key.
     */
    private int lastKey;
    /**
     * 1-based page shown by the text screens, kept within 1..pageCount by the up and down keys;
     * pageCount is read from TextRenderer right after each load.
     */
    private int page;
    private int pageCount;
    /**
     * State the exit prompt came from: 2 for the title menu, 16 for the in-game menu. Yes then
     * quits the MIDlet or returns to the title respectively; No returns to this state.
     */
    private int exitReturnState;
    /**
     * Paint counter for the three-paint bounce of drawSelectArrow.
     */
    private long animTime;

    /**
     * Twenty strings built by loadSplash from the first 80 bytes of the decrypted data, each
     * transformed once more by decodeString during splash paints; the verify methods hash entries
     * of it.
     */
    private static String[] decodedStrings = new String[20];
    /**
     * Embedded input for decryptData: byte 0 must equal magicByte, bytes 1 to 7 are hashed
     * together with the key, and the rest is RC4 ciphertext. loadSplash replaces it with the
     * plaintext and then sets it to null.
     */
    private static byte[] encodedData = {
            2, 65, -36, -75, 36, -40, 10, 45, -67, -119, -42, -62, -57, 31, 47, 46, 21, 73, 29, 25,
            101, 114, 92, 74, -128, -3, -105, 50, -45, 68, -36, -125, 59, -27, 102, 32, 81, 102, -109, -51,
            56, -121, 93, -63, 57, 103, 101, 126, 117, -70, -46, 94, -57, 86, -31, -68, -52, -45, 72, -6,
            -16, -13, -87, 0, 68, -114, 21, -66, 49, -39, -56, -56, -25, 84, -36, 116, -74, 17, -107, -90,
            56, 66, -81, 49, 106, 92, 54, -44, 18, -99, -125, 40, -101, 65, 102, -101, -123, 26, 82, -86,
            110, 19, -44, 23, 19, 56, 12, -76, -108, -26, 89, -105, 13, -78, -77, -36, 28, -70, -36, -78,
            -51, -75, -19, -65, 81, 67, 87, -110, 104, 31, -126, 80, -34, -20, -117, -77, 16, -22, -20, -79,
            -109, 23, 95, -45, -127, 74, 21, -94, -93, -105, -25, 109, -38, 34, 4, 93, 83, -6, 37, 63,
            12, -73, 79, 113, -5, 117, -93, 94, 102, 74, -83, 66, 62, 121, 104, 115, 26, -81, -115, 116,
            73, 4, 39, 108, 102, -84, -123, 100, -116, -12, 26, 70, 62, -113, -8, 47, -96, 13, 0, 25,
            -116, 82, 116, 61, 86, -105, 28, -23, -66, 43, 39, 73, 125, 86, 22, -96, 76, 125, -54, -96,
            -37, 25, -7, 8, -97, 87, 11, -38, 24, 69, 28, 121, -34, -36, -76, 47, 105, 7, -125, -107,
            -82, -44, 39, 109, -10, 104, -65, -41, 14, -111, 116, 29, -45, 42, -126, -54, -3, 103, -106, 21,
            -122, -110, -72, -58, 31, 116, 6, -30, 68, 15, 100, -100, -73, 19, 19, 4, -66, -21, 18, -26,
            -89, -12, -60, -51, -13, -9, 112, -87, -95, 56, -82, -17, -117, 44, 106, 33, 94, -79, -92, 47,
            -84, 9, 96, 71, 64, -86, -120, -119, -63, -17, 29, -89, -117, -77, 122, -87, 108, -77, 15, -121,
            64, 16, 98, -88, -19, -36, 80, -2, -18, 100, 69, 11, 104, 70, -67, 102, 40, -116, -96, -33,
            -122, 30, -64, -20, -55, 74, 67, -102, -66, 58, 45, -98, 125, -116, -54, 84, 31, -29, -119, 125,
            9, 76, 99, -112, 3, -72, -80, -109, -112, -107, 46, 67, -100, 116, -1, 84, 124, -69, 51, -12,
            126, -94, -8, 96, -26, 27, -117, -117, 100, -120, 74, 90, 109, -109, 27, -63, 79, 127, 72, -104,
            -38, -64, 98, -67, -81, -77, 34, -53, -14, -78, -15, -76, -54, -23, -65, 80, -14, -96, 113, -78,
            31, 13, -26, -128, -94, -24, 14, -78, 123, 16, 125, -34, 37, 47, 43, -103, -84, 5, -6, 60,
            -84, -116, -21, -48, 36, -62, -12, -12, -46, 93, 29, 69, -7, 9, 30, -103, 43, -57, 13, 61,
            -35, 77, 29, -125, 73, 57, 9, 23, -67, 22, -88, -35, 10, -58, -9, -37, -102, 26, -127, -15,
            77, -67, -106, 54, 22, -3, -119, -5, 50, -46, 90, 7, 0, -46, -111, 96, 118, -81, 17, -86,
            16, 126, -54, -8, -111, -109, -105, 49, 68, 105, -92, -72, 53, -36, -108, 14, -102, 87, -105, 123,
            36, 11, -17, -67, -26, -11, 6, -115, -106, 76, -10, 62, -122, -96, 113, -70, -125, 118, 85, -76,
            -55, 94, 60, 90, 117, 127, -9, -64, 106, 31, -56, -76, 0, -21, -1, 68, -46, 111, -64, 73,
            -128, -39, -58, -127, 58, -23, 57, -95, 46, 76, -78, -34, -59, 83, -81, 28, 121, -24, -45, -7,
            71, -12, 98, -64, 8, -86, -50, -64, -57, 96, 17, 74, 16, 104, 101, -108, 85, 19, 27, 108,
            -3, 105, 125, 0, -111, 101, -96, 27, -23, 31, -58, 27, -58, 61, 45, -49, 67, 24, 107, 29,
            -56, 75, 109, 8, -89, 12, 36, -41, -122, -3, -114, -57, 95, -125, -61, 21, 46, -84, -99, -14,
            118, -96, -14, -2, -30, 35, 22, 89, 57, 114, -19, -17, -32, 57, 60, 63, -91, -64, 109, -108,
            55, -29, -58, 86, 75, -40, -58, 55, 73, -70, -36, -18, 77, 37, 11, -120, -35, -21, -75, 27,
            -33, 39, 26, -31, -71, -88, -17, 119, -65, -91, 75, -128, -15, 113, 37, 66, 108, -67, 48, 13,
            63, 98, -76, -38, -37, -76, 29, -9, 72, -28, 98, -103, -20, 125, 33, 118, -71, 54, -77, -85,
            107, -30, -45, 54, 120, 67, 70, -4, -52, 4, -40, 46, 31, 119, -23, 30, -94, -28, 0, -127,
            -91, -103, 72, 111, 75, 90, -25, 75, -90, -112, 71, -13, -88, -9, -121, 66, 20, -4, 71, -47,
            -35, -85, -64, -58, 2, -57, 103, -20, -79, -93, 124, -122, 76, -26, 65, 31, 94, -10, -66, -103,
            7, -30, 37, 72, 117, -61, 115, -128, 9, 43, -92, -62, -124, -52, -116, 124, -75, 63, 27, 121,
            97, 67, -17, 69, 71, -54, -39, 87, -65, -104, 126, 74, 35, -91, 42, 23, 81, -24, 96, 121,
            70, 102, 0, -89, 76, -31, 69, -9, -33, 4, 115, -76, 76, -15, -114, 93, 82, -47, -112, -124,
            120, 8, -48, -105, 19, -53, -85, 91, -12, 87, 69, -85, 24, 79, 11, -93, 11, 98, -103, 33,
            107, 98, -103, 109, -69, -26, 122, 19, 36, 45, -98, -53, -26, 104, -50, -101, 10, -14, 117, 89,
            67, 33, 111, 98, -108, -7, -110, 92, -124, -82, -35, 3, 2, -46, -87, 85, -27, 33, 44, -17,
            -15, -67, -26, 70, 67, 97, 111, 78, 123, -126, 64, 15, -82, -95, -75, 36, 29, 10, 65, -38,
            5, -17, 36, -103, 2, -58, -27, 126, -24, -81, 63, -105, -90, 92, 92, 29, 114, -119, -123, -69,
            -21, -10, 101, 74, -34, 97, -75, -116, 37, -40, 56, -104, -17, -6, -118, -1, -67, 123, -18, -15,
            -123, -17, -122, -88, -124, 22, 123, -93, -30, -112, 20, 74, -5, -91, -120, 17, -14, -10, -64, -50,
            -25, -24, 73, 78, 95, 64, -71, 59, -122, -115, -79, 36, 18, -106, 73, 126, 119, 106, 65, 115,
            44, -37, 52, 13, -99, 60, -5, 101, 59, 105, 124, -62, -22, 80, 37, 122, -50, 31, -24, 51,
            -32, -80, 58, -94, -45, -38, 48, 90, 63, -79, 27, -74, -51, 65, 115, 58, -1, -47, -64, 31,
            42, 91, 118, 55, -104, 22, -47, -18, 31, 97, -6, 86, 14, 38, 17, 79, 125, 74, -1, 0,
            -99, -5, 127, -44, 27, 22, 93, -75, -103, 51, 84, 17, -40, 34, -99, -29, 14, -111, 31, 10,
            -57, -65, -48};
    /**
     * Next decodedStrings entry for the splash paint to transform; it stops at 20.
     */
    private int decodeIndex = 0;
    /**
     * Splash frame length: elapsedMillis grows by 64 per shown frame, so with loadTimeout 2048 the
     * splash lasts 2048 / 64 = 32 frames.
     */
    private int frameMillis;
    /**
     * Total splash length in the same frame-counted milliseconds as elapsedMillis.
     */
    private long loadTimeout;
    /**
     * Static splash time counted in frame steps rather than wall time. The verify methods subtract
     * it from their hashes, so their results depend on it having reached its final value.
     */
    private static long elapsedMillis;
    /**
     * MIDlet passed to the splash constructor; startMidlet, loadSplash and currentDisplayable all
     * rely on it.
     */
    private static MIDlet midlet;
    /**
     * Image created from the decrypted data after its first 80 bytes; paint centres it on black
     * during the splash.
     */
    private Image splashImage;
    /**
     * Required value of the first byte of the data given to decryptData.
     */
    private byte magicByte = 2;
    /**
     * RC4 permutation; initRc4 builds it and rc4Crypt advances it together with rc4I and rc4J, so
     * the keystream continues across calls until initRc4 runs again.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining words. byteCount actually holds the number of message bits already
     * compressed, 512 per block, which finishSha needs for the length field.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long byteCount;
    /**
     * Bytes waiting in shaBuffer for a full 64-byte block.
     */
    private int bufferLen;
    /**
     * Partial block buffer and the 80-word schedule. finishSha sets both to null, which is why
     * initSha must run before every new digest.
     */
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * Static phase shared by every GameScreen: 0 while the splash runs, 1 after markLoaded, 2
     * after the first hideNotify that follows. openResource, currentTime and currentDisplayable
     * return null or 0 until it reaches 1, and run and paint take their splash branches while it
     * is below 1.
     */
    private static int loadState = 0;
    /**
     * Reference values for the verify methods, each compared with hashString of one decodedStrings
     * entry minus elapsedMillis; verifyString0, verifyString9 and verifyString10 use entries 0, 9
     * and 10 with expectedHash0, 9 and 10.
     */
    private static int expectedHash0 = -1597112596;
    private static long expectedHash1 = 2080603819L;
    private static int expectedHash2 = 299178279;
    private static long expectedHash3 = 318171201L;
    private static int expectedHash4 = -118880052;
    private static long expectedHash5 = 162494330L;
    private static int expectedHash6 = -136150828;
    private static long expectedHash7 = 2080603819L;
    private static int expectedHash8 = -624049017;
    private static long expectedHash9 = 163930757L;
    private static int expectedHash10 = 2041371898;
    private static long expectedHash11 = -531976851L;
    private static int expectedHash12 = -1256792633;
    private static long expectedHash13 = -1477866064L;
    private static int expectedHash14 = -956485776;
    private static long expectedHash15 = -282501177L;
    private static int expectedHash16 = -1634563036;
    private static long expectedHash17 = 815846602L;
    private static int expectedHash18 = 19526;
    private static long expectedHash19 = -1938690742L;

    /**
     * Builds the game canvas: the ScoreCanvas, track list, font metrics and HUD table are set up,
     * and the game thread starts at the end, so run begins before the caller gets the object.
     * Whether run shows the splash loop or the game loop depends on the static loadState at that
     * moment.
     */
    public GameScreen() {
        running = false;
        frameDelay = 80L;
        stage = 1;
        lastState = 0;
        mapBuffer = new byte[8];
        soundEnabled = true;
        // PatternManMIDlet.instance and its display must already be set when this constructor
        // runs.
        scoreCanvas = new ScoreCanvas(PatternManMIDlet.instance.display, this);
        midiFiles = new String[]{"logo&6.mid", "1&4.mid", "2.mid", "3.mid", "1&4.mid", "5.mid", "logo&6.mid", "boss.mid"};
        endingTextShown = false;
        loadingWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Loading...");
        fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        leftBlink = 0;
        rightBlink = 0;
        blinkCount = 0;
        spriteRects = new int[][]{{74, 34, 8, 7}, {84, 34, 4, 7}, {74, 44, 5, 5}, {80, 43, 8, 6}, {28, 61, 13, 9}, {41, 61, 11, 9}, {55, 61, 11, 7}, {68, 60, 3, 9}, {73, 60, 9, 3}, {0, 60, 13, 11}, {14, 60, 19, 29}, {0, 37, 10, 11}, {11, 37, 72, 29}, {72, 17, 16, 16}, {72, 0, 188, 5}, {56, 17, 16, 16}, {56, 0, 208, 16}, {38, 14, 16, 16}, {38, -1, 188, 26}, {19, 17, 16, 16}, {19, 0, 169, 16}, {0, 18, 19, 19}};
        boxX = 55;
        boxY = 85;
        lastKey = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        textRenderer = new TextRenderer(lineHeight);
        // Uses lineHeight computed just above, so the font must be set first.
        menuTop = (320 - (lineHeight << 2)) / 2;
        textBaseY = lineHeight / 2 + menuTop;
        // The thread is started last, after every field that run and paint read has been assigned.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Creates and prefetches the title-track player, set to loop forever, but does not start it;
     * resumeMusic, called straight after in state 2, does that. If creation throws, the error is
     * printed and midiPlayer keeps its previous value.
     */
    private void startMusic() {
        InputStream midiStream = openResource(getClass(), midiFiles[0]);
        try {
            midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            midiPlayer.setLoopCount(-1);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } catch (MediaException mediaEx) {
            mediaEx.printStackTrace();
        }
    }

    /**
     * Switches to track stageIndex: closes the old player, builds, realizes and prefetches a
     * looping one and then starts it through resumeMusic. Nothing happens while sound is off, so
     * toggling sound back on must call this again.
     */
    private void playTrack(int stageIndex) {
        if (soundEnabled) {
            InputStream midiStream = openResource(getClass(), midiFiles[stageIndex]);
            try {
                if (midiPlayer != null) {
                    midiPlayer.close();
                }
                midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
                midiPlayer.realize();
                midiPlayer.prefetch();
                midiPlayer.setLoopCount(-1);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            } catch (MediaException mediaEx) {
                mediaEx.printStackTrace();
            }
            resumeMusic();
        }
    }

    /**
     * Starts playback only when the player exists, is not already running, and both soundEnabled
     * and the static musicOn allow it. State 2 calls this every frame, so it doubles as a
     * keep-alive after pauses.
     */
    private void resumeMusic() {
        try {
            if (midiPlayer == null) return;
            if (midiPlayer.getState() != Player.STARTED && soundEnabled && musicOn) {
                midiPlayer.prefetch();
                midiPlayer.setLoopCount(-1);
                midiPlayer.start();
            }
        } catch (MediaException mediaEx) {
            mediaEx.printStackTrace();
        }
    }

    /**
     * Stops the player if it is running; a missing player or an already stopped one is left alone.
     */
    private void stopMusic() {
        try {
            if (midiPlayer == null) return;
            if (midiPlayer.getState() == Player.STARTED) {
                midiPlayer.stop();
            }
        } catch (MediaException mediaEx) {
            mediaEx.printStackTrace();
        }
    }

    /**
     * Builds every game object once: the hero on the first call, effect animations, three shared
     * Chasers, enemy pools for both maps, bomb, blasts, boss and orbs, and wires their references
     * to each other. sceneActors and altActors must exist before this runs because enemies and the
     * boss are appended to them here. Every sprite set is resolved through spriteHashes, so state
     * 3's image loop has to run first.
     */
    private void initGameWorld() {
        // An existing hero, with its sprite sets, is kept across calls.
        if (hero == null) {
            hero = new Hero(
                    loadSpriteSet(spriteNames[0]),
                    loadSpriteSet(spriteNames[2]),
                    loadSpriteSet(spriteNames[3]),
                    loadSpriteSet(spriteNames[4]),
                    loadSpriteSet(spriteNames[5]));
        }
        redSprite = loadSpriteSet("R");
        greenSprite = loadSpriteSet("G");
        attackSprite = loadSpriteSet("feijiao_gongji");
        effectSprite = loadSpriteSet("xiaoguo");
        effectSpriteA = effectSprite.copy();
        effectSpriteB = effectSprite.copy();
        waterEffect = loadSpriteSet("shuixiaoguo");
        fireEffect = loadSpriteSet("huoxiaoguo");
        bombAttack = loadSpriteSet("zhadan_gongji");
        bombEffect = loadSpriteSet("zhadanxiaoguo");
        switchSprite = loadSpriteSet("huanzhuang");
        waterSprite = loadSpriteSet("zhujue-water");
        shots = new Vector(3);
        boomerang = new Chaser(attackSprite);
        boomerang.markReady(true);
        shots.addElement(boomerang);
        shots.addElement(new Chaser(attackSprite.copy()));
        shots.addElement(new Chaser(attackSprite.copy()));
        // The hero and its boomerang reference each other: the hero holds it and it targets the
        // hero.
        hero.boomerang = boomerang;
        boomerang.setTarget(hero);
        hero.swimAnimation = waterSprite;
        hero.idle();
        // A new Vector(n) reports capacity n, so these loops create 9 type-two, 7 type-one and 5
        // type-three enemies for the main map, and the later loops 3, 4 and 3 for the alternate
        // map.
        typeTwoEnemies = new Vector(9);
        typeOneEnemies = new Vector(7);
        typeThreeEnemies = new Vector(5);
        Enemy enemy = null;
        for (int i = 0; i < typeTwoEnemies.capacity(); i++) {
            enemy = new Enemy((byte) 2, redSprite.copy());
            // Only type-two enemies receive the shared shots list.
            enemy.setShots(shots);
            typeTwoEnemies.addElement(enemy);
            sceneActors.addElement(enemy);
        }
        for (int i = 0; i < typeOneEnemies.capacity(); i++) {
            enemy = new Enemy((byte) 1, redSprite.copy());
            typeOneEnemies.addElement(enemy);
            sceneActors.addElement(enemy);
        }
        for (int i = 0; i < typeThreeEnemies.capacity(); i++) {
            enemy = new Enemy((byte) 3, greenSprite.copy());
            typeThreeEnemies.addElement(enemy);
            sceneActors.addElement(enemy);
        }
        bombObject = new Bomb(bombAttack);
        bombObject.animation = bombAttack;
        explosion = new Entity((byte) 36, (byte) 36);
        explosion.animation = bombEffect;
        explosion.compact = true;
        // The bomb gets the explosion entity and the hero, and the hero gets the bomb and both
        // blasts; these single objects are shared by both maps' engines.
        bombObject.setExplosion(explosion);
        fireBlast = new Entity((byte) 48, (byte) 30);
        fireBlast.animation = fireEffect;
        fireBlast.compact = true;
        iceBlast = new Entity((byte) 20, (byte) 50);
        iceBlast.animation = waterEffect;
        hero.bomb = bombObject;
        bombObject.setHero(hero);
        hero.fireBlast = fireBlast;
        hero.iceBlast = iceBlast;
        switchSprite.playing = false;
        hero.switchEffect = switchSprite;
        orbLarge = new Entity((byte) 40, (byte) 40);
        orbLarge.compact = true;
        orbLarge.animation = effectSprite;
        orbSmall = new Entity((byte) 14, (byte) 14);
        orbSmall.compact = true;
        orbSmall.animation = effectSpriteA;
        orbMedium = new Entity((byte) 30, (byte) 30);
        orbMedium.compact = true;
        orbMedium.animation = effectSpriteB;
        // The boss only joins sceneActors and the main engine; the alternate map has none.
        boss = new Striker(loadSpriteSet("boss"), orbLarge, orbSmall, orbMedium);
        boss.setTarget(hero);
        // Kept hidden and out of play; level setup hides it again for stages 1 to 6 and calls
        // boss.reset only for stage 7.
        boss.visible = false;
        boss.inPlay = false;
        boss.blastAnimation = bombEffect.copy();
        sceneActors.addElement(boss);
        sceneActors.addElement(orbLarge);
        sceneActors.addElement(orbSmall);
        sceneActors.addElement(orbMedium);
        altTypeTwo = new Vector(3);
        altTypeOne = new Vector(4);
        altTypeThree = new Vector(3);
        for (int i = 0; i < altTypeTwo.capacity(); i++) {
            enemy = new Enemy((byte) 2, redSprite.copy());
            enemy.setShots(shots);
            altTypeTwo.addElement(enemy);
            altActors.addElement(enemy);
        }
        for (int i = 0; i < altTypeOne.capacity(); i++) {
            enemy = new Enemy((byte) 1, redSprite.copy());
            altTypeOne.addElement(enemy);
            altActors.addElement(enemy);
        }
        for (int i = 0; i < altTypeThree.capacity(); i++) {
            enemy = new Enemy((byte) 3, greenSprite.copy());
            altTypeThree.addElement(enemy);
            altActors.addElement(enemy);
        }
    }

    /**
     * Advances to the next level: returns the boomerang to the hero's hand, stops vertical
     * movement, increments stage with 7 wrapping to 1, and enters level setup. State 4 only loads
     * files on a frame where counter is 0, so callers must leave counter at 0.
     */
    public final void nextStage() {
        hero.boomerangInHand = true;
        hero.idle();
        hero.setVelocityY((short) 0);
        hero.boomerang.reset();
        stage++;
        if (stage >= 8) {
            stage = 1;
        }
        state = 4;
    }

    /**
     * Thread body with two modes. While loadState is below 1 it runs the splash loop, marks
     * loading done, asks the MIDlet to set up and show its screens, and ends. Otherwise it loops
     * until running is false: it takes one queued key event, hands it to the current state, runs
     * that state's per-frame logic, repaints synchronously and sleeps out the frame. After the
     * loop it stops music and destroys the MIDlet.
     */
    public final void run() {
        long startTime;
        if (loadState < 1) {
            // The loop only advances while the canvas is shown, and elapsedMillis grows by
            // frameMillis per frame even when a frame overran, so the splash lasts a fixed 32
            // frames rather than a fixed time.
            while (elapsedMillis < loadTimeout) {
                if (isShown()) {
                    startTime = System.currentTimeMillis();
                    tick();
                    repaint();
                    serviceRepaints();
                    // Frame rate control
                    int sleepTime = (int) (System.currentTimeMillis() - startTime);
                    if (sleepTime < frameMillis) {
                        try {
                            Thread.sleep(frameMillis - sleepTime);
                        } catch (Exception sleepEx) {
                        }
                        elapsedMillis += (long) frameMillis;
                    } else {
                        elapsedMillis += (long) frameMillis;
                        continue;
                    }
                }
            }
            // loadState becomes 1 here; from then on openResource serves resources and any later
            // run takes the game branch.
            markLoaded();
            try {
                // Exceptions from the MIDlet's setup are swallowed, and this thread ends either
                // way.
                startMidlet();
            } catch (Exception e) {
            }
            return;
        }
        // Game running loop
        running = true;
        // Each iteration is one frame; the menu and keys only change state, while drawing happens
        // in paint through the repaint at the end.
        while (running) {
            startTime = System.currentTimeMillis();

            // Input processing
            if (keyPressedPending) {
                // Presses are checked before releases and only one of them is handled per frame.
                // Because keyPressed refuses new keys until the release has been consumed, each
                // key shows up as a press and then, on a later frame, its release.
                keyPressedPending = false;
                int k = lastKey;
                // During loading the event has already been consumed above, so it is simply lost.
                if (!transitioning) {
                    switch (state) {
                        case 1:
                            state = 2;
                            break;

                        case 2: // Title menu
                            // -3 and -4 are handled like keys 4 and 6, -1 and -2 like 2 and 8, and
                            // -5 like 5; -6 and -7 act as the left and right soft keys, whose
                            // labels the screens draw as Confirm or Yes and Back or No.
                            if (k == Canvas.KEY_NUM6 || k == -4) {
                                // Go to next item
                                menuIndex++;
                                // Eight items wrap in both directions: 7 + 1 becomes 0 and 0 - 1
                                // becomes 7.
                                if (menuIndex > 7) {
                                    menuIndex = 0;
                                }
                                // Starts a five-paint blink of the right arrow and stops any left
                                // blink.
                                rightBlink = 5;
                                leftBlink = 0;
                            } else if (k == Canvas.KEY_NUM4 || k == -3) {
                                // Go to previous item
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = 7;
                                }
                                leftBlink = 5;
                                rightBlink = 0;
                            } else if (k == Canvas.KEY_NUM5 || k == -5 || k == -6) {
                                // Select menu item
                                counter = 0;
                                // Item 0 starts a new game: state 3 loads assets, and because
                                // continuePending stays false it continues to level setup.
                                if (menuIndex == 0) {
                                    counter = 0;
                                    musicOn = true;
                                    System.gc();
                                    TextRenderer.reset();
                                    state = 3;
                                    transitioning = true;
                                } else if (menuIndex == 1) {
                                    // Item 1 only acts when the record store already holds
                                    // records; otherwise the key is ignored and the menu stays.
                                    if (hasSavedGame()) {
                                        counter = 0;
                                        System.gc();
                                        continuePending = true;
                                        musicOn = true;
                                        TextRenderer.reset();
                                        state = 3;
                                        transitioning = true;
                                    }
                                } else if (menuIndex == 2) {
                                    // Items 2 to 5 load a text selection of /words.txt and open
                                    // its screen on page 1; pageCount is read after load because
                                    // it describes the text just loaded.
                                    textRenderer.load("/words.txt", 3, Font.getDefaultFont(), 3, 240, 320);
                                    page = 1;
                                    musicOn = true;
                                    pageCount = TextRenderer.getPageCount();
                                    state = 20;
                                } else if (menuIndex == 3) {
                                    textRenderer.load("/words.txt", 0, Font.getDefaultFont(), 3, 240, 320);
                                    page = 1;
                                    musicOn = true;
                                    pageCount = TextRenderer.getPageCount();
                                    subMenuIndex = 0;
                                    state = 7;
                                } else if (menuIndex == 4) {
                                    textRenderer.load("/words.txt", 1, Font.getDefaultFont(), 3, 240, 290);
                                    page = 1;
                                    musicOn = true;
                                    pageCount = TextRenderer.getPageCount();
                                    state = 8;
                                } else if (menuIndex == 5) {
                                    textRenderer.load("/words.txt", 2, Font.getDefaultFont(), 3, 240, 290);
                                    page = 1;
                                    musicOn = true;
                                    pageCount = TextRenderer.getPageCount();
                                    state = 9;
                                } else if (menuIndex == 6) {
                                    // Item 6 hands over to ScoreCanvas with music stopped and
                                    // musicOn false, so the title loop does not restart it.
                                    // keyReleasedPending is set instead of waiting for this key's
                                    // release, so the next frame clears the latch.
                                    stopMusic();
                                    musicOn = false;
                                    ScoreCanvas.running = true;
                                    scoreCanvas.startGame(120);
                                    keyHeld = false;
                                    keyReleasedPending = true;
                                } else if (menuIndex == 7) {
                                    // Item 7 opens the exit prompt with 2 as its return state,
                                    // which makes Yes quit.
                                    exitReturnState = state;
                                    state = 99;
                                }
                            }
                            break;

                        // Both play states share one key handler; which map is affected depends
                        // only on which engine updates.
                        case 5:
                            handleGameKey(k);
                            break;

                        case 6:
                            handleGameKey(k);
                            break;

                        case 7:
                            // Four help items wrap in both directions; other keys except select
                            // only react to -7, which returns to the title.
                            if (k == Canvas.KEY_NUM8 || k == -2) {
                                // Go to next item
                                subMenuIndex++;
                                if (subMenuIndex > 3) {
                                    subMenuIndex = 0;
                                }
                            } else if (k == Canvas.KEY_NUM2 || k == -1) {
                                // Go to previous item
                                subMenuIndex--;
                                if (subMenuIndex < 0) {
                                    subMenuIndex = 3;
                                }
                            } else if (k != Canvas.KEY_NUM5 && k != -5 && k != -6) {
                                if (k == -7) {
                                    state = 2;
                                }
                            } else {
                                // Select option
                                counter = 0;
                                // Each help item loads its own text selection; item 3 uses the
                                // wider 240-pixel layout and state 19, which drawTextPage draws
                                // without the 10-pixel indent.
                                if (subMenuIndex == 0) {
                                    textRenderer.load("/words.txt", 6, Font.getDefaultFont(), 3, 220, 265);
                                    page = 1;
                                    pageCount = TextRenderer.getPageCount();
                                    state = 13;
                                } else if (subMenuIndex == 1) {
                                    textRenderer.load("/words.txt", 8, Font.getDefaultFont(), 3, 220, 265);
                                    page = 1;
                                    pageCount = TextRenderer.getPageCount();
                                    state = 14;
                                } else if (subMenuIndex == 2) {
                                    textRenderer.load("/words.txt", 7, Font.getDefaultFont(), 3, 220, 265);
                                    page = 1;
                                    pageCount = TextRenderer.getPageCount();
                                    state = 15;
                                } else if (subMenuIndex == 3) {
                                    textRenderer.load("/words.txt", 10, Font.getDefaultFont(), 3, 240, 280);
                                    page = 1;
                                    pageCount = TextRenderer.getPageCount();
                                    state = 19;
                                }
                            }
                            break;

                        case 8:
                            // Text screens: the right soft key returns, up and down turn pages
                            // within 1..pageCount.
                            if (lastKey == -7) {
                                state = 2;
                            } else if (lastKey == -1) {
                                // Example: on page 1, up makes page 0, the test catches it and
                                // sets page back to 1; down on the last page is clamped the same
                                // way.
                                page = --page <= 0 ? 1 : page;
                            } else if (lastKey == -2) {
                                page = ++page > pageCount ? pageCount : page;
                            }
                            break;

                        case 9:
                            if (lastKey == -7) {
                                state = 2;
                            } else if (lastKey == -1) {
                                page = --page <= 0 ? 1 : page;
                            } else if (lastKey == -2) {
                                page = ++page > pageCount ? pageCount : page;
                            }
                            break;

                        // Any key closes the message box. The text is dropped so the next screen
                        // reloads its own, the hero is set idle, and play resumes on the alternate
                        // map if that was active, otherwise on lastState.
                        case 12:
                            TextRenderer.reset();
                            if (hero != null) {
                                hero.idle();
                            }
                            if (returnState == 6) {
                                state = 6;
                            } else {
                                state = lastState;
                            }
                            break;

                        case 13:
                            if (lastKey == -7) {
                                // Returning to the help menu needs its text loaded again, because
                                // the page screen replaced it and state 7 only reloads when no
                                // text is present.
                                textRenderer.load("/words.txt", 0, Font.getDefaultFont(), 3, 240, 320);
                                TextRenderer.scrollToEnd();
                                subMenuIndex = 0;
                                state = 7;
                            } else if (lastKey == -1) {
                                page = --page <= 0 ? 1 : page;
                            } else if (lastKey == -2) {
                                page = ++page > pageCount ? pageCount : page;
                            }
                            break;

                        case 14:
                            if (lastKey == -7) {
                                textRenderer.load("/words.txt", 0, Font.getDefaultFont(), 3, 240, 320);
                                TextRenderer.scrollToEnd();
                                subMenuIndex = 0;
                                state = 7;
                            } else if (lastKey == -1) {
                                page = --page <= 0 ? 1 : page;
                            } else if (lastKey == -2) {
                                page = ++page > pageCount ? pageCount : page;
                            }
                            break;

                        case 15:
                            if (lastKey == -7) {
                                textRenderer.load("/words.txt", 0, Font.getDefaultFont(), 3, 240, 320);
                                TextRenderer.scrollToEnd();
                                subMenuIndex = 0;
                                state = 7;
                            } else if (lastKey == -1) {
                                page = --page <= 0 ? 1 : page;
                            } else if (lastKey == -2) {
                                page = ++page > pageCount ? pageCount : page;
                            }
                            break;

                        // In-game menu with three wrapping items: 0 resumes lastState, 1 opens
                        // music option 21, 2 opens the exit prompt with 16 as return state so that
                        // Yes goes back to the title. -7 resumes returnState.
                        case 16: // In-game menu
                            if (k == Canvas.KEY_NUM8 || k == -2) {
                                subMenuIndex++;
                                if (subMenuIndex > 2) {
                                    subMenuIndex = 0;
                                }
                            } else if (k == Canvas.KEY_NUM2 || k == -1) {
                                subMenuIndex--;
                                if (subMenuIndex < 0) {
                                    subMenuIndex = 2;
                                }
                            } else if (k != Canvas.KEY_NUM5 && k != -5 && k != -6) {
                                if (k == -7) {
                                    // Return to game
                                    TextRenderer.reset();
                                    state = returnState;
                                }
                            } else {
                                // Select option
                                counter = 0;
                                if (subMenuIndex == 0) {
                                    TextRenderer.reset();
                                    state = lastState;
                                } else if (subMenuIndex == 1) {
                                    textRenderer.load("/words.txt", 3, Font.getDefaultFont(), 3, 240, 320);
                                    state = 21;
                                } else if (subMenuIndex == 2) {
                                    exitReturnState = state;
                                    state = 99;
                                }
                            }
                            break;

                        case 19:
                            if (lastKey == -7) {
                                textRenderer.load("/words.txt", 0, Font.getDefaultFont(), 3, 240, 320);
                                TextRenderer.scrollToEnd();
                                subMenuIndex = 0;
                                state = 7;
                            } else if (lastKey == -1) {
                                page = --page <= 0 ? 1 : page;
                            } else if (lastKey == -2) {
                                page = ++page > pageCount ? pageCount : page;
                            }
                            break;

                        case 20: // Music setting from the title menu
                            handleMusicKey(k, true);
                            break;

                        case 21: // Music setting from the in-game menu
                            handleMusicKey(k, false);
                            break;

                        // Only 5 or -5 leaves the pause screen, resuming music if sound is on.
                        case 28: // Paused after the canvas was hidden
                            if (k == Canvas.KEY_NUM5 || k == -5) {
                                if (soundEnabled) {
                                    resumeMusic();
                                }
                                // Play and message-box states are not resumed directly but lead to
                                // the in-game menu with its first item selected; any other saved
                                // state is restored as it was.
                                if (savedState == 5 || savedState == 6) {
                                    state = 16;
                                    subMenuIndex = 0;
                                } else if (savedState == 12) {
                                    TextRenderer.reset();
                                    if (hero != null) {
                                        hero.idle();
                                    }
                                    state = 16;
                                    subMenuIndex = 0;
                                } else {
                                    state = savedState;
                                }
                            }
                            break;

                        // Yes quits only when the prompt came from the title; from the in-game
                        // menu it returns to the title and restarts track 0. Clearing running ends
                        // the loop, after which run stops music and calls destroyApp.
                        case 99: // Exit confirmation
                            if (lastKey == -6) {
                                // Any other value of exitReturnState, including 2, takes the quit
                                // branch.
                                if (exitReturnState == 16) {
                                    // From game: return to main menu
                                    state = 2;
                                    playTrack(0);
                                } else {
                                    // From main menu: exit game
                                    running = false;
                                    PatternManMIDlet.instance.notifyDestroyed();
                                }
                            }
                            if (lastKey == -7) {
                                state = exitReturnState;
                            }
                            break;
                    }
                }
            } else if (keyReleasedPending) {
                // Releases only matter during play, where they stop the movement the matching
                // press started.
                keyReleasedPending = false;
                int k = lastKey;
                if (!transitioning) {
                    switch (state) {
                        case 5:
                            handleGameKeyRelease(k);
                            break;

                        case 6:
                            handleGameKeyRelease(k);
                    }
                }
            }

            // State machine update
            switch (state) {
                // Per-frame state logic runs after input, so a state entered by a key this frame
                // gets its first update in the same frame.
                case 2: // Menu music
                    // The player is created on the first title frame only; later frames just
                    // resume it after pauses or the score screen.
                    if (!musicStarted) {
                        musicStarted = true;
                        startMusic();
                    }
                    resumeMusic();
                    break;

                // New game or continue, over several frames: the first loads the loading text; the
                // next frees the title images and, the first time, builds all game objects and
                // stays here one more frame; once built, a frame restarts the hero and stage and
                // leaves for level setup 4 or restore 23.
                case 3: // Loading
                    if (counter == 0) {
                        textRenderer.load("/words.txt", 9, Font.getDefaultFont(), 3, 240, 320);
                        counter++;
                    } else {
                        // Clean up menu assets
                        firstIntroImage = null;
                        secondIntroImage = null;
                        introImage = null;
                        logo60Image = null;
                        arrowImage = null;
                        menuImage = null;
                        System.gc();

                        // Built once per canvas; a second new game skips straight to the restart
                        // branch below.
                        if (!assetsLoaded) {
                            // Load game assets
                            images = new Image[spriteNames.length];
                            spriteHashes = new int[spriteNames.length];
                            // images and spriteHashes must be complete before initGameWorld,
                            // because every loadSpriteSet call looks image hashes up in
                            // spriteHashes.
                            for (int i = 0; i < spriteNames.length; i++) {
                                images[i] = loadImage(spriteNames[i]);
                                // Generate hash for sprite name
                                int hash = 0;
                                // (h << 5) + h is h * 33; for "R-2", (82 * 33 + 45) * 33 + 50 =
                                // 90833.
                                for (int j = 0; j < spriteNames[i].length(); j++) {
                                    hash = (hash << 5) + hash + spriteNames[i].charAt(j);
                                }
                                spriteHashes[i] = hash;
                            }
                            mapImage = loadImage("map");
                            hudImage = loadImage("youxi_jiemian");
                            fireBackground = loadImage("beijing_huoyan");
                            skyBackground = loadImage("beijing_tiankong");
                            // Both TileMaps draw from the same tile and HUD images;
                            // TileMap.instance is pointed at the main one.
                            mapLayer = new TileMap(mapImage, hudImage, (byte) 24, (byte) 24);
                            mapLayer.markDone(true);
                            TileMap.instance = mapLayer;
                            sceneActors = new Vector(20);
                            altMapLayer = new TileMap(mapImage, hudImage, (byte) 24, (byte) 24);
                            altMapLayer.markDone(true);
                            altActors = new Vector(20);
                            initGameWorld();
                            // The hero and projectiles follow the enemies, boss and orbs that
                            // initGameWorld appended, and the same objects go into both lists, so
                            // either scene shows and moves the one shared hero.
                            sceneActors.addElement(hero);
                            sceneActors.addElement(boomerang);
                            sceneActors.addElement(shots.elementAt(1));
                            sceneActors.addElement(shots.elementAt(2));
                            sceneActors.addElement(bombObject);
                            sceneActors.addElement(iceBlast);
                            sceneActors.addElement(fireBlast);
                            sceneActors.addElement(explosion);
                            // Actors of the other map
                            altActors.addElement(hero);
                            altActors.addElement(boomerang);
                            altActors.addElement(shots.elementAt(1));
                            altActors.addElement(shots.elementAt(2));
                            altActors.addElement(bombObject);
                            altActors.addElement(iceBlast);
                            altActors.addElement(fireBlast);
                            altActors.addElement(explosion);
                            // Setup main camera
                            mainScene = new Camera(0, 0, 240, 320);
                            // Both cameras cover the full 240 by 320 screen and follow the hero.
                            mainScene.setMap(mapLayer);
                            mainScene.setTarget(hero);
                            mainScene.setObjects(sceneActors);
                            // The engines share the hero, shots, bomb, blasts and explosion, but
                            // each gets its own map and enemy pools; only the main one gets the
                            // boss.
                            mainController = new GameEngine(this, mapLayer, hero, typeOneEnemies, typeTwoEnemies, typeThreeEnemies, shots);
                            mainController.setFireBlast(fireBlast);
                            mainController.setIceBlast(iceBlast);
                            mainController.setExplosion(explosion);
                            mainController.setBomb(bombObject);
                            mainController.setBoss(boss, orbLarge, orbSmall, orbMedium);
                            // Setup alternate camera
                            altScene = new Camera(0, 0, 240, 320);
                            altScene.setMap(altMapLayer);
                            altScene.setTarget(hero);
                            altScene.setObjects(altActors);
                            altController = new GameEngine(this, altMapLayer, hero, altTypeOne, altTypeTwo, altTypeThree, shots);
                            altController.setFireBlast(fireBlast);
                            altController.setIceBlast(iceBlast);
                            altController.setExplosion(explosion);
                            altController.setBomb(bombObject);
                            assetsLoaded = true;
                        } else {
                            // Assets exist: the hero and stage are reset, and counter is 0 so the
                            // next state loads on its first frame.
                            hero.restart();
                            stage = 1;
                            counter = 0;

                            // A pending continue is consumed here so a later new game starts
                            // fresh.
                            if (!continuePending) {
                                state = 4;
                            } else {
                                // Load saved game
                                continuePending = false;
                                state = 23;
                            }
                        }
                    }
                    break;

                // Level setup: on the first frame (counter 0) it frees title images, loads both
                // maps' layouts and tiles for the stage and sets spawn and background; it then
                // keeps the loading banner up until counter passes 30 and starts play in state 5.
                case 4: // Level setup
                    // Kept on sequence 1 every frame because drawBanner draws the hero on this
                    // screen.
                    hero.animation.setSequence(1, true);
                    if (counter == 0) {
                        // Clean up menu graphics
                        firstIntroImage = null;
                        secondIntroImage = null;
                        introImage = null;
                        logo60Image = null;
                        arrowImage = null;
                        menuImage = null;
                        System.gc();
                        textRenderer.load("/words.txt", 9, Font.getDefaultFont(), 3, 240, 320);
                        // Load level data
                        int currentStage = stage;
                        // Stage 8 or more is treated as 1. Stages 1 to 6 load "sN" for the main
                        // map and "sNy" for the alternate map; stage 7 loads only "sboss" and
                        // "boss", leaving the alternate map unchanged.
                        if (currentStage >= 8) {
                            currentStage = 1;
                        }
                        if (currentStage > 0 && currentStage < 7) {
                            loadLevel(new StringBuffer("s").append(currentStage).toString(), typeOneEnemies, typeTwoEnemies, typeThreeEnemies, mapBuffer, hero);
                            // The alternate layout passes a null buffer and hero, so an "sNy" file
                            // may only contain G, R and Y records.
                            loadLevel(new StringBuffer("s").append(currentStage).append("y").toString(), altTypeOne, altTypeTwo, altTypeThree, null, null);
                            // Both maps receive mapBuffer as filled by the main layout, because
                            // the alternate load does not touch it.
                            mapLayer.setTiles(loadByteGrid(String.valueOf(currentStage)), mapBuffer);
                            altMapLayer.setTiles(loadByteGrid(new StringBuffer(String.valueOf(currentStage)).append("y").toString()), mapBuffer);
                            // The P record's position is stored as spawn in this same first frame,
                            // because from the next paint on drawBanner moves hero.x and hero.y
                            // beside the loading text.
                            hero.setSpawn(hero.x, hero.y);

                            // Set background based on level type
                            if (currentStage == 1 || currentStage == 4 || currentStage == 5) {
                                // Stages 1, 4 and 5 use the fire background; 2, 3 and 6 the sky
                                // one; the boss stage sets sky on the main map below.
                                mapLayer.setBackground(fireBackground, 240);
                                altMapLayer.setBackground(fireBackground, 240);
                            } else if (currentStage == 2 || currentStage == 3 || currentStage == 6) {
                                mapLayer.setBackground(skyBackground, 240);
                                altMapLayer.setBackground(skyBackground, 240);
                            }
                            boss.visible = false;
                            boss.inPlay = false;
                        } else if (currentStage == 7) {
                            // Boss level
                            loadLevel("sboss", typeOneEnemies, typeTwoEnemies, typeThreeEnemies, mapBuffer, hero);
                            mapLayer.setTiles(loadByteGrid("boss"), mapBuffer);
                            mapLayer.setBackground(skyBackground, 240);
                            hero.setSpawn(hero.x, hero.y);
                            boss.reset();
                        }
                    }
                    counter++;
                    // counter > 30 holds the banner for about 31 frames, roughly 31 * 80 = 2480
                    // ms, before play starts.
                    if (counter > 30) {
                        TextRenderer.reset();
                        System.gc();
                        hero.respawn();
                        counter = 0;
                        state = 5;
                        // returnState records the map being played so menus and message boxes can
                        // come back to it; clearing transitioning re-enables keys.
                        returnState = state;
                        transitioning = false;
                    }
                    break;

                case 5: // Main game
                    // Remembered every frame so the in-game menu and the message box can resume on
                    // the right map.
                    lastState = state;
                    mainController.update(1);
                    break;

                case 6: // Alternate game
                    lastState = state;
                    altController.update(1);
                    break;

                case 18:
                    // Shows the scene with text page 11 for about 31 frames, then moves to 29 to
                    // submit the score.
                    counter++;
                    if (counter > 30) {
                        state = 29;
                    }
                    break;

                case 23: // Saved game loading
                    // Restore from a save, timed like level setup: data is loaded on the first
                    // frame and the banner stays until counter passes 30.
                    hero.animation.setSequence(1, true);
                    if (counter == 0) {
                        // Clean up menu graphics
                        firstIntroImage = null;
                        secondIntroImage = null;
                        introImage = null;
                        logo60Image = null;
                        arrowImage = null;
                        menuImage = null;
                        System.gc();
                        textRenderer.load("/words.txt", 9, Font.getDefaultFont(), 3, 240, 320);
                        // loadGame sets stage, layouts, tiles and the hero, including its spawn,
                        // before the next paint moves the hero beside the banner.
                        loadGame();
                    }
                    counter++;
                    if (counter > 30) {
                        TextRenderer.reset();
                        System.gc();
                        hero.respawn();
                        counter = 0;
                        state = 5;
                        returnState = state;
                        transitioning = false;
                    }
                    break;

                case 25:
                    // The scripted sequence runs alongside the normal main engine update.
                    playEnding();
                    mainController.update(1);
                    break;

                case 26:
                    // Hero rises from y 330 by its vertical velocity until it passes 300 minus its
                    // height, then is clamped there facing right with the text shown.
                    hero.update(1);
                    hero.y += hero.getVelocityY();
                    if (hero.y < 300 - hero.height) {
                        hero.setVelocityY((short) 0);
                        hero.y = (short) (300 - hero.height);
                        hero.facingLeft = false;
                        hero.switchItem();
                        endingTextShown = true;
                    } else if (hero.y == 300 - hero.height) {
                        hero.setAnimation(1, 0, -1);
                        // % binds tighter than <<, and shifting by 1 cannot turn a nonzero value
                        // into 0, so this switches item when phaseTimer % 15 is 0: at 0, 15, ...,
                        // 75, six times before 90 ends the state.
                        if ((phaseTimer++ % 15 << 1) == 0) {
                            hero.switchItem();
                        }
                    }
                    // At 90 it submits hero.score and returns to the title with music off, the
                    // same way as state 29.
                    if (phaseTimer >= 90) {
                        state = 2;
                        stage = 1;
                        musicOn = false;
                        stopMusic();
                        ScoreCanvas.running = true;
                        scoreCanvas.submitScore(120, hero.score);
                    }
                    break;

                case 29:
                    // Ends the game: back to the title at stage 1, music off, and the score
                    // submitted through ScoreCanvas.
                    state = 2;
                    stage = 1;
                    musicOn = false;
                    stopMusic();
                    ScoreCanvas.running = true;
                    scoreCanvas.submitScore(120, hero.score);
                    break;
            }

            // Repaint and frame rate control
            repaint();
            // serviceRepaints makes paint finish before timing, so the sleep covers update and
            // drawing together. A frame that took longer than frameDelay is not made up.
            serviceRepaints();
            long endTime;
            if ((endTime = System.currentTimeMillis()) - startTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - (endTime - startTime));
                } catch (Exception e) {
                }
            }
        }
        stopMusic();
        PatternManMIDlet.instance.destroyApp(true);
    }

    /**
     * Scripted steps keyed on phaseTimer, one per call from state 25: at 10 a held bomb is thrown
     * and every item flag set; at 20 slot 1 is selected; at 30 energy rises by 5, the item is used
     * and the hero is sent upward at 4 per frame. After that the hero climbs until y reaches 0, is
     * moved to (120, 330) below the screen, phaseTimer is reset and state 26 takes over.
     */
    private void playEnding() {
        phaseTimer++;
        if (phaseTimer == 10) {
            if (hero.holdingBomb) {
                hero.throwBomb();
            }
            for (int i = 0; i < hero.itemFlags.length; i++) {
                hero.itemFlags[i] = true;
            }
        } else if (phaseTimer == 20) {
            // slot and nextSlot are both forced to 1 before cycleSlot and switchItem.
            hero.nextSlot = 1;
            hero.slot = 1;
            hero.cycleSlot();
            hero.switchItem();
        } else if (phaseTimer == 30) {
            hero.addEnergy((byte) 5);
            hero.useItem();
            hero.setVelocityY((short) -4);
            hero.inEnding = true;
        } else if (phaseTimer > 30) {
            // Moved here by hand each frame in addition to whatever the main engine update does.
            hero.y += hero.getVelocityY();
            if (hero.y <= 0) {
                phaseTimer = 0;
                hero.addEnergy((byte) 5);
                hero.x = 120;
                hero.y = 330;
                endingTextShown = false;
                state = 26;
            }
        }
    }

    /**
     * Draws the screen for the current state. Several states also do work here: the intro counts
     * its frames, the title restarts music, the save screen writes the record store, and images
     * and text reloaded lazily are created on first draw.
     */
    protected final void paint(Graphics graphics) {
        // Splash branch: only a centred image on black, plus one decodedStrings transformation per
        // call.
        if (loadState < 1) { // Splash screen
            if (decodeIndex < 20) {
                // One entry per paint keeps each call short; all twenty are done once the splash
                // has painted 20 times.
                decodedStrings[decodeIndex] = decodeString(decodedStrings[decodeIndex]);
                ++decodeIndex;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xFFFFFF);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        // The small system font is set for every non-splash screen; TextRenderer mode 0 is the
        // default, mode 1 is set only at the end of the intro.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        TextRenderer.setMode(0);

        switch (state) {
            // Intro: the images are loaded on the first paint of this state and released when it
            // ends.
            case 0: // Intro images
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.fillRect(0, 0, 240, 320);
                if (firstIntroImage == null) {
                    firstIntroImage = loadImage("a");
                }
                if (secondIntroImage == null) {
                    secondIntroImage = loadImage("d");
                    fadeImage = loadImage("e");
                }
                if (introImage == null) {
                    introImage = loadImage("d");
                }
                // First image for 25 frames, then the second one up to frame 50
                counter++;
                // counter counts paints: paints 1 to 24 show image "a", 25 to 49 show "d" with "e"
                // drawn over it from the top left, and paint 50 releases them and moves on to the
                // press-a-key screen.
                if (counter < 25) {
                    graphics.drawImage(firstIntroImage, (240 - firstIntroImage.getWidth()) / 2,
                            (320 - firstIntroImage.getHeight()) / 2, 0);
                } else if (counter < 50) {
                    graphics.drawImage(secondIntroImage, (240 - secondIntroImage.getWidth()) / 2,
                            (320 - secondIntroImage.getHeight()) / 2, 0);
                    graphics.drawImage(fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    counter = 0;
                    firstIntroImage = null;
                    secondIntroImage = null;
                    fadeImage = null;
                    introImage = null;
                    TextRenderer.setMode(1);
                    textRenderer.load("/words.txt", 9, Font.getDefaultFont(), 3, 240, 320);
                    state = 1;
                }
                break;

            case 1: { // Press-a-key screen
                if (logo60Image == null) {
                    logo60Image = loadImage("logo60");
                }
                graphics.drawImage(logo60Image, (240 - logo60Image.getWidth()) / 2,
                        (320 - logo60Image.getHeight()) / 2, 0);
                if (TextRenderer.getText() == null) {
                    textRenderer.load("/words.txt", 9, Font.getDefaultFont(), 3, 240, 320);
                }
                // Blinking text effect
                if (counter++ % 4 != 0) {
                    // counter++ % 4 is 0 on every fourth paint, which skips the text and makes it
                    // blink.
                    graphics.setColor(0xFF, 0xFF, 0xFF);
                    TextRenderer.draw(graphics, 1, 0, 280);
                }
            }
            break;

            case 2: { // Title menu
                // Title music is also restarted from paint; this check looks at soundEnabled but
                // not musicOn.
                if (soundEnabled && midiPlayer != null && midiPlayer.getState() != Player.STARTED) {
                    try {
                        midiPlayer.prefetch();
                        midiPlayer.setLoopCount(-1);
                        midiPlayer.start();
                    } catch (MediaException mediaEx) {
                        mediaEx.printStackTrace();
                    }
                }
                if (logo60Image == null) {
                    logo60Image = loadImage("logo60");
                }
                if (menuImage == null) {
                    menuImage = loadImage("menu");
                }
                if (arrowImage == null) {
                    arrowImage = loadImage("jiantou");
                }
                // Draw logo
                graphics.drawImage(logo60Image, (240 - logo60Image.getWidth()) / 2,
                        (320 - logo60Image.getHeight()) / 2, 0);
                // Draw menu text
                graphics.setClip((240 - menuImage.getWidth()) / 2, 277, menuImage.getWidth(), 15);
                // The menu image is a column of 15-pixel rows, one per item. The clip shows one
                // row at y 277 and the image is shifted up by menuIndex * 15; item 3 draws it at y
                // 232, so rows 45 to 59 show.
                graphics.drawImage(menuImage, (240 - menuImage.getWidth()) / 2, 277 - menuIndex * 15, 0);
                // Blinking arrows beside the menu item
                blinkCount++;
                // arrowImage holds two 5-pixel-high frames and the clip is 5 pixels high at y 282:
                // drawing the image at 277 shows its lower frame, at 282 its upper frame, used
                // while the blink counter is above 0. The left arrow uses image columns 11 to 20
                // and the right one columns 0 to 9.
                if (blinkCount < 2) {
                    graphics.setClip((240 - menuImage.getWidth()) / 2 - 10 - 3, 277 + 5, 10, 5);
                    if (leftBlink == 0) {
                        graphics.drawImage(arrowImage, (240 - menuImage.getWidth()) / 2 - 10 - 3 - 11, 277, 0);
                    } else {
                        leftBlink--;
                        graphics.drawImage(arrowImage, (240 - menuImage.getWidth()) / 2 - 10 - 3 - 11, 277 + 5, 0);
                    }
                    graphics.setClip((240 - menuImage.getWidth()) / 2 + menuImage.getWidth() + 3, 277 + 5, 10, 5);
                    if (rightBlink == 0) {
                        graphics.drawImage(arrowImage, (240 - menuImage.getWidth()) / 2 + menuImage.getWidth() + 3, 277, 0);
                    } else {
                        rightBlink--;
                        graphics.drawImage(arrowImage, (240 - menuImage.getWidth()) / 2 + menuImage.getWidth() + 3, 277 + 5, 0);
                    }
                    break;
                } else if (blinkCount < 4) {
                    // Same arrows drawn 3 pixels further from the menu for the second and third
                    // paints of the cycle.
                    graphics.setClip((240 - menuImage.getWidth()) / 2 - 10 - 3 - 3, 277 + 5, 10, 5);
                    if (leftBlink == 0) {
                        graphics.drawImage(arrowImage, (240 - menuImage.getWidth()) / 2 - 10 - 3 - 3 - 11, 277, 0);
                    } else {
                        leftBlink--;
                        graphics.drawImage(arrowImage, (240 - menuImage.getWidth()) / 2 - 10 - 3 - 3 - 11, 277 + 5, 0);
                    }
                    graphics.setClip((240 - menuImage.getWidth()) / 2 + menuImage.getWidth() + 3 + 3, 277 + 5, 10, 5);
                    if (rightBlink == 0) {
                        graphics.drawImage(arrowImage, (240 - menuImage.getWidth()) / 2 + menuImage.getWidth() + 3 + 3, 277, 0);
                    } else {
                        rightBlink--;
                        graphics.drawImage(arrowImage, (240 - menuImage.getWidth()) / 2 + menuImage.getWidth() + 3 + 3, 277 + 5, 0);
                    }
                    break;
                } else {
                    // Fourth paint: no arrows, and the cycle restarts.
                    blinkCount = 0;
                    break;
                }
            }
            case 3: { // Loading screen without character
                drawBanner(graphics, false);
            }
            break;

            case 4: { // Loading screen with character
                drawBanner(graphics, true);
            }
            break;

            case 5:
                drawScene(graphics);
                break;

            case 6:
                drawAltScene(graphics);
                break;

            case 7: {
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                // Draw menu text
                if (TextRenderer.getText() == null) {
                    textRenderer.load("/words.txt", 0, Font.getDefaultFont(), 3, 240, 320);
                }
                TextRenderer.draw(graphics, 1, 0, menuTop);
                // Draw selection arrow
                graphics.setClip(30, subMenuIndex * (lineHeight + 3) + textBaseY - 4, 10, 5);
                // The arrow for item n sits at n * (lineHeight + 3) + textBaseY - 4; with a
                // 16-pixel font, item 2 is at 2 * 19 + 132 = 170.
                graphics.drawImage(arrowImage, 30,
                        subMenuIndex * (lineHeight + 3) + textBaseY - 4, 0);
                // Draw soft keys
                drawSoftKey(graphics, true, "Confirm");
                drawSoftKey(graphics, false, "Back");
            }
            break;

            case 8: {
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                // Pages of the text loaded by the title menu, 20 pixels from the top, with a page
                // counter on the left soft key only when there is more than one page.
                TextRenderer.draw(graphics, page, 0, 20);
                if (pageCount != 1) {
                    drawSoftKey(graphics, true, new StringBuffer().append(page).append(" / ").append(pageCount).toString());
                }
                drawSelectArrow(graphics);
                drawSoftKey(graphics, false, "Back");
            }
            break;

            case 9: {
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                TextRenderer.draw(graphics, page, 0, 20);
                if (pageCount != 1) {
                    drawSoftKey(graphics, true, new StringBuffer().append(page).append(" / ").append(pageCount).toString());
                }
                drawSelectArrow(graphics);
                drawSoftKey(graphics, false, "Back");
            }
            break;

            case 10:
                break;

            case 11:
                break;

            case 12:
                drawMessageBox(graphics);
                break;

            case 13:
                drawTextPage(graphics);
                break;

            case 14:
                drawTextPage(graphics);
                break;

            case 15:
                drawTextPage(graphics);
                break;

            case 16: { // In-game menu
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                if (TextRenderer.getText() == null) {
                    textRenderer.load("/words.txt", 9, Font.getDefaultFont(), 3, 240, 320);
                }
                if (arrowImage == null) {
                    arrowImage = loadImage("jiantou");
                }
                graphics.setColor(0xFF, 0xFF, 0xFF);
                // Page 10 of the loaded text serves as the menu; the selection used by loading
                // screens is loaded only if a reset left no text.
                TextRenderer.draw(graphics, 10, 0, menuTop);
                // Draw selection arrow
                graphics.setClip(30, subMenuIndex * (lineHeight + 3) + textBaseY - 3, 10, 5);
                graphics.drawImage(arrowImage, 30,
                        subMenuIndex * (lineHeight + 3) + textBaseY - 3, 0);
                // Draw soft keys
                drawSoftKey(graphics, true, "Confirm");
                drawSoftKey(graphics, false, "Back");
            }
            break;

            case 17:
                break;

            case 18:
                // State 18 draws whichever map was being played, with page 11 of the loaded text
                // centred vertically over it.
                if (returnState == 5) {
                    drawScene(graphics);
                } else if (returnState == 6) {
                    drawAltScene(graphics);
                }
                if (TextRenderer.getText() == null) {
                    textRenderer.load("/words.txt", 9, Font.getDefaultFont(), 3, 240, 320);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                TextRenderer.draw(graphics, 11, 0, 160 - lineHeight);
                break;

            case 19:
                drawTextPage(graphics);
                break;

            case 20:
                drawMusicOption(graphics);
                break;

            case 21:
                drawMusicOption(graphics);
                break;

            case 22:
                break;

            case 23: // Loading saved game
                drawBanner(graphics, true);
                break;

            case 24: // Save game
                // messagePage 19 is framed on every paint of the save screen.
                counter++;
                messagePage = 19;
                drawMessageBox(graphics);
                // The save runs on the first paint only; the box then stays until the sixth paint.
                if (counter == 1) {
                    RecordStore saveStore = null;
                    try {
                        saveStore = RecordStore.openRecordStore("pm", true);
                        // A new store gets three 2-byte records so that IDs 1 to 3, the first IDs
                        // a MIDP record store hands out, exist for saveGame's setRecord calls.
                        if (saveStore.getNumRecords() == 0) {
                            // Create empty records
                            saveStore.addRecord(new byte[2], 0, 2);
                            saveStore.addRecord(new byte[2], 0, 2);
                            saveStore.addRecord(new byte[2], 0, 2);
                        }
                        // saveGame always writes records 1, 2 and 3.
                        saveGame(saveStore, 1);
                    } catch (RecordStoreFullException rsfEx) {
                        rsfEx.printStackTrace();
                    } catch (RecordStoreNotFoundException rsnfEx) {
                        rsnfEx.printStackTrace();
                    } catch (RecordStoreException rsEx) {
                        rsEx.printStackTrace();
                    } finally {
                        try {
                            if (saveStore != null) saveStore.closeRecordStore();
                        } catch (RecordStoreNotOpenException rsnoEx) {
                            rsnoEx.printStackTrace();
                        } catch (RecordStoreException rsEx2) {
                            rsEx2.printStackTrace();
                        }
                    }
                } else if (counter == 6) {
                    // After 6 frames, resume the game
                    counter = 0;
                    // After the sixth paint the text is dropped and play resumes on the main map,
                    // whichever map the save was made from.
                    TextRenderer.reset();
                    state = 5;
                    returnState = state;
                }
                break;

            case 25:
                drawScene(graphics);
                break;

            case 26: {
                // Black screen with the hero drawn at its own coordinates, which state 26 moves
                // each frame.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                if (hero != null) {
                    hero.draw(graphics, 0, 0);
                }
                if (endingTextShown) {
                    messagePage = 20;
                    drawMessageBox(graphics);
                }
            }
            break;

            case 27:
                break;

            case 28: // Paused
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                // Shown until 5 is pressed; showNotify does nothing, so returning to the canvas
                // alone does not resume.
                graphics.drawString("Press 5", 120, 160, Graphics.TOP | Graphics.HCENTER);
                break;

            case 99: { // Exit confirmation
                // Exit prompt on a brown background, with yellow text centred by the font metrics.
                graphics.setColor(82, 53, 21);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 234, 0);
                String exitText = "Exit?";
                graphics.drawString(exitText,
                        (240 - font.stringWidth(exitText)) >> 1,
                        (320 - font.getHeight()) >> 1,
                        0);
                // Draw soft keys
                drawSoftKey(graphics, true, "Yes");
                drawSoftKey(graphics, false, "No");
            }
            break;
        }
    }

    /**
     * Called when the canvas leaves the screen. The first call after the splash finishes
     * (loadState 1) only advances loadState to 2. Later calls stop music and, unless already
     * paused or the score screen is active, remember the state and switch to the pause screen.
     */
    public final void hideNotify() {
        if (loadState == 1) {
            loadState++;
            return;
        }
        // Music is stopped even when no pause is entered, for example while the score screen is
        // active.
        stopMusic();
        // The key latch is cleared because the release of a key held while the canvas was hidden
        // may not reach keyReleased.
        if (state != 28 && !ScoreCanvas.running) {
            keyHeld = false;
            keyReleasedPending = false;
            transitioning = false;
            savedState = state;
            state = 28; // Go to pause screen
        }
        repaint();
        serviceRepaints();
    }

    public final void showNotify() {
    }

    /**
     * Loading screen: page 2 of the loaded text is centred horizontally 10 pixels above the
     * bottom, and with drawCharacter the hero is drawn just left of it.
     */
    private void drawBanner(Graphics graphics, boolean drawCharacter) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        if (TextRenderer.getText() == null) {
            textRenderer.load("/words.txt", 9, Font.getDefaultFont(), 3, 240, 320);
        }
        TextRenderer.draw(graphics, 2, 120 - loadingWidth / 2, 320 - fontHeight - 10);
        // Draw character if needed
        if (drawCharacter && hero != null) {
            // Positioning writes hero.x and hero.y directly, so the real position must be
            // captured, as state 4 and loadGame do with setSpawn, before this runs.
            hero.x = (short) (240 - loadingWidth - 24);
            hero.y = (short) (320 - hero.height - 10);
            hero.draw(graphics, 0, 0);
        }
    }

    /**
     * Play frame for the main map: camera render, top HUD, bottom bar, then a "Menu" label on a
     * dark box just above the bar's top edge at y 297.
     */
    private void drawScene(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 320);
        mainScene.render(graphics);
        drawHud(graphics);
        drawBottomBar(graphics, 0, 274);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(23, 23, 23);
        // The box is the label's width and height plus 2 pixels, ending at y 297.
        graphics.fillRect(0, 297 - font.getHeight() - 2, font.stringWidth("Menu") + 2, font.getHeight() + 2);
        graphics.setColor(114, 212, 253);
        graphics.drawString("Menu", 1, 297 - font.getHeight() - 1, 0);
    }

    /**
     * Same as drawScene but rendered through the alternate camera.
     */
    private void drawAltScene(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 320);
        altScene.render(graphics);
        drawHud(graphics);
        drawBottomBar(graphics, 0, 274);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(23, 23, 23);
        graphics.fillRect(0, 297 - font.getHeight() - 2, font.stringWidth("Menu") + 2, font.getHeight() + 2);
        graphics.setColor(114, 212, 253);
        graphics.drawString("Menu", 1, 297 - font.getHeight() - 1, 0);
    }

    /**
     * Top HUD built from hudImage by clipping a screen rectangle and offsetting the whole image so
     * the wanted source area falls into it. Digits are 8 by 10 glyphs in a row starting at source
     * (0, 50): digit d is drawn with the image at clip x - 8d. Example: 47 coins put the tens
     * digit at 30 - 32 = -2, showing source columns 32 to 39.
     */
    private void drawHud(Graphics g) {
        // Icon from source (40, 34), 12 by 14 pixels.
        g.setClip(10, 8, 12, 14);
        g.drawImage(hudImage, -30, -26, Graphics.TOP | Graphics.LEFT);
        // This piece and the one at x 152 both show source columns 80 to 87, the glyph right after
        // the ten digits.
        g.setClip(22, 8, 8, 10);
        g.drawImage(hudImage, -58, -42, Graphics.TOP | Graphics.LEFT);
        g.setClip(30, 8, 8, 10);
        // Tens digit of coins; values of 100 or more give a tens value past 9.
        g.drawImage(hudImage, 30 - ((hero.coins / 10) << 3), -42, Graphics.TOP | Graphics.LEFT);
        g.setClip(38, 8, 8, 10);
        g.drawImage(hudImage, 38 - ((hero.coins % 10) << 3), -42, Graphics.TOP | Graphics.LEFT);
        // 18 by 18 icon from the top-left corner of hudImage, drawn at the same coordinates as its
        // source.
        g.setClip(134, 6, 18, 18);
        g.drawImage(hudImage, 134, 6, Graphics.TOP | Graphics.LEFT);
        g.setClip(152, 8, 8, 10);
        g.drawImage(hudImage, 72, -42, Graphics.TOP | Graphics.LEFT);
        g.setClip(160, 8, 8, 10);
        // Lives as two digits at x 160 and 168, using the same glyph row as coins.
        g.drawImage(hudImage, 160 - ((hero.lives / 10) << 3), -42, Graphics.TOP | Graphics.LEFT);
        g.setClip(168, 8, 8, 10);
        g.drawImage(hudImage, 168 - ((hero.lives % 10) << 3), -42, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Bottom panel built from spriteRects pieces of hudImage: a black background, a frame of
     * repeated 9 by 3 edge tiles along y 297 and 317 with a raised part on the right that reaches
     * up to y 274, then health pips, energy pips, four item icons and the selection frame.
     * Positions chain through xOffset: 16 top tiles from x 8 end at 8 + 16 * 9 = 152, where the
     * raised part's corner pieces begin.
     */
    private void drawBottomBar(Graphics g, int anchorX, int anchorY) {
        // Black fill for the bar and for the raised part; fill and clip areas are set separately
        // because each clip replaces the previous one.
        g.setClip(0, 296, 240, 25);
        g.setColor(0, 0, 0);
        g.fillRect(5, 299, 240, 19);
        g.setClip(153, 284, 85, 16);
        g.fillRect(153, 284, 85, 16);
        g.setClip(157, 277, 80, 7);
        g.fillRect(157, 277, 80, 7);
        // Left end: corner piece at y 297, two 5-pixel edge pieces from y 303, and a lower corner
        // at y 313.
        g.setClip(0, 297, spriteRects[3][2], spriteRects[3][3]);
        g.drawImage(hudImage, 0 - spriteRects[3][0], 297 - spriteRects[3][1], 0);
        int xOffset = 0;
        int ypos = 303;
        for (int i = 0; i < 2; i++) {
            g.setClip(0, ypos, spriteRects[2][2], spriteRects[2][3]);
            g.drawImage(hudImage, 0 - spriteRects[2][0], ypos - spriteRects[2][1], 0);
            ypos += spriteRects[2][3];
        }
        g.setClip(0, 313, spriteRects[0][2], spriteRects[0][3]);
        g.drawImage(hudImage, 0 - spriteRects[0][0], 313 - spriteRects[0][1], 0);
        xOffset = 0 + spriteRects[3][2];
        // Top edge: 16 tiles of 9 pixels from x 8 to 152.
        for (int i = 0; i < 16; i++) {
            g.setClip(xOffset, 297, spriteRects[8][2], spriteRects[8][3]);
            g.drawImage(hudImage, xOffset - spriteRects[8][0], 297 - spriteRects[8][1], 0);
            xOffset += spriteRects[8][2];
        }
        // Raised part's left side: pieces from rows 5, 7 and 1 stacked at y 274, 283 and 292.
        g.setClip(xOffset + 1, 274, spriteRects[5][2], spriteRects[5][3]);
        g.drawImage(hudImage, xOffset + 1 - spriteRects[5][0], 274 - spriteRects[5][1], 0);
        g.setClip(xOffset + 1, 274 + spriteRects[5][3], spriteRects[7][2], spriteRects[7][3]);
        g.drawImage(hudImage, xOffset + 1 - spriteRects[7][0], 274 + spriteRects[5][3] - spriteRects[7][1], 0);
        g.setClip(xOffset, 274 + spriteRects[5][3] + spriteRects[7][3], spriteRects[1][2], spriteRects[1][3]);
        g.drawImage(hudImage, xOffset - spriteRects[1][0], 274 + spriteRects[5][3] + spriteRects[7][3] - spriteRects[1][1], 0);
        xOffset += spriteRects[5][2];
        // Top edge of the raised part: 8 tiles along y 274 from x 163 to 235.
        for (int i = 0; i < 8; i++) {
            g.setClip(xOffset, 274, spriteRects[8][2], spriteRects[8][3]);
            g.drawImage(hudImage, xOffset - spriteRects[8][0], 274 - spriteRects[8][1], 0);
            xOffset += spriteRects[8][2];
        }
        // Moves back 7 pixels so the 11-pixel corner at 228 ends at the right screen edge.
        xOffset--;
        xOffset -= 6;
        g.setClip(xOffset, 274, spriteRects[6][2], spriteRects[6][3]);
        g.drawImage(hudImage, xOffset - spriteRects[6][0], 274 - spriteRects[6][1], 0);
        xOffset += spriteRects[6][2] - spriteRects[2][2];
        // Right side: six 5-pixel edge pieces down from y 281, at x 234.
        for (int i = 0; i < 6; i++) {
            g.setClip(xOffset, 274 + spriteRects[6][3] + spriteRects[2][3] * i, spriteRects[2][2], spriteRects[2][3]);
            g.drawImage(hudImage, xOffset - spriteRects[2][0], 274 + spriteRects[6][3] + spriteRects[2][3] * i - spriteRects[2][1], 0);
        }
        xOffset = 0 + spriteRects[0][2];
        // Bottom edge: 27 tiles along y 317 from x 8; those past the screen edge are clipped away.
        for (int i = 0; i < 27; i++) {
            g.setClip(xOffset, 317, spriteRects[8][2], spriteRects[8][3]);
            g.drawImage(hudImage, xOffset - spriteRects[8][0], 317 - spriteRects[8][1], 0);
            xOffset += spriteRects[8][2];
        }
        // Bottom-right corner piece, 13 pixels wide, ending at x 240.
        xOffset = 240 - spriteRects[4][2];
        g.setClip(xOffset, 311, spriteRects[4][2], spriteRects[4][3]);
        g.drawImage(hudImage, xOffset - spriteRects[4][0], 311 - spriteRects[4][1], 0);
        xOffset = 0 + spriteRects[10][2];
        int healthIdx;
        // Health: full pips from row 10's source for each point, then empty pips from row 9 up to
        // 3 in total, 13 pixels apart from x 19 at y 303. Health 1 gives one full and two empty;
        // health above 3 gives only full pips.
        for (healthIdx = 0; healthIdx < hero.health; healthIdx++) {
            g.setClip(xOffset, 274 + spriteRects[10][3], spriteRects[9][2], spriteRects[9][3]);
            g.drawImage(hudImage, xOffset - spriteRects[10][0], 274 + spriteRects[10][3] - spriteRects[10][1], Graphics.TOP | Graphics.LEFT);
            xOffset += spriteRects[9][2];
        }
        while (healthIdx < 3) {
            g.setClip(xOffset, 274 + spriteRects[10][3], spriteRects[9][2], spriteRects[9][3]);
            g.drawImage(hudImage, xOffset - spriteRects[9][0], 274 + spriteRects[10][3] - spriteRects[9][1], Graphics.TOP | Graphics.LEFT);
            xOffset += spriteRects[9][2];
            healthIdx++;
        }
        xOffset = 0 + spriteRects[12][2];
        int bulletIdx;
        // Energy works the same way with rows 12 and 11: five 10-pixel slots from x 72 at y 303,
        // full ones first.
        for (bulletIdx = 0; bulletIdx < hero.getEnergy(); bulletIdx++) {
            g.setClip(xOffset, 274 + spriteRects[12][3], spriteRects[11][2], spriteRects[11][3]);
            g.drawImage(hudImage, xOffset - spriteRects[12][0], 274 + spriteRects[12][3] - spriteRects[12][1], Graphics.TOP | Graphics.LEFT);
            xOffset += spriteRects[11][2];
        }
        while (bulletIdx < 5) {
            g.setClip(xOffset, 274 + spriteRects[12][3], spriteRects[11][2], spriteRects[11][3]);
            g.drawImage(hudImage, xOffset - spriteRects[11][0], 274 + spriteRects[12][3] - spriteRects[11][1], Graphics.TOP | Graphics.LEFT);
            xOffset += spriteRects[11][2];
            bulletIdx++;
        }
        // Frame (row 21, 19 by 19) around the icon of hero.nextSlot, one pixel up and left of that
        // icon; slot 1 uses row 14's position, so it lands at (187, 278). nextSlot 0 draws no
        // frame.
        if (hero.nextSlot != 0) {
            g.setClip(0 + spriteRects[12 + (hero.nextSlot << 1)][2] - 1, 274 + spriteRects[12 + (hero.nextSlot << 1)][3] - 1, spriteRects[21][2], spriteRects[21][3]);
            g.drawImage(hudImage, 0 + spriteRects[12 + (hero.nextSlot << 1)][2] - 1 - spriteRects[21][0], 274 + spriteRects[12 + (hero.nextSlot << 1)][3] - 1 - spriteRects[21][1], Graphics.TOP | Graphics.LEFT);
        }
        // Four item icons from rows 13/14, 15/16, 17/18 and 19/20: the odd row gives the unlit
        // source and the size, the even row the lit source and the screen position, and
        // itemFlags[(index - 13) / 2] chooses lit or unlit.
        int powerupIdx = 13;
        while (powerupIdx < 20) {
            g.setClip(0 + spriteRects[powerupIdx + 1][2], 274 + spriteRects[powerupIdx + 1][3], spriteRects[powerupIdx][2], spriteRects[powerupIdx][3]);
            if (hero.itemFlags[(powerupIdx - 13) / 2]) {
                g.drawImage(hudImage, 0 + spriteRects[powerupIdx + 1][2] - spriteRects[powerupIdx + 1][0], 274 + spriteRects[powerupIdx + 1][3] - spriteRects[powerupIdx + 1][1], 0);
            } else {
                g.drawImage(hudImage, 0 + spriteRects[powerupIdx + 1][2] - spriteRects[powerupIdx][0], 274 + spriteRects[powerupIdx + 1][3] - spriteRects[powerupIdx][1], 0);
            }
            powerupIdx += 2;
        }
    }

    /**
     * Music option screen for both title and in-game access, showing the current soundEnabled
     * value centred.
     */
    private void drawMusicOption(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        if (TextRenderer.getText() == null) {
            textRenderer.load("/words.txt", 3, Font.getDefaultFont(), 3, 240, 320);
        }
        if (soundEnabled) {
            graphics.drawString("Music On", (240 - font.stringWidth("Music On")) / 2,
                    (320 - font.getHeight()) / 2, 0);
        } else {
            graphics.drawString("Music Off", (240 - font.stringWidth("Music Off")) / 2,
                    (320 - font.getHeight()) / 2, 0);
        }
        // Draw soft keys
        drawSoftKey(graphics, true, "On/Off");
        drawSoftKey(graphics, false, "Back");
    }

    /**
     * Soft key labels sit on the baseline row at y 315: the left one anchored at x 10, the right
     * one right-aligned at x 230.
     */
    private static void drawSoftKey(Graphics graphics, boolean isLeft, String text) {
        graphics.setClip(0, 0, 240, 320);
        if (isLeft) {
            graphics.setColor(255, 234, 0);
            graphics.drawString(text, 10, 315, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.setColor(255, 234, 0);
            graphics.drawString(text, 230, 315, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Help pages: page text 20 pixels from the top, indented 10 pixels except in state 19, whose
     * text was laid out 240 pixels wide; page counter, scroll arrows and a Back label follow.
     */
    private void drawTextPage(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        int xOffset = 10;
        if (state == 19) {
            xOffset = 0;
        }
        TextRenderer.draw(graphics, page, xOffset, 20);
        if (pageCount != 1) {
            drawSoftKey(graphics, true, new StringBuffer().append(page).append(" / ").append(pageCount).toString());
        }
        drawSelectArrow(graphics);
        drawSoftKey(graphics, false, "Back");
    }

    /**
     * Popup that frames page messagePage of the loaded text: a box 130 wide at (55, 65) as tall as
     * that page, a second outline 5 pixels outside it, and the text starting 3 pixels below the
     * box top. It only loads text, at 130 pixels wide, when none is loaded.
     */
    private void drawMessageBox(Graphics graphics) {
        if (TextRenderer.getText() == null) {
            textRenderer.load("/words.txt", 9, Font.getDefaultFont(), 3, 130, 320);
        }
        graphics.setColor(0, 0xCD, 0xFF);
        // Height of the text page to frame
        int boxHeight = TextRenderer.getPageHeight(messagePage);
        // Draw the box
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0, 0, 0);
        // Filled black first so the scene underneath does not show through the text.
        graphics.fillRect(boxX, boxY - 20, 130, boxHeight);
        graphics.setColor(0, 0xCD, 0xFF);
        graphics.drawRect(boxX, boxY - 20, 130, boxHeight);
        graphics.drawRect(boxX - 5, boxY - 5 - 20, 140, boxHeight + 10);
        // Draw the text inside the box
        graphics.setColor(240, 215, 200);
        TextRenderer.draw(graphics, messagePage, boxX, boxY + 3 - 20);
    }

    /**
     * Latches a press only when neither a held key nor an unconsumed release exists; a second key
     * pressed while one is down is dropped.
     */
    public final void keyPressed(int key) {
        if (!keyHeld && !keyReleasedPending) {
            keyHeld = true;
            lastKey = key;
            keyPressedPending = true;
        }
    }

    /**
     * Only the release of the latched key counts; releasing any other key leaves the latch held.
     */
    public final void keyReleased(int key) {
        if (keyHeld && lastKey == key) {
            keyHeld = false;
            keyReleasedPending = true;
        }
    }

    /**
     * Maps a play key press to hero actions. Up, down and the diagonals 1 and 3 depend on the
     * movement mode: swimming moves by -6 or 3 with swimJump recording straight (0), left (1) or
     * right (2), flying by ±4, and on the ground up jumps while 1 and 3 dash. # or the left soft
     * key opens the in-game menu and remembers which map was active.
     */
    private void handleGameKey(int key) {
        if (key == Canvas.KEY_NUM4 || key == -3) {
            hero.moveLeft();
        } else if (key == Canvas.KEY_NUM6 || key == -4) {
            hero.moveRight();
        } else if (key == Canvas.KEY_NUM8 || key == -2) {
            if (hero.isSwimming()) {
                hero.setVelocityY((short) 3);
            } else if (hero.flying) {
                hero.setVelocityY((short) 4);
            }
        } else if (key == Canvas.KEY_NUM2 || key == -1) {
            if (hero.isSwimming()) {
                hero.setVelocityY((short) -6);
                hero.swimJump = 0;
            } else if (hero.flying) {
                hero.setVelocityY((short) -4);
            } else {
                hero.jump();
            }
        } else if (key == Canvas.KEY_NUM1) {
            if (hero.isSwimming()) {
                hero.moveLeft();
                hero.setVelocityY((short) -6);
                hero.swimJump = 1;
            } else if (hero.flying) {
                hero.moveLeft();
                hero.setVelocityY((short) -4);
            } else {
                hero.dashLeft();
            }
        } else if (key == Canvas.KEY_NUM3) {
            if (hero.isSwimming()) {
                hero.moveRight();
                hero.setVelocityY((short) -6);
                hero.swimJump = 2;
            } else if (hero.flying) {
                hero.moveRight();
                hero.setVelocityY((short) -4);
            } else {
                hero.dashRight();
            }
        } else if (key == Canvas.KEY_NUM5 || key == -5) {
            // The boomerang is marked as thrown only when throwBoomerang left a positive
            // throwDelay; otherwise it stays in hand and can be thrown again.
            if (hero.boomerangInHand) {
                hero.throwBoomerang();
                if (hero.throwDelay > 0) {
                    hero.boomerangInHand = false;
                }
            }
        } else if (key == Canvas.KEY_NUM7) {
            hero.useItem();
        } else if (key == Canvas.KEY_NUM9) {
            hero.switchItem();
        } else if (key == Canvas.KEY_POUND || key == -6) {
            // The menu opens on its first item, and returnState records the map to resume.
            subMenuIndex = 0;
            returnState = state;
            state = 16;
        }
    }

    /**
     * Undoes the matching press. Horizontal keys make the hero idle when swimming or when canMove
     * allows, otherwise they only zero horizontal speed; vertical keys stop vertical speed while
     * swimming or flying; the diagonals stop what their press set.
     */
    private void handleGameKeyRelease(int key) {
        if (key == Canvas.KEY_NUM4 || key == -3) {
            if (hero.isSwimming()) {
                hero.idle();
            } else if (hero.canMove()) {
                hero.idle();
            } else {
                hero.setVelocityX((short) 0);
            }
        } else if (key == Canvas.KEY_NUM6 || key == -4) {
            if (hero.isSwimming()) {
                hero.idle();
            } else if (hero.canMove()) {
                hero.idle();
            } else {
                hero.setVelocityX((short) 0);
            }
        } else if (key == Canvas.KEY_NUM8 || key == -2) {
            // On the ground releasing up or down does nothing, so a jump already in progress
            // continues.
            if (hero.isSwimming()) {
                hero.setVelocityY((short) 0);
            } else if (hero.flying) {
                hero.setVelocityY((short) 0);
            }
        } else if (key == Canvas.KEY_NUM2 || key == -1) {
            if (hero.isSwimming()) {
                hero.setVelocityY((short) 0);
            } else if (hero.flying) {
                hero.setVelocityY((short) 0);
            }
        } else if (key == Canvas.KEY_NUM1) {
            if (hero.isSwimming()) {
                hero.idle();
                hero.setVelocityY((short) 0);
            } else if (hero.flying) {
                hero.setVelocityX((short) 0);
                hero.setVelocityY((short) 0);
            } else {
                hero.setVelocityX((short) 0);
            }
        } else if (key == Canvas.KEY_NUM3) {
            if (hero.isSwimming()) {
                hero.idle();
                hero.setVelocityY((short) 0);
            } else if (hero.flying) {
                hero.setVelocityX((short) 0);
                hero.setVelocityY((short) 0);
            } else {
                hero.setVelocityX((short) 0);
            }
        }
    }

    /**
     * Key handling shared by both music option screens: select keys toggle sound, and -7 returns
     * to the screen the option was opened from. returnToTitle is true for state 20.
     */
    private void handleMusicKey(int key, boolean returnToTitle) {
        if (key != Canvas.KEY_NUM5 && key != -5 && key != -6) {
            if (key == -7) {
                if (returnToTitle) {
                    state = 2; // Back to main menu
                    return;
                }
                TextRenderer.reset();
                state = 16; // Back to in-game menu
            }
            return;
        }
        // Enabling sound restarts the title track from the title screen and the current stage's
        // track from the in-game menu; disabling only stops the player, which keeps it for later.
        soundEnabled = !soundEnabled;
        if (soundEnabled) {
            if (state == 20) {
                playTrack(0);
                return;
            }
            playTrack(stage);
            return;
        }
        stopMusic();
    }

    /**
     * Reads a tile grid resource "/name": one byte of row count, one of column count, then that
     * many rows of that many bytes. The counts are signed bytes, so each must be 0 to 127. On an
     * IOException the error is printed and null or a partly filled grid is returned.
     */
    private byte[][] loadByteGrid(String mapName) {
        InputStream inputStream = null;
        inputStream = openResource(getClass(), new StringBuffer("/").append(mapName).toString());
        DataInputStream dataInput;
        byte[][] grid = null;
        dataInput = new DataInputStream(inputStream);
        try {
            // Read map dimensions
            grid = new byte[dataInput.readByte()][dataInput.readByte()];
            // Read map data
            for (int i = 0; i < grid.length; ++i) {
                // read may return fewer bytes than a row holds, in which case the rest of that row
                // stays 0.
                dataInput.read(grid[i]);
            }
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } finally {
            try {
                dataInput.close();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        return grid;
    }

    /**
     * Places a level's objects from "/levelName". First every enemy of the three lists is hidden,
     * taken out of play and marked dead, and mapBuffer is filled with -1. Then 9-byte records are
     * read until fewer than 9 bytes arrive: a type letter, then x, y, patrol start and patrol end
     * as unsigned big-endian 16-bit values. A missing resource leaves every enemy hidden.
     */
    private void loadLevel(String levelName, Vector enemyGreens, Vector enemyReds,
            Vector enemyYellows, byte[] mapBuffer, Entity hero) {
        int i;
        // Clearing all pools first means members without a record in the new level stay inactive.
        for (i = 0; i < enemyGreens.size(); ++i) {
            ((Enemy) enemyGreens.elementAt(i)).visible = false;
            ((Enemy) enemyGreens.elementAt(i)).inPlay = false;
            ((Enemy) enemyGreens.elementAt(i)).dead = true;
        }
        for (i = 0; i < enemyReds.size(); ++i) {
            ((Enemy) enemyReds.elementAt(i)).visible = false;
            ((Enemy) enemyReds.elementAt(i)).inPlay = false;
            ((Enemy) enemyReds.elementAt(i)).dead = true;
        }
        for (i = 0; i < enemyYellows.size(); ++i) {
            ((Enemy) enemyYellows.elementAt(i)).visible = false;
            ((Enemy) enemyYellows.elementAt(i)).inPlay = false;
            ((Enemy) enemyYellows.elementAt(i)).dead = true;
        }
        // Clear map buffer
        if (mapBuffer != null) {
            // -1 marks a position the level file did not define.
            for (i = 0; i < mapBuffer.length; ++i) {
                mapBuffer[i] = (byte) -1;
            }
        }
        InputStream inputStream = openResource(getClass(), new StringBuffer("/").append(levelName).toString());
        if (inputStream == null) {
            return;
        }
        DataInputStream dataInput = new DataInputStream(inputStream);
        i = 0;
        int n1 = 0;
        int n2 = 0;
        byte[] entityData = new byte[9]; // Entity record buffer
        try {
            // Read entity records of 9 bytes each
            while (dataInput.read(entityData) == 9) {
                // Example: bytes 0x01 and 0x2C give 256 + 44 = 300.
                int posX = ((entityData[1] & 0xFF) << 8) + (entityData[2] & 0xFF);
                int posY = ((entityData[3] & 0xFF) << 8) + (entityData[4] & 0xFF);
                int rangeStart = ((entityData[5] & 0xFF) << 8) + (entityData[6] & 0xFF);
                int rangeEnd = ((entityData[7] & 0xFF) << 8) + (entityData[8] & 0xFF);
                Enemy enemy;
                // Handle different entity types
                if (entityData[0] == 'G') {
                    // G records take the next member of the first list: 1 health, speed 3, facing
                    // right, patrolling between rangeStart and rangeEnd. More G records than that
                    // list holds make elementAt throw.
                    enemy = (Enemy) enemyGreens.elementAt(i++);
                    enemy.x = (short) posX;
                    enemy.y = (short) posY;
                    enemy.setMinX((short) rangeStart);
                    enemy.setMaxX((short) rangeEnd);
                    enemy.health = 1;
                    enemy.visible = true;
                    enemy.facingLeft = false;
                    enemy.setSpeed((short) 3);
                    enemy.setVelocityX(enemy.getSpeed());
                    enemy.inPlay = true;
                    enemy.visible = true;
                    enemy.dead = false;
                } else if (entityData[0] == 'R') {
                    // R records take the second list: 2 health, speed 3, then moveLeft.
                    enemy = (Enemy) enemyReds.elementAt(n1++);
                    enemy.x = (short) posX;
                    enemy.y = (short) posY;
                    enemy.setMinX((short) rangeStart);
                    enemy.setMaxX((short) rangeEnd);
                    enemy.health = 2;
                    enemy.visible = true;
                    enemy.facingLeft = false;
                    enemy.setSpeed((short) 3);
                    enemy.setVelocityX(enemy.getSpeed());
                    enemy.moveLeft();
                    enemy.inPlay = true;
                    enemy.visible = true;
                    enemy.dead = false;
                } else if (entityData[0] == 'Y') {
                    // Y records take the third list: 1 health, speed 4, facing left.
                    enemy = (Enemy) enemyYellows.elementAt(n2++);
                    enemy.x = (short) posX;
                    enemy.y = (short) posY;
                    enemy.setMinX((short) rangeStart);
                    enemy.setMaxX((short) rangeEnd);
                    enemy.health = 1;
                    enemy.visible = true;
                    enemy.facingLeft = true;
                    enemy.setSpeed((short) 4);
                    enemy.setVelocityX(enemy.getSpeed());
                    enemy.inPlay = true;
                    enemy.visible = true;
                    enemy.dead = false;
                } else if (entityData[0] == 'U') {
                    // Only the low byte of each coordinate is kept: x 300 is stored as 44.
                    mapBuffer[0] = (byte) posX;
                    mapBuffer[1] = (byte) posY;
                } else if (entityData[0] == 'V') {
                    mapBuffer[2] = (byte) posX;
                    mapBuffer[3] = (byte) posY;
                } else if (entityData[0] == 'W') {
                    mapBuffer[4] = (byte) posX;
                    mapBuffer[5] = (byte) posY;
                } else if (entityData[0] == 'X') {
                    mapBuffer[6] = (byte) posX;
                    mapBuffer[7] = (byte) posY;
                } else if (entityData[0] == 'P') {
                    // P sets the hero's position; for the main map the caller stores it as spawn
                    // right afterwards.
                    hero.x = (short) posX;
                    hero.y = (short) posY;
                }
            }
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } finally {
            try {
                dataInput.close();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
    }

    /**
     * Writes three records. Record 1 holds the hero in 18 bytes: stage, lives, coins and health as
     * bytes, score as an int, four item flags, x and y as shorts, then slot and nextSlot. Records
     * 2 and 3 hold the main and alternate tile grids as rows, columns and row data, so tiles
     * changed during play are kept. The records must already exist. Errors are printed and can
     * leave earlier records written and later ones not.
     */
    private void saveGame(RecordStore store, int recordId) {
        ByteArrayOutputStream heroBytes;
        DataOutputStream heroData;
        ByteArrayOutputStream map;
        DataOutputStream mapData;
        int rows;
        int cols;
        try {
            heroBytes = new ByteArrayOutputStream();
            heroData = new DataOutputStream(heroBytes);
            // Save hero
            heroData.writeByte(stage);
            // The field order here is the order loadGame reads back; changing one requires
            // changing the other.
            heroData.writeByte(hero.lives);
            heroData.writeByte(hero.coins);
            heroData.writeByte(hero.health);
            heroData.writeInt(hero.score);
            for (int i = 0; i < 4; ++i) {
                heroData.writeBoolean(hero.itemFlags[i]);
            }
            heroData.writeShort(hero.x);
            heroData.writeShort(hero.y);
            heroData.writeByte(hero.slot);
            heroData.writeByte(hero.nextSlot);
            store.setRecord(1, heroBytes.toByteArray(), 0, heroBytes.size());
            // The saved position also becomes the hero's respawn point.
            hero.setSpawn(hero.x, hero.y);
            // Clean up
            heroData.close();
            heroBytes.close();
            // Save map
            map = new ByteArrayOutputStream();
            mapData = new DataOutputStream(map);
            // Row and column counts are written as single bytes, matching readByteGrid.
            rows = mapLayer.getRows();
            cols = mapLayer.getColumns();
            mapData.writeByte(rows);
            mapData.writeByte(cols);
            // Save map tiles
            for (int i = 0; i < rows; ++i) {
                // Each tile row must hold at least cols bytes.
                mapData.write(mapLayer.getTiles()[i], 0, cols);
            }
            store.setRecord(2, map.toByteArray(), 0, map.size());
            // Cleanup
            mapData.close();
            map.close();
            // Save alternate map
            map = new ByteArrayOutputStream();
            mapData = new DataOutputStream(map);
            rows = altMapLayer.getRows();
            cols = altMapLayer.getColumns();
            mapData.writeByte(rows);
            mapData.writeByte(cols);
            // Save alternate map tiles
            for (int i = 0; i < rows; ++i) {
                mapData.write(altMapLayer.getTiles()[i], 0, cols);
            }
            store.setRecord(3, map.toByteArray(), 0, map.size());
            // Cleanup
            mapData.close();
            map.close();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } catch (RecordStoreNotOpenException rsnoEx) {
            rsnoEx.printStackTrace();
        } catch (InvalidRecordIDException ridEx) {
            ridEx.printStackTrace();
        } catch (RecordStoreFullException rsfEx) {
            rsfEx.printStackTrace();
        } catch (RecordStoreException rsEx) {
            rsEx.printStackTrace();
        }
    }

    /**
     * Reports whether store "pm" has any records, creating the store if it does not exist. Only
     * the save screen adds records, so any record means a save was made. Failures count as no
     * save.
     */
    private static boolean hasSavedGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("pm", true);
            if (store.getNumRecords() == 0) {
                // No saved games
                store.closeRecordStore();
            } else {
                return true;
            }
        } catch (RecordStoreFullException rsfEx) {
            rsfEx.printStackTrace();
            return false;
        } catch (RecordStoreNotFoundException rsnfEx) {
            rsnfEx.printStackTrace();
            return false;
        } catch (RecordStoreException rsEx) {
            rsEx.printStackTrace();
            return false;
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreNotOpenException rsnoEx) {
                rsnoEx.printStackTrace();
            } catch (RecordStoreException rsEx) {
                rsEx.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads a grid from record recordIdx in the same layout as loadByteGrid: rows byte, columns
     * byte, then the rows.
     */
    private static byte[][] readByteGrid(RecordStore store, int recordIdx) {
        ByteArrayInputStream data = null;
        DataInputStream dataInput = null;
        try {
            data = new ByteArrayInputStream(store.getRecord(recordIdx));
            dataInput = new DataInputStream(data);
        } catch (RecordStoreNotOpenException rsnoEx) {
            rsnoEx.printStackTrace();
        } catch (InvalidRecordIDException ridEx) {
            ridEx.printStackTrace();
        } catch (RecordStoreException rsEx) {
            rsEx.printStackTrace();
        }
        byte[][] grid = null;
        try {
            // Read grid dimensions
            grid = new byte[dataInput.readByte()][dataInput.readByte()];
            // Read grid data
            for (int i = 0; i < grid.length; ++i) {
                // A row shorter than its declared width keeps zeros at its end.
                dataInput.read(grid[i]);
            }
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } finally {
            try {
                // Cleanup
                dataInput.close();
                data.close();
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        return grid;
    }

    /**
     * Restores a save in the order saveGame wrote it. The stage is read first because the level
     * layouts for it are loaded next; they place the enemies and fill mapBuffer, and their P
     * position is then overwritten by the saved one. The saved nextSlot picks the hero's form, and
     * the tiles come from records 2 and 3 rather than the level files.
     */
    private void loadGame() {
        RecordStore store = null;
        try {
            // Opened with create true, so a missing store becomes empty and getRecord(1) then
            // fails into the catch below.
            store = RecordStore.openRecordStore("pm", true);
            // Read hero data
            ByteArrayInputStream heroStream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream heroData = new DataInputStream(heroStream);
            stage = heroData.readByte();
            // Stage 7 loads "s7" and "s7y" here rather than the boss files used by level setup.
            loadLevel(new StringBuffer("s").append(stage).toString(),
                    typeOneEnemies, typeTwoEnemies, typeThreeEnemies, mapBuffer, hero);
            loadLevel(new StringBuffer("s").append(stage).append("y").toString(),
                    altTypeOne, altTypeTwo, altTypeThree, null, null);
            hero.lives = heroData.readByte();
            hero.coins = heroData.readByte();
            // Health is kept in a local and assigned only after setSpawn and respawn, so the saved
            // value is the one left in place.
            byte health = heroData.readByte();
            hero.score = heroData.readInt();
            // Read item flags (4 items)
            for (int i = 0; i < 4; i++) {
                hero.itemFlags[i] = heroData.readBoolean();
            }
            hero.x = heroData.readShort();
            hero.y = heroData.readShort();
            // The spawn is set before the next paint moves the hero beside the loading text.
            hero.setSpawn(hero.x, hero.y);
            hero.respawn();
            hero.health = health;
            hero.slot = heroData.readByte();
            hero.nextSlot = heroData.readByte();
            // Reset animation
            hero.animation.reset();
            hero.resetAnimation();
            // Set weapon based on slot
            switch (hero.nextSlot) {
                // Each saved nextSlot from 1 to 4 selects the matching form animation and clears
                // flying; 0 or any other value keeps the current animation.
                case 1:
                    hero.animation = hero.bombForm;
                    hero.form = 1;
                    hero.flying = false;
                    break;
                case 2:
                    hero.form = 2;
                    hero.animation = hero.fireForm;
                    hero.flying = false;
                    break;
                case 3:
                    hero.form = 3;
                    hero.animation = hero.angelForm;
                    hero.flying = false;
                    break;
                case 4:
                    hero.form = 4;
                    hero.animation = hero.iceForm;
                    hero.slideSpeed = 0;
                    hero.flying = false;
                    break;
            }
            hero.idle();
            // slot is set to nextSlot after the form switch, overriding the separately saved slot.
            hero.slot = hero.nextSlot;
            hero.boomerangInHand = true;
            hero.controllable = true;
            // Cleanup
            heroData.close();
            heroStream.close();
            // Load maps
            mapLayer.setTiles(readByteGrid(store, 2), mapBuffer);
            // Both maps get the same mapBuffer, as filled by the main layout just loaded.
            altMapLayer.setTiles(readByteGrid(store, 3), mapBuffer);
            // Set background based on level type
            if (stage == 1 || stage == 4 || stage == 5) {
                // Stage 7 has no branch here, so the maps keep their previous backgrounds.
                mapLayer.setBackground(fireBackground, 240);
                altMapLayer.setBackground(fireBackground, 240);
            } else if (stage == 2 || stage == 3 || stage == 6) {
                mapLayer.setBackground(skyBackground, 240);
                altMapLayer.setBackground(skyBackground, 240);
            }
            // Reset boss
            boss.visible = false;
            // The boss is hidden on restore, for every stage.
            boss.inPlay = false;
        } catch (RecordStoreFullException rsfEx) {
            rsfEx.printStackTrace();
        } catch (RecordStoreNotFoundException rsnfEx) {
            rsnfEx.printStackTrace();
        } catch (RecordStoreException rsEx) {
            rsEx.printStackTrace();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreNotOpenException rsnoEx) {
                rsnoEx.printStackTrace();
            } catch (RecordStoreException rsEx) {
                rsEx.printStackTrace();
            }
        }
    }

    /**
     * Draws a width by height area of img at (destX, destY) by clipping to the destination and
     * offsetting the whole image. A flip mirrors the whole image, so the source area is mirrored
     * first: in a 100-pixel-wide image, columns 10 to 29 flipped horizontally lie at 100 - 10 - 20
     * = 70. Other transforms are passed on without adjusting the source position, and transform 0
     * uses plain Graphics.
     */
    public static final void drawSprite(Graphics g, Image img, int imgX, int imgY,
            int width, int height, int destX, int destY, int transform) {
        // Handle transform
        if (transform == DirectGraphics.FLIP_HORIZONTAL) {
            imgX = img.getWidth() - imgX - width;
        } else if (transform == DirectGraphics.FLIP_VERTICAL) {
            imgY = img.getHeight() - imgY - height;
        } else if (transform == DirectGraphics.ROTATE_180) {
            imgX = img.getWidth() - imgX - width;
            imgY = img.getHeight() - imgY - height;
        }
        // The clip is left set to the destination area; callers set their own clip before drawing
        // anything else.
        g.setClip(destX, destY, width, height);
        if (transform != 0) {
            DirectUtils.getDirectGraphics(g).drawImage(img, destX - imgX, destY - imgY, Graphics.TOP | Graphics.LEFT, transform);
        } else {
            g.drawImage(img, destX - imgX, destY - imgY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Position of hash in spriteHashes. An unknown hash throws IndexOutOfBoundsException, which
     * loadSpriteSet catches, so the sprite set stays empty.
     */
    private static final int indexOfHash(int hash) {
        // Find index of sprite by hash
        for (int i = 0; i < spriteHashes.length; ++i) {
            if (spriteHashes[i] == hash) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Parses "/name.sfb" into an Animation. After 9 skipped bytes everything is little-endian:
     * base x and y, two more shorts that are ignored, image definitions (an id byte and a 4-byte
     * name hash), bounds (4 shorts each, kept as bytes), parts (count, width, height, then 6
     * values per piece) and frames (count and flags, then 5 shorts per entry). Any failure,
     * including a missing resource or unknown image, is printed and returns the Animation as it
     * was before load.
     */
    private static Animation loadSpriteSet(String resourceName) {
        Animation anim = new Animation();
        DataInputStream data = null;
        try {
            // Open resource file
            Class cls = "a".getClass();
            String resourcePath = new StringBuffer("/").append(resourceName).append(".sfb").toString();
            data = new DataInputStream(openResource(cls, resourcePath));
            // Skip header
            data.skip(9L);
            // Read base coordinates
            short baseX = readLeShort(data);
            short baseY = readLeShort(data);
            // These two shorts are read only to move past them.
            readLeShort(data);
            readLeShort(data);
            // Read image definitions
            int[][] imageDefs = new int[readLeShort(data)][2];
            // Each image definition pairs a small id used by the piece records with the hash of an
            // image name from spriteNames.
            for (int i = 0; i < imageDefs.length; ++i) {
                imageDefs[i][0] = data.readByte();
                // Little-endian image name hash
                int b0 = data.read();
                int b1 = data.read();
                int b2 = data.read();
                int b3 = data.read();
                // read returns -1 at end of stream, and OR-ing the four values is negative
                // whenever any of them is -1.
                if ((b0 | b1 | b2 | b3) < 0) {
                    throw new EOFException();
                }
                // Little-endian: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
                imageDefs[i][1] = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
            }
            byte[][] bounds = new byte[readLeShort(data)][4];
            // Each bounds value is a 16-bit field cut down to a byte, so only values from -128 to
            // 127 survive unchanged.
            for (int i = 0; i < bounds.length; ++i) {
                for (int j = 0; j < 4; j++) {
                    bounds[i][j] = (byte) readLeShort(data);
                }
            }
            // Read part definitions
            byte[][] parts = new byte[readLeShort(data)][];
            // partSizes keeps the piece count, width and height of each part beside its packed
            // bytes.
            short[][] partSizes = new short[parts.length][3];
            for (int i = 0; i < parts.length; ++i) {
                // Read part header
                short numParts = readLeShort(data);
                short pieceWidth = readLeShort(data);
                short pieceHeight = readLeShort(data);
                // Read part data
                byte[] partData = new byte[numParts * 6];
                // Each piece packs 6 bytes: the first raw byte, the image index, then four 16-bit
                // fields cut to bytes.
                for (int j = 0; j < numParts; ++j) {
                    partData[j * 6] = data.readByte();
                    byte imageType = data.readByte();
                    // Map image type to index
                    for (int k = 0; k < imageDefs.length; ++k) {
                        // The piece's image id is replaced by the index of its image in images; if
                        // several definitions share an id the last one wins, and if none matches
                        // the byte stays 0.
                        if (imageDefs[k][0] == imageType) {
                            partData[j * 6 + 1] = (byte) GameScreen.indexOfHash(imageDefs[k][1]);
                        }
                    }
                    partData[j * 6 + 2] = (byte) readLeShort(data);
                    // Only the lowest two bits are kept.
                    partData[j * 6 + 3] = (byte) (readLeShort(data) & 3);
                    partData[j * 6 + 4] = (byte) readLeShort(data);
                    partData[j * 6 + 5] = (byte) readLeShort(data);
                }
                parts[i] = partData;
                partSizes[i][0] = numParts;
                partSizes[i][1] = pieceWidth;
                partSizes[i][2] = pieceHeight;
            }
            // Read frame definitions
            short[][] frameDefs = new short[readLeShort(data)][];
            // frameOffsets keeps each frame's entry count and its two-bit flags.
            short[][] frameOffsets = new short[frameDefs.length][2];
            for (int i = 0; i < frameDefs.length; ++i) {
                short frameCount = readLeShort(data);
                // Only the lowest two bits of the frame flags are kept.
                short sequenceFlip = (short) (readLeShort(data) & 3);
                short[] frameData = new short[frameCount * 5];
                for (int j = 0; j < frameCount; ++j) {
                    // Entry positions are stored relative to the file's base point, so the
                    // animation is drawn around that point.
                    frameData[j * 5] = (short) (readLeShort(data) - baseX);
                    frameData[j * 5 + 1] = (short) (readLeShort(data) - baseY);
                    frameData[j * 5 + 2] = readLeShort(data);
                    frameData[j * 5 + 3] = (short) (readLeShort(data) & 3);
                    frameData[j * 5 + 4] = readLeShort(data);
                }
                frameDefs[i] = frameData;
                frameOffsets[i][0] = frameCount;
                frameOffsets[i][1] = sequenceFlip;
            }
            // Load sprite data into animation
            anim.load(frameDefs, frameOffsets, parts, partSizes, bounds);
            // Runs after parsing to reclaim the temporary arrays.
            System.gc();
            return anim;
        } catch (Exception e) {
            // The error is logged and the exception swallowed, so a bad file does not stop loading
            // of the rest.
            System.out.println(new StringBuffer("create sprite ").append(resourceName).append(" error.").toString());
            e.printStackTrace();
        } finally {
            try {
                data.close();
            } catch (Exception e) {
            }
        }
        return anim;
    }

    /**
     * Reads a little-endian 16-bit value: bytes 0x34 then 0x12 give 0x1234 = 4660, and 0xFF, 0xFF
     * give -1 after the cast to short. Throws EOFException when either byte is missing.
     */
    private static short readLeShort(DataInputStream input) throws IOException {
        int lowByte = input.read();  // Read low-order byte
        int highByte = input.read(); // Read high-order byte

        // Check for End of Stream
        if ((lowByte | highByte) < 0) {
            throw new EOFException();
        }

        // Combine bytes into a 16-bit value (little-endian)
        return (short) ((highByte << 8) + lowByte);
    }

    /**
     * Loads "/name.png" from the JAR and returns null instead of throwing when it is missing or
     * unreadable.
     */
    private static Image loadImage(String imageName) {
        try {
            return Image.createImage(new StringBuffer("/").append(imageName).append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Up and down page arrows at x 120 for the text screens. The up arrow points up from y 8 to 14
     * and the down arrow is its mirror from y 300 to 294; on every third paint both are drawn 2
     * pixels nearer the middle, giving a bounce. The up arrow is hidden on page 1 and the down
     * arrow on the last page.
     */
    private void drawSelectArrow(Graphics graphics) {
        graphics.setColor(244, 141, 172);
        graphics.setClip(0, 0, 240, 320);
        // Arrows grow every third frame
        animTime++;
        int topTipY = 8;
        int bottomTipY = 14;
        // animTime counts up to 3 and resets, so the shifted position lasts one paint in three.
        if (animTime == 3) {
            topTipY = 10;
            bottomTipY = 16;
            animTime = 0;
        }
        int arrowCenter = 120; // Arrow is centered at X=120
        // Draw Up Arrow (if not on the first page)
        if (page != 1) {
            // The arrow is 10 pixels wide, centred on x 120.
            int arrowBaseX = arrowCenter - 5;
            int arrowTipX = arrowCenter + 5;
            graphics.fillTriangle(arrowCenter, topTipY, arrowBaseX, bottomTipY, arrowTipX, bottomTipY);
        }
        // Draw Down Arrow (if not on the last page)
        if (page != pageCount) {
            int arrowBaseX = arrowCenter - 5;
            int arrowTipX = arrowCenter + 5;
            // Mirror the up arrow at the bottom of the screen
            int downArrowStartY = 320 - topTipY - 12;
            // Subtracting from 320 - 12 mirrors the up arrow: tip 8 becomes 300 and base 14
            // becomes 294.
            int downArrowTipY = 320 - bottomTipY - 12;
            graphics.fillTriangle(arrowCenter, downArrowStartY,
                    arrowBaseX, downArrowTipY,
                    arrowTipX, downArrowTipY);
        }
    }

    /**
     * RC4 key schedule: the state starts as the identity permutation and is shuffled once using
     * the key repeated cyclically; the stream indexes restart at 0.
     */
    private void initRc4(byte[] key) {
        for (int i = 0; i < 256; ++i) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; ++i) {
            // + binds tighter than &, so the mask applies to the whole sum and signed byte values
            // still give the right index modulo 256.
            j = j + rc4State[i] + key[i % key.length] & 255;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hash of the string's default-encoding bytes, taken from the last byte to the first: start at
     * 147, then hash = hash * 147 XOR byte, since * binds tighter than ^. Example: a single byte 1
     * gives 147 * 147 = 21609, XOR 1 = 21608.
     */
    private static final int hashString(String str) {
        byte[] bytes = str.getBytes();
        int hash = 147;
        try {
            int i = bytes.length;
            while (i > 0) {
                hash = hash * 147 ^ bytes[--i];
            }
        } catch (Exception e) {
        }
        return hash;
    }

    /**
     * Wall-clock milliseconds, but 0 until loadState reaches 1.
     */
    public static long currentTime() {
        long time = 0L;
        if (GameScreen.loadState >= 1) {
            time = System.currentTimeMillis();
        }
        return time;
    }

    /**
     * Opens a resource only once loadState is at least 1 and returns null before that.
     */
    public static InputStream openResource(Class root, String resourcePath) {
        if (GameScreen.loadState >= 1) {
            // With a class, the path is resolved relative to that class; GameScreen has no
            // package, so names without "/" such as the MIDI files still resolve from the JAR
            // root.
            if (root != null) {
                return root.getResourceAsStream(resourcePath);
            }
            if (!resourcePath.startsWith("/")) {
                resourcePath = new StringBuffer().append("/").append(resourcePath).toString();
            }
            // Without a class a leading "/" is added and String's class resolves the absolute
            // path.
            return "".getClass().getResourceAsStream(resourcePath);
        }
        return null;
    }

    /**
     * Maps each character to (c - 1) XOR its index, kept within 16 bits, by precedence of - over
     * ^. Example: code 100 at index 2 gives 99 XOR 2 = 97.
     */
    private String decodeString(String str) {
        char[] decoded = new char[str.length()];
        str.getChars(0, str.length(), decoded, 0);
        int state = 0;
        for (int i = 0; i < decoded.length; ++i) {
            decoded[i] = (char) ((decoded[i] - 1 ^ state++) & 65535);
        }
        return new String(decoded);
    }

    /**
     * RC4 keystream: XORs length bytes from input into output. The indexes are written back, so a
     * later call continues the same stream; the input array itself is left unchanged.
     */
    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int i = rc4I & 255;
        int j = rc4J & 255;
        for (int k = 0; k < length; ++k) {
            i = i + 1 & 255;
            j = j + rc4State[i] & 255;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
            // The keystream byte is the state value at (S[i] + S[j]) mod 256, taken after the
            // swap.
            output[outputOffset + k] = (byte) (input[inputOffset + k] ^ rc4State[rc4State[j] + rc4State[i] & 255]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Resets SHA-1 to its standard initial words and allocates fresh buffers; needed before each
     * new digest because finishSha discards the buffers.
     */
    private final void initSha() {
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        shaH3 = 271733878;
        shaH4 = -1009589776;
        byteCount = 0L;
        bufferLen = 0;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    /**
     * Writes value most significant byte first: 0x01020304 becomes 1, 2, 3, 4.
     */
    private static void writeBigEndianInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * One SHA-1 compression of the 64 bytes at offset: 16 big-endian words are expanded to 80 with
     * a 1-bit rotation, then four groups of 20 rounds use the standard functions and constants,
     * and the results are added into the chaining words.
     */
    private void processShaBlock(byte[] data, int offset) {
        int[] w = shaWords;
        int pos = offset;
        for (int i = 0; i < 16; ++i) {
            // The first byte is not masked because shifting it left by 24 discards its sign
            // extension anyway.
            w[i] = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        }
        for (int i = 16; i < 80; ++i) {
            int temp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (temp << 1) | (temp >>> 31);
        }
        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = shaH3;
        int e = shaH4;
        int i = 0;
        while (i < 20) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[i++] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        while (i < 40) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i++] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        while (i < 60) {
            // The negative literals in this group and the next are the standard constants written
            // as signed ints.
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i++] - 1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        while (i < 80) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i++] - 899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        // Additions wrap modulo 2^32 through Java int overflow, as SHA-1 requires.
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        // Counts bits: a 64-byte block is 512 bits.
        byteCount += 512L;
    }

    /**
     * Pads and finishes the digest: appends 0x80 (-128), zero-fills to byte 56, using an extra
     * block when the 0x80 lands past byte 55, then writes the bit length as a 64-bit big-endian
     * value. Example: 23 buffered bytes give a length of 184 bits, 0x80 at 23 and zeros up to 55.
     */
    private final void finishSha(byte[] output, int outputOffset) {
        byte[] buffer;
        if ((buffer = shaBuffer) != null) {
            int pos = bufferLen;
            // The length is taken before padding, so it counts only message bits.
            long length = byteCount + (pos << 3);
            buffer[pos++] = -128;
            // With 56 or more message bytes buffered there is no room for the length, so this
            // block is finished and a fresh one started.
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = 0;
                }
                processShaBlock(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = 0;
            }
            writeBigEndianInt(buffer, 56, (int) (length >> 32));
            writeBigEndianInt(buffer, 60, (int) length);
            processShaBlock(buffer, 0);
            // Dropping the buffers makes a second call only write the same 20 bytes again.
            shaBuffer = null;
            shaWords = null;
        }
        writeBigEndianInt(output, outputOffset, shaH0);
        writeBigEndianInt(output, outputOffset + 4, shaH1);
        writeBigEndianInt(output, outputOffset + 8, shaH2);
        writeBigEndianInt(output, outputOffset + 12, shaH3);
        writeBigEndianInt(output, outputOffset + 16, shaH4);
    }

    /**
     * Finishes the current SHA-1 computation and returns its 20-byte result.
     */
    private final byte[] digest() {
        byte[] hash = new byte[20];
        finishSha(hash, 0);
        return hash;
    }

    /**
     * Adds length bytes to the running hash: it first tops up a partly filled block if the input
     * can complete it, then compresses whole 64-byte blocks straight from the input, then buffers
     * the rest. Example: with 7 bytes buffered, a 16-byte key does not fill the 57 free bytes and
     * is appended, leaving 23.
     */
    private final void updateSha(byte[] data, int offset, int length) {
        if (bufferLen > 0) {
            int space = 64 - bufferLen;
            if (length >= space) {
                System.arraycopy(data, offset, shaBuffer, bufferLen, space);
                processShaBlock(shaBuffer, 0);
                bufferLen = 0;
                offset += space;
                length -= space;
            }
        }
        while (length >= 64) {
            processShaBlock(data, offset);
            offset += 64;
            length -= 64;
        }
        // The remainder is always below 64 bytes here, so it fits after any bytes already
        // buffered.
        System.arraycopy(data, offset, shaBuffer, bufferLen, length);
        bufferLen += length;
    }

    /**
     * Current displayable of the stored MIDlet, but null until loadState reaches 1.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null
                : (GameScreen.loadState < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    /**
     * Moves loadState from 0 to 1 at the end of the splash loop; the first hideNotify afterwards
     * takes it to 2.
     */
    private void markLoaded() {
        ++loadState;
    }

    /**
     * Reads four bytes as a big-endian int: 0x00, 0x00, 0x01, 0x02 give 258.
     */
    private static int readBigEndianInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Decrypts and checks data of the form: magic byte, 7 header bytes, then RC4 ciphertext. The
     * plaintext holds a payload length, a marker word of -1, the payload, and a 20-byte SHA-1 over
     * the header and everything before it. Any mismatch throws IllegalArgumentException.
     */
    private byte[] decryptData(byte[] key, byte[] data) {
        byte[] decrypted = null;
        int len = data.length;
        // 36 is the fixed overhead: 8 header bytes, 8 bytes of length and marker, and the 20-byte
        // digest.
        if (len < 36) {
            throw new IllegalArgumentException();
        }
        if (data[0] != magicByte) {
            throw new IllegalArgumentException();
        }
        // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by key.
        initSha();
        updateSha(data, 1, 7);
        updateSha(key, 0, key.length);
        initRc4(digest());
        decrypted = new byte[len - 8];
        // Everything after the 8-byte header is decrypted, including the trailing digest; a
        // 100-byte input gives 92 bytes.
        rc4Crypt(data, 8, decrypted, 0, len - 8);
        initSha();
        // A second digest covers the 8 header bytes and the plaintext up to the stored digest.
        updateSha(data, 0, 8);
        // len - 36 + 8 = len - 28 bytes; for a 100-byte input that is 72 of the 92, and the stored
        // digest occupies the last 20.
        updateSha(decrypted, 0, len - 36 + 8);
        byte[] hash = digest();
        for (int i = 0; i < 20; ++i) {
            if (hash[i] != decrypted[len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        // originalLength sizes the result; the copy moves len - 36 bytes, so originalLength must
        // be at least that or arraycopy throws.
        int originalLength = readBigEndianInt(decrypted, 0);
        int validation = readBigEndianInt(decrypted, 4);
        byte[] origData = new byte[originalLength];
        if (validation != -1) {
            throw new IllegalArgumentException();
        }
        // The payload starts after the length and marker words.
        System.arraycopy(decrypted, 8, origData, 0, len - 36);
        return origData;
    }

    /**
     * Builds a 16-byte key from two 8-character strings passed through decodeString and decrypts
     * encodedData with it; any failure returns null. Each string's default encoding must yield at
     * least 8 bytes.
     */
    private byte[] loadKeyedData() {
        byte[] emptyArray = null;
        try {
            byte[] key = new byte[16];
            String keyStr1 = decodeString("g6a;aad?");
            System.arraycopy(keyStr1.getBytes(), 0, key, 0, 8);
            String keyStr2 = decodeString("1ehha65f");
            System.arraycopy(keyStr2.getBytes(), 0, key, 8, 8);
            // The key array is only referenced locally and is discarded after decryption.
            return decryptData(key, encodedData);
        } catch (Exception e) {
        }
        return emptyArray;
    }

    /**
     * Decrypts the embedded data and splits it: the first 80 bytes become twenty big-endian ints
     * stored as decimal strings in decodedStrings, and the rest is the splash image. A null result
     * from decryption makes the first read throw, which destroys the MIDlet, as does any failure
     * of image creation.
     */
    private void loadSplash() {
        try {
            byte[] rawData = loadKeyedData();
            // encodedData now holds the plaintext, from which the image is created below.
            encodedData = rawData;
            // Build the string array from the decrypted data
            int index = 0;
            for (int i = 0; i < decodedStrings.length; ++i) {
                int value = ((rawData[index] & 0xFF) << 24) | ((rawData[index + 1] & 0xFF) << 16)
                        | ((rawData[index + 2] & 0xFF) << 8) | (rawData[index + 3] & 0xFF);
                // Example: bytes 0, 0, 1, 2 are stored as the string "258".
                decodedStrings[i] = new StringBuffer().append("").append(value).toString();
                index += 4;
            }
            // Load the splash screen image
            splashImage = Image.createImage(encodedData, 80, encodedData.length - 80);
            // Cleared so the plaintext is no longer referenced once the image exists.
            encodedData = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            encodedData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws text in white with a 1-pixel black outline by first drawing it black at the four
     * neighbouring positions.
     */
    private static final void drawOutlinedText(Graphics graphics, String text, int x, int y) {
        // Draw black outline
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        // Draw white text
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Casts the stored MIDlet to PatternManMIDlet, which therefore must be its type, and calls
     * initAll before showAll.
     */
    public void startMidlet() throws Exception {
        ((PatternManMIDlet) midlet).initAll();
        ((PatternManMIDlet) midlet).showAll();
    }

    private void tick() {
    }

    /**
     * Splash-phase constructor: stores the MIDlet statically, resets elapsedMillis, decrypts the
     * splash and makes this canvas current in full-screen mode. It starts no thread; startThread
     * does that, and run then takes the splash branch while loadState is 0.
     */
    public GameScreen(MIDlet midlet) {
        frameMillis = 64;
        loadTimeout = 2048L;
        elapsedMillis = 0L;
        GameScreen.midlet = midlet;
        // Must run before the canvas is shown so splashImage and decodedStrings exist for the
        // first paint.
        loadSplash();
        setFullScreenMode(true);
        Display.getDisplay(GameScreen.midlet).setCurrent((Displayable) this);
    }

    /**
     * Each call starts another thread on run; all such threads would share the static
     * elapsedMillis and loadState.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * True when expectedHash0 differs from hashString(decodedStrings[0]) minus elapsedMillis. The
     * result depends on the transformation applied during splash paints and on elapsedMillis's
     * final value, so a call before the splash ends compares different values.
     */
    public static boolean verifyString0() {
        return expectedHash0 != hashString(decodedStrings[0]) - elapsedMillis;
    }

    /**
     * Same comparison for entry 9 and expectedHash9.
     */
    public static boolean verifyString9() {
        return expectedHash9 != hashString(decodedStrings[9]) - elapsedMillis;
    }

    /**
     * Same comparison for entry 10 and expectedHash10.
     */
    public static boolean verifyString10() {
        return expectedHash10 != hashString(decodedStrings[10]) - elapsedMillis;
    }
}
